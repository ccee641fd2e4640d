/*
 * Runnable that calls the camera activity's openGallery when a handler or caller runs it.
 */
package jp.co.belbefen.mx_01.activity;

class CameraOpenRunnable implements Runnable {
    final CameraActivity activity;

    CameraOpenRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.openGallery();
    }
}
