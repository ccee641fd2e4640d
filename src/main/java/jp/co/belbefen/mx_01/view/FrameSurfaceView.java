/*
 * A transparent SurfaceView overlay that, on its own thread, redraws one four-point shape at a
 * limited rate: a translucent fill with an opaque outline of the same colour, or nothing at all.
 * setShape shows the shape and hideShape hides it; both only set fields that the next frame reads.
 * The surface callbacks start the draw thread, and stop it by clearing drawThread and joining.
 * surfaceChanged scales the outline width to the surface width.
 */
package jp.co.belbefen.mx_01.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

import jp.co.belbefen.cropper.util.FrameRateLimiter;
import jp.co.belbefen.cropper.util.Logger;

public class FrameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable  {
    private Context context;
    private Handler handler;
    private volatile Thread drawThread;
    private SurfaceHolder holder;
    private FrameRateLimiter frameTimer = new FrameRateLimiter(30);
    /**
     * Set before the join in surfaceDestroyed, so drawFrame stops locking the canvas as the
     * surface goes away.
     */
    volatile boolean stopped;
    private int strokeWidth;
    private boolean showShape = false;
    private Point pointA;
    private Point pointB;
    private Point pointC;
    private Point pointD;

    public FrameSurfaceView(Context context) {
        super(context);
        setup(context);
    }

    public FrameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public FrameSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        Logger.log("setup");
        this.context = context;
        strokeWidth = 2;
        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
    }

    public void hideShape() {
        showShape = false;
    }

    /**
     * Points are in surface pixels and are joined in the order A, B, C, D and back to A, so points
     * given out of order draw a crossed shape.
     */
    public void setShape(Point pointA, Point pointB, Point pointC, Point pointD) {
        showShape = true;
        this.pointA = pointA;
        this.pointB = pointB;
        this.pointC = pointC;
        this.pointD = pointD;
    }

    @Override
    public void run() {
        while (drawThread != null) {
            if (!stopped) {
                drawFrame();
            }
            try {
                TimeUnit.NANOSECONDS.sleep(frameTimer.nextDelay());
            } catch (Exception ex) {
            }
        }
    }

    private void drawFrame() {
        Canvas canvas = null;
        try {
            // Checked again here because surfaceDestroyed can run between the loop's check and
            // this lock.
            if (drawThread != null && !stopped) {
                canvas = holder.lockCanvas();
            }
            if (canvas == null) { return; }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (showShape) {
                Path path = new Path();
                path.moveTo(pointA.x, pointA.y);
                path.lineTo(pointB.x, pointB.y);
                path.lineTo(pointC.x, pointC.y);
                path.lineTo(pointD.x, pointD.y);
                // Returning to A draws the fourth edge of the outline.
                path.lineTo(pointA.x, pointA.y);
                Paint fillPaint = new Paint();
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(Color.argb(0x8c, 0x7b, 0xc3, 0x9d));
                canvas.drawPath(path, fillPaint);
                Paint outlinePaint = new Paint();
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setStrokeWidth(strokeWidth);
                outlinePaint.setColor(Color.argb(0xff, 0x7b, 0xc3, 0x9d));
                canvas.drawPath(path, outlinePaint);
            }
        } catch (Exception ex) {
            // Any error is logged and the frame dropped; the run loop keeps going.
            Logger.log(ex.toString());
        } finally {
            // A locked canvas is always posted, so the surface lock is never left held.
            if (canvas != null) { holder.unlockCanvasAndPost(canvas); }
        }
    }

    /**
     *
     * Surface関連
     *
     **/

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.log("surfaceChanged:" + format + ", " + width + ", " + height);
        // Outline width is 0.5% of the surface width, rounded, e.g. a width of 1080 gives 5.4 and
        // so 5. Before the first change it is the 2 set in setup.
        strokeWidth = Math.round(width * 0.005f);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.log("surfaceCreated");
        // The guard keeps a repeated callback from starting a second draw thread.
        if (drawThread == null) {
            if (handler == null) { handler = new Handler(); }
            drawThread = new Thread(this);
            drawThread.start();
            stopped = false;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.log("surfaceDestroyed");
        stopped = true;
        Thread thread = drawThread;
        drawThread = null;
        try {
            thread.join();
        } catch (InterruptedException ex) {
        }
    }

}
