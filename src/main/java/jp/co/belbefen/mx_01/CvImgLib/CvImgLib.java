/*
 * Bridges Java to a native image library loaded as "CvImgLib" and uses it for corner detection and
 * perspective correction of a Bitmap. detectCorners packs DetectParams into an int array, calls
 * the native detector and unpacks its nine output ints into a DetectionResult. correctImage makes
 * two native calls in a fixed order: adjustDitectedPoints takes the source image and corners and
 * reports the output width and height, then getAdjustedImage receives only a new Bitmap of that
 * size to write into. Either method returns null as soon as a native call reports failure.
 */
package jp.co.belbefen.mx_01.CvImgLib;

import android.graphics.Bitmap;
import android.graphics.Point;

public final class CvImgLib {
    static {
        // Runs once when the class initializes, before any native method can be reached; if the
        // library cannot be loaded, class initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("CvImgLib");
    }

    /**
     * OpenCVのバージョンを表す文字列を返します。
     *
     * @return OpenCVのバージョンを表す文字列。
     */
    public static native String openCVVersionString();

    /**
     * 検出した輪郭の頂点を補正し、補正後の画像サイズを求めます。
     * @param vertices 輪郭の頂点の座標。
     * @param dst 補正後の画像の幅と高さ。
     * @return 成功すればTrue。
     */
    public static native boolean adjustDitectedPoints(Bitmap image, int[] ditectParam, int[] vertices, int[] dst);

    /**
     * 補正後の画像を書き込みます。
     * @return 成功すればTrue。
     */
    public static native boolean getAdjustedImage(Bitmap image);

    /**
     * 矩形の頂点を検出します。
     *
     * @return 検出に成功すればTrue。
     */
    public static native boolean ditectCornerPoint(Bitmap image, int[] ditectParam, int[] diststr);

    /**
     * The native side receives these six values by position only, so this order must match what it
     * expects; a new DetectParams field has no effect until it is added here.
     */
    private static int[] toArray(final DetectParams params) {
        return new int[]{
                params.mode,
                params.threshold,
                params.offsetX,
                params.offsetY,
                params.blurSize,
                params.flags,
        };
    }

    /**
     * 矩形検出を実行します。
     *
     * @param image 画像
     * @param params 検出パラメータ
     * @return 検出に成功すれば検出した結果が返ります。失敗するとnullが返ります。
     */
    public static DetectionResult detectCorners(
            final Bitmap image,
            final DetectParams params
    ) {
        final int[] ditectParam = toArray(params);
        final DetectionResult result = new DetectionResult();
        final Point topLeft     = result.corners.topLeft;
        final Point topRight    = result.corners.topRight;
        final Point bottomRight = result.corners.bottomRight;
        final Point bottomLeft  = result.corners.bottomLeft;
        // Nine slots: four corners as x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, followed by the rotation at index 8.
        final int[] ditectOutput = new int[9];
        final boolean detectResult = CvImgLib.ditectCornerPoint(
                image,
                ditectParam,
                ditectOutput
        );
        // On failure the result object is discarded, so callers get null rather than corners left
        // at zero.
        if (!detectResult) {
            return null;
        }

        topLeft.x     = ditectOutput[0];
        topLeft.y     = ditectOutput[1];
        topRight.x    = ditectOutput[2];
        topRight.y    = ditectOutput[3];
        bottomRight.x = ditectOutput[4];
        bottomRight.y = ditectOutput[5];
        bottomLeft.x  = ditectOutput[6];
        bottomLeft.y  = ditectOutput[7];
        result.rotation = ditectOutput[8];

        return result;
    }

    /**
     * 切り出しと矯正を行います。
     *
     * @param image 画像
     * @param params 検出パラメータ
     * @param corners 輪郭の座標
     * @return 切り出しと矯正に成功すれば補正かけた結果。失敗するとnullが返ります。
     */
    public static Bitmap correctImage(
            final Bitmap image,
            final DetectParams params,
            final Quadrangle corners
    ) {
        // 切り出し
        final int[] ditectParam = toArray(params);
        // adjustDitectedPoints fills index 0 with the corrected width and index 1 with the
        // corrected height.
        final int[] shapeOutput = new int[2];
        // Uses the same corner order and x,y layout as the detection output, without the rotation
        // slot.
        final int[] srcCorners = new int[8];

        srcCorners[0] = corners.topLeft.x;
        srcCorners[1] = corners.topLeft.y;
        srcCorners[2] = corners.topRight.x;
        srcCorners[3] = corners.topRight.y;
        srcCorners[4] = corners.bottomRight.x;
        srcCorners[5] = corners.bottomRight.y;
        srcCorners[6] = corners.bottomLeft.x;
        srcCorners[7] = corners.bottomLeft.y;
        final boolean cropResult = CvImgLib.adjustDitectedPoints(
                image,
                ditectParam,
                srcCorners,
                shapeOutput
        );
        if (!cropResult) {
            return null;
        }

        // Sized entirely from native output; a zero or negative dimension makes createBitmap throw
        // IllegalArgumentException instead of returning null.
        final Bitmap correctedImage = Bitmap.createBitmap(
                shapeOutput[0],
                shapeOutput[1],
                Bitmap.Config.ARGB_8888
        );

        // 歪み補正
        final boolean correctResult = getAdjustedImage(correctedImage);
        // The freshly allocated bitmap is dropped when the write fails.
        if (!correctResult) {
            return null;
        }

        return correctedImage;
    }
}
