/*
 * Serves two database tables read-only to other apps through a ContentResolver. onCreate registers
 * each name in TABLES under the authority "<package>.hexprovider", with the array index as the
 * match code, and query uses that code to pick the table. Each returned cursor watches its query
 * URI. insertOrUpdate and deleteData write directly to the database and then notify the same URI
 * built by getTableUri, so readers' cursors see the change. The resolver entry points insert,
 * update and delete all throw.
 */
package com.velvivel.mdm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.database.DatabaseHelper;

/**
 * Read-only view of the kiosk browser tables for the kiosk browser:
 * content://&lt;applicationId&gt;.hexprovider/webfilter and .../browserSettings. The agent
 * writes them through insertOrUpdate() and deleteData(), which notify observers of the table URI.
 */
public class HexContentProvider extends ContentProvider {

    public static final String AUTHORITY_SUFFIX = ".hexprovider";
    /**
     * The array index is the UriMatcher code, so query relies on this order through TABLES[match].
     */
    private static final String[] TABLES = {"webfilter", "browserSettings"};

    private UriMatcher uriMatcher;

    public static Uri getTableUri(Context context, String table) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX + "/" + table);
    }

    @Override
    public boolean onCreate() {
        // Only the bare table paths are added, so a URI such as .../webfilter/5 gets NO_MATCH and
        // query throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = getContext().getPackageName() + AUTHORITY_SUFFIX;
        for (int i = 0; i < TABLES.length; i++) {
            uriMatcher.addURI(authority, TABLES[i], i);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Projection, selection and sort order pass straight to SQLite, with no grouping or having
        // clause.
        Cursor cursor = DatabaseHelper.getInstance(getContext()).getDatabase()
                .query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI, so notifyChange on the same table URI marks it changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for either table.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only provider");
    }

    /**
     * Updates the rows matching where (every row when where is null) and inserts the values when
     * none matched.
     */
    public void insertOrUpdate(Context context, ContentValues values, String table, String where, String[] whereArgs) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getDatabase();
        // update returns the number of changed rows; 0 means no row matched, so the values are
        // inserted instead. With a null where clause this happens only when the table is empty.
        if (database.update(table, values, where, whereArgs) == 0) {
            database.insert(table, null, values);
        }
        // Observers are notified after every call, even when the values equal what was stored.
        context.getContentResolver().notifyChange(getTableUri(context, table), null);
    }

    public void deleteData(Context context, String table, String where, String[] whereArgs) {
        DatabaseHelper.getInstance(context).getDatabase().delete(table, where, whereArgs);
        // Notifies the same table URI that query cursors watch.
        context.getContentResolver().notifyChange(getTableUri(context, table), null);
    }
}
