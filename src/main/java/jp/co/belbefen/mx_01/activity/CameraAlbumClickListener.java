/*
 * Routes a click on the album control to CameraActivity.onClickAlbum. ButterKnife's
 * DebouncingOnClickListener drops clicks that arrive too soon after the previous one.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class CameraAlbumClickListener extends DebouncingOnClickListener {
  final CameraActivity_ViewBinding binding;
  final CameraActivity activity;

  CameraAlbumClickListener(CameraActivity_ViewBinding binding, CameraActivity activity) {
    this.binding = binding;
    this.activity = activity;
  }

  @Override
  public void doClick(View view) {
    this.activity.onClickAlbum();
  }
}
