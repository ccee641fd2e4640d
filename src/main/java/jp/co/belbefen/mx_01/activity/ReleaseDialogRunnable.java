/*
 * Dismisses the processing dialog, hides blockingView and drops the dialog reference so
 * ShowProgressRunnable can show a new one. It does nothing unless the activity is resumed with a
 * dialog open.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

class ReleaseDialogRunnable implements Runnable {
    final CameraActivity activity;

    ReleaseDialogRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if ((activity.resumed) && (activity.processingDialog != null)) {
            activity.processingDialog.dismiss();
            activity.processingDialog = null;
            activity.blockingView.setVisibility(View.GONE);
        }
    }
}
