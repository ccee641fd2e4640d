/*
 * Re-runs correction on the work executor with a chosen blur size and mode. It reuses a cached
 * corrected_N.jpg when one exists, so returning to a setting already computed posts SUCCESS
 * without calling correctImage again.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.content.Context;

import java.io.File;

import jp.co.belbefen.cropper.util.FileUtils;

class CorrectCheckTask implements Runnable {
    final ImageProcessingViewModel viewModel;
    final int blurSize;
    final boolean shifted;
    final boolean flagged;
    final Context context;

    CorrectCheckTask(ImageProcessingViewModel viewModel, int blurSize, boolean shifted, boolean flagged, Context context) {
        this.viewModel = viewModel;
        this.blurSize = blurSize;
        this.shifted = shifted;
        this.flagged = flagged;
        this.context = context;
    }

    @Override
    public void run() {
        // shifted adds 7 and takes priority over flagged, which adds 14; blurSize 2 with only
        // flagged gives 16. This matches the name correctImage writes.
        final int page = this.blurSize + (this.shifted ? 7 : (this.flagged ? 14 : 0));
        // Because of the short-circuit, correctImage runs only when the cached file for this
        // setting is missing.
        if (new File(FileUtils.getCacheDir(context), String.format("corrected_%d.jpg", page)).exists() ||
                this.viewModel.correctImage(context, blurSize, shifted, flagged)) {
            this.viewModel.state.postValue(ProcessState.SUCCESS);
        } else {
            this.viewModel.state.postValue(ProcessState.ERROR_CORRECTING);
        }
    }
}
