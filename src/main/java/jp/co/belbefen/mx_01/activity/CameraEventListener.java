/*
 * Receives camera lifecycle, focus and capture callbacks and copies them into flags on the camera
 * activity, where other runnables read them. Opening sets cameraStarted and schedules a status
 * refresh 250 ms later. Closing or an error clears cameraStarted. Focus start sets useSnapshot and
 * focus end clears it. Each picture taken clears captureInProgress and hands its bytes to
 * PictureTakenRunnable on the activity's handler.
 */
package jp.co.belbefen.mx_01.activity;

import android.graphics.PointF;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;

import jp.co.belbefen.cropper.util.Logger;

class CameraEventListener extends CameraListener {
    final CameraActivity activity;

    CameraEventListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraClosed() {
        super.onCameraClosed();
        Logger.log("onCameraClosed");
        activity.cameraStarted = false;
    }

    @Override
    public void onCameraError(CameraException exception) {
        super.onCameraError(exception);
        Logger.log("onCameraError:" + exception.toString());
        activity.cameraStarted = false;
    }

    @Override
    public void onCameraOpened(CameraOptions options) {
        super.onCameraOpened(options);
        Logger.log("onCameraOpened");
        activity.cameraStarted = true;
        // After 250 ms, ViewModelUpdateRunnable applies the view model's current state through
        // handleProcessingStatus.
        activity.getHandler().postDelayed(new ViewModelUpdateRunnable(this), 250);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        activity.orientation = orientation;
    }

    @Override
    public void onFocusStart(PointF p) {
        Logger.log("onFocusStart :" + p);
        activity.useSnapshot = true;
    }

    @Override
    public void onFocusEnd(boolean b, PointF p) {
        Logger.log("onFocusEnd :" + p);
        activity.useSnapshot = false;
    }

    @Override
    public void onPictureTaken(byte[] data) {
        super.onPictureTaken(data);
        Logger.log("onPictureTaken:" + data.length);
        activity.captureInProgress = false;
        // Processing is posted rather than run inline. It runs later on the handler's thread and
        // uses the same byte array.
        activity.getHandler().post(new PictureTakenRunnable(this, data));
    }
}
