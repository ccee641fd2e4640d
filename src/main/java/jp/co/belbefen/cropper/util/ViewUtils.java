/*
 * Reads rotation, scale and translation back out of a graphics Matrix, measures the display, and
 * renders a view into a bitmap. Each matrix reader copies the nine matrix values, uses the entries
 * it needs, and returns 0 for a null matrix.
 */
package jp.co.belbefen.cropper.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;

import java.lang.reflect.Method;

public class ViewUtils {
    /**
     * Reads rotation from atan2(values[1], values[0]) and converts radians to degrees, rounded to
     * whole degrees. The sign is opposite to setRotate: setRotate(90) reads back as -90. A null
     * matrix gives 0.
     */
    public static float getRotationDegrees(Matrix matrix) {
        float degrees;
        if (matrix != null) {
            float[] values = new float[9];
            matrix.getValues(values);
            degrees = Math.round(Math.toDegrees(Math.atan2(values[1], values[0])));
        } else {
            degrees = 0.0F;
        }
        return degrees;
    }

    /**
     * Draws the background drawable first, then the view on top. With no background, the new
     * ARGB_8888 bitmap stays transparent. Content outside width by height is clipped.
     */
    public static Bitmap captureView(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.draw(canvas);
        } else {
            canvas.drawColor(0);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * getSize reports the area available to the app, which can leave out system decorations such
     * as the navigation bar, unlike getRealScreenSize.
     */
    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    /**
     * Scale is taken as the length of the first column (scaleX, skewY), so rotation does not
     * change it. For example, scale 2 rotated by 90 degrees has scaleX 0 and skewY 2 and still
     * reads 2.
     */
    public static float getMatrixScale(Matrix matrix) {
        float scale;
        if (matrix != null) {
            float[] values = new float[9];
            matrix.getValues(values);
            float scaleX = values[0];
            float skewY = values[3];
            scale = (float) Math.sqrt((scaleX * scaleX) + (skewY * skewY));
        } else {
            scale = 0.0F;
        }
        return scale;
    }

    @SuppressLint({"NewApi"})
    public static Point getRealScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point(0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                point.set((Integer) getRawWidth.invoke(display), (Integer) getRawHeight.invoke(display));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return point;
    }

    /**
     * Reads the horizontal translation entry, in the same units as the points the matrix maps.
     */
    public static float getTranslateX(Matrix matrix) {
        float f;
        if (matrix != null) {
            float[] values = new float[9];
            matrix.getValues(values);
            f = values[2];
        } else {
            f = 0.0F;
        }
        return f;
    }

    /**
     * Reads the vertical translation entry, in the same units as the points the matrix maps.
     */
    public static float getTranslateY(Matrix matrix) {
        float f;
        if (matrix != null) {
            float[] values = new float[9];
            matrix.getValues(values);
            f = values[5];
        } else {
            f = 0.0F;
        }
        return f;
    }
}
