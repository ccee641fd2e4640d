/*
 * When run, enables the activity's share button again and changes no other state.
 */
package jp.co.belbefen.mx_01.activity;

class DrawingShareEnableRunnable implements Runnable {
  final DrawingActivity activity;

  DrawingShareEnableRunnable(DrawingActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    this.activity.btShare.setEnabled(true);
  }
}
