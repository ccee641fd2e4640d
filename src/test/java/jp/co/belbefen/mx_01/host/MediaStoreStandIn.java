/*
 * Content provider that records media-store inserts for tests. Each insert copies its values into
 * rows and its URI into tables, in the same order, and returns an id equal to the row count.
 * onCreate empties both lists, so each registration starts with no rows, and the lists are static
 * so a test can read them without a provider reference.
 */
package jp.co.belbefen.mx_01.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's media store as an app that targets SDK 28 sees it: it takes rows
 * that name their file in _data (Robolectric's own fake refuses _data) and keeps them in rows.
 * A test registers it for the "media" authority.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Copy-on-write lists, so the test thread can iterate them while a provider call adds to them.
     */
    public static final List<ContentValues> rows = new CopyOnWriteArrayList<>();
    public static final List<Uri> tables = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
        rows.clear();
        tables.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A copy is kept, so later changes to the caller's values do not reach the row.
        rows.add(new ContentValues(values));
        tables.add(uri);
        // The first insert returns the table URI with id 1, the second with id 2.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
