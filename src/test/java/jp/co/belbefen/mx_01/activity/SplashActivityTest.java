/*
 * Tests that the splash screen starts CameraActivity and finishes once a second has passed on the
 * main looper, and that the camera screen built from that intent has its camera view started.
 */
package jp.co.belbefen.mx_01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashHandsOverToTheCameraScreenAfterOneSecond() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both permissions are granted before the splash is built.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Moving the paused clock forward by 1000 ms runs the splash's delayed hand-over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the intent the splash started, so the camera screen gets the same extras.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.get().cameraView.isStarted());
        assertTrue(camera.get().cameraStarted);
    }
}
