/*
 * Any button on the error dialog shown by ShowErrorDialogRunnable prepares the camera view again,
 * resets the view model and hides blockingView. The activity is reached through the runnable that
 * built the dialog.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.dialog.MessageDialog;

class ErrorDialogCallback implements MessageDialog.ButtonListener {
    final ShowErrorDialogRunnable runnable;

    ErrorDialogCallback(ShowErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onButtonClick(int buttonId) {
        runnable.activity.prepareCameraView();
        runnable.activity.viewModel.reset();
        runnable.activity.blockingView.setVisibility(View.GONE);
    }
}
