package jp.co.belbefen.mx_01.activity;

import android.arch.lifecycle.s;

import jp.co.belbefen.imageprocessing.viewmodel.ProcessState;

class ViewModelObserver implements s<ProcessState> {

    final DrawingActivity activity;

    ViewModelObserver(final DrawingActivity owner) {
        activity = owner;
    }

    /**
     * Passes each ProcessState to the activity unchanged.
     */
    @Override
    public void a(ProcessState status) {
        activity.handleStatusChange(status);
    }
}
