/*
 * Mutable detection settings that toArray copies field by field into the native parameter array.
 * Threshold defaults to 29, blur size to 3 and the rest to 0.
 */
package jp.co.belbefen.mx_01.CvImgLib;

import java.io.Serializable;

public class DetectParams implements Serializable {
    public int mode      = 0;
    public int threshold = 29;
    public int offsetX   = 0;
    public int offsetY   = 0;
    public int blurSize  = 3;
    public int flags     = 0;
}
