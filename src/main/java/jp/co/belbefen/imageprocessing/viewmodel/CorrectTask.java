/*
 * Runs the first correction of a new picture: it deletes the cached corrected_N.jpg files, then
 * corrects with blurSize -1 so correctImage detects corners afresh on origin.jpg. It posts SUCCESS
 * or ERROR_CORRECTING.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.content.Context;

class CorrectTask implements Runnable {
    final ImageProcessingViewModel viewModel;
    final Context context;

    CorrectTask(ImageProcessingViewModel viewModel, Context context) {
        this.viewModel = viewModel;
        this.context = context;
    }

    @Override
    public void run() {
        // Clearing comes first because CorrectCheckTask treats an existing corrected file as a
        // finished result.
        this.viewModel.clearCorrectedFiles(this.context);
        if (this.viewModel.correctImage(this.context, -1, false, false)) {
            this.viewModel.state.postValue(ProcessState.SUCCESS);
        } else {
            this.viewModel.state.postValue(ProcessState.ERROR_CORRECTING);
        }
    }
}
