/*
 * Stand-in for the CameraView 1.x library (the camera device), which no registry serves. It keeps
 * only the members this app calls. Its "sensor" is the JPEG file named by the system property
 * cameraview.picture.
 */
package com.otaliastudios.cameraview;

public enum Flash {
    OFF, TORCH
}
