/*
 * Keeps file records in one SQLite table and exposes it through a single content URI. Every
 * operation first checks the URI against the matcher, then runs on the table through the lazily
 * opened database helper. Each write then notifies observers of the URI. Cursors from query watch
 * that same URI, so they are told to refresh after any insert, update or delete made through this
 * provider.
 */
package com.welvavex.fsm.fieldmaster.service.fileupload;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ContentProvider for the files kept on the device (table fileupload_table in fileupload.db):
 * photos and attachments waiting for upload, downloaded task files, master forms and parts
 * catalogues.
 */
public class FileUploadContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.welvavex.fsm.fieldmaster.service.fileupload.fileuploadcontentprovider";
    /**
     * Only this path is registered, so the URI that insert returns, with the row id appended,
     * matches no pattern and is rejected by checkUri if passed back in.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/fileupload");
    static final String TABLE_NAME = "fileupload_table";

    private static final String DATABASE_NAME = "fileupload.db";
    private static final int DATABASE_VERSION = 1;
    private static final int FILEUPLOAD = 1;
    /**
     * Built with NO_MATCH, so any URI not added in the static block makes match return -1 and
     * fails checkUri.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "fileupload", FILEUPLOAD);
    }

    /**
     * Assigned in onCreate. No database file is opened until a query or write first asks for a
     * readable or writable database.
     */
    private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet. Rows inserted without
            // syncstatus or retrycount get 0 for them.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + "_id integer PRIMARY KEY autoincrement, "
                    + "filename TEXT, "
                    + "label TEXT, "
                    + "filelocation TEXT, "
                    + "extension TEXT, "
                    + "referenceid integer, "
                    + "referencestring TEXT, "
                    + "fileurl TEXT, "
                    + "error TEXT, "
                    + "type TEXT, "
                    + "syncstatus integer DEFAULT 0, "
                    + "retrycount integer DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database, so onCreate stays cheap.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Precondition for every public operation: an unmatched URI throws IllegalArgumentException
     * before the database is touched.
     */
    private static void checkUri(Uri uri) {
        if (sUriMatcher.match(uri) != FILEUPLOAD) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        checkUri(uri);
        Cursor c = dbHelper.getReadableDatabase().query(TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registers the cursor on the caller's URI, which is the URI that the write methods
        // notify.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return "vnd.android.cursor.dir/vnd.fileupload.fileupload";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        long rowId = dbHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert returns null and sends
        // no change notification.
        if (rowId <= 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        checkUri(uri);
        int count = dbHelper.getWritableDatabase().delete(TABLE_NAME, where, whereArgs);
        // Notifies even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        checkUri(uri);
        int count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
