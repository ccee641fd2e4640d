/*
 * Routes a tap on the drawing screen's done control to DrawingActivity.onClickDone, once the
 * debouncing base class has filtered out taps that follow too closely.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class DrawingDoneClickListener extends DebouncingOnClickListener {
    final DrawingActivity_ViewBinding binding;
    final DrawingActivity activity;

    DrawingDoneClickListener(DrawingActivity_ViewBinding binding, DrawingActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onClickDone();
    }
}
