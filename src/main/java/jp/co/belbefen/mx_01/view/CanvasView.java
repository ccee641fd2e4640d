/*
 * A transparent SurfaceView laid over other content, on which the user draws freehand strokes with
 * one finger and pans or pinches with two; two-finger gestures are only reported to a listener,
 * not applied here. Strokes live in parallel path and paint lists, with a history pointer marking
 * how many are visible, so undo and redo just move the pointer and a new stroke drops any undone
 * tail. A background thread started by the surface callbacks redraws the visible strokes through
 * the supplied matrix at a limited rate. Each frame also recomputes the clip rectangle that
 * decides where a touch may begin.
 */
package jp.co.belbefen.mx_01.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.belbefen.cropper.util.FrameRateLimiter;
import jp.co.belbefen.cropper.util.ViewUtils;

public class CanvasView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Receives two-finger gestures and the start of each stroke. onDrag gets the midpoint shift in
     * view pixels since the last report. onZoom gets the ratio of the finger spread to the
     * previous spread, so callers multiply it into their own scale.
     */
    public interface CanvasStatusListener {
        void onDrag(float diffX, float diffY);
        void onStrokeStart();
        void onZoom(float scale, float x, float y);
    }

    public enum DrawShape {
        PEN,
        LINE,
        RECTANGLE,
        CIRCLE,
        ELLIPSE,
        QUADRATIC_BEZIER,
        QUBIC_BEZIER
    }

    public enum DrawMode {
        DRAW,
        ERASER
    }

    /**
     * Picks a preset in setPen; ERASER switches drawMode rather than choosing a colour.
     */
    public enum PenColor {
        RED,
        BLUE,
        YELLOW,
        PINK,
        ERASER
    }

    public static final String TAG = "CanvasView";
    private CanvasStatusListener listener = null;
    private Context context = null;
    private Handler handler;
    private volatile Thread drawThread;
    private SurfaceHolder holder;
    /**
     * Parallel lists: index i of paths is drawn with index i of paints, so every add, set or
     * remove must touch both lists at the same index.
     */
    private List<Path> paths = new ArrayList<>();
    private List<Paint> paints = new ArrayList<>();
    /**
     * Number of entries, counted from the front of the lists, that are visible; entries at or
     * after it are undone strokes kept for redo. It is 1 right after setup adds the empty first
     * path.
     */
    private int historyPointer = 0;
    private DrawMode drawMode = DrawMode.DRAW;
    private DrawShape shape = DrawShape.PEN;
    private boolean touchStarted = false;
    private Paint.Style paintStyle = Paint.Style.STROKE;
    private int penColor = Color.RED;
    private float strokeWidth = 5.0f;
    private int penAlpha = 255;
    private float shadowRadius = 0.0f;
    private Paint.Cap strokeCap = Paint.Cap.ROUND;
    private float touchX = 0.0f;
    private float touchY = 0.0f;
    private boolean editable = false;
    private Paint borderPaint;
    /**
     * Touch points are mapped through its inverse, so strokes are stored in the matrix's source
     * space and drawn back through it; drawFrame also reads its scale, rotation and translation to
     * place the clip rectangle.
     */
    private Matrix matrix = new Matrix();
    /**
     * Size of the drawable area in the matrix's source space, set by setCanvasSize; drawFrame
     * multiplies it by the matrix scale to get the clip rectangle size.
     */
    private float canvasWidth = 0.0f;
    private float canvasHeight = 0.0f;
    /**
     * These, like the pivot and scale below, come from setOffset and setZoom and only shift the
     * clip rectangle in drawFrame; they do not move the strokes.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private float pivotX = 0.0f;
    private float pivotY = 0.0f;
    private float scale = 1.0f;
    private boolean showBounds = false;
    /**
     * Stays null until a frame has been drawn with a matrix, and until then beginTouch ignores
     * every touch.
     */
    private RectF clipArea;
    private FrameRateLimiter frameTimer = new FrameRateLimiter(30);

    private enum TouchMode {
        NONE,
        SINGLE,
        MULTI
    }

    private enum GestureMode {
        NONE,
        MOVE,
        ZOOM
    }

    private TouchMode touchMode = TouchMode.NONE;
    private GestureMode gestureMode = GestureMode.NONE;
    private PointF lastMidPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spread when the second finger arrived or at the previous zoom report; each zoom ratio
     * is taken against it.
     */
    private float startDistance = 0.0f;
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    /**
     * Becomes true once the finger has gone more than 5 pixels from downPoint; until then this
     * touch has no path.
     */
    private boolean moved = false;
    private boolean multiTouchActive;

    /**
     * Read by the draw thread on every pass; volatile so a change made on the UI thread is seen
     * without locking.
     */
    volatile boolean drawingPaused;

    public CanvasView(Context context) {
        super(context);
        setup(context);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Distance between the first two pointers; the event must carry at least two.
     */
    private float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Eraser width is twelve times the size, e.g. size 3 gives 36. Like applyPen, this only
     * affects strokes whose paint is created after the call.
     */
    private void setEraserMode(int size) {
        drawMode = DrawMode.ERASER;
        penColor = Color.argb(0, 0, 0, 0);
        penAlpha = 0x00;
        strokeWidth = size * 2 * 6;
    }

    /**
     * Pastel pens are half transparent (alpha 0x80) and six times wider, e.g. size 3 gives width
     * 18; other pens are opaque at the given width.
     */
    private void applyPen(int color, int size, boolean pastel) {
        drawMode = DrawMode.DRAW;
        penColor = color;
        if (pastel) {
            penAlpha = 0x80;
            strokeWidth = size * 2 * 3;
        } else {
            penAlpha = 0xff;
            strokeWidth = size;
        }
    }

    /**
     * Seeds the lists with one empty path so index 0 always exists for getCurrentPath and
     * drawFrame; this is why historyPointer starts at 1 and undo stops there.
     */
    private void setup(Context context) {
        this.context = context;
        // 空のPathを追加する。
        Path path = new Path();
        paths.add(path);
        paints.add(createPaint());
        historyPointer += 1;
        borderPaint = new Paint();
        borderPaint.setARGB(0x2c, 0, 0xff, 0);
        borderPaint.setStyle(Paint.Style.FILL);
        holder = getHolder();
        holder.addCallback(this);
        // A translucent format with the surface on top lets the views underneath show wherever
        // nothing is drawn.
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setOnStatusChangedListener(CanvasStatusListener listener) {
        this.listener = listener;
    }

    public void setCanvasSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    private void setMidPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
    }

    private float distance(PointF p1, PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Only a touch inside the rectangle shown in the last frame arms a stroke. A touch outside it,
     * or before any frame, leaves touchStarted false, so the following moves do nothing.
     */
    private void beginTouch(MotionEvent event) {
        // CanvasView上のタッチ座標に対し、表示範囲内のタッチを有効とする。
        if (clipArea != null && clipArea.contains(event.getX(), event.getY())){
            Log.v(TAG, "onActionDown:effective area");
            downPoint.set(event.getX(), event.getY());
            moved = false;
            touchStarted = true;
        }
    }

    /**
     * Synchronized on the view, so the draw thread's loop over the lists never sees a half-added
     * stroke or a path being extended.
     */
    private synchronized void moveStroke(MotionEvent event) {
        if (!touchStarted) { return; }
        // 一定距離以上動いたら線の描画を開始する
        float x = event.getX();
        float y = event.getY();
        movePoint.set(x, y);
        float distance = distance(downPoint, movePoint);
        // The new path starts where the 5-pixel threshold is crossed, not at downPoint. E.g. a
        // down at (0,0) and a first move to (4,4), about 5.66 away, starts the path at (4,4).
        if (!moved && distance > 5.0f) {
            moved = true;
            addPath(createPathAt(event));
            if (listener != null) { listener.onStrokeStart(); }
        }
        if (!moved) { return; }
        // マトリックスを適用した座標を取得する。
        if (matrix != null) {
            float pts[] = new float[2];
            pts[0] = x;
            pts[1] = y;
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            inverse.mapPoints(pts);
            x = pts[0];
            y = pts[1];
        }
        switch (drawMode) {
            case DRAW:
            case ERASER:
                Path path = getCurrentPath();
                path.lineTo(x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the touch state so later moves are ignored until a new down inside the clip area; the
     * finished path stays in the lists.
     */
    private void endStroke(MotionEvent event) {
        if (touchStarted) {
            touchX = 0.0f;
            touchY = 0.0f;
            touchStarted = false;
            moved = false;
        }
    }

    /**
     * The guard keeps further pointer-downs in the same gesture from resetting the starting
     * midpoint and spread.
     */
    private void beginMultiTouch(MotionEvent event) {
        if (multiTouchActive) { return; }
        multiTouchActive = true;
        // マルチタッチ時の最初のスペースを計算。
        setMidPoint(lastMidPoint, event);
        startDistance = spacing(event);
    }

    private void endMultiTouch(MotionEvent event) {
        multiTouchActive = false;
    }

    private void handleMultiTouch(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return;
        }
        // マルチタッチ中の動きを確認。
        // 座標をとる。
        setMidPoint(midPoint, event);
        float midPointShift = distance(lastMidPoint, midPoint);
        float spread = spacing(event);
        // 動きを設定。
        if (gestureMode == GestureMode.NONE) {
            if (Math.abs(startDistance - spread) > 20.0f) {
                gestureMode = GestureMode.ZOOM;
            } else if (Math.abs(midPointShift) > 20.0f) {
                gestureMode = GestureMode.MOVE;
            }
        }
        // 動きに合わせて実行する。
        if (gestureMode == GestureMode.MOVE) {
            // lastMidPoint advances after each report, so onDrag receives steps rather than the
            // total since the gesture began.
            float diffX = midPoint.x - lastMidPoint.x;
            float diffY = midPoint.y - lastMidPoint.y;
            if (listener != null) { listener.onDrag(diffX, diffY); }
            lastMidPoint.set(midPoint.x, midPoint.y);
        } else if (gestureMode == GestureMode.ZOOM) {
            // With startDistance 100 and spread 125 the listener gets 1.25, and startDistance
            // becomes 125 so the next ratio is relative to this one. Requiring a spread above 10
            // also keeps the next divisor above 10.
            if (spread > 10.0f) {
                float scale = spread / startDistance;
                if (listener != null) { listener.onZoom(scale, midPoint.x, midPoint.y); }
                startDistance = spread;
            }
        }
    }

    /**
     * Copies the current pen settings into a new Paint, so a later setPen never changes strokes
     * already drawn. Eraser paints use CLEAR, which wipes the pixels of earlier strokes on the
     * transparent surface instead of painting over them.
     */
    private Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(strokeCap);
        paint.setStrokeJoin(Paint.Join.MITER);
        if (drawMode == DrawMode.ERASER) {
            Log.v("CanvasView", "ERASER");
            paint.setColor(getResources().getColor(android.R.color.transparent));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setAntiAlias(true);
        } else {
            paint.setColor(penColor);
            paint.setShadowLayer(shadowRadius, 0.0f, 0.0f, penColor);
            paint.setAlpha(penAlpha);
        }
        return paint;
    }

    private Path createPathAt(MotionEvent event) {
        Path path = new Path();
        touchX = event.getX();
        touchY = event.getY();
        if (matrix != null) {
            float pts[] = new float[2];
            pts[0] = touchX;
            pts[1] = touchY;
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            inverse.mapPoints(pts);
            touchX = pts[0];
            touchY = pts[1];
        }
        path.moveTo(touchX, touchY);
        return path;
    }

    /**
     * The entry just before the history pointer, which is the stroke moveStroke extends.
     */
    private Path getCurrentPath() {
        return paths.get(historyPointer - 1);
    }

    /**
     * If strokes were undone, the new one overwrites the first undone slot and the rest are
     * removed, so redo cannot bring them back. E.g. with 5 entries and the pointer at 2, the path
     * goes into index 2, the pointer becomes 3, and the loop runs twice, each time removing index
     * 3, leaving 3 entries.
     */
    private void addPath(Path path) {
        if (historyPointer == paths.size()) {
            paths.add(path);
            paints.add(createPaint());
            historyPointer += 1;
        } else {
            paths.set(historyPointer, path);
            paints.set(historyPointer, createPaint());
            historyPointer += 1;
            for (int index = historyPointer, nSize = paints.size(); index < nSize; index++) {
                paths.remove(historyPointer);
                paints.remove(historyPointer);
            }
        }
    }

    /**
     * Values are in the matrix's source space; drawFrame scales them by the matrix scale and swaps
     * or negates them for quarter-turn rotations.
     */
    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setZoom(float px, float py, float scale) {
        this.pivotX = px;
        this.pivotY = py;
        this.scale = scale;
    }

    public void setPen(PenColor colorType, int penSize) {
        int color;
        switch (colorType) {
            case RED:
                color = Color.argb(0xff, 0xff, 0, 0);
                applyPen(color, penSize, false);
                break;
            case BLUE:
                color = Color.argb(0xff, 0, 0, 0xff);
                applyPen(color, penSize, false);
                break;
            case YELLOW:
                color = Color.argb(0xff, 0xff, 0xff, 0x80);
                applyPen(color, penSize, true);
                break;
            case PINK:
                color = Color.argb(0xff, 0xff, 0x96, 0xdc);
                applyPen(color, penSize, true);
                break;
            case ERASER:
                setEraserMode(penSize);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the next undone stroke again; returns false when none is left.
     */
    public boolean redo() {
        if (historyPointer < paths.size()) {
            historyPointer += 1;
            return true;
        }
        return false;
    }

    /**
     * Hides the newest stroke without removing it. Index 0 is the seed path, so the pointer never
     * drops below 1, and false comes back when only the seed remains.
     */
    public boolean undo() {
        if (historyPointer > 1) {
            historyPointer -= 1;
            return true;
        }
        return false;
    }

    public int getHistoryPointer() {
        return historyPointer;
    }

    /**
     * Returns the field itself, which also holds undone entries past the history pointer.
     */
    public List<Paint> getPaintList() {
        return paints;
    }

    public List<Path> getPathList() {
        return paths;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While not editable, returning false lets touches fall through to the views beneath.
        if (!editable) { return false; }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Log.v(TAG, "ACTION_DOWN:" + event.getX() + "," + event.getY());
                touchMode = TouchMode.SINGLE;
                beginTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are routed by the mode set at the last down or pointer-down. In NONE, e.g.
                // after one of two fingers lifts, moves are ignored until the next down.
                if (touchMode == TouchMode.SINGLE) {
                    moveStroke(event);
                } else if (touchMode == TouchMode.MULTI) {
                    // マルチタッチ中の動きを確認。
                    handleMultiTouch(event);

                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting any finger, even one of two, ends the stroke and the gesture and resets both
            // modes.
            case MotionEvent.ACTION_POINTER_UP:
                Log.v(TAG, "ACTION_UP:" + event.getX() + "," + event.getY());
                if (touchMode == TouchMode.SINGLE) {
                    endStroke(event);
                } else if (touchMode == TouchMode.MULTI) {
                    endStroke(event);
                    endMultiTouch(event);
                }
                touchMode = TouchMode.NONE;
                gestureMode = GestureMode.NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.v(TAG, "ACTION_POINTER_DOWN");
                // Once a stroke has begun, a second finger does not turn it into a pan or zoom,
                // and the stroke goes on in SINGLE mode.
                if (moved) { return true; }
                touchMode = TouchMode.MULTI;
                beginMultiTouch(event);
                break;
        }
        return true;
    }

    /**
     *
     * Surface関連
     *
     **/

    @Override
    public void run() {
        // Runs until surfaceDestroyed clears drawThread. While paused it still sleeps on each pass
        // for the delay the frame limiter returns.
        while (drawThread != null) {
            if (!drawingPaused) {
                drawFrame();
            }
            try {
                TimeUnit.NANOSECONDS.sleep(frameTimer.nextDelay());
            } catch (Exception ex) {}
        }
    }

    private void drawFrame() {
        Canvas canvas = holder.lockCanvas();
        // lockCanvas can return null, e.g. while the surface is not ready, and then the frame is
        // skipped.
        if (canvas == null) { return; }
        // The surface is cleared each frame and every visible stroke is redrawn from the lists.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // マトリックスを設定
        if (matrix != null) {
            float matrixScale = ViewUtils.getMatrixScale(matrix);
            float rot = ViewUtils.getRotationDegrees(matrix);
            float mx = ViewUtils.getTranslateX(matrix);
            float my = ViewUtils.getTranslateY(matrix);
            // Worked example with no rotation: matrix scale 2, view scale 1, matrix x translation
            // 100, pivotX 10 and offsetX 5 give x = 100 - 10 * 2 + 5 * 2 = 90.
            float diffScale = matrixScale / scale;
            float x = mx - pivotX * diffScale;
            float y = my - pivotY * diffScale;
            // For exact quarter turns the offset is rotated to match the matrix; any other
            // non-zero angle adds no offset.
            if (rot != 0.0f) {
                if (rot == 90.0f || rot == -270.0f) {
                    x += offsetY * matrixScale;
                    y -= offsetX * matrixScale;
                } else if (rot == 180.0f || rot == -180.0f) {
                    x -= offsetX * matrixScale;
                    y -= offsetY * matrixScale;
                } else if (rot == 270.0f || rot == -90.0f) {
                    x -= offsetY * matrixScale;
                    y += offsetX * matrixScale;
                }
            } else {
                x += offsetX * matrixScale;
                y += offsetY * matrixScale;
            }
            // clipのRectを書き込み
            if (showBounds) {
                canvas.drawRect(x, y, x + canvasWidth * matrixScale, y + canvasHeight * matrixScale, borderPaint);
            }
            // それに合わせたクリッピングエリアをリセット
            clipArea = new RectF(x, y, x + canvasWidth * matrixScale, y + canvasHeight * matrixScale);
            // The clip is set while the canvas has no matrix yet, so it stays in view pixels and
            // is not transformed again by the setMatrix below.
            canvas.clipRect(clipArea);
            canvas.setMatrix(matrix);
        }
        // 履歴ポインタまでのPathを描画
        // moveStroke changes the lists and the current path under the same lock.
        synchronized (this) {
            for (int index = 0; index < historyPointer; index++) {
                canvas.drawPath(paths.get(index), paints.get(index));
            }
        }
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated");
        // The guard keeps a repeated callback from starting a second draw thread while one is
        // running.
        if (drawThread == null) {
            if (handler == null) { handler = new Handler(); }
            drawThread = new Thread(this);
            drawThread.start();
            drawingPaused = false;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed");
        // Pauses drawing first, then clears drawThread and waits until the run loop has exited.
        drawingPaused = true;
        Thread thread = drawThread;
        drawThread = null;
        try {
            thread.join();
        } catch (InterruptedException ex) {}
    }

}
