/*
 * Exposes two encrypted SQLCipher tables, a parts catalog and the parts attached to tasks, through
 * a ContentProvider under one authority. The static UriMatcher maps each request URI to one of
 * four codes: a whole table, or a single row keyed by its last path segment matched against guid.
 * Every query, insert, update, delete and getType call switches on that code. onCreate builds the
 * DatabaseHelper, loads the SQLCipher native libraries, opens once through a cipher-migrate hook
 * when needed, then keeps one writable database in the db field that all later calls share. Schema
 * upgrades run raw-resource SQL scripts named by version step.
 */
package com.welvavex.fsm.fieldmaster.service.parts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.common.Util;
import com.welvavex.fsm.fieldmaster.service.parts.db.PartsCatalogTable;
import com.welvavex.fsm.fieldmaster.service.parts.db.PartsCatalogTaskTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * ContentProvider for the parts catalog and task parts tables.
 */
public class PartsCatalogContentProvider extends ContentProvider {
    /**
     * File name under the app's database directory; both the migration open and the
     * SQLiteOpenHelper open use it, so they reach the same file.
     */
    private static final String DATABASE_NAME = "parts.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which looks for one script per
     * step, e.g. going from 1 to 3 looks for parts_from_1_to_2 and then parts_from_2_to_3.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Passed to SQLiteQueryBuilder; each column maps to itself, requested columns are resolved
     * through the map, and a null projection selects every mapped column.
     */
    private static HashMap<String, String> partsCatalogprojectionMap;
    private static HashMap<String, String> partsCatalogTaskprojectionMap;


    public static final String AUTHORITY = "com.welvavex.fsm.fieldmaster.service.parts.partscatalogcontentprovider";

    /**
     * Odd codes address a whole table, even codes a single row whose key is the second path
     * segment.
     */
    private static final int PARTSCATALOG = 1;
    private static final int PARTSCATALOG_SSID = 2;
    private static final int PARTSCATALOGTASK = 3;
    private static final int PARTSCATALOGTASK_SSID = 4;


    /**
     * Filled once in the static initializer; any other URI matches NO_MATCH, which each switch
     * sends to its default branch and an IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;

    private DatabaseHelper dbHelper;
    /**
     * Writable database set in onCreate and reused by every CRUD method; the migration open in
     * onCreate closes its handle before this field is replaced.
     */
    SQLiteDatabase db;

    /**
     * Opens the encrypted file and creates or upgrades its schema; the passphrase is given per
     * open, not at construction.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Passphrase from the last open call, read by getExistDataBaseFile.
         */
        String password;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Opens the file directly through openOrCreateDatabase with the migrate hook, so
         * SQLiteOpenHelper's onCreate and onUpgrade do not run on this path; the caller closes the
         * result.
         */
        public SQLiteDatabase open(String password) {
            this.password = password;

            SQLiteDatabase db = getExistDataBaseFile();

            return db;
        }

        private Context context;

