/*
 * Receives a decoded camera frame for corner detection and queues a DetectTask on the low-priority
 * detect executor. The rotations, view size and context it holds are read back by the task through
 * its fields.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.content.Context;
import android.graphics.Bitmap;

import com.otaliastudios.cameraview.CameraUtils;

class DetectCallback implements CameraUtils.BitmapCallback {
    final ImageProcessingViewModel viewModel;
    /**
     * Set from the sensor orientation passed to startDetecting; targetRotation is that call's
     * rotation argument.
     */
    final int sourceRotation;
    final int targetRotation;
    /**
     * View size, which DetectTask uses to pick the scale from frame pixels to view pixels.
     */
    final int width;
    final int height;
    final Context context;

    DetectCallback(ImageProcessingViewModel viewModel, int sourceRotation, int targetRotation, int width, int height, Context context) {
        this.viewModel = viewModel;
        this.sourceRotation = sourceRotation;
        this.targetRotation = targetRotation;
        this.width = width;
        this.height = height;
        this.context = context;
    }

    @Override
    public void onBitmapReady(Bitmap source) {
        // A frame that arrives after the screen has gone is dropped.
        if (!this.viewModel.detectExecutor.isShutdown()) {
            this.viewModel.detectExecutor.submit(new DetectTask(this, source));
        }
    }
}
