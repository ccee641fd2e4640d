package jp.co.belbefen.cropper.util;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils {
  public static void requestPermissions(AppCompatActivity activity, String[] permissions, int requestCode) {
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  /**
   * Returns true when context or permissions is null or the array is empty. Any non-zero check
   * result returns false.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    if (context != null && permissions != null)
      for (String str : permissions) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, str) != 0)
          return false; 
      }  
    return true;
  }

  public static boolean hasAllPermissions(AppCompatActivity activity, String[] permissions) {
    return hasPermissions((Context)activity, permissions);
  }

  /**
   * -1 is PERMISSION_DENIED. An empty array counts as granted.
   */
  public static boolean isGranted(int[] grantResults) {
    for (int i : grantResults) {
      if (i == -1)
        return false; 
    } 
    return true;
  }
}
