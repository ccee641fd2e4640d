package jp.co.belbefen.mx_01.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DrawingBackKeyListener implements DialogInterface.OnKeyListener {
  final DrawingActivity activity;

  DrawingBackKeyListener(DrawingActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Returning false leaves the key unconsumed, so the dialog's default back handling still runs.
    if (keyCode == KeyEvent.KEYCODE_BACK)
      this.activity.shareInProgress = false;
    return false;
  }
}
