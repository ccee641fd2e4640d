/*
 * Shows the correcting progress dialog with blockingView behind it, only while the activity is
 * resumed. The null check keeps it to a single dialog: a second run does nothing until
 * ReleaseDialogRunnable clears processingDialog.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.mx_01.dialog.ProgressDialogFragment;

class ShowProgressRunnable implements Runnable {
    final CameraActivity activity;

    ShowProgressRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if ((activity.resumed) && (activity.processingDialog == null)) {
            activity.blockingView.setVisibility(View.VISIBLE);
            activity.processingDialog = ProgressDialogFragment.newInstance(activity.getString(R.string.ALERT_TITIL_CORRECTING));
            activity.processingDialog.show(activity.getSupportFragmentManager(), ProgressDialogFragment.TAG);
        }
    }
}
