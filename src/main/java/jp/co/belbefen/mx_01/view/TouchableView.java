/*
 * A plain View that turns touches into drag, pinch-zoom, tap and double-tap callbacks on a
 * TouchListener. Each event goes first to an optional OnTouchEventListener, which can consume it,
 * then to a GestureDetector for taps, and only then to the view's own drag and pinch tracking,
 * which the locked flag switches off. One finger gives onDrag with the movement since the last
 * event. Two fingers give onZoom with the ratio of the new spread to the previous one, around the
 * midpoint fixed when the second finger came down.
 */
package jp.co.belbefen.mx_01.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class TouchableView extends View {

    public static final String TAG = "TouchableView";
    private GestureDetector gestureDetector;

    public interface TouchListener {
        void onDrag(float diffX, float diffY);
        void onZoom(float diffZoom, float centerX, float centerY);
        void onTouchEnd();
        void onDoubleTap(MotionEvent event);
        void onSingleTapConfirmed(MotionEvent event);
    }

    /**
     * Sees every event before the gestures; returning true consumes it.
     */
    public interface OnTouchEventListener {
        boolean onTouchEvent(TouchableView view, MotionEvent event);
    }

    /**
     * An inner class, so it reads the view's listener and locked flag directly.
     */
    class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (listener != null) {
                listener.onSingleTapConfirmed(event);
            }
            return false;   // ダブルタップのために、シングルタップの完了まで時間がかかる。
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false keeps the detector from claiming ACTION_DOWN, so onTouchEvent still
            // records the drag start point.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Returning true consumes the second tap's down, so touchState stays 0 and moves
            // before the next down do not drag, whether or not the view is locked.
            if (locked) {
                return true;
            }
            if (listener != null) {
                listener.onDoubleTap(event);
            }
            return true;
        }

        @Override
        public boolean onFling (MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }

    private TouchListener listener = null;
    private OnTouchEventListener touchEventListener = null;
    private boolean locked = false;
    private PointF lastPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spread at pointer-down or at the previous zoom report; the next ratio divides by it.
     */
    float lastDistance = 0.0f;
    /**
     * 1 means one-finger drag and 2 means pinch; set by down and pointer-down, cleared by any up
     * or cancel.
     */
    int touchState = 0; // 0の時はイベントおさない。

    public TouchableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new TouchGestureListener());
    }

    public TouchableView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        gestureDetector = new GestureDetector(context, new TouchGestureListener());
    }

    private float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void setMidPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Order matters: a consuming raw listener hides the event from tap detection, and a
        // consumed tap hides it from drag and pinch.
        if (touchEventListener != null && touchEventListener.onTouchEvent(this, event)) {
            return true;
        }
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (locked) {
            return true;
        }
        // スケール関連の動き。
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!locked) {
                    lastPoint.set(event.getX(), event.getY());
                    touchState = 1; // シングルタッチ
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // ドラッグとPinchでZoomの処理。
                if (!locked && touchState == 1) {
                    float diffX = event.getX() - lastPoint.x;
                    float diffY = event.getY() - lastPoint.y;
                    Log.v(TAG, "DRAG:" + diffX + "," + diffY);
                    if (listener != null) {
                        listener.onDrag(diffX, diffY);
                    }
                    lastPoint.set(event.getX(), event.getY());
                    return true;
                } else if (!locked && touchState == 2) {
                    float distance = spacing(event);
                    // E.g. a spread of 200 at pointer-down and 220 now gives 1.1, and lastDistance
                    // becomes 220 so the next ratio is relative to this move. Spreads of 10 or
                    // less are skipped.
                    if (distance > 10.0f) {
                        float diffZoom = distance / lastDistance;
                        Log.v(TAG, "ZOOM:" + lastDistance + "," + distance + "," + diffZoom);
                        if (listener != null) {
                            listener.onZoom(diffZoom, midPoint.x, midPoint.y);
                        }
                        lastDistance = distance;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = spacing(event);
                // A second finger within 10 pixels of the first leaves touchState unchanged, so a
                // drag stays a drag.
                if (lastDistance > 10.0f) {
                    // Taken once here and not updated while pinching.
                    setMidPoint(midPoint, event);
                    touchState = 2; // マルチタッチ
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting any one finger ends the gesture; the remaining finger does nothing until
                // a new down.
                touchState = 0; // No touch;
                if (listener != null) {
                    listener.onTouchEnd();
                }
                break;
        }
        return true;
    }

    /**
     * Both setters share one name; the argument type decides which listener is replaced.
     */
    public void setOnTouchEventListener(TouchListener listener) {
        this.listener = listener;
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        this.touchEventListener = listener;
    }
}
