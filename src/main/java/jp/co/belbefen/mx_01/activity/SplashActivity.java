/*
 * Splash screen that logs the OpenCV version reported by CvImgLib. After one second it hands off
 * through SplashToCameraRunnable, posted on the main looper.
 */
package jp.co.belbefen.mx_01.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import jp.co.belbefen.mx_01.CvImgLib.CvImgLib;
import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.cropper.util.Logger;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Logger.log(CvImgLib.openCVVersionString());
        Handler handler = new Handler(Looper.getMainLooper());
        // The handler is bound to the main looper, so the runnable runs on the UI thread after
        // 1000 ms.
        handler.postDelayed(new SplashToCameraRunnable(SplashActivity.this), 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns false without calling super, so pressing Back does not close the splash
        // screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
