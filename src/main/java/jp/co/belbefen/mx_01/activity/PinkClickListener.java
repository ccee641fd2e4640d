/*
 * Forwards a click on bt_pink, as wired by DrawingActivity_ViewBinding, to
 * DrawingActivity.onClickPink; the debouncing base class drops rapid repeats before doClick runs.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class PinkClickListener extends DebouncingOnClickListener {
  final DrawingActivity_ViewBinding binding;

  final DrawingActivity activity;

  PinkClickListener(DrawingActivity_ViewBinding binding, DrawingActivity activity) {
    super();
    this.binding = binding;
    this.activity = activity;
  }

  @Override
  public void doClick(View view) {
    activity.onClickPink();
  }
}
