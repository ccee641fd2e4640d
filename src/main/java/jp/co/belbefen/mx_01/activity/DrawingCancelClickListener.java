/*
 * Clears DrawingActivity.shareInProgress whenever this dialog button is pressed, whatever button
 * index it receives.
 */
package jp.co.belbefen.mx_01.activity;

import android.content.DialogInterface;

class DrawingCancelClickListener implements DialogInterface.OnClickListener {
  final DrawingActivity activity;

  DrawingCancelClickListener(DrawingActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.activity.shareInProgress = false;
  }
}
