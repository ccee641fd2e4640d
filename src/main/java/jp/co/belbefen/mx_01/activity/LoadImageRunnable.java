/*
 * Switches the camera activity from live preview to a chosen image. It hides and stops the camera
 * and clears the previous detection. It then starts album preparation for uri within halfWidth by
 * halfHeight.
 */
package jp.co.belbefen.mx_01.activity;

import android.net.Uri;
import android.view.View;

class LoadImageRunnable implements Runnable {
    final CameraActivity activity;
    final Uri uri;

    LoadImageRunnable(CameraActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        activity.cameraView.setVisibility(View.GONE);
        activity.stopCamera();
        activity.viewModel.clearPrevDetection();
        activity.viewModel.startPreparingAlbum(activity.context, activity.halfWidth, activity.halfHeight, uri);
    }
}
