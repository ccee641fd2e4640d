package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.dialog.ProgressDialogFragment;

/**
 * Shows a ProgressDialogFragment for imagePath and makes blockingView visible, at most once while
 * the activity is resumed.
 */
class ImageLoadRunnable implements Runnable {

    final DrawingActivity activity;
    final String imagePath;

    ImageLoadRunnable(final DrawingActivity activity, final String imagePath) {
        this.activity = activity;
        this.imagePath = imagePath;
    }

    @Override
    public void run() {
        // Does nothing when paused or when an editor already exists, so repeated posts never stack
        // dialogs.
        if (activity.resumed && activity.editor == null) {
            activity.blockingView.setVisibility(View.VISIBLE);
            activity.editor = ProgressDialogFragment.newInstance(imagePath);
            activity.editor.show(activity.getSupportFragmentManager(), ProgressDialogFragment.TAG);
        }
    }
}
