/*
 * Hands each ProcessState delivered to this lifecycle Observer to the activity's
 * handleStatusChange and keeps no state of its own apart from the activity reference.
 */
package jp.co.belbefen.mx_01.activity;

import android.arch.lifecycle.Observer;

import jp.co.belbefen.imageprocessing.viewmodel.ProcessState;

class ViewModelObserver implements Observer<ProcessState> {

    final DrawingActivity activity;

    ViewModelObserver(final DrawingActivity owner) {
        activity = owner;
    }

    @Override
    public void onChanged(ProcessState status) {
        activity.handleStatusChange(status);
    }
}
