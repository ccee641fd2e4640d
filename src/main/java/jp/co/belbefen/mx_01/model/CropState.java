/*
 * Holds one editing step: a mode code, a rotation, crop and bounds rectangles, scale values and
 * two mirror flags, with no setters. Every constructor copies the Rects it receives, so later
 * changes to the caller's rectangles do not alter a stored state. Bounds copies the crop rectangle
 * unless a separate bounds argument is given, and displayScale equals scale unless passed
 * separately.
 */
package jp.co.belbefen.mx_01.model;

import android.graphics.Rect;

public class CropState {
  private Rect bounds;

  private Rect cropRect;

  private boolean defaultFlip;

  private int displayScale;

  private boolean flipped;

  private int mode;

  private boolean mirror;

  private int rotation;

  private int scale;

  private int scaleCopy;

  /**
   * This is the only constructor that takes a separate bounds rectangle. mirror also sets flipped,
   * so both flags start equal.
   */
  public CropState(int mode, Rect boundsRect, Rect rect, int rotation, int scale, boolean mirror) {
    this.mode = mode;
    this.cropRect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
    this.rotation = rotation;
    this.scale = scale;
    this.bounds = new Rect(boundsRect.left, boundsRect.top, boundsRect.right, boundsRect.bottom);
    this.displayScale = scale;
    this.scaleCopy = scale;
    this.mirror = mirror;
    this.flipped = mirror;
  }

  /**
   * displayScale can differ from scale here, but getScale still returns scale.
   */
  public CropState(int mode, Rect rect, int rotation, int displayScale, int scale, boolean mirror) {
    this.mode = mode;
    this.cropRect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
    this.rotation = rotation;
    this.scale = scale;
    this.bounds = new Rect(this.cropRect.left, this.cropRect.top, this.cropRect.right, this.cropRect.bottom);
    this.displayScale = displayScale;
    this.scaleCopy = scale;
    this.mirror = mirror;
    this.flipped = mirror;
  }

  public CropState(int mode, int rotation, Rect rect, int scale, boolean mirror) {
    this.mode = mode;
    this.cropRect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
    this.rotation = rotation;
    this.scale = scale;
    this.bounds = new Rect(this.cropRect.left, this.cropRect.top, this.cropRect.right, this.cropRect.bottom);
    this.displayScale = scale;
    this.scaleCopy = scale;
    this.mirror = mirror;
    this.flipped = mirror;
  }

  /**
   * A photo mode step: flipped is the mode before it, mirror the mode after it.
   */
  public CropState(int mode, int rotation, Rect rect, int scale, boolean flipped, boolean mirror) {
    this(mode, rotation, rect, scale, mirror);
    this.flipped = flipped;
  }

  /**
   * Initial state for a width x height image: mode 0, no rotation, scale 3, crop and bounds
   * covering the whole image, and both flags false.
   */
  public CropState(int width, int height) {
    this.mode = 0;
    this.cropRect = new Rect(0, 0, width, height);
    this.rotation = 0;
    this.scale = 3;
    this.defaultFlip = false;
    this.bounds = new Rect(0, 0, width, height);
    this.displayScale = this.scale;
    this.scaleCopy = this.displayScale;
    this.mirror = this.defaultFlip;
    this.flipped = this.defaultFlip;
  }

  public Rect getBounds() {
    return this.bounds;
  }

  public Rect getCropRect() {
    return this.cropRect;
  }

  public int getDisplayScale() {
    return this.displayScale;
  }

  public int getMode() {
    return this.mode;
  }

  /**
   * Mode 1 subtracts 90 and mode 2 adds 90, so a rotation of 0 reads -90 or 90; other modes return
   * it unchanged. The result is not wrapped, so 270 in mode 2 gives 360.
   */
  public int getOrientedRotation() {
    if (this.mode == 1)
      return this.rotation - 90;
    if (this.mode == 2)
      return this.rotation + 90;
    return this.rotation;
  }

  public int getRotation() {
    return this.rotation;
  }

  /**
   * Returns scaleCopy, which each constructor sets to the scale argument, or to 3 in the size-only
   * constructor.
   */
  public int getScale() {
    return this.scaleCopy;
  }

  public boolean isFlipped() {
    return this.flipped;
  }

  public boolean isMirror() {
    return this.mirror;
  }
}
