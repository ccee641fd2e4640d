/*
 * Button handler for a camera-activity message dialog. Any button, whatever its id, clears
 * permissionErrorShown and hides blockingView.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import jp.co.belbefen.mx_01.dialog.MessageDialog;

class DialogDismissCallback implements MessageDialog.ButtonListener {
    final CameraActivity activity;

    DialogDismissCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClick(int buttonId) {
        activity.permissionErrorShown = false;
        activity.blockingView.setVisibility(View.GONE);
    }
}
