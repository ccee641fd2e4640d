/*
 * Second step of the camera flow. It rotates the bounded-size decode upright and posts it as the
 * preview with PREPARED, then starts the full-size decode through startPreparingForCorrecting. An
 * unusable bitmap ends with ERROR_PREPARING and stops the chain there.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.content.Context;
import android.graphics.Bitmap;

import com.otaliastudios.cameraview.CameraUtils;

import jp.co.belbefen.cropper.util.ImageUtils;

class PreviewCallback implements CameraUtils.BitmapCallback {
    final ImageProcessingViewModel viewModel;
    final int sourceRotation;
    final int targetRotation;
    final Context context;
    final byte[] bytes;
    /**
     * Same value as targetRotation at construction; it is passed on as the rotation for the next
     * step.
     */
    final int rotation;

    PreviewCallback(ImageProcessingViewModel viewModel, int sourceRotation, int targetRotation, Context context, byte[] bytes, int rotation) {
        this.viewModel = viewModel;
        this.sourceRotation = sourceRotation;
        this.targetRotation = targetRotation;
        this.context = context;
        this.bytes = bytes;
        this.rotation = rotation;
    }

    @Override
    public void onBitmapReady(Bitmap source) {
        final int rotationCompensation = viewModel.computeRotation(source, sourceRotation, targetRotation);
        // The bitmap is rotated by the negative of computeRotation, as DetectTask and
        // SaveOriginTask do, so all three produce the same upright orientation.
        final Bitmap bitmap = ImageUtils.rotateBitmapDegrees(source, -rotationCompensation);
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // postValue is used, so the result can be delivered from any thread.
            this.viewModel.preview.postValue(bitmap);
            this.viewModel.state.postValue(ProcessState.PREPARED);
            // The full-size decode starts only after a usable preview, and it reads the same
            // bytes.
            this.viewModel.startPreparingForCorrecting(context, bytes, rotation, sourceRotation);
        } else {
            this.viewModel.state.postValue(ProcessState.ERROR_PREPARING);
        }
    }
}
