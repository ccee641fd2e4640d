/*
 * Acts on the item picked in the save dialog. Index 0 saves to the gallery and index 1 shares, and
 * only these two clear shareInProgress; any other index leaves the flag set.
 */
package jp.co.belbefen.mx_01.activity;

import android.content.DialogInterface;

class DrawingSaveChoiceListener implements DialogInterface.OnClickListener {
  final DrawingActivity activity;

  DrawingSaveChoiceListener(DrawingActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == 0) {
      this.activity.saveToGallery();
    } else if (1 == which) {
      this.activity.shareImage();
    } else {
      return;
    }
    this.activity.shareInProgress = false;
  }
}
