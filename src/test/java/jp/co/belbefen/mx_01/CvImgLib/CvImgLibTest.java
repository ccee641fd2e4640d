/*
 * Checks CvImgLib's corner detection and perspective correction on synthetic pictures from
 * TestPictures, whose sheet corners are known exactly. Results of detectCorners feed correctImage
 * through the helper correct, which sets blurSize, offsetX and flags on DetectParams. The tests
 * compare sizes, single pixel colours and whole pixel arrays rather than exact images.
 */
package jp.co.belbefen.mx_01.CvImgLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.belbefen.mx_01.TestPictures;

@RunWith(RobolectricTestRunner.class)
public class CvImgLibTest {

    private static void assertNear(Point expected, Point actual) {
        // Allows 4 pixels each way in x and y, since detected corners need not hit the drawn ones
        // exactly.
        assertTrue(expected + " vs " + actual, Math.abs(expected.x - actual.x) <= 4 && Math.abs(expected.y - actual.y) <= 4);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * found must not be null, since its corners go straight to correctImage; the level goes into
     * blurSize, while offsetX and flags carry the photo and underline settings as the variants
     * test uses them.
     */
    private static Bitmap correct(Bitmap picture, DetectionResult found, int level, int offsetX, int flags) {
        DetectParams params = new DetectParams();
        params.blurSize = level;
        params.offsetX = offsetX;
        params.flags = flags;
        return CvImgLib.correctImage(picture, params, found.corners);
    }

    @Test
    public void detectsTheSheetsCornersClockwiseFromTopLeft() {
        DetectionResult found = CvImgLib.detectCorners(TestPictures.sheet(), new DetectParams());
        assertNotNull(found);
        assertNear(new Point(80, 40), found.corners.topLeft);
        assertNear(new Point(330, 60), found.corners.topRight);
        assertNear(new Point(310, 260), found.corners.bottomRight);
        assertNear(new Point(60, 240), found.corners.bottomLeft);
        // The top edge rises 20 in 250: about 5 degrees.
        assertEquals(5, found.rotation, 1);
    }

    @Test
    public void liveModeGivesCornersInTheGivenPicturesPixels() {
        DetectParams params = new DetectParams();
        // With mode 4 the test expects corners in the 1200x900 picture's own pixels; 240,120 and
        // 930,780 are exactly the drawn corners.
        params.mode = 4;
        Bitmap large = TestPictures.sheet(1200, 900, new Point(240, 120), new Point(990, 180), new Point(930, 780), new Point(180, 720));
        DetectionResult found = CvImgLib.detectCorners(large, params);
        assertNotNull(found);
        assertNear(new Point(240, 120), found.corners.topLeft);
        assertNear(new Point(930, 780), found.corners.bottomRight);
    }

    @Test
    public void findsNothingInAPlainPicture() {
        // The test expects null, not an empty result, when a picture shows no sheet.
        assertNull(CvImgLib.detectCorners(TestPictures.grey(400, 300), new DetectParams()));
    }

    @Test
    public void correctsToTheSheetsAspectWithTheSheetInside() {
        Bitmap picture = TestPictures.sheet();
        Bitmap corrected = correct(picture, CvImgLib.detectCorners(picture, new DetectParams()), 3, 0, 0);
        assertNotNull(corrected);
        double aspect = (double) corrected.getWidth() / corrected.getHeight();
        // 251 by 201 are the lengths of the drawn sheet's top and left edges; a 5 percent slack
        // absorbs detection error.
        assertEquals(251.0 / 201.0, aspect, 251.0 / 201.0 * 0.05);
        // Between the stroke rows the inside is the light sheet, corners included.
        int[] at = {corrected.getPixel(corrected.getWidth() / 2, corrected.getHeight() / 10),
                corrected.getPixel(5, 5), corrected.getPixel(corrected.getWidth() - 6, corrected.getHeight() - 6)};
        for (int colour : at) {
            // The sheet is 0xe6 in each channel and the strokes 0x20, so a red above 200 marks a
            // sheet pixel rather than a stroke or the background.
            assertTrue(Integer.toHexString(colour), Color.red(colour) > 200);
        }
    }

    @Test
    public void levelsPhotoModeAndUnderlineModeGiveDifferentPicturesOfOneSize() {
        Bitmap picture = TestPictures.sheet();
        // A coloured picture: photo mode must keep the colour.
        int[] tinted = pixels(picture);
        for (int i = 0; i < tinted.length; i++) {
            // Keeps alpha, red and green and halves blue, so the sheet becomes e6e673: red minus
            // blue is 230 - 115 = 115.
            tinted[i] = tinted[i] & 0xffffff00 | (Color.blue(tinted[i]) / 2);
        }
        picture.setPixels(tinted, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        DetectionResult found = CvImgLib.detectCorners(picture, new DetectParams());
        // Level 0 and level 6 differ only in blurSize; photo sets offsetX to 2 and underline sets
        // flags to 1, each measured against the standard level 3.
        Bitmap level0 = correct(picture, found, 0, 0, 0);
        Bitmap level6 = correct(picture, found, 6, 0, 0);
        Bitmap photo = correct(picture, found, 3, 2, 0);
        Bitmap underline = correct(picture, found, 3, 0, 1);
        Bitmap standard = correct(picture, found, 3, 0, 0);
        for (Bitmap variant : new Bitmap[] {level0, level6, photo, underline}) {
            assertEquals(standard.getWidth(), variant.getWidth());
            assertEquals(standard.getHeight(), variant.getHeight());
        }
        // Each variant must change some pixel yet keep the standard's size, so these settings
        // alter the treatment but not the geometry.
        assertFalse(Arrays.equals(pixels(level0), pixels(level6)));
        assertFalse(Arrays.equals(pixels(standard), pixels(photo)));
        assertFalse(Arrays.equals(pixels(standard), pixels(underline)));
        int sheet = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 10);
        // Photo mode keeps the tint: a sheet pixel's red must still exceed its blue by more than
        // 60.
        assertTrue(Integer.toHexString(sheet), Color.red(sheet) - Color.blue(sheet) > 60);
    }

    @Test
    public void refusesCornersInALine() {
        // Top-left, top-right and bottom-right all share y = 10, so three corners lie on one line;
        // correctImage must return null instead of a picture.
        Quadrangle line = new Quadrangle();
        line.topLeft.set(10, 10);
        line.topRight.set(100, 10);
        line.bottomRight.set(200, 10);
        line.bottomLeft.set(10, 100);
        assertNull(CvImgLib.correctImage(TestPictures.sheet(), new DetectParams(), line));
    }
}
