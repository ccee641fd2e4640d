/*
 * Shows a message dialog built from the ALERT_TITIL_CORRECT_ERROR string, stores it in the
 * activity's messageDialog and makes blockingView visible; OkDialogCallback later hides that view
 * and resets the view model.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.mx_01.dialog.MessageDialog;

class ShowCorrectErrorRunnable implements Runnable {

    final DrawingActivity activity;

    ShowCorrectErrorRunnable(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Cleared first, so ResetStateRunnable will not later pass this operation to
        // pushOperation.
        this.activity.pendingOperation = null;
        this.activity.messageDialog = MessageDialog.newInstance(null, activity.getString(R.string.ALERT_TITIL_CORRECT_ERROR));
        this.activity.messageDialog.setListener(new OkDialogCallback(this));
        // Made visible here and hidden again only by OkDialogCallback.
        this.activity.blockingView.setVisibility(View.VISIBLE);
        this.activity.messageDialog.show(activity.getSupportFragmentManager(), MessageDialog.TAG);
    }
}
