/*
 * Saves the drawing in the format stored under SP_KEY_FORMAT, which defaults to 1. It then copies
 * the saved file into a folder named after the app at the external storage root and registers JPEG
 * copies with the media store. The saving dialog is dismissed last, even when saveImage returns
 * null.
 */
package jp.co.belbefen.mx_01.activity;

import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.cropper.util.FileUtils;

class DrawingSaveRunnable implements Runnable {
  final DrawingActivity activity;

  DrawingSaveRunnable(DrawingActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    int format = this.activity.prefs.getInt("SP_KEY_FORMAT", 1);
    this.activity.shareFile = this.activity.saveImage(format);
    if (this.activity.shareFile != null) {
      File folder = new File(Environment.getExternalStorageDirectory().toString() + "/" + this.activity.getString(R.string.app_name));
      if (!folder.exists()) {
        folder.mkdir();
      }
      File publicFile = new File(folder, this.activity.shareFile.getName());
      // The copy keeps the file name, so an earlier copy with the same name is replaced.
      FileUtils.copyFile(this.activity.context, this.activity.shareFile, publicFile);
      // Only format 1 is inserted into MediaStore, so files in other formats are copied but not
      // indexed.
      if (format == 1) {
        ContentValues values = new ContentValues(7);
        values.put("title", publicFile.getName());
        values.put("_display_name", publicFile.getName());
        values.put("datetaken", System.currentTimeMillis());
        String mimeType;
        if (format == 2) {
          mimeType = "application/pdf";
        } else {
          mimeType = "image/jpeg";
        }
        values.put("mime_type", mimeType);
        values.put("_data", publicFile.getPath());
        this.activity.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      }
    }
    this.activity.savingDialog.dismiss();
  }
}
