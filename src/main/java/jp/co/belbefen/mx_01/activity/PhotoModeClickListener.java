/*
 * Sends a debounced tap to DrawingActivity.onClickPhotoMode. The base class ignores taps that come
 * before its posted re-enable, so the handler runs once per burst of taps.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class PhotoModeClickListener extends DebouncingOnClickListener {
    final DrawingActivity_ViewBinding binding;
    final DrawingActivity activity;

    PhotoModeClickListener(DrawingActivity_ViewBinding binding, DrawingActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onClickPhotoMode();
    }
}
