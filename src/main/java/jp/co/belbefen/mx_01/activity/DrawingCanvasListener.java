/*
 * Connects CanvasView gestures to DrawingActivity. Drags and zooms go straight to translateImage
 * and scaleImage. The start of each stroke records a mode-5 CropState of the current rotation,
 * image rectangle, contrast level and photo mode through pushOperation.
 */
package jp.co.belbefen.mx_01.activity;

import jp.co.belbefen.mx_01.model.CropState;
import jp.co.belbefen.mx_01.view.CanvasView;

class DrawingCanvasListener implements CanvasView.CanvasStatusListener {
  final DrawingActivity activity;

  DrawingCanvasListener(DrawingActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onDrag(float x, float y) {
    this.activity.translateImage(x, y);
  }

  @Override
  public void onStrokeStart() {
    // The cast truncates rotation toward zero, so 89.6 is stored as 89.
    CropState cropState = new CropState(5, (int)this.activity.rotation, this.activity.imageRect, this.activity.contrastLevel, this.activity.photoMode);
    this.activity.pushOperation(cropState);
  }

  @Override
  public void onZoom(float scale, float x, float y) {
    this.activity.scaleImage(scale, x, y);
  }
}
