/*
 * Handles one captured frame on the handler thread. It either prepares the frame as a still for
 * preview or runs detection on it.
 */
package jp.co.belbefen.mx_01.activity;

class PictureTakenRunnable implements Runnable {
    final CameraEventListener holder;
    final byte[] bytes;

    PictureTakenRunnable(CameraEventListener holder, byte[] bytes) {
        this.holder = holder;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        // A frame that arrives while the view model is busy is dropped, not queued.
        if (holder.activity.viewModel.isBusy()) {
            return;
        }
        // When capturePicture is set, the light and camera are turned off before preview
        // preparation within halfMaxSize square bounds. Otherwise detection runs at screen size.
        if (holder.activity.capturePicture) {
            holder.activity.turnOffLight();
            holder.activity.stopCamera();
            holder.activity.viewModel.startPreparingForPreview(holder.activity.context, bytes, holder.activity.orientation, holder.activity.halfMaxSize, holder.activity.halfMaxSize, holder.activity.rotationDegrees);
        } else {
            holder.activity.viewModel.startDetecting(holder.activity.context, holder.activity.screenWidth, holder.activity.screenHeight, bytes, holder.activity.orientation, holder.activity.rotationDegrees);
        }
    }
}
