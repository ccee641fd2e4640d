/*
 * Builds ARGB pictures for the tests pixel by pixel and writes them as JPEG files. sheet fills a
 * quadrangle with the sheet colour and stroke rows over the background, using an even-odd crossing
 * test at each pixel centre. grey gives a uniform picture with no sheet.
 */
package jp.co.belbefen.mx_01;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures for the tests, made pixel by pixel: a light sheet with dark strokes, seen in
 * perspective on a darker background.
 */
public final class TestPictures {
    public static final int BACKGROUND = 0xff3c3c3c;
    public static final int SHEET = 0xffe6e6e6;
    public static final int STROKE = 0xff202020;

    private TestPictures() {
    }

    /** A width x height picture with the sheet inside the corners TL, TR, BR, BL. */
    public static Bitmap sheet(int width, int height, Point... corners) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int colour = BACKGROUND;
                // Testing the pixel centre, half a pixel in, decides edge pixels the same way on
                // every side.
                if (inside(corners, x + 0.5, y + 0.5)) {
                    // Strokes: a few dark rows and a dark underline, in the sheet's own rows.
                    int row = (y - corners[0].y) * 20 / Math.max(1, corners[3].y - corners[0].y);
                    // Bands 5, 9 and 13 are stroked as dashes: columns whose x / 6 is a multiple
                    // of 3 stay light, so 6 of every 18 pixels break the stroke.
                    colour = (row == 5 || row == 9 || row == 13) && (x / 6) % 3 != 0 ? STROKE : SHEET;
                }
                pixels[y * width + x] = colour;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** The default test sheet: 400 x 300 with a sheet in mild perspective. */
    public static Bitmap sheet() {
        return sheet(400, 300, new Point(80, 40), new Point(330, 60), new Point(310, 260), new Point(60, 240));
    }

    public static Bitmap grey(int width, int height) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xff808080);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Writes at quality 95 and overwrites any existing file; the caller owns the returned file.
     */
    public static File jpeg(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static boolean inside(Point[] polygon, double x, double y) {
        boolean in = false;
        // j trails i, so each pass tests the edge from polygon[j] to polygon[i], and the first
        // pass joins the last corner back to the first.
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            Point a = polygon[i];
            Point b = polygon[j];
            // Counts edges that span y and cross the horizontal ray to the right of x, and an odd
            // count means inside. The first condition also ensures b.y - a.y is never zero in the
            // division.
            if ((a.y > y) != (b.y > y) && x < (double) (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                in = !in;
            }
        }
        return in;
    }
}
