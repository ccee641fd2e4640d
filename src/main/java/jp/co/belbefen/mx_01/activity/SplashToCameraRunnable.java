/*
 * Starts CameraActivity and finishes the splash activity, so going back from the camera screen
 * does not return to the splash.
 */
package jp.co.belbefen.mx_01.activity;

import android.content.Intent;

class SplashToCameraRunnable implements Runnable {
  final SplashActivity activity;

  SplashToCameraRunnable(SplashActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    Intent intent = new Intent(this.activity, CameraActivity.class);
    this.activity.startActivity(intent);
    this.activity.finish();
  }
}
