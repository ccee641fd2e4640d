package jp.co.belbefen.mx_01.activity;

import android.view.View;

/**
 * Counterpart of ImageLoadRunnable: dismisses the processing dialog, clears it and hides
 * blockingView.
 */
class CancelLoadRunnable implements Runnable {

    final DrawingActivity activity;

    CancelLoadRunnable(final DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Acts only while resumed and with a processing dialog set, so a stray or repeated post
        // does nothing.
        if (activity.resumed && activity.processingDialog != null) {
            activity.processingDialog.dismiss();
            activity.processingDialog = null;
            activity.blockingView.setVisibility(View.GONE);
        }
    }
}
