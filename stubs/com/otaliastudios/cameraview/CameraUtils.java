/*
 * Stand-in for the CameraView 1.x library (the camera device), which no registry serves. It keeps
 * only the members this app calls. Its "sensor" is the JPEG file named by the system property
 * cameraview.picture.
 */
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class CameraUtils {
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public static void decodeBitmap(byte[] source, BitmapCallback callback) {
        decodeBitmap(source, Integer.MAX_VALUE, Integer.MAX_VALUE, callback);
    }

    /** Decodes the JPEG, halving it until it fits the bounds, and answers on the main thread. */
    public static void decodeBitmap(byte[] source, int maxWidth, int maxHeight, final BitmapCallback callback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, options);
        int sample = 1;
        while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapReady(bitmap));
    }
}
