/*
 * Resolves content and document URIs to filesystem paths, builds timestamped output names, copies
 * files and manages a cache subfolder for saved images. getPathFromUri picks a lookup by document
 * authority and relies on queryDataColumn to read one column from the first row of a query. For
 * the docs-storage authority it instead copies the stream into the directory returned by
 * getCacheDir. getSaveImageDir creates the saveImageDir folder when it is missing, and
 * clearSaveImageDir empties that same folder but keeps it. copyFile deletes any existing
 * destination before transferring through file channels.
 */
package jp.co.belbefen.cropper.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
  /**
   * The file must lie under a path configured for this provider authority; otherwise FileProvider
   * rejects it with IllegalArgumentException.
   */
  public static Uri getFileUri(Context context, File file) {
    return FileProvider.getUriForFile(context, "jp.co.belbefen.mx_01.fileprovider", file);
  }

  /**
   * Format 2 gives a .pdf extension and every other value gives .jpg. The name carries the local
   * time only to the second, so two calls within the same second return the same name.
   */
  public static String createFileName(int format) {
    String extension;
    if (format == 2) {
      extension = "pdf";
    } else {
      extension = "jpg";
    }
    return String.format("IMG_%s.%s", new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()), extension);
  }

  /**
   * Each document authority gets its own lookup. A document from any other authority, or a lookup
   * that finds nothing, yields null.
   */
  public static String getPathFromUri(Context context, Uri uri) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
      if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
        // Ids here take the form volume:relative path. The primary volume maps to the external
        // storage root, and any other volume maps to /storage/ followed by the volume name.
        String[] split = DocumentsContract.getDocumentId(uri).split(":");
        String volume = split[0];
        if ("primary".equalsIgnoreCase(volume))
          return Environment.getExternalStorageDirectory() + "/" + split[1];
        return "/storage/" + volume + "/" + split[1];
      }
      if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
        String id = DocumentsContract.getDocumentId(uri);
        // A raw: id carries the absolute path itself, so only its four prefix characters are
        // stripped.
        if (id != null && id.startsWith("raw:"))
          return id.substring(4);
        // Each downloads root is tried in turn, and query failures fall through to the next. A
        // non-numeric id fails every root and falls through to the display name.
        String[] contentUriPrefixes = new String[3];
        contentUriPrefixes[0] = "content://downloads/public_downloads";
        contentUriPrefixes[1] = "content://downloads/my_downloads";
        contentUriPrefixes[2] = "content://downloads/all_downloads";
        for (String prefix : contentUriPrefixes) {
          try {
            Uri contentUri = ContentUris.withAppendedId(Uri.parse(prefix), Long.parseLong(id));
            String[] projection = { "_data" };
            String path = queryDataColumn(context, contentUri, projection, null, null);
            if (path != null)
              return path;
          } catch (Exception exception) {}
        }
        String[] displayNameProjection = new String[1];
        displayNameProjection[0] = "_display_name";
        // The display name is read from the original document URI. The path under the public
        // Download folder is returned only if a file with that name exists there; otherwise the
        // result is null.
        String displayName = queryDataColumn(context, uri, displayNameProjection, null, null);
        if (displayName != null) {
          String path = Environment.getExternalStorageDirectory().toString() + "/Download/" + displayName;
          return !new File(path).exists() ? null : path;
        }
      } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
        String[] split = DocumentsContract.getDocumentId(uri).split(":");
        Uri contentUri = MediaStore.Files.getContentUri("external");
        // Only the part after the colon is used; it is matched against _id in the external files
        // table, and the type prefix before the colon is ignored.
        return queryDataColumn(context, contentUri, new String[] { "_data" }, "_id=?", new String[] { split[1] });
      } else if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
        try {
          InputStream inputStream = context.getContentResolver().openInputStream(uri);
          // Every call writes to the same fixed cache file, so a later resolution replaces the
          // file behind any path returned earlier. The returned path points at this copy, not at
          // the document.
          File tempFile = new File(getCacheDir(context), "gd_temp");
          FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
          byte[] buffer = new byte[1024];
          while (true) {
            // read returns -1 at end of stream; the loop also stops on a read of zero bytes.
            int j = inputStream.read(buffer);
            if (j > 0) {
              fileOutputStream.write(buffer, 0, j);
              continue;
            }
            break;
          }
          inputStream.close();
          fileOutputStream.close();
          return tempFile.getAbsolutePath();
        } catch (Exception exception) {
          exception.printStackTrace();
          return null;
        }
      }
    } else {
      String[] projection = new String[1];
      projection[0] = "_data";
      // Non-document URIs, and every URI before KitKat, are looked up through the _data column
      // directly. A null cursor or an empty result gives null.
      Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
      if (cursor == null)
        return null;
      String path = cursor.moveToFirst() ? cursor.getString(0) : null;
      cursor.close();
      if (path != null)
        return path;
    }
    return null;
  }

  /**
   * Returns the column named by projection[0] from the first row, or null when there is no cursor
   * or no row. getColumnIndexOrThrow throws IllegalArgumentException if that column is absent. The
   * finally block closes the cursor on every path, including the early return.
   */
  public static String queryDataColumn(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
    Cursor cursor = null;
    try {
      Cursor queried = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
      if (queried != null) {
        cursor = queried;
        if (queried.moveToFirst()) {
          return queried.getString(queried.getColumnIndexOrThrow(projection[0]));
        }
      }
      return null;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  public static void clearSaveImageDir(Context context) {
    // Only the folder's direct children are deleted, and the folder itself stays. A subdirectory
    // that is not empty cannot be deleted this way.
    File file = new File(context.getCacheDir(), "saveImageDir");
    if (file.exists())
      for (File file1 : file.listFiles())
        file1.delete();
  }

  /**
   * Returns false on any IOException.
   */
  public static boolean copyFile(Context context, File source, File destination) {
    try {
      // Deleting first means the transfer writes into a fresh file rather than over old content.
      if (destination.exists())
        destination.delete();
      FileChannel sourceChannel = new FileInputStream(source).getChannel();
      FileChannel destinationChannel = new FileOutputStream(destination).getChannel();
      destinationChannel.transferFrom(sourceChannel, 0L, sourceChannel.size());
      sourceChannel.close();
      destinationChannel.close();
    } catch (IOException iOException) {
      iOException.printStackTrace();
      return false;
    } 
    return true;
  }

  public static File getCacheDir(Context context) {
    return context.getCacheDir();
  }

  public static File getSaveImageDir(Context context) {
    // This is the same folder that clearSaveImageDir empties. mkdir creates only this last level.
    File file = new File(getCacheDir(context).toString() + "/saveImageDir");
    if (!file.exists())
      file.mkdir();
    return file;
  }
}
