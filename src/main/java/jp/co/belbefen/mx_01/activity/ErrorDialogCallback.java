package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.dialog.MessageDialog;

class ErrorDialogCallback implements MessageDialog.ButtonListener {
    final ShowErrorDialogRunnable callbackActivity;

    ErrorDialogCallback(ShowErrorDialogRunnable callbackActivity) {
        this.callbackActivity = callbackActivity;
    }

    /**
     * Any button restores the camera preview, resets the view model state and hides the blocking
     * overlay.
     */
    @Override
    public void onButtonClick(int buttonId) {
        callbackActivity.activity.prepareCameraView();
        callbackActivity.activity.viewModel.reset();
        callbackActivity.activity.blockingView.setVisibility(View.GONE);
    }
}
