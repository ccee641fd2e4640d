package jp.co.belbefen.cropper.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils {
  public static void requestPermissions(AppCompatActivity activity, String[] permissions, int requestCode) {
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  /**
   * Returns true when context or permissions is null or the array is empty. Any permission that
   * is not granted returns false.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    if (context != null && permissions != null)
      for (String permission : permissions) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
          return false; 
      }  
    return true;
  }

  public static boolean hasAllPermissions(AppCompatActivity activity, String[] permissions) {
    return hasPermissions(activity, permissions);
  }

  /**
   * An empty array counts as granted.
   */
  public static boolean isGranted(int[] grantResults) {
    for (int i : grantResults) {
      if (i == PackageManager.PERMISSION_DENIED)
        return false; 
    } 
    return true;
  }
}
