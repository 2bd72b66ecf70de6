/*
 * Serves the task store through four content URIs, each mapped to one SQLite table in task.db. A
 * UriMatcher turns the URI into a code, and the code indexes TABLES to pick the table. Query,
 * insert, update and delete then run directly on that table. The database is opened once in
 * onCreate and held for the provider's life. Queries register for change notification on their URI
 * and every write notifies, so open cursors on a table are told to reload.
 */
package com.welvavex.fsm.fieldmaster.service.task;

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
 * ContentProvider for the local task store: tasks, their progressions, extensions (ETA and
 * completion time changes) and the site history fetched for them.
 */
public class TaskContentProvider extends ContentProvider {

	private static final String DATABASE_NAME = "task.db";
	private static final int DATABASE_VERSION = 1;

	public static final String AUTHORITY = "com.welvavex.fsm.fieldmaster.service.task.taskcontentprovider";

	public static final Uri TASK_URI = Uri.parse("content://" + AUTHORITY + "/task");
	public static final Uri TASK_PROGRESSION_URI = Uri.parse("content://" + AUTHORITY + "/taskprogression");
	public static final Uri TASK_EXTENTION_URI = Uri.parse("content://" + AUTHORITY + "/taskextention");
	public static final Uri TASK_HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/taskhistory");

	/** The table of each URI code, indexed by the code. */
	private static final String[] TABLES = {null, "task_table", "taskprogression_table",
			"taskextention_table", "taskhistory_table"};

	/**
	 * Codes 1 to 4, set in the static block, are positions in TABLES, so a new URI needs its table
	 * at the matching index.
	 */
	private static final UriMatcher sUriMatcher;

	private SQLiteDatabase db;

	/**
	 * Every table keeps the whole object as JSON in "data"; the other columns are the fields that
	 * queries select on.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// taskid is UNIQUE, so inserting a second row for the same task fails and insert
			// returns null; an existing task has to be changed through update.
			db.execSQL("CREATE TABLE task_table ("
					+ "_id integer PRIMARY KEY autoincrement, "
					+ "taskid integer UNIQUE, "
					+ "resourceid integer, "
					+ "externalreference TEXT, "
					+ "active integer, "
					+ "outstanding integer, "
					+ "archive integer DEFAULT 0, "
					+ "data TEXT);");

			db.execSQL("CREATE TABLE taskprogression_table ("
					+ "_id integer PRIMARY KEY autoincrement, "
					+ "taskid integer, "
					+ "method TEXT, "
					+ "syncstatus integer, "
					+ "error TEXT, "
					+ "data TEXT);");

			db.execSQL("CREATE TABLE taskextention_table ("
					+ "_id integer PRIMARY KEY autoincrement, "
					+ "taskid integer, "
					+ "datatype TEXT, "
					+ "syncstatus integer, "
					+ "error TEXT, "
					+ "data TEXT);");

			// One history row per task, enforced by the UNIQUE taskid, so a task's history is
			// changed through update.
			db.execSQL("CREATE TABLE taskhistory_table ("
					+ "_id integer PRIMARY KEY autoincrement, "
					+ "taskid integer UNIQUE, "
					+ "data TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "task", 1);
		sUriMatcher.addURI(AUTHORITY, "taskprogression", 2);
		sUriMatcher.addURI(AUTHORITY, "taskextention", 3);
		sUriMatcher.addURI(AUTHORITY, "taskhistory", 4);
	}

	@Override
	public boolean onCreate() {
		db = new DatabaseHelper(getContext()).getWritableDatabase();
		return true;
	}

	private String table(Uri uri) {
		int match = sUriMatcher.match(uri);
		// NO_MATCH is -1. Rejecting it before indexing keeps unknown URIs away from TABLES, whose
		// slot 0 is unused.
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(uri));
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the URI it was queried with, so the notifyChange calls in insert,
		// update and delete reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Example: the task URI gives "vnd.android.cursor.dir/vnd.task.task_table".
		return "vnd.android.cursor.dir/vnd.task." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Passing "data" as the null column lets an empty ContentValues still insert a row. SQLite
		// returns -1 on failure, such as a duplicate taskid, which makes this method return null.
		long rowID = db.insert(table(uri), "data", values);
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
		// Notifies the whole table URI even when no row was deleted.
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
