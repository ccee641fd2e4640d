/*
 * Builds a retake dialog from string resources with OK and cancel labels, stores it in the
 * activity's messageDialog, shows blockingView and displays the dialog.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.mx_01.dialog.MessageDialog;

class ShowRetakeDialogRunnable implements Runnable {

    final DrawingActivity activity;

    ShowRetakeDialogRunnable(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageDialog = MessageDialog.newInstance(activity.getString(R.string.ALERT_TITIL_RETAKE), activity.getString(R.string.ALERT_MESSAGE_RETAKE),
                activity.getString(R.string.ALERT_BT_OK), activity.getString(R.string.ALERT_BT_CANCEL));
        // RetakeDialogCallback hides blockingView again and calls backToCamera for button index 1.
        activity.messageDialog.setListener(new RetakeDialogCallback(this));
        this.activity.blockingView.setVisibility(View.VISIBLE);
        this.activity.messageDialog.show(activity.getSupportFragmentManager(), MessageDialog.TAG);
    }
}
