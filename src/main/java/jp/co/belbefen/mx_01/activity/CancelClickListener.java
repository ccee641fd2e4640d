/*
 * Forwards a debounced tap to DrawingActivity.onClickCancel. Taps that arrive before the base
 * class's posted re-enable runs are ignored, so a double tap cancels once.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class CancelClickListener extends DebouncingOnClickListener {
    final DrawingActivity_ViewBinding binding;
    final DrawingActivity activity;

    CancelClickListener(DrawingActivity_ViewBinding binding, DrawingActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onClickCancel();
    }
}
