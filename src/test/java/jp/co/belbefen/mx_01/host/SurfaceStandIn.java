/*
 * Gives each SurfaceView under test one Holder, and drives the callbacks registered on it from the
 * view's window attachment. Attaching runs surfaceCreated and then surfaceChanged for each
 * callback, and detaching runs surfaceDestroyed. Only callbacks added before the view is attached
 * see that attach; a callback added later waits for the next one. Drawing goes to a throwaway
 * bitmap made fresh for each lockCanvas call, and nothing is ever posted.
 */
package jp.co.belbefen.mx_01.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the system's surface behind SurfaceViews, which Robolectric lacks (it never calls
 * surfaceCreated and its lockCanvas gives null): the surface is created when the view is
 * attached and destroyed when it is detached, and lockCanvas gives a canvas on a bitmap of the
 * view's size, or of the size that setFixedSize gave.
 */
@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // Width and height are the view's at attach time, which is 0 if no layout has run yet;
        // holder.format is 0 unless setFormat was called first.
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, holder.format, view.getWidth(), view.getHeight());
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceDestroyed(holder);
        }
    }

    private class Holder implements SurfaceHolder {
        /**
         * Copy-on-write, so a callback may add or remove callbacks while the attach and detach
         * loops walk the list.
         */
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        int format;
        int fixedWidth;
        int fixedHeight;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            // False even while onAttachedToWindow is running surfaceCreated.
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
            this.format = format;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            // A fixed size of 0 or less falls back to the view's size. With no setFixedSize and an
            // unlaid 0x0 view, both are 0, and the max(1, …) below lifts them to 1x1, since
            // createBitmap rejects zero sizes.
            int width = fixedWidth > 0 ? fixedWidth : view.getWidth();
            int height = fixedHeight > 0 ? fixedHeight : view.getHeight();
            return new Canvas(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888));
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            // Ignores setFixedSize: after setFixedSize(640, 480) on a 100x50 view, lockCanvas
            // gives 640x480 but this frame is 100x50.
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
