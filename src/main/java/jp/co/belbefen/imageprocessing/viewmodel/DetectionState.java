/*
 * Holds the latest corner detection for the screen: whether corners were found, the corners in
 * frame pixels, and the scale from frame pixels to view pixels. detectCorners reuses one instance,
 * updating it in place and posting it again through LiveData.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.graphics.Point;

import jp.co.belbefen.mx_01.CvImgLib.DetectionResult;

public class DetectionState {

    private boolean detected = false;
    private float scale = 1.0f;
    /**
     * On failure, detectCorners stores a fresh empty DetectionResult here together with scale 1.
     */
    private DetectionResult corners;

    public DetectionState() {
        detected = false;
        scale = 1.0f;
        corners = new DetectionResult();
    }

    /**
     * All three values are replaced together; the failure path passes false, an empty result and
     * 1.0f.
     */
    public void update(boolean detected, DetectionResult corners, float scale) {
        this.detected = detected;
        this.corners = corners;
        this.scale = scale;
    }

    /**
     * Points come out in view coordinates. A is bottomRight, B bottomLeft, C topLeft and D
     * topRight, each multiplied by scale and rounded.
     */
    public Point getCornerA() {
        // For example, bottomRight at (100.4, 50.6) with scale 2 gives (201, 101).
        return new Point(Math.round(corners.corners.bottomRight.x * scale), Math.round(corners.corners.bottomRight.y * scale));
    }

    public Point getCornerB() {
        return new Point(Math.round(corners.corners.bottomLeft.x * scale), Math.round(corners.corners.bottomLeft.y * scale));
    }

    public Point getCornerC() {
        return new Point(Math.round(corners.corners.topLeft.x * scale), Math.round(corners.corners.topLeft.y * scale));
    }

    public Point getCornerD() {
        return new Point(Math.round(corners.corners.topRight.x * scale), Math.round(corners.corners.topRight.y * scale));
    }
}
