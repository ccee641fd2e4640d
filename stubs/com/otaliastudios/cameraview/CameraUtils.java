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
        // Decodes right here on the calling thread and applies no EXIF rotation, while the library
        // decodes on a worker thread and turns the bitmap by the JPEG's EXIF orientation.
        Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length);
        int sample = 1;
        while (decoded.getWidth() / sample > maxWidth || decoded.getHeight() / sample > maxHeight) {
            sample *= 2;
        }
        final Bitmap bitmap = sample == 1 ? decoded : subsample(decoded, sample);
        new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapReady(bitmap));
    }

    /** Keeps every sample-th pixel of every sample-th row, as a decoder's inSampleSize does. */
    private static Bitmap subsample(Bitmap source, int sample) {
        int width = source.getWidth() / sample;
        int height = source.getHeight() / sample;
        int[] row = new int[source.getWidth()];
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            source.getPixels(row, 0, source.getWidth(), 0, y * sample, source.getWidth(), 1);
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = row[x * sample];
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
