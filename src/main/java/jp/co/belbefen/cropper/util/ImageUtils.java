/*
 * Loads, orients, crops and saves bitmaps. decodeSampledBitmap reads the image bounds first, picks
 * a power-of-two sample size and decodes. It then passes the result through applyExifOrientation
 * with an orientation code such as getExifOrientation returns. The crop methods decode only a
 * rectangle of a source file with BitmapRegionDecoder and write it as JPEG. saveJpeg and savePng
 * write a bitmap the caller already holds. Failures are logged and reported as null or false
 * rather than thrown.
 */
package jp.co.belbefen.cropper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
  /**
   * Returns the EXIF orientation tag of the file at path. The result is 0, the undefined value,
   * when the tag is missing or the file cannot be read.
   */
  public static int getExifOrientation(String path) {
    ExifInterface exifInterface;
    try {
      exifInterface = new ExifInterface(path);
    } catch (IOException iOException) {
      Logger.log(iOException.getLocalizedMessage());
      exifInterface = null;
    } 
    return (exifInterface != null) ? exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) : 0;
  }

  public static Bitmap decodeSampledBitmap(Context context, Uri uri, int targetSize, int orientation) {
    try {
      Bitmap bitmap;
      InputStream inputStream = context.getContentResolver().openInputStream(uri);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
      // allocated. This read consumes the stream, so a second stream is opened for the real
      // decode.
      BitmapFactory.decodeStream(inputStream, null, bounds);
      Logger.logWithTag("ImageUtil", "Original Image Size: " + bounds.outWidth + " x " + bounds.outHeight);
      inputStream.close();
      float widthRatio = bounds.outWidth / (float) targetSize;
      float heightRatio = bounds.outHeight / (float) targetSize;
      Logger.logWithTag("ImageUtil", "Scaled Image Size: " + widthRatio + " x " + heightRatio);
      inputStream = context.getContentResolver().openInputStream(uri);
      // Sampling applies only when both sides exceed twice targetSize; otherwise the image decodes
      // at full size.
      if (widthRatio > 2.0F && heightRatio > 2.0F) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Picks the largest power of two not above the smaller ratio. For a 4000 x 3000 image and
        // targetSize 500, the ratios are 8 and 6, the loop stops at inSampleSize 4, and the
        // decoded size is 1000 x 750.
        int maxSample = (int) Math.floor((widthRatio > heightRatio) ? heightRatio : widthRatio);
        int i = 2;
        while (i <= maxSample) {
          options.inSampleSize = i;
          i *= 2;
        } 
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        Logger.logWithTag("ImageUtil", "Sample Size: 1/" + options.inSampleSize);
      } else {
        bitmap = BitmapFactory.decodeStream(inputStream);
      } 
      inputStream.close();
      return applyExifOrientation(bitmap, orientation);
    } catch (Exception exception) {
      Logger.log(exception.getLocalizedMessage());
      return null;
    } 
  }

  /**
   * NORMAL and unrecognised codes return the same bitmap without a copy. The other codes build a
   * matrix and redraw the bitmap, and an OutOfMemoryError while creating that copy yields null.
   */
  public static Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
    Matrix matrix = new Matrix();
    switch (orientation) {
      default:
        return bitmap;
      case ExifInterface.ORIENTATION_NORMAL:
        return bitmap;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1.0F, 1.0F);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180.0F);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.setRotate(180.0F);
        // Rotating 180 degrees and then mirroring horizontally amounts to a vertical flip.
        matrix.postScale(-1.0F, 1.0F);
        break;
      // Transpose and transverse are each built as a quarter turn followed by a horizontal mirror.
      case ExifInterface.ORIENTATION_TRANSPOSE:
        matrix.setRotate(90.0F);
        matrix.postScale(-1.0F, 1.0F);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90.0F);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(-90.0F);
        matrix.postScale(-1.0F, 1.0F);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.setRotate(-90.0F);
        break;
    } 
    try {
      Logger.log("getRotatedBitmap:" + orientation);
      // The final true enables bilinear filtering when the matrix rotates or scales.
      return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    } catch (OutOfMemoryError outOfMemoryError) {
      outOfMemoryError.printStackTrace();
      return null;
    } 
  }

  public static boolean saveJpeg(Bitmap bitmap, File file) {
    Logger.log("saveBitmap");
    if (file == null)
      return false; 
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      // 100 is the highest JPEG quality setting.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      fileOutputStream.close();
      return true;
    } catch (Exception exception) {
      Logger.log(exception.toString());
      return false;
    } 
  }

  /**
   * Decodes only the rectangle from left,top to right,bottom in source pixels and replaces any
   * destination file. Returns false if the source cannot be decoded, the rectangle lies outside
   * the image, or writing fails.
   */
  public static boolean cropRegionToFile(File source, File destination, int left, int top, int right, int bottom) {
    try {
      FileInputStream fileInputStream = new FileInputStream(source);
      BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(fileInputStream, true);
      fileInputStream.close();
      Rect rect = new Rect(left, top, right, bottom);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = false;
      Bitmap bitmap = bitmapRegionDecoder.decodeRegion(rect, options);
      // Recycling the decoder right after the decode releases its native memory before the JPEG is
      // written.
      bitmapRegionDecoder.recycle();
      if (destination.exists())
        destination.delete(); 
      FileOutputStream fileOutputStream = new FileOutputStream(destination);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      fileOutputStream.close();
    } catch (Exception exception) {
      Logger.log(exception.toString());
      return false;
    } 
    return true;
  }

  /**
   * Works like cropRegionToFile, but rotates the decoded region before saving. Positive degrees
   * turn clockwise on screen, so at 90 degrees a 400 x 300 region is written as 300 x 400.
   */
  public static boolean cropRotateToFile(File source, File destination, int left, int top, int right, int bottom, int degrees) {
    try {
      FileInputStream fileInputStream = new FileInputStream(source);
      BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(fileInputStream, true);
      fileInputStream.close();
      Rect rect = new Rect(left, top, right, bottom);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = false;
      Bitmap region = bitmapRegionDecoder.decodeRegion(rect, options);
      bitmapRegionDecoder.recycle();
      Matrix matrix = new Matrix();
      matrix.setRotate(degrees);
      Bitmap rotated = Bitmap.createBitmap(region, 0, 0, region.getWidth(), region.getHeight(), matrix, true);
      // At 0 degrees createBitmap can hand back region itself.
      if (rotated != region)
        region.recycle();
      if (destination.exists())
        destination.delete(); 
      FileOutputStream fileOutputStream = new FileOutputStream(destination);
      rotated.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      fileOutputStream.close();
    } catch (Exception exception) {
      Logger.log(exception.toString());
      return false;
    } 
    return true;
  }

  /**
   * Returns the rotated bitmap without filtering, and the input bitmap is not recycled, so the
   * caller still owns it.
   */
  public static Bitmap rotateBitmapDegrees(Bitmap bitmap, int degrees) {
    Matrix matrix = new Matrix();
    matrix.setRotate(degrees);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /**
   * Follows the same steps as saveJpeg but writes lossless PNG, which ignores the quality value.
   */
  public static boolean savePng(Bitmap bitmap, File file) {
    Logger.log("saveBitmapPNG");
    if (file == null)
      return false; 
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
      fileOutputStream.close();
      return true;
    } catch (Exception exception) {
      Logger.log(exception.toString());
      return false;
    } 
  }
}
