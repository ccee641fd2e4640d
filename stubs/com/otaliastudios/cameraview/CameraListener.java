/*
 * Stand-in for the CameraView 1.x library (the camera device), which no registry serves. It keeps
 * only the members this app calls. Its "sensor" is the JPEG file named by the system property
 * cameraview.picture.
 */
package com.otaliastudios.cameraview;

import android.graphics.PointF;

public abstract class CameraListener {
    public void onCameraOpened(CameraOptions options) {
    }

    public void onCameraClosed() {
    }

    public void onCameraError(CameraException exception) {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onOrientationChanged(int orientation) {
    }

    public void onFocusStart(PointF point) {
    }

    public void onFocusEnd(boolean successful, PointF point) {
    }
}
