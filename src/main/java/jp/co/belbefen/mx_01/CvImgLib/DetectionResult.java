/*
 * Pairs four detected corners with a rotation value and can make a rescaled copy for mapping
 * corners between images of different sizes.
 */
package jp.co.belbefen.mx_01.CvImgLib;

public class DetectionResult {
    public Quadrangle corners = new Quadrangle();
    public int rotation = 0;

    /**
     * Leaves this result unchanged and returns a new one. Each coordinate is multiplied and
     * truncated toward zero, so x = 101 at rateX 0.5 becomes 50. Rotation is copied without
     * scaling.
     */
    public DetectionResult scale(final float rateX, final float rateY) {
        final DetectionResult newItem = new DetectionResult();

        newItem.corners.topLeft.x     = (int)(corners.topLeft.x     * rateX);
        newItem.corners.topLeft.y     = (int)(corners.topLeft.y     * rateY);
        newItem.corners.topRight.x    = (int)(corners.topRight.x    * rateX);
        newItem.corners.topRight.y    = (int)(corners.topRight.y    * rateY);
        newItem.corners.bottomRight.x = (int)(corners.bottomRight.x * rateX);
        newItem.corners.bottomRight.y = (int)(corners.bottomRight.y * rateY);
        newItem.corners.bottomLeft.x  = (int)(corners.bottomLeft.x  * rateX);
        newItem.corners.bottomLeft.y  = (int)(corners.bottomLeft.y  * rateY);
        newItem.rotation = rotation;

        return newItem;
    }
}
