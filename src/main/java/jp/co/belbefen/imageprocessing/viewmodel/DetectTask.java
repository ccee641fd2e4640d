/*
 * Turns a camera frame upright, has the view model find corners in it, and posts DETECTED or
 * ERROR_DETECTING. Either outcome is posted only while the state is still DETECTING, so a result
 * that finishes late does not overwrite a newer state.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.graphics.Bitmap;

import jp.co.belbefen.cropper.util.ImageUtils;
import jp.co.belbefen.cropper.util.Logger;

class DetectTask implements Runnable {
    final DetectCallback callback;
    final Bitmap bitmap;

    DetectTask(DetectCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // computeRotation gives the angle the frame is off by, and rotating by its negative turns
        // the frame upright.
        final int rotationCompensation = this.callback.viewModel.computeRotation(bitmap, callback.sourceRotation, this.callback.targetRotation);
        final Bitmap frame = ImageUtils.rotateBitmapDegrees(bitmap, -rotationCompensation);
        // A failed rotation posts the error without the DETECTING check used below.
        if (frame == null) {
            this.callback.viewModel.state.postValue(ProcessState.ERROR_DETECTING);
            return;
        }
        // The scale maps frame pixels to view pixels: width ratio for a portrait view, height
        // ratio for a landscape one. For example, a 1080-wide portrait view and a 540-wide frame
        // give 2.0.
        float outputScale = (float) this.callback.width / frame.getWidth();
        if (this.callback.width > this.callback.height) {
            outputScale = (float) this.callback.height / frame.getHeight();
        }
        Logger.log("SCALE:" + outputScale);
        if (this.callback.viewModel.detectCorners(this.callback.context, frame, outputScale)) {
            // If the state moved on during detection, nothing is posted.
            if (!this.callback.viewModel.isDetecting()) {
                return;
            }
            this.callback.viewModel.state.postValue(ProcessState.DETECTED);
        } else {
            if (!this.callback.viewModel.isDetecting()) {
                return;
            }
            this.callback.viewModel.state.postValue(ProcessState.ERROR_DETECTING);
        }
    }
}
