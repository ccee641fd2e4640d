/*
 * Holds a quadrangle's four corners as mutable points, each created at the origin so callers can
 * set them in place.
 */
package jp.co.belbefen.mx_01.CvImgLib;

import android.graphics.Point;

/**
 * The four corners of a detected sheet, clockwise from the top-left.
 */
public class Quadrangle {
    public Point topLeft = new Point();
    public Point topRight = new Point();
    public Point bottomRight = new Point();
    public Point bottomLeft = new Point();
}
