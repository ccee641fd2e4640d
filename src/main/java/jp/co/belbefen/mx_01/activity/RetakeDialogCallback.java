/*
 * Handles the retake dialog: every button press hides blockingView, and only button index 1 also
 * calls backToCamera on the activity.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.dialog.MessageDialog;

class RetakeDialogCallback implements MessageDialog.ButtonListener {

    final ShowRetakeDialogRunnable owner;

    RetakeDialogCallback(final ShowRetakeDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onButtonClick(final int which) {
        owner.activity.blockingView.setVisibility(View.GONE);
        if (which == 1) {
            owner.activity.backToCamera();
        }
    }
}
