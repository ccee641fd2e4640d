/*
 * Calls DrawingActivity.onClickContrast for a tap on the bound view. DebouncingOnClickListener
 * passes a click on to doClick only when no earlier tap is still pending.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class ContrastClickListener extends DebouncingOnClickListener {
    final DrawingActivity_ViewBinding binding;
    final DrawingActivity activity;

    ContrastClickListener(DrawingActivity_ViewBinding binding, DrawingActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onClickContrast();
    }
}
