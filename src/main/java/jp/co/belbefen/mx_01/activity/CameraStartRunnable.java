/*
 * Runnable that triggers the camera activity's shutter through pressShutter each time it is run.
 */
package jp.co.belbefen.mx_01.activity;

class CameraStartRunnable implements Runnable {
    final CameraActivity activity;

    CameraStartRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.pressShutter();
    }
}
