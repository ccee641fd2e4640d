/*
 * Draws a caller-supplied set of paths, each with the paint at the same index; setData copies the
 * lists in and invalidates, and onDraw then draws the first count pairs.
 */
package jp.co.belbefen.mx_01.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PathView extends View {

    private Context context =  null;
    private List<Path> paths = new ArrayList<>();
    private List<Paint> paints = new ArrayList<>();

    private int count = 0;

    public PathView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context contexts) {
        context = contexts;

    }

    /**
     * Clears and refills the view's own lists, so later adding to or removing from the caller's
     * lists has no effect. count must not exceed either list's size, because onDraw indexes both
     * lists up to it.
     */
    public void setData(int count, List<Path> paths, List<Paint> paints) {
        this.count = 0;
        this.paths.clear();
        this.paints.clear();

        this.count = count;
        this.paths.addAll(paths);
        this.paints.addAll(paints);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // ハードウェアレイヤーで描画する
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        for (int i = 0; i < count; i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }

    }
}
