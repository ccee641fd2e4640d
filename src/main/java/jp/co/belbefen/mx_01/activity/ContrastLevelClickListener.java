/*
 * Forwards a click on bt_contrast6 to DrawingActivity.onClickContrastLevel and passes the clicked
 * view along; the debouncing base class drops rapid repeats before doClick runs.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class ContrastLevelClickListener extends DebouncingOnClickListener {
  final DrawingActivity_ViewBinding binding;

  final DrawingActivity activity;

  ContrastLevelClickListener(DrawingActivity_ViewBinding binding, DrawingActivity activity) {
    super();
    this.binding = binding;
    this.activity = activity;
  }

  @Override
  public void doClick(View view) {
    activity.onClickContrastLevel(view);
  }
}
