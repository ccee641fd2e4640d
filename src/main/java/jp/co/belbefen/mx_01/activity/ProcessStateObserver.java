/*
 * Passes each ProcessState from the observed live data to the camera activity.
 * handleProcessingProgress sees it first, then handleProcessingStatus.
 */
package jp.co.belbefen.mx_01.activity;

import android.arch.lifecycle.Observer;

import jp.co.belbefen.imageprocessing.viewmodel.ProcessState;

class ProcessStateObserver implements Observer<ProcessState> {
    final CameraActivity activity;

    ProcessStateObserver(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(ProcessState processState) {
        activity.handleProcessingProgress(processState);
        activity.handleProcessingStatus(processState);
    }
}
