/*
 * Hides the activity's blocking view when run; being a Runnable, it can be posted to run later.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

class HideBlockingRunnable implements Runnable {
    final DrawingActivity activity;

    HideBlockingRunnable(DrawingActivity owner) {
        activity = owner;
    }

    @Override
    public void run() {
        activity.blockingView.setVisibility(View.GONE);
    }
}
