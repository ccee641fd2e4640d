package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * All contrast-level buttons share onClickContrastLevel. The tapped view is passed on to tell
 * them apart.
 */
class FourthContrastLevelClickListener extends DebouncingOnClickListener {
    final DrawingActivity_ViewBinding binding;
    final DrawingActivity activity;

    FourthContrastLevelClickListener(DrawingActivity_ViewBinding binding, DrawingActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onClickContrastLevel(view);
    }
}
