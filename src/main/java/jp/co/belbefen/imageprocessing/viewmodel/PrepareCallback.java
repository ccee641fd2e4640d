/*
 * Receives the full-size decode of the captured bytes and queues a SaveOriginTask on the work
 * executor. It keeps the original bytes so the task can read the EXIF focal length from them.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.content.Context;
import android.graphics.Bitmap;

import com.otaliastudios.cameraview.CameraUtils;

class PrepareCallback implements CameraUtils.BitmapCallback {
    final ImageProcessingViewModel viewModel;
    final Context context;
    final byte[] bytes;
    /**
     * Set from the sensor orientation; targetRotation is the display rotation passed to
     * startPreparingForCorrecting.
     */
    final int sourceRotation;
    final int targetRotation;

    PrepareCallback(ImageProcessingViewModel viewModel, Context context, byte[] bytes, int sourceRotation, int targetRotation) {
        this.viewModel = viewModel;
        this.context = context;
        this.bytes = bytes;
        this.sourceRotation = sourceRotation;
        this.targetRotation = targetRotation;
    }

    @Override
    public void onBitmapReady(Bitmap source) {
        // A picture that arrives after the screen has gone is dropped.
        if (!this.viewModel.workExecutor.isShutdown()) {
            this.viewModel.workExecutor.submit(new SaveOriginTask(this, source));
        }
    }
}
