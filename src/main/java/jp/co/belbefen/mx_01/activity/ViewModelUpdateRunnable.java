/*
 * Applies the view model's current state value to the camera activity through
 * handleProcessingStatus. CameraEventListener posts it 250 ms after the camera opens.
 */
package jp.co.belbefen.mx_01.activity;

class ViewModelUpdateRunnable implements Runnable {
    final CameraEventListener holder;

    ViewModelUpdateRunnable(CameraEventListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.activity.handleProcessingStatus(holder.activity.viewModel.getStateLiveData().getValue());
    }
}
