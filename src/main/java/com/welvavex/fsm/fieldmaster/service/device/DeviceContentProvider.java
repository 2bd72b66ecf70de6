/*
 * Stores the driver and vehicle association history in a single SQLite table and exposes it
 * through one content URI. The database is opened once in onCreate, and the db field is then
 * shared by query, insert, update and delete. Each of those methods first passes the URI through
 * checkUri. Writes notify the content resolver so that cursors registered on the URI can refresh.
 * DeviceContentProviderHelper reads and writes through this provider.
 */
package com.welvavex.fsm.fieldmaster.service.device;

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
 * ContentProvider for the local history of driver and vehicle associations (deviceassociation.db).
 */
public class DeviceContentProvider extends ContentProvider {

	private static final String DATABASE_NAME = "deviceassociation.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "deviceassociation_table";

	public static final String AUTHORITY = "com.welvavex.fsm.fieldmaster.service.device.devicecontentprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deviceassociation");

	private static final int DEVICEASSOCIATION = 1;
	private static final UriMatcher sUriMatcher;

	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Dates are epoch milliseconds; a null end date marks the open association.
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ "_id integer PRIMARY KEY autoincrement, "
					+ "Driver_Resource_id integer, "
					+ "Driver_info TEXT, "
					+ "vehicle_id integer, "
					+ "vehicle_label TEXT, "
					+ "Association_start_date integer, "
					+ "Association_end_date integer);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored association and recreates the empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Only the bare collection path matches. A URI with a row id appended, such as the one
		// insert returns, gets NO_MATCH and is rejected by checkUri.
		sUriMatcher.addURI(AUTHORITY, "deviceassociation", DEVICEASSOCIATION);
	}

	@Override
	public boolean onCreate() {
		// getWritableDatabase creates the table on first use through DatabaseHelper.onCreate.
		db = new DatabaseHelper(getContext()).getWritableDatabase();
		return true;
	}

	private static void checkUri(Uri uri) {
		if (sUriMatcher.match(uri) != DEVICEASSOCIATION)
			throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE);
		// There is no grouping or having clause. Selection and sortOrder pass straight to SQLite,
		// and a null projection returns every column.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		return "vnd.android.cursor.dir/vnd.device.deviceassociation";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		// SQLiteDatabase.insert returns -1 on error, so a failed insert skips the notification and
		// yields null.
		long rowID = db.insert(TABLE, null, values);
		if (rowID > 0) {
			Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		checkUri(uri);
		int count = db.update(TABLE, values, where, whereArgs);
		// The collection URI is notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		checkUri(uri);
		int count = db.delete(TABLE, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
