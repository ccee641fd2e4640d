/*
 * Handles a button press on the dialog shown by ShowCorrectErrorRunnable: whatever button index
 * arrives, it logs, hides blockingView and resets the activity's view model.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.dialog.MessageDialog;
import jp.co.belbefen.cropper.util.Logger;

class OkDialogCallback implements MessageDialog.ButtonListener {

    final ShowCorrectErrorRunnable owner;

    OkDialogCallback(final ShowCorrectErrorRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onButtonClick(final int which) {
        Logger.log("OK");
        owner.activity.blockingView.setVisibility(View.GONE);
        owner.activity.viewModel.reset();
    }
}
