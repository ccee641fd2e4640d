/*
 * Forwards touch gestures from a TouchableView to the owning DrawingActivity and edits that
 * activity's image and canvas matrices directly. Drags and pinches go straight to its translate
 * and scale methods. A double tap either resets the matrices or zooms twofold around the tap
 * point, and a single tap toggles the bars and changes the view height. Both matrices get the same
 * operations in the same order so the image and the canvas stay aligned.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.MotionEvent;
import android.view.View;

import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.cropper.util.Logger;
import jp.co.belbefen.cropper.util.ViewUtils;
import jp.co.belbefen.mx_01.view.TouchableView;

/**
 * Handle interaction events
 */
class GestureListener implements TouchableView.TouchListener {

    final DrawingActivity activity;

    GestureListener(final DrawingActivity owner) {
        activity = owner;
    }

    @Override
    public void onTouchEnd() {

    }

    @Override
    public void onDrag(float dx, float dy) {
        activity.translateImage(dx, dy);
    }

    @Override
    public void onZoom(float delta, float pivotX, float pivotY) {
        activity.scaleImage(delta, pivotX, pivotY);
    }

    @Override
    public void onDoubleTap(MotionEvent event) {
        // When the matrix scale equals activity.currentScale the tap zooms in; any other scale
        // just resets the matrices.
        float currentScale = ViewUtils.getMatrixScale(activity.imageMatrix);
        Logger.log("onDoubleTap1:" + currentScale);
        Logger.log("onDoubleTap2:" + event.getX() + "," + event.getY());

        if (currentScale == activity.currentScale) {
            // Starting from the reset matrices makes the zoom exactly 2x of the reset state,
            // whatever pinch zoom came before.
            activity.resetMatrix();

            float scaleFactor = 2f;

            float x = event.getX();
            float y = event.getY();

            // Zoom in around the tap point with the offset removed, then restore the offset scaled
            activity.imageMatrix.postTranslate(-activity.rotateOffsetX, -activity.rotateOffsetY);
            activity.canvasMatrix.postTranslate(-activity.rotateOffsetX, -activity.rotateOffsetY);
            activity.imageMatrix.postScale(scaleFactor, scaleFactor, x, y);
            activity.canvasMatrix.postScale(scaleFactor, scaleFactor, x, y);
            // fixTranslation runs before the offset is put back, so it sees the matrix with the
            // rotation offset removed.
            activity.fixTranslation();
            // The offset is scaled by the same factor as the image: an offset of 10 becomes 20 at
            // the 2x zoom.
            activity.imageMatrix.postTranslate(scaleFactor * activity.rotateOffsetX, scaleFactor * activity.rotateOffsetY);
            activity.canvasMatrix.postTranslate(scaleFactor * activity.rotateOffsetX, scaleFactor * activity.rotateOffsetY);

            activity.imageView.setImageMatrix(activity.imageMatrix);
            activity.canvasView.setMatrix(activity.canvasMatrix);
        } else {
            activity.resetMatrix();
        }
    }

    @Override
    public void onSingleTapConfirmed(final MotionEvent event) {
        // Taps are ignored while annotating or trimming, so the bars keep their current state.
        if (activity.annotationActive || activity.trimmingOpen) {
            return;
        }
        Logger.log("onSingleTapConfirmed");
        // The bars' own state decides: the activity's touch listener clears zoomLocked on each lift.
        activity.zoomLocked = activity.btBack.getVisibility() == View.VISIBLE;

        int visibility;
        // A visible back button means the bars hide and the view gets the full screen height;
        // otherwise the bars show and the menu height is subtracted, e.g. a 1920 px screen with a
        // 144 px menu gives 1776.
        if (activity.zoomLocked) {
            activity.viewWidth = activity.screenWidth;
            activity.viewHeight = activity.screenHeight;
            visibility = View.GONE;
        } else {
            activity.viewWidth = activity.screenWidth;
            activity.viewHeight = activity.screenHeight - (int)activity.getResources().getDimension(R.dimen.drawing_menu_height);
            visibility = View.VISIBLE;
        }

        activity.btBack.setVisibility(visibility);
        activity.btShare.setVisibility(visibility);
        activity.toolBar.setVisibility(visibility);
        activity.btPhotoModeLayout.setVisibility(visibility);
        activity.btUnderlineLayout.setVisibility(visibility);

        // The reset comes after viewWidth and viewHeight change, so it runs with the new view
        // size.
        activity.resetMatrix();
    }
}
