/*
 * Stand-in for the CameraView 1.x library (the camera device), which no registry serves. It keeps
 * only the members this app calls. Its "sensor" is the JPEG file named by the system property
 * cameraview.picture.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private boolean started = false;
    private Flash flash = Flash.OFF;
    private SizeSelector pictureSize;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here, so no shutter sound ever plays, unlike the library.
     */
    public void setPlaySounds(boolean playSounds) {
    }

    public void mapGesture(Gesture gesture, GestureAction action) {
    }

    public void setPictureSize(SizeSelector selector) {
        pictureSize = selector;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public Flash getFlash() {
        return flash;
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        for (final CameraListener listener : new ArrayList<>(listeners)) {
            handler.post(() -> listener.onCameraOpened(new CameraOptions()));
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        for (final CameraListener listener : new ArrayList<>(listeners)) {
            handler.post(listener::onCameraClosed);
        }
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    public void capturePicture() {
        capture();
    }

    public void captureSnapshot() {
        capture();
    }

    /** Hands the sensor file's bytes to every listener, or an error when there is none. */
    private void capture() {
        if (!started) {
            return;
        }
        String path = System.getProperty("cameraview.picture");
        byte[] data = null;
        try {
            data = path == null ? null : Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            data = null;
        }
        final byte[] picture = data;
        for (final CameraListener listener : new ArrayList<>(listeners)) {
            if (picture == null) {
                handler.post(() -> listener.onCameraError(new CameraException("no picture at " + path)));
            } else {
                handler.post(() -> listener.onPictureTaken(picture));
            }
        }
    }
}
