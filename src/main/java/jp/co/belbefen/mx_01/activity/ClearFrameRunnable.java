/*
 * Hides the detected outline on the frame view and resets captureInProgress. It does this only
 * while the activity is resumed and a frame view exists.
 */
package jp.co.belbefen.mx_01.activity;

class ClearFrameRunnable implements Runnable {
    final CameraActivity activity;

    ClearFrameRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if ((activity.resumed) && (activity.frameView != null)) {
            activity.captureInProgress = false;
            activity.frameView.hideShape();
        }
    }
}
