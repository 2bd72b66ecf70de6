package com.welvavex.fsm.android.indus.locus.ServerSync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * ContentProvider for the recorded locations (table LocusData). Rows are written by the tracking
 * service and read, marked and archived by the location sync.
 */
public class LocationDataProvider extends ContentProvider {

    public static final String PROVIDER_NAME = LocationDataProviderHelper.PROVIDER_NAME;
    public static final Uri CONTENT_URI = Uri.parse(LocationDataProviderHelper.URL);

    private static final String DATABASE_NAME = "locus.db";
    private static final int DATABASE_VERSION = 1;
    static final String TABLE_NAME = "LocusData";

    private static final int LOCUSDATA = 1;
    private static final int LOCUSDATA_ID = 2;

    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(PROVIDER_NAME, TABLE_NAME, LOCUSDATA);
        sUriMatcher.addURI(PROVIDER_NAME, TABLE_NAME + "/#", LOCUSDATA_ID);
    }

    private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "TRACKER_ID TEXT, "
                    + "LATITUDE REAL, "
                    + "LONGITUDE REAL, "
                    + "TIME INTEGER, "
                    + "GMTTIMETEXT TEXT, "
                    + "LOCALTIMETEXT TEXT, "
                    + "SPEED INTEGER, "
                    + "HEADING REAL, "
                    + "TOTAL_DISTANCE REAL, "
                    + "STOP_DURATION INTEGER, "
                    + "INVOKE_CODE INTEGER, "
                    + "INVOKE_CODE_STRING TEXT, "
                    + "AUX_STRING TEXT, "
                    + "SWITCH_STRING TEXT, "
                    + "SYNC_STATUS INTEGER DEFAULT 0, "
                    + "RETRY_STATUS INTEGER DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The sort order goes into the SQL unchanged, so callers may end it with a LIMIT clause.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        switch (sUriMatcher.match(uri)) {
            case LOCUSDATA:
                break;
            case LOCUSDATA_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case LOCUSDATA:
                return "vnd.android.cursor.dir/vnd." + PROVIDER_NAME + "." + TABLE_NAME;
            case LOCUSDATA_ID:
                return "vnd.android.cursor.item/vnd." + PROVIDER_NAME + "." + TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != LOCUSDATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowID = dbHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        if (rowID > 0) {
            Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case LOCUSDATA:
                count = db.delete(TABLE_NAME, selection, selectionArgs);
                break;
            case LOCUSDATA_ID:
                count = db.delete(TABLE_NAME, whereWithId(uri, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case LOCUSDATA:
                count = db.update(TABLE_NAME, values, selection, selectionArgs);
                break;
            case LOCUSDATA_ID:
                count = db.update(TABLE_NAME, values, whereWithId(uri, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static String whereWithId(Uri uri, String selection) {
        String where = "_id = " + ContentUris.parseId(uri);
        if (selection != null && selection.length() > 0) {
            where = where + " AND (" + selection + ")";
        }
        return where;
    }
}
