/*
 * Shows a translucent overlay on its own surface that dims a fixed crop area except for a
 * selection rectangle, and lets the user resize or move that rectangle by touch. onTouchEvent on
 * the UI thread updates rectLeft, rectTop, rectRight and rectBottom. It clamps them against the
 * crop area and a 160 px minimum size. A background thread started in surfaceCreated keeps calling
 * drawOverlay to repaint from those same fields, and the move and corner writes share the view's
 * monitor with each paint pass. surfaceDestroyed stops that loop and waits for it, and
 * getTrimmingRect hands the current selection to callers.
 */
package jp.co.belbefen.mx_01.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

import jp.co.belbefen.cropper.util.FrameRateLimiter;
import jp.co.belbefen.cropper.util.Logger;

public class TrimmingSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    public static final String TAG = "TrimmingSurfaceView";

    /**
     * Each handle code is the OR of one column bit and one row bit, so a handle matches when both
     * of its bits are set in the area computed on ACTION_DOWN; e.g. TOP_LEFT 0x24 is 0x20 | 0x04.
     */
    private final int TOP_LEFT      =   0x24;
    private final int TOP_CENTER    =   0x22;
    private final int TOP_RIGHT     =   0x21;
    private final int MID_LEFT      =   0x14;
    private final int MID_RIGHT     =   0x11;
    private final int BOTTOM_LEFT   =   0x0C;
    private final int BOTTOM_CENTER =   0x0A;
    private final int BOTTOM_RIGHT  =   0x09;

    /**
     * MOVE and NONE are only compared with ==, never masked against area. NONE being negative lets
     * activeHandle >= 0 mean "some code was chosen".
     */
    private final int MOVE          =   0x64;
    private final int NONE          =   -1;

    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * cropLeft, cropTop, cropWidth and cropHeight describe the fixed area that is shaded and that
     * the selection is clamped to; maxRight and maxBottom are its right and bottom edges.
     */
    private int cropLeft = 0;
    private int cropTop = 0;
    private int maxRight = 0;
    private int maxBottom = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    /**
     * The current selection in surface pixels, written by onTouchEvent on the UI thread and read
     * by drawOverlay on the draw thread.
     */
    private int rectLeft = 0;
    private int rectTop = 0;
    private int rectRight = 0;
    private int rectBottom = 0;

    private SurfaceHolder holder;
    /**
     * Field initialisers run after super(context), so getResources() is already usable here.
     */
    private float density = getResources().getDisplayMetrics().density;

    /**
     * These sizes scale from dp by density; e.g. density 2 gives cornerLength 50, cornerThickness
     * 10 and lineWidth 3 px. handleOffset, hitRadius and the minimum sizes stay raw pixels.
     */
    private final int cornerLength = (int)(25f * density);
    private final int cornerThickness = (int)(5f * density);
    private final int lineWidth = (int)(1.5 * density);
    private final int handleOffset = 40;
    /**
     * hitRadius is how far either side of an edge a press still counts for that edge; the centre
     * bands use half of it, 40 px either side of the midpoint.
     */
    private final int hitRadius = 80;
    /**
     * MIN_SIZE is the smallest width or height the corner drags allow. MIN_SIZE_LIMIT plays that
     * role for edge drags and also bounds how far the finger may stray from a dragged corner.
     */
    private final int MIN_SIZE = 160;

    /**
     * stopped pauses drawing without ending the loop, while drawThread going null ends it; both
     * are volatile because the UI thread writes them as the draw thread polls them.
     */
    volatile boolean stopped;
    private volatile Thread drawThread;
    private Handler handler;

    /**
     * Drag mode picked on ACTION_DOWN and kept until ACTION_UP resets it to NONE.
     */
    private int activeHandle = NONE;
    private final int MIN_SIZE_LIMIT = 160;

    /**
     * Anchor for the incremental edge and move drags; it follows the finger on each ACTION_MOVE
     * except after an edge was clamped.
     */
    private float touchDownX = 0f;
    private float touchDownY = 0f;

    /**
     * slope, the start edges and downX/downY are captured when a corner drag begins. Corner moves
     * are computed from them rather than step by step, so the aspect ratio stays the height/width
     * measured at that moment.
     */
    private float slope = 1f;
    private float widthDelta = 0f;
    private float heightDelta = 0f;
    private int startLeft = 0;
    private int startTop = 0;
    private int startRight = 0;
    private int startBottom = 0;
    private float downX = 0f;
    private float downY = 0f;

    /**
     * Built with 30; run() sleeps between frames for however many nanoseconds its nextDelay()
     * returns.
     */
    private FrameRateLimiter frameTimer = new FrameRateLimiter(30);

    private Context context;

    /**
     * All arguments are surface pixels, and the selection starts as the whole crop area.
     */
    public TrimmingSurfaceView(Context context, int surface_width, int surface_height, int crop_left, int crop_top, int crop_width, int crop_height) {
        super(context);

        this.context = context;
        surfaceWidth = surface_width;
        surfaceHeight = surface_height;
        cropLeft = crop_left;
        cropTop = crop_top;
        cropWidth = crop_width;
        cropHeight = crop_height;
        maxRight = cropLeft + cropWidth;
        maxBottom = cropTop + cropHeight;

        rectLeft = cropLeft;
        rectTop = cropTop;
        rectRight = maxRight;
        rectBottom = maxBottom;

        Logger.logWithTag(TAG, "TrimmingSurfaceView:" + surface_width + "," + surface_height);

        // A fixed-size translucent surface placed above the window lets the cleared selection show
        // whatever lies behind this view.
        holder = getHolder();
        holder.addCallback(this);
        holder.setFixedSize(surface_width, surface_height);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);

    }


    /**
     * オーバーレイ描画処理
     */
    private synchronized void drawOverlay() {
        // lockCanvas returns null when the surface can't be drawn, and the frame is then skipped.
        // Because the method is synchronized, a pass can't interleave with the locked rectangle
        // writes in onTouchEvent.
        Canvas gc = holder.lockCanvas();
        if(gc == null) return;

        // Wipes the whole buffer to transparent so no earlier frame remains outside the crop area.
        gc.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Paint paint = new Paint();

        // 表示領域外
        paint.setColor(Color.argb(128, 0, 0, 0));
        // Alpha 128 shades at roughly half strength, and only the crop area is shaded.
        gc.drawRect(new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight), paint);

        // 枠内を打ち抜く
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR mode ignores the paint colour and zeroes the pixels, so the selection becomes
        // fully see-through.
        paint.setColor(Color.TRANSPARENT);
        gc.drawRect(new Rect(rectLeft, rectTop, rectRight, rectBottom), paint);
        // SRC makes each handle rectangle replace the pixels beneath it instead of blending with
        // them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // ハンドルを黒で描画
        paint.setColor(Color.argb(255, 0, 0, 0));

        // Midpoints used to centre the edge handles; integer division truncates, e.g. left 100 and
        // right 355 give 227.
        int midWidth = (rectRight - rectLeft) / 2 + rectLeft;
        int midHeight = (rectBottom - rectTop) / 2 + rectTop;
        // 左上
        gc.drawRect(new Rect(rectLeft, rectTop, rectLeft + cornerThickness, rectTop + cornerLength), paint);
        gc.drawRect(new Rect(rectLeft, rectTop, rectLeft + cornerLength, rectTop + cornerThickness), paint);
        gc.drawRect(new Rect(rectLeft + handleOffset, rectTop + handleOffset, rectLeft + handleOffset + lineWidth, rectTop + cornerLength), paint);
        gc.drawRect(new Rect(rectLeft + handleOffset, rectTop + handleOffset, rectLeft + cornerLength, rectTop + handleOffset + lineWidth), paint);
        // 中央上
        gc.drawRect(new Rect(midWidth - cornerLength / 2, rectTop, midWidth + cornerLength / 2, rectTop + cornerThickness), paint);
        gc.drawRect(new Rect(midWidth - cornerLength / 2, rectTop + handleOffset, midWidth + cornerLength / 2, rectTop + handleOffset + lineWidth), paint);
        // 右上
        gc.drawRect(new Rect(rectRight - cornerThickness, rectTop, rectRight, rectTop + cornerLength), paint);
        gc.drawRect(new Rect(rectRight - cornerLength, rectTop, rectRight, rectTop + cornerThickness), paint);
        gc.drawRect(new Rect(rectRight - handleOffset - lineWidth, rectTop + handleOffset, rectRight - handleOffset, rectTop + cornerLength), paint);
        gc.drawRect(new Rect(rectRight - cornerLength, rectTop + handleOffset, rectRight - handleOffset, rectTop + handleOffset + lineWidth), paint);
        // 左中
        gc.drawRect(new Rect(rectLeft, midHeight - cornerLength / 2, rectLeft + cornerThickness, midHeight + cornerLength / 2), paint);
        gc.drawRect(new Rect(rectLeft + handleOffset, midHeight - cornerLength / 2, rectLeft + handleOffset + lineWidth, midHeight + cornerLength / 2), paint);
        // 右中
        gc.drawRect(new Rect(rectRight - cornerThickness, midHeight - cornerLength / 2, rectRight, midHeight + cornerLength / 2), paint);
        gc.drawRect(new Rect(rectRight - handleOffset - lineWidth, midHeight - cornerLength / 2, rectRight - handleOffset, midHeight + cornerLength / 2), paint);
        // 左下
        gc.drawRect(new Rect(rectLeft, rectBottom - cornerLength, rectLeft + cornerThickness, rectBottom), paint);
        gc.drawRect(new Rect(rectLeft, rectBottom - cornerThickness, rectLeft + cornerLength, rectBottom), paint);
        gc.drawRect(new Rect(rectLeft + handleOffset, rectBottom - cornerLength, rectLeft + handleOffset + lineWidth, rectBottom - handleOffset), paint);
        gc.drawRect(new Rect(rectLeft + handleOffset, rectBottom - handleOffset - lineWidth, rectLeft + cornerLength, rectBottom - handleOffset), paint);
        // 中央下
        gc.drawRect(new Rect(midWidth - cornerLength / 2, rectBottom - cornerThickness, midWidth + cornerLength / 2, rectBottom), paint);
        gc.drawRect(new Rect(midWidth - cornerLength / 2, rectBottom - handleOffset - lineWidth, midWidth + cornerLength / 2, rectBottom - handleOffset), paint);
        // 右下
        gc.drawRect(new Rect(rectRight - cornerThickness, rectBottom - cornerLength, rectRight, rectBottom), paint);
        gc.drawRect(new Rect(rectRight - cornerLength, rectBottom - cornerThickness, rectRight, rectBottom), paint);
        gc.drawRect(new Rect(rectRight - handleOffset - lineWidth, rectBottom - cornerLength, rectRight - handleOffset, rectBottom - handleOffset), paint);
        gc.drawRect(new Rect(rectRight - cornerLength, rectBottom - handleOffset - lineWidth, rectRight - handleOffset, rectBottom - handleOffset), paint);



        // Releases the canvas locked at the top of the method and queues the frame for display.
        holder.unlockCanvasAndPost(gc);
    }

    /**
     * 座標取得(外部から呼び出し用)
     */
    public Rect getTrimmingRect() {
        // Builds a new Rect each call in the constructor's surface pixels, so callers can keep or
        // alter it without touching the selection.
        return new Rect(rectLeft, rectTop, rectRight, rectBottom);
    }

    /**
     * タッチイベント処理
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        float touchX = event.getX();
        float touchY = event.getY();

        int moveX, moveY;
        moveX = moveY = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.logWithTag(TAG, "ACTION DOWN");

                // The mode is chosen afresh on every press; a press that hits no handle and lies
                // outside the selection leaves NONE, and later moves are ignored.
                activeHandle = NONE;

                touchDownX = touchX;
                touchDownY = touchY;

                // Same midpoints as drawOverlay, so the hit bands sit on the drawn edge handles.
                int midPointX = (rectRight - rectLeft) / 2 + rectLeft;
                int midPointY = (rectBottom - rectTop) / 2 + rectTop;

                // XY座標のエリア判断 (左:0x04 中:0x02 右:0x01 / 上:0x20 中:0x10 下:0x08)
                int area = 0;
                // Bands can overlap on a small selection: with left 100 and right 260, a press at
                // x 180 sets all three column bits, and the order of the checks below decides
                // which handle wins.
                if (rectLeft - hitRadius <= touchX
                        && touchX <= rectLeft + hitRadius)    area |= 0x04;
                if (midPointX - hitRadius / 2 <= touchX
                        && touchX <= midPointX + hitRadius / 2)   area |= 0x02;
                if (rectRight - hitRadius <= touchX
                        && touchX <= rectRight + hitRadius)  area |= 0x01;
                if (rectTop - hitRadius    <= touchY
                        && touchY <= rectTop + hitRadius)     area |= 0x20;
                if (midPointY - hitRadius / 2    <= touchY
                        && touchY <= midPointY + hitRadius / 2)   area |= 0x10;
                if (rectBottom - hitRadius  <= touchY
                        && touchY <= rectBottom + hitRadius)  area |= 0x08;

                // ドラッグエリアを判断
                if ((area & TOP_LEFT) == TOP_LEFT) {
                    Logger.logWithTag(TAG, "左上");
                    activeHandle = TOP_LEFT;
                }
                else if ((area & TOP_CENTER) == TOP_CENTER) {
                    Logger.logWithTag(TAG, "中上");
                    activeHandle = TOP_CENTER;
                }
                else if ((area & TOP_RIGHT) == TOP_RIGHT) {
                    Logger.logWithTag(TAG, "右上");
                    activeHandle = TOP_RIGHT;
                }
                else if ((area & MID_LEFT) == MID_LEFT) {
                    Logger.logWithTag(TAG, "左中");
                    activeHandle = MID_LEFT;
                }
                else if ((area & MID_RIGHT) == MID_RIGHT) {
                    Logger.logWithTag(TAG, "右中");
                    activeHandle = MID_RIGHT;
                }
                else if ((area & BOTTOM_LEFT) == BOTTOM_LEFT) {
                    Logger.logWithTag(TAG, "左下");
                    activeHandle = BOTTOM_LEFT;
                }
                else if ((area & BOTTOM_CENTER) == BOTTOM_CENTER) {
                    Logger.logWithTag(TAG, "中下");
                    activeHandle = BOTTOM_CENTER;
                }
                else if ((area & BOTTOM_RIGHT) == BOTTOM_RIGHT) {
                    Logger.logWithTag(TAG, "右下");
                    activeHandle = BOTTOM_RIGHT;
                }
                else {
                    Logger.logWithTag(TAG, "外");
                    activeHandle = NONE;
                }

                // Only when no handle matched is a press inside the selection, edges included,
                // taken as a move of the whole rectangle.
                if (activeHandle >= 0) {
                    Logger.logWithTag(TAG, "moveArea : " + activeHandle);
                }
                else {
                    if (rectLeft <= touchX && touchX <= rectRight
                            && rectTop <= touchY && touchY <= rectBottom ) {
                        activeHandle = MOVE;
                    }
                }
                // Corner drags snapshot the rectangle and press point; e.g. a 400×300 selection
                // gives slope 0.75, the height change per pixel of width change.
                if (TOP_LEFT == activeHandle ||
                    TOP_RIGHT == activeHandle ||
                    BOTTOM_LEFT == activeHandle ||
                    BOTTOM_RIGHT == activeHandle) {
                    Logger.logWithTag(TAG, "斜め");
                    widthDelta = rectRight - rectLeft;
                    heightDelta = rectBottom - rectTop;

                    slope = heightDelta / widthDelta;

                    startLeft = rectLeft;
                    startTop = rectTop;
                    startRight = rectRight;
                    startBottom = rectBottom;

                    downX = touchX;
                    downY = touchY;

                }

                break;

            case MotionEvent.ACTION_UP:
                Logger.logWithTag(TAG, "ACTION UP");

                // Clearing the mode makes further ACTION_MOVE events return early until the next
                // press.
                activeHandle = NONE;

                break;

            case MotionEvent.ACTION_MOVE:
                Logger.logWithTag(TAG, "ACTION MOVE");

                if (activeHandle == NONE) {
                    return true;
                }

                // Deltas are anchor minus finger, positive when the finger moved left or up, and
                // each edge subtracts them. E.g. rectTop 200, anchor y 500 and finger y 530 give
                // moveY -30 and a new top of 230. The int cast drops fractions of a pixel.
                moveX = (int)(touchDownX - touchX);
                moveY = (int)(touchDownY - touchY);

                int leftDx;
                int topDy;
                int rightDx;
                int bottomDy;

                boolean notAction = false;

                // Size before this event, used by MOVE to keep width and height fixed while
                // pushing against a bound.
                int tmpSizeW = rectRight - rectLeft;
                int tmpSizeH = rectBottom - rectTop;

                // Each edge drag moves one side, clamped between the crop bound and MIN_SIZE_LIMIT
                // from the opposite side. Any clamp sets notAction so the anchor is not advanced.
                if (TOP_CENTER == activeHandle) {
                    topDy = rectTop - moveY;
                    if (topDy > rectBottom - MIN_SIZE_LIMIT) {
                        topDy = rectBottom - MIN_SIZE_LIMIT;
                        notAction = true;
                    }
                    else if (topDy < cropTop) {
                        topDy = cropTop;
                        notAction = true;
                    }
                    rectTop = topDy;
                }
                else if (MID_LEFT == activeHandle) {
                    leftDx = rectLeft - moveX;
                    if (leftDx > rectRight - MIN_SIZE_LIMIT) {
                        leftDx = rectRight - MIN_SIZE_LIMIT;
                        notAction = true;
                    }
                    else if (leftDx < cropLeft) {
                        leftDx = cropLeft;
                        notAction = true;
                    }
                    rectLeft = leftDx;
                }
                else if (MID_RIGHT == activeHandle) {
                    rightDx = rectRight - moveX;
                    if (rightDx < rectLeft + MIN_SIZE_LIMIT) {
                        rightDx = rectLeft + MIN_SIZE_LIMIT;
                        notAction = true;
                    }
                    else if (rightDx > maxRight) {
                        rightDx = maxRight;
                        notAction = true;
                    }
                    rectRight = rightDx;
                }
                else if (BOTTOM_CENTER == activeHandle) {
                    bottomDy = rectBottom - moveY;
                    if (bottomDy < rectTop + MIN_SIZE_LIMIT) {
                        bottomDy = rectTop + MIN_SIZE_LIMIT;
                        notAction = true;
                    }
                    else if (bottomDy > maxBottom) {
                        bottomDy = maxBottom;
                        notAction = true;
                    }
                    rectBottom = bottomDy;
                }
                else if (MOVE == activeHandle) {
                    // All four edges shift by the same delta. E.g. with maxRight 1000 and width
                    // 300, a right of 1020 becomes 1000 and left becomes 700.
                    leftDx = rectLeft - moveX;
                    rightDx = rectRight - moveX;
                    topDy = rectTop - moveY;
                    bottomDy = rectBottom - moveY;

                    // Checks run right, bottom, left, top. Each clamp shifts the opposite edge to
                    // keep the size.
                    if (rightDx > maxRight) {
                        rightDx = maxRight;
                        leftDx = maxRight - tmpSizeW;
                    }
                    if (bottomDy > maxBottom) {
                        bottomDy = maxBottom;
                        topDy = maxBottom - tmpSizeH;
                    }
                    if (leftDx < cropLeft) {
                        leftDx = cropLeft;
                        rightDx = cropLeft + tmpSizeW;
                    }
                    if (topDy < cropTop) {
                        topDy = cropTop;
                        bottomDy = cropTop + tmpSizeH;
                    }

                    // Set together under the draw thread's lock, so no frame mixes old and new.
                    synchronized (this) {
                        rectLeft = leftDx;
                        rectRight = rightDx;
                        rectTop = topDy;
                        rectBottom = bottomDy;
                    }
                }
                else if (TOP_LEFT == activeHandle ||
                        TOP_RIGHT == activeHandle ||
                        BOTTOM_LEFT == activeHandle ||
                        BOTTOM_RIGHT == activeHandle) {

                    // 対角線方向へのドラッグのみ受け付ける
                    boolean cornerCheck = false;
                    // moveX * moveY > 0 means both deltas share a sign, a drag along the
                    // top-left/bottom-right diagonal; the other two corners need opposite signs. A
                    // zero delta on either axis fails both tests, leaving the corner still while
                    // the anchor advances.
                    if ((activeHandle == TOP_LEFT || activeHandle == BOTTOM_RIGHT) && moveX * moveY > 0) {
                        cornerCheck = true;
                    } else if ((activeHandle == TOP_RIGHT || activeHandle == BOTTOM_LEFT) && moveX * moveY < 0) {
                        cornerCheck = true;
                    }
                    if (cornerCheck) {
                        Logger.logWithTag(TAG, "OK");
                        // The offset runs from the press point, not the last event, and only its x
                        // part drives the corner. The y edge follows through slope, so finger y
                        // only matters in the distance checks.
                        double offsetX = downX - touchX;

                        int _left   = rectLeft;
                        int _top    = rectTop;
                        int _right  = rectRight;
                        int _bottom = rectBottom;

                        // タッチ位置が角から離れすぎている場合は無視し、縦横比を保って角を移動する
                        // A finger more than 160 px from the current corner on either axis ends
                        // handling of this event with nothing changed.
                        if (activeHandle == TOP_LEFT) {
                            if (touchX < rectLeft - MIN_SIZE_LIMIT) { return true; }
                            if (rectLeft + MIN_SIZE_LIMIT < touchX) { return true; }
                            if (touchY < rectTop - MIN_SIZE_LIMIT) { return true; }
                            if (rectTop + MIN_SIZE_LIMIT < touchY) { return true; }

                            // E.g. start 100,100,500,400, slope 0.75, finger 40 px right of the
                            // press: offsetX -40, _left 140, _top 130, leaving 360×270, still
                            // 0.75.
                            _left = (int)(startLeft - offsetX);
                            _top = (int)(startTop - offsetX * slope);

                        } else if (activeHandle == BOTTOM_RIGHT) {
                            if (touchX < rectRight - MIN_SIZE_LIMIT) { return true; }
                            if (rectRight + MIN_SIZE_LIMIT < touchX) { return true; }
                            if (touchY < rectBottom - MIN_SIZE_LIMIT) { return true; }
                            if (rectBottom + MIN_SIZE_LIMIT < touchY) { return true; }

                            _right = (int)(startRight - offsetX);
                            _bottom = (int)(startBottom - offsetX * slope);

                        } else if (activeHandle == TOP_RIGHT) {
                            if (touchX < rectRight - MIN_SIZE_LIMIT) { return true; }
                            if (rectRight + MIN_SIZE_LIMIT < touchX) { return true; }
                            if (touchY < rectTop - MIN_SIZE_LIMIT) { return true; }
                            if (rectTop + MIN_SIZE_LIMIT < touchY) { return true; }

                            // On the right-hand corners the top moves against x: from the same
                            // start, 40 px right gives _right 540 and _top 70.
                            _right = (int)(startRight - offsetX);
                            _top = (int)(startTop + offsetX * slope);

                        } else if (activeHandle == BOTTOM_LEFT) {
                            if (touchX < rectLeft - MIN_SIZE_LIMIT) { return true; }
                            if (rectLeft + MIN_SIZE_LIMIT < touchX) { return true; }
                            if (touchY < rectBottom - MIN_SIZE_LIMIT) { return true; }
                            if (rectBottom + MIN_SIZE_LIMIT < touchY) { return true; }

                            _left = (int)(startLeft - offsetX);
                            _bottom = (int)(startBottom + offsetX * slope);

                        }

                        // 左辺を範囲内に収め、縦横比を保って上下を補正する
                        int right = rectRight;
                        // right keeps the current right edge and takes the candidate _right only
                        // when the left edge needed no clamp. E.g. TOP_LEFT with right 500 and
                        // _left 380 clamps _left to 340, width 160, and _top to _bottom - 120 at
                        // slope 0.75.
                        if (_left > right - MIN_SIZE) {
                            _left = right - MIN_SIZE;
                            double width = right - _left;
                            if (TOP_LEFT == activeHandle) {
                                _top = (int)(_bottom - slope * width);
                            }
                            if (BOTTOM_LEFT == activeHandle) {
                                _bottom = (int)(width * slope + _top);
                            }
                        } else if (_left < cropLeft) {
                            double width = right - cropLeft;
                            if (TOP_LEFT == activeHandle) {
                                _top = (int)(_bottom - slope * width);
                            }
                            if (BOTTOM_LEFT == activeHandle) {
                                _bottom = (int)(width * slope + _top);
                            }
                            _left = cropLeft;
                        } else {
                            right = _right;
                        }

                        // 上辺を範囲内に収め、縦横比を保って左右を補正する
                        int bottom = rectBottom;
                        // Same pattern for the top: bottom keeps rectBottom unless the candidate
                        // top is in range, and clampedTop carries the top forward. Heights turn
                        // back into widths by dividing by slope, e.g. 160 at 0.75 gives 213.
                        int clampedTop;
                        if (_top > bottom - MIN_SIZE) {
                            clampedTop = bottom - MIN_SIZE;
                            double height = bottom - clampedTop;
                            if (TOP_LEFT == activeHandle) {
                                _left = (int)(right - height / slope);
                            }
                            if (TOP_RIGHT == activeHandle) {
                                right = (int)(height / slope + _left);
                            }
                        } else if (_top < cropTop) {
                            clampedTop = cropTop;
                            double height = bottom - clampedTop;
                            if (TOP_LEFT == activeHandle) {
                                _left = (int)(right - height / slope);
                            }
                            if (TOP_RIGHT == activeHandle) {
                                right = (int)(height / slope + _left);
                            }
                        } else {
                            clampedTop = _top;
                            bottom = _bottom;
                        }

                        // 下辺を範囲内に収め、縦横比を保って左右を補正する
                        int top = rectTop;
                        // top keeps rectTop unless this bottom check passes, in which case
                        // clampedTop from the previous stage is adopted. The value tested is
                        // bottom as left by that stage.
                        if (bottom < top + MIN_SIZE) {
                            bottom = top + MIN_SIZE;
                            double height = bottom - top;
                            if (BOTTOM_RIGHT == activeHandle) {
                                right = (int)(height / slope + _left);
                            }
                            if (BOTTOM_LEFT == activeHandle) {
                                _left = (int)(right - height / slope);
                            }
                        } else if (bottom > maxBottom) {
                            double height = maxBottom - top;
                            if (BOTTOM_RIGHT == activeHandle) {
                                right = (int)(height / slope + _left);
                            }
                            if (BOTTOM_LEFT == activeHandle) {
                                _left = (int)(right - height / slope);
                            }
                            bottom = maxBottom;
                        } else {
                            top = clampedTop;
                        }

                        // 右辺を範囲内に収め、縦横比を保って上下を補正する
                        int left = rectLeft;
                        // Last stage: left keeps rectLeft unless the right edge passes, when it
                        // takes _left as adjusted by the earlier stages.
                        if (right < left + MIN_SIZE) {
                            right = left + MIN_SIZE;
                            double width = right - left;
                            if (TOP_RIGHT == activeHandle) {
                                top = (int)(bottom - slope * width);
                            }
                            if (BOTTOM_RIGHT == activeHandle) {
                                bottom = (int)(width * slope + top);
                            }
                        } else if (right > maxRight) {
                            double width = maxRight - left;
                            if (TOP_RIGHT == activeHandle) {
                                top = (int)(bottom - slope * width);
                            }
                            if (BOTTOM_RIGHT == activeHandle) {
                                bottom = (int)(width * slope + top);
                            }
                            right = maxRight;
                        } else {
                            left = _left;
                        }

                        // The stages above work only on locals, so a corner event that returns
                        // early leaves the selection exactly as it was.
                        synchronized (this) {
                            rectLeft = left;
                            rectRight = right;
                            rectTop = top;
                            rectBottom = bottom;
                        }
                    }
                }

                // After a clamp the anchor stays where the edge last followed the finger. The edge
                // then holds at its bound until the finger comes back past that point.
                if (!notAction) {
                    touchDownX = touchX;
                    touchDownY = touchY;
                }

                break;
        }

        // Returning true for every action, including ignored ones, keeps this view receiving the
        // rest of each gesture.
        return true;
    }


    /**
     * 描画処理
     */
    @Override
    public void run() {
        // The loop ends only when drawThread is found null, which surfaceDestroyed arranges. While
        // stopped is set it keeps sleeping without drawing.
        for (;;) {
            if (drawThread == null) {
                break;
            }
            if (!stopped) {
                drawOverlay();
            }
            try {
                // Any exception from the sleep, interruption included, is ignored and the loop
                // simply checks again.
                TimeUnit.NANOSECONDS.sleep(frameTimer.nextDelay());
            } catch (Exception e) {}
        }
    }

    /**
     * SurfaceViewの基本実装
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Only logs; the buffer size was fixed in the constructor.
        Logger.logWithTag(TAG, "surfaceChanged:" + format + "," + width + "," + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Logger.logWithTag(TAG, "surfaceCreated");

        // Starts a draw thread only when none is set, so a repeated callback does nothing. new
        // Handler() binds to the calling thread's looper.
        if (drawThread == null) {
            if (handler == null) {
                handler = new Handler();
            }
            drawThread = new Thread(this);
            drawThread.start();
            stopped = false;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.logWithTag(TAG, "surfaceDestroyed");

        // stopped halts drawing at once, while nulling drawThread ends the loop after its current
        // sleep, which is waited for.
        stopped = true;
        // drawThread is copied before being nulled so the join still reaches the thread. The join
        // keeps this callback from returning while drawOverlay may hold the canvas.
        Thread thread = drawThread;
        if (drawThread != null) {
            drawThread = null;
            try {
                thread.join();
            } catch (InterruptedException e) {}
        }
    }

}
