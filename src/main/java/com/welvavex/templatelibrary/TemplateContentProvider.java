/*
 * Backs the template store with a SQLite database of two tables: template definitions keyed by
 * template id, and saved forms keyed by uuid together with their sync state. Each URI is matched
 * to a code, and the code picks the table from TABLES. This way query, insert, update and delete
 * all resolve their table the same way and all reject unknown URIs. Every write sends a change
 * notice on the content resolver, so cursors registered on that URI can refresh.
 */
package com.welvavex.templatelibrary;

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
 * ContentProvider for the local template store: the downloaded template definitions and the
 * saved forms.
 */
public class TemplateContentProvider extends ContentProvider {

	private static final String DATABASE_NAME = "template.db";
	private static final int DATABASE_VERSION = 1;

	public static final String AUTHORITY = "com.welvavex.templatelibrary.templatecontentprovider";

	public static final Uri TEMPLATE_URI = Uri.parse("content://" + AUTHORITY + "/template");
	public static final Uri TEMPLATE_DATA_URI = Uri.parse("content://" + AUTHORITY + "/templatedata");

	/** The table of each URI code, indexed by the code. */
	private static final String[] TABLES = {null, "template_table", "templatedata_table"};

	private static final UriMatcher sUriMatcher;

	/**
	 * Opened once in onCreate and shared by every operation for as long as the provider lives.
	 */
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// templateid is UNIQUE, so a second insert with the same id fails. The helper
			// therefore updates first and inserts only when no row matched.
			db.execSQL("CREATE TABLE template_table ("
					+ "_id integer PRIMARY KEY autoincrement, "
					+ "templateid TEXT UNIQUE, "
					+ "template TEXT);");

			// The helper's queries treat syncstatus and syncstatusforformid as 0 or 1 flags, and
			// count formidtoserver as a server id only when it is greater than 0.
			db.execSQL("CREATE TABLE templatedata_table ("
					+ "_id integer PRIMARY KEY autoincrement, "
					+ "uuid TEXT UNIQUE, "
					+ "templateid TEXT, "
					+ "taskid integer, "
					+ "templatedata TEXT, "
					+ "syncstatus integer, "
					+ "formidtoserver integer, "
					+ "syncstatusforformid integer, "
					+ "synctime integer);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// These codes must match positions in TABLES, whose index 0 is unused. A new URI needs
		// both a code here and a table name there.
		sUriMatcher.addURI(AUTHORITY, "template", 1);
		sUriMatcher.addURI(AUTHORITY, "templatedata", 2);
	}

	@Override
	public boolean onCreate() {
		db = new DatabaseHelper(getContext()).getWritableDatabase();
		return true;
	}

	private String table(Uri uri) {
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// For example, a URI ending in /templatedata matches code 2 and resolves to
		// templatedata_table.
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(uri));
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the URI ties the cursor to the change notices that insert, update and delete
		// send.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Both URIs are directory types, for example
		// vnd.android.cursor.dir/vnd.template.template_table.
		return "vnd.android.cursor.dir/vnd.template." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID = db.insert(table(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, such as a duplicate unique key. In that
		// case null is returned and no notice is sent.
		if (rowID > 0) {
			Uri rowUri = ContentUris.withAppendedId(uri, rowID);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = db.delete(table(uri), where, whereArgs);
		// A notice goes out even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count = db.update(table(uri), values, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
