/*
 * Shows the view model's current preview bitmap in imageView and hides the camera view, if the
 * preview live data exists. A null camera view is skipped, but imageView is still updated.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

class ShowCapturedImageRunnable implements Runnable {
    final CameraActivity activity;

    ShowCapturedImageRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.viewModel.getPreviewLiveData() != null) {
            if (activity.cameraView != null) {
                activity.cameraView.setVisibility(View.GONE);
            }
            activity.imageView.setImageBitmap(activity.viewModel.getPreviewLiveData().getValue());
            activity.imageView.setVisibility(View.VISIBLE);
        }
    }
}
