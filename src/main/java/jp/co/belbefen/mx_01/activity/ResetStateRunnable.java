/*
 * Commits the activity's pending operation through pushOperation when there is one, nulling it so
 * it is pushed only once, then reapplies trimming to imageRect and resets the view model.
 */
package jp.co.belbefen.mx_01.activity;

class ResetStateRunnable implements Runnable {

    final DrawingActivity activity;

    ResetStateRunnable(final DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.pendingOperation != null) {
            activity.pushOperation(activity.pendingOperation);
            activity.pendingOperation = null;
        }
        activity.applyTrimming(activity.imageRect);
        activity.viewModel.reset();
    }
}
