/*
 * On the work thread, replaces origin.jpg with the captured picture turned upright. It caches the
 * focal length from the raw bytes first, then queues correction through startCorrecting, or posts
 * ERROR_PREPARING if the save fails.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.graphics.Bitmap;

import java.io.File;

import jp.co.belbefen.cropper.util.FileUtils;
import jp.co.belbefen.cropper.util.ImageUtils;

class SaveOriginTask implements Runnable {
    final PrepareCallback callback;
    final Bitmap bitmap;

    SaveOriginTask(PrepareCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        final File file = new File(FileUtils.getCacheDir(this.callback.context), "origin.jpg");
        // Deleting first means a failed write does not leave the previous capture for correction
        // to read.
        if (file.exists()) {
            file.delete();
        }
        // Done before CorrectTask is queued, so getFocalLength in correctImage finds the cached
        // preference.
        this.callback.viewModel.readFocalLength(this.callback.context, this.callback.bytes);
        final int rotation = this.callback.viewModel.computeRotation(bitmap, callback.sourceRotation, this.callback.targetRotation);
        // Uses the same negative computeRotation angle as the preview, so the saved file matches
        // what the screen showed.
        if (ImageUtils.saveJpeg(ImageUtils.rotateBitmapDegrees(bitmap, -rotation), file)) {
            this.callback.viewModel.startCorrecting(this.callback.context);
        } else {
            this.callback.viewModel.state.postValue(ProcessState.ERROR_PREPARING);
        }
    }
}
