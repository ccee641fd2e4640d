/*
 * Shows the correction-error message dialog on the camera activity, with blockingView visible
 * behind it. The dialog is stored in permissionDialog and gets an ErrorDialogCallback built from
 * this runnable.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.mx_01.dialog.MessageDialog;

class ShowErrorDialogRunnable implements Runnable {
    final CameraActivity activity;

    ShowErrorDialogRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // An earlier dialog in permissionDialog is dismissed and dropped, so the field holds
        // one dialog.
        if (activity.permissionDialog != null) {
            activity.permissionDialog.dismiss();
            activity.permissionDialog = null;
        }
        // A null first argument means the dialog is built with only the error text from resources.
        activity.permissionDialog = MessageDialog.newInstance(null, activity.getString(R.string.ALERT_TITIL_CORRECT_ERROR));
        activity.permissionDialog.setListener(new ErrorDialogCallback(this));
        // blockingView is shown before the dialog appears. ErrorDialogCallback hides it again when
        // any button is pressed.
        activity.blockingView.setVisibility(View.VISIBLE);
        activity.permissionDialog.show(activity.getSupportFragmentManager(), MessageDialog.TAG);
    }
}
