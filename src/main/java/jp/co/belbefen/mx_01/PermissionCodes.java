/*
 * Groups the runtime permission names that a screen requests in one call: storage alone, or camera
 * together with storage.
 */
package jp.co.belbefen.mx_01;

import android.Manifest;

/**
 * The permission sets that the screens ask for together.
 */
public class PermissionCodes {
    public static final String[] CAMERA_AND_STORAGE = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
}
