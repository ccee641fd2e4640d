package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.dialog.ProgressDialogFragment;

/**
 * Shows a ProgressDialogFragment with the message and makes blockingView visible, at most once
 * while the activity is resumed.
 */
class ImageLoadRunnable implements Runnable {

    final DrawingActivity activity;
    final String message;

    ImageLoadRunnable(final DrawingActivity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // Does nothing when paused or when a processing dialog already exists, so repeated posts
        // never stack dialogs.
        if (activity.resumed && activity.processingDialog == null) {
            activity.blockingView.setVisibility(View.VISIBLE);
            activity.processingDialog = ProgressDialogFragment.newInstance(message);
            activity.processingDialog.show(activity.getSupportFragmentManager(), ProgressDialogFragment.TAG);
        }
    }
}
