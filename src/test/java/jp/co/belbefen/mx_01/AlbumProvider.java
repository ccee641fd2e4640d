/*
 * Each test sets the static fields that decide what the provider serves. Because these fields
 * outlive a test in the same JVM, a test must set or reset them. query builds a one-row cursor
 * from the asked columns, and openFile opens the same file read-only whatever URI is given.
 */
package jp.co.belbefen.mx_01;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The album for the tests: serves one picture file (content://test.album/picture) with the size,
 * _data and _display_name columns as the media store gives them. size is what the test sets; a
 * provider that can't tell paths answers a _data query with no cursor. Every cursor is kept.
 */
public class AlbumProvider extends ContentProvider {
    public static final Uri PICTURE = Uri.parse("content://test.album/picture");
    public static File file;
    public static long size;
    public static boolean tellsPaths = true;
    public static final List<Cursor> cursors = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only a projection that names _data is refused; size and name queries still get a cursor.
        if (!tellsPaths && Arrays.asList(projection).contains("_data")) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Each column gets size for _size, the file name for _display_name and the file path
            // for any other column, so _data and any unknown column alike read as the path.
            row[i] = "_size".equals(projection[i]) ? (Object) size : "_display_name".equals(projection[i]) ? file.getName() : file.getPath();
        }
        cursor.addRow(row);
        // The cursor is kept so a test can check afterwards that the code under test closed every
        // cursor it got.
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Ignores the URI and mode; if the file is missing, opening it throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