        /**
         * Runs cipher_migrate right after the key is applied, so a file in an older SQLCipher
         * format is converted before any other statement reads it.
         */
        private SQLiteDatabase getExistDataBaseFile() {
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                public void preKey(SQLiteDatabase database) {
                }

                public void postKey(SQLiteDatabase database) {
                    database.rawExecSQL("PRAGMA cipher_migrate;"); // hint for
                    // AES version
                    // migration
                }
            };
            return SQLiteDatabase.openOrCreateDatabase(
                    context.getDatabasePath(DATABASE_NAME).getPath(), password,
                    null, hook);
        }

        /**
         * Tells onCreate whether a file is already on disk, which decides if the one-time
         * migration open runs.
         */
        public boolean doesDatabaseExist() {
            File dbFile = context
                    .getDatabasePath(DATABASE_NAME);
            return context.getDatabasePath(dbFile.getAbsolutePath()).exists();
        }

        /**
         * Called by SQLiteOpenHelper only when the file has no schema yet; creates both tables at
         * the current layout, with every column TEXT except _id, syncstatus and retrycount.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE partscatalog_table ("
                    + "_id integer PRIMARY KEY autoincrement,"
                    + "description TEXT, "
                    + "catalognumber TEXT, "
                    + "quickcode TEXT, "
                    + "measurementtype TEXT, "
                    + "guid TEXT, "
                    + "pricecode TEXT, "
                    + "cost TEXT);");

            // Shares description, guid, measurementtype and cost with the catalog table and adds
            // the task quantities, taskid, source and the syncstatus, retrycount and error
            // columns.
            db.execSQL("CREATE TABLE partscatalogtask_table ("
                    + "_id integer PRIMARY KEY autoincrement,"
                    + "description TEXT, "
                    + "unplanned TEXT, "
                    + "guid TEXT, "
                    + "quantityplanned TEXT, "
                    + "temporary TEXT, "
                    + "unitprice TEXT, "
                    + "measurementtype TEXT, "
                    + "quantityused TEXT, "
                    + "source TEXT, "
                    + "cost TEXT, "
                    + "taskid TEXT, "
                    + "syncstatus integer, "
                    + "retrycount integer, "
                    + "error TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // One step per version in order, so each script sees the schema the previous one left;
            // a step with no script is logged and skipped, not treated as an error.
            for (int i = oldVersion; i < newVersion; ++i) {
                String migrationName = String.format("parts_from_%d_to_%d", i, (i + 1));

                Log.i(getClass().getCanonicalName(), "Looking for migration file: " + migrationName);
                // Scripts are looked up by name among the application's raw resources;
                // getIdentifier returns 0 when no such resource exists.
                Context appContext = ApplicationContextProvider.getContext();
                int cmdfile = appContext.getResources().getIdentifier(migrationName, "raw", appContext.getPackageName());

                if (cmdfile == 0) {
                    Log.i(getClass().getCanonicalName(), "Not Found, executing");

                } else {
                    Log.i(getClass().getCanonicalName(), "Found, executing");

                    readAndExecuteSQLScript(db, appContext, cmdfile);
                }
            }
        }

        /**
         * Streams the raw resource into executeSQLScript; an IOException is rethrown unchecked and
         * so propagates out of onUpgrade.
         */
        private void readAndExecuteSQLScript(SQLiteDatabase db, Context ctx, Integer cmdfile) {
            Resources resources = ctx.getResources();

            try {

                InputStream is = resources.openRawResource(cmdfile.intValue());
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                executeSQLScript(db, reader);
                reader.close();
                isr.close();
                is.close();
            } catch (IOException e) {
                throw new RuntimeException("Unable to read SQL script", e);
            }
        }

        // Executes the script statement by statement; a statement ends with a line ending in ';'.
        private void executeSQLScript(SQLiteDatabase db,
                                      BufferedReader reader) throws IOException {
            String line;
            StringBuilder statement = new StringBuilder();
            // For script lines "ALTER TABLE t" and "ADD COLUMN c TEXT;" both lines are joined with
            // newlines and run as one statement; text after the last line ending in ';' is never
            // executed.
            while ((line = reader.readLine()) != null) {
                statement.append(line);
                statement.append("\n");
                // The check is on the raw line, so a ';' followed by trailing spaces keeps the
                // statement open until a later line ends with ';'.
                if (line.endsWith(";")) {
                    Log.i(getClass().getCanonicalName(), "Executing Statement : " + statement.toString());
                    db.execSQL(statement.toString());
                    statement = new StringBuilder();
                }
            }
            Log.i(getClass().getCanonicalName(), "Execution completed");


        }
    }

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // '#' matches only a numeric segment, so partscatalog/42 matches PARTSCATALOG_SSID while a
        // non-numeric key gives NO_MATCH.
        sUriMatcher.addURI(PartsCatalogContentProvider.AUTHORITY,
                "partscatalog", PARTSCATALOG);
        sUriMatcher.addURI(PartsCatalogContentProvider.AUTHORITY,
                "partscatalog/#", PARTSCATALOG_SSID);
        sUriMatcher.addURI(PartsCatalogContentProvider.AUTHORITY,
                "partscatalogtask", PARTSCATALOGTASK);
        sUriMatcher.addURI(PartsCatalogContentProvider.AUTHORITY,
                "partscatalogtask/#", PARTSCATALOGTASK_SSID);


        // A column added to a table needs an entry here before queries can request it by name.
        partsCatalogprojectionMap = new HashMap<String, String>();
        partsCatalogprojectionMap.put("_id",
                "_id");
        partsCatalogprojectionMap.put("description",
                "description");
        partsCatalogprojectionMap.put("catalognumber",
                "catalognumber");
        partsCatalogprojectionMap.put("quickcode",
                "quickcode");
        partsCatalogprojectionMap.put("measurementtype",
                "measurementtype");
        partsCatalogprojectionMap.put("guid",
                "guid");
        partsCatalogprojectionMap.put("pricecode",
                "pricecode");
        partsCatalogprojectionMap.put("cost",
                "cost");


        partsCatalogTaskprojectionMap = new HashMap<String, String>();
        partsCatalogTaskprojectionMap.put("_id",
                "_id");
        partsCatalogTaskprojectionMap.put("description",
                "description");
        partsCatalogTaskprojectionMap.put("guid",
                "guid");
        partsCatalogTaskprojectionMap.put("cost",
                "cost");
        partsCatalogTaskprojectionMap.put("source",
                "source");
        partsCatalogTaskprojectionMap.put("quantityplanned",
                "quantityplanned");
        partsCatalogTaskprojectionMap.put("temporary",
                "temporary");
        partsCatalogTaskprojectionMap.put("unitprice",
                "unitprice");
        partsCatalogTaskprojectionMap.put("measurementtype",
                "measurementtype");
        partsCatalogTaskprojectionMap.put("quantityused",
                "quantityused");
        partsCatalogTaskprojectionMap.put("taskid",
                "taskid");
        partsCatalogTaskprojectionMap.put("syncstatus",
                "syncstatus");
        partsCatalogTaskprojectionMap.put("retrycount",
                "retrycount");
        partsCatalogTaskprojectionMap.put("unplanned",
                "unplanned");
        partsCatalogTaskprojectionMap.put("error",
                "error");



    }

    @Override
    public boolean onCreate() {
        // The helper only stores the context here; no file is touched until open or
        // getWritableDatabase.
        dbHelper = new DatabaseHelper(getContext());
        // SQLCipher's native libraries must be loaded before any database call below.
        SQLiteDatabase.loadLibs(getContext());

        // The migration flag lives in the default shared preferences, wrapped by
        // ObscuredSharedPreferences.
        ObscuredSharedPreferences prefsObscured = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        // Only an existing file not yet marked migrated gets the hook open; on a fresh install the
        // file does not exist yet, so the flag stays unset and the migration open runs on the next
        // start instead.
        if (dbHelper.doesDatabaseExist() && !prefsObscured.getBoolean("partsdbmigratedone", false)) {
            db = dbHelper.open(Util.generatePassPhrase());
            db.close();
            SharedPreferences.Editor edit = prefsObscured.edit();
            edit.putBoolean("partsdbmigratedone", true);
            // commit writes synchronously, so the flag is stored before the normal open below.
            edit.commit();
        }

        // This open goes through SQLiteOpenHelper, which runs onCreate or onUpgrade as needed; the
        // passphrase comes from Util.generatePassPhrase.
        db = dbHelper.getWritableDatabase(Util.generatePassPhrase());
        // Returning true reports the provider as loaded; failures above surface as exceptions
        // instead.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case PARTSCATALOG:
                qb.setTables("partscatalog_table");
                qb.setProjectionMap(partsCatalogprojectionMap);
                break;
            case PARTSCATALOG_SSID:
                qb.setTables("partscatalog_table");
                // Segment 1 is the row key, e.g. partscatalog/42 gives 42, added unquoted as
                // guid=42 and ANDed with any caller selection.
                String guidCatalog = uri.getPathSegments().get(1);
                qb.setProjectionMap(partsCatalogprojectionMap);
                qb.appendWhere("guid" + "=" + guidCatalog);
                break;
            case PARTSCATALOGTASK:
                qb.setTables("partscatalogtask_table");
                qb.setProjectionMap(partsCatalogTaskprojectionMap);
                break;
            case PARTSCATALOGTASK_SSID:
                qb.setTables("partscatalogtask_table");
                String guidCatalogtask = uri.getPathSegments().get(1);
                qb.setProjectionMap(partsCatalogTaskprojectionMap);
                qb.appendWhere("guid" + "=" + guidCatalogtask);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // No GROUP BY or HAVING; the caller's projection is translated through the projection map
        // set above.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Ties the cursor to the request URI, so later notifyChange calls on it tell observers to
        // requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Directory types for whole-table URIs, item types for single-row URIs.
        switch (sUriMatcher.match(uri)) {
            case PARTSCATALOG:
                return "vnd.android.cursor.dir/vnd.parts.partscatalog";
            case PARTSCATALOG_SSID:
                return "vnd.android.cursor.item/vnd.parts.partscatalog";
            case PARTSCATALOGTASK:
                return "vnd.android.cursor.dir/vnd.parts.partscatalogtask";
            case PARTSCATALOGTASK_SSID:
                return "vnd.android.cursor.item/vnd.parts.partscatalogtask";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only whole-table URIs are accepted; a single-row URI reaches the default branch and throws.
     * Values are copied into a new ContentValues, so the caller's object is left as it was.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        switch (sUriMatcher.match(uri)) {
            case PARTSCATALOG:
                // 'description' is the null-column hack, letting an empty values set still insert
                // a row with description NULL.
                long rowID = db.insert("partscatalog_table",
                        "description", values);
                // insert returns -1 on failure; on success the new _id is appended to the table's
                // CONTENT_URI and that URI is notified.
                if (rowID > 0) {
                    Uri ssUri = ContentUris.withAppendedId(PartsCatalogTable.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(ssUri, null);
                    return ssUri;
                }
                break;
            case PARTSCATALOGTASK:
                long rowIDtask = db.insert("partscatalogtask_table",
                        "description", values);
                if (rowIDtask > 0) {
                    Uri ssatUri = ContentUris.withAppendedId(PartsCatalogTaskTable.CONTENT_URI, rowIDtask);
                    getContext().getContentResolver().notifyChange(ssatUri, null);
                    return ssatUri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Reached only when an insert failed; the caller gets null and no notification is sent.
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;

        switch (sUriMatcher.match(uri)) {
            case PARTSCATALOG:
                count = db.delete("partscatalog_table", where,
                        whereArgs);
                break;
            case PARTSCATALOG_SSID:
                String guidCatalog = uri.getPathSegments().get(1);
                // The key condition goes in front of the caller's where, so the caller's whereArgs
                // still bind to its own placeholders, e.g. guid=7 AND cost=? with args {"5"}.
                String whereGUID = "guid" + "=" + guidCatalog;
                if (where != null) {
                    whereGUID = whereGUID + " AND " + where;
                }
                count = db.delete("partscatalog_table", whereGUID,
                        whereArgs);
                break;
            case PARTSCATALOGTASK:
                count = db.delete("partscatalogtask_table", where,
                        whereArgs);
                break;
            case PARTSCATALOGTASK_SSID:
                String guidCatalogTask = uri.getPathSegments().get(1);
                whereGUID = "guid" + "=" + guidCatalogTask;
                if (where != null) {
                    whereGUID = whereGUID + " AND " + where;
                }
                count = db.delete("partscatalogtask_table", whereGUID,
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The request URI is notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        // Same URI handling as delete: single-row URIs prepend the guid condition, and the request
        // URI is notified whatever the count.
        int count;
        switch (sUriMatcher.match(uri)) {
            case PARTSCATALOG:
                count = db.update("partscatalog_table", values, where,
                        whereArgs);
                break;
            case PARTSCATALOG_SSID:
                String guidCatalog = uri.getPathSegments().get(1);
                String whereGUID = "guid" + "=" + guidCatalog;
                if (where != null) {
                    whereGUID = whereGUID + " AND " + where;
                }
                count = db.update("partscatalog_table", values, whereGUID,
                        whereArgs);
                break;
            case PARTSCATALOGTASK:
                count = db.update("partscatalogtask_table", values, where,
                        whereArgs);
                break;
            case PARTSCATALOGTASK_SSID:
                String guidCatalogtask = uri.getPathSegments().get(1);
                whereGUID = "guid" + "=" + guidCatalogtask;
                if (where != null) {
                    whereGUID = whereGUID + " AND " + where;
                }
                count = db.update("partscatalogtask_table", values, whereGUID,
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
