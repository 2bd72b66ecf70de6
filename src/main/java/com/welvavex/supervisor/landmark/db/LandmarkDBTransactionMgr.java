/*
 * Keeps a SQLite database with a landmark table and a landmark type table behind one helper for
 * the process. getDBTransactionManagerInstance hands out the shared helper, and the insert and
 * delete methods write rows. The two get methods rebuild objects through a caller's factory, so
 * subclasses come back as their own type. Every data method is synchronized on the helper, so
 * calls through one instance run one at a time.
 */
package com.welvavex.supervisor.landmark.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * The local landmark database (landmark.db): the landmarks of the last area search and the
 * landmark types. One instance serves the application context; the fieldmaster landmark delegate
 * reads and writes its subclasses of Landmark and LandmarkType through it too.
 */
public class LandmarkDBTransactionMgr extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "landmark.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops both tables and every
     * stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String LANDMARK_TABLE = "landmark_table";
    private static final String LANDMARK_TYPE_TABLE = "landmarktype_table";

    /**
     * Cached helper; replaced when the application context it was built with is no longer the
     * current one.
     */
    private static LandmarkDBTransactionMgr instance;
    private final Context context;

    private LandmarkDBTransactionMgr(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * A new manager is made only when none exists or the application context has changed.
     */
    public static synchronized LandmarkDBTransactionMgr getDBTransactionManagerInstance() {
        Context context = ApplicationContextProvider.getContext();
        // Compared by identity, so any different context object yields a new helper.
        if (instance == null || instance.context != context) {
            instance = new LandmarkDBTransactionMgr(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id gives each row its insertion order, which getLandmarks sorts by. landmarkId has no
        // unique constraint, so inserting the same landmark twice stores two rows.
        db.execSQL("CREATE TABLE " + LANDMARK_TABLE + " ("
                + "_id integer PRIMARY KEY autoincrement, "
                + "landmarkId integer, "
                + "typeId integer, "
                + "name TEXT, "
                + "localizedAddressStr TEXT, "
                + "beginTime TEXT, "
                + "endTime TEXT, "
                + "orgName TEXT, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "radius REAL, "
                + "width REAL, "
                + "height REAL, "
                + "shape_type integer, "
                + "calculatedDistance REAL);");
        // typeId is the primary key, which lets insertLandmarkType replace a type by id;
        // resourceId is TEXT to match the String field.
        db.execSQL("CREATE TABLE " + LANDMARK_TYPE_TABLE + " ("
                + "typeId integer PRIMARY KEY, "
                + "typeName TEXT, "
                + "resourceId TEXT);");
    }

    /**
     * Runs when DATABASE_VERSION grows: all landmark and type data is discarded and the tables are
     * rebuilt empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + LANDMARK_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + LANDMARK_TYPE_TABLE);
        onCreate(db);
    }

    /**
     * Writes one new row per call with no duplicate check; the row id that insert returns is not
     * used.
     */
    public synchronized void insertLandmark(Landmark landmark) {
        ContentValues values = new ContentValues();
        values.put("landmarkId", landmark.getLandmarkId());
        values.put("typeId", landmark.getTypeId());
        values.put("name", landmark.getName());
        values.put("localizedAddressStr", landmark.getLocalizedAddressStr());
        values.put("beginTime", landmark.getBeginTime());
        values.put("endTime", landmark.getEndTime());
        values.put("orgName", landmark.getOrgName());
        values.put("latitude", landmark.getLatitude());
        values.put("longitude", landmark.getLongitude());
        values.put("radius", landmark.getRadius());
        values.put("width", landmark.getWidth());
        values.put("height", landmark.getHeight());
        values.put("shape_type", landmark.getShape_type());
        values.put("calculatedDistance", landmark.getCalculatedDistance());
        // SQLiteOpenHelper keeps the opened database, so calling getWritableDatabase for each
        // operation does not reopen the file each time.
        getWritableDatabase().insert(LANDMARK_TABLE, null, values);
    }

    /**
     * Removes every landmark row but leaves the types; AUTOINCREMENT keeps counting _id from the
     * old maximum afterwards.
     */
    public synchronized void deletLandmarks() {
        getWritableDatabase().delete(LANDMARK_TABLE, null, null);
    }

    /**
     * A type already stored under the same id is replaced.
     */
    public synchronized void insertLandmarkType(LandmarkType landmarkType) {
        ContentValues values = new ContentValues();
        values.put("typeId", landmarkType.getTypeId());
        values.put("typeName", landmarkType.getTypeName());
        values.put("resourceId", landmarkType.getResourceId());
        getWritableDatabase().insertWithOnConflict(LANDMARK_TYPE_TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All stored landmarks in insertion order, each made by the given factory.
     */
    public synchronized <T extends Landmark> ArrayList<T> getLandmarks(Supplier<T> factory) {
        ArrayList<T> landmarks = new ArrayList<>();
        // Ordered by _id, so rows come back in insertion order; try-with-resources closes the
        // cursor even when a column lookup throws.
        try (Cursor c = getReadableDatabase().query(LANDMARK_TABLE, null, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                T landmark = factory.get();
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so
                // these names must match the schema in onCreate.
                landmark.setLandmarkId(c.getInt(c.getColumnIndexOrThrow("landmarkId")));
                landmark.setTypeId(c.getInt(c.getColumnIndexOrThrow("typeId")));
                landmark.setName(c.getString(c.getColumnIndexOrThrow("name")));
                landmark.setLocalizedAddressStr(c.getString(c.getColumnIndexOrThrow("localizedAddressStr")));
                landmark.setBeginTime(c.getString(c.getColumnIndexOrThrow("beginTime")));
                landmark.setEndTime(c.getString(c.getColumnIndexOrThrow("endTime")));
                landmark.setOrgName(c.getString(c.getColumnIndexOrThrow("orgName")));
                landmark.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
                landmark.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
                landmark.setRadius(c.getDouble(c.getColumnIndexOrThrow("radius")));
                landmark.setWidth(c.getDouble(c.getColumnIndexOrThrow("width")));
                landmark.setHeight(c.getDouble(c.getColumnIndexOrThrow("height")));
                landmark.setShape_type(c.getInt(c.getColumnIndexOrThrow("shape_type")));
                landmark.setCalculatedDistance(c.getDouble(c.getColumnIndexOrThrow("calculatedDistance")));
                landmarks.add(landmark);
            }
        }
        return landmarks;
    }

    /**
     * All stored landmark types, each made by the given factory.
     */
    public synchronized <T extends LandmarkType> ArrayList<T> getLandmarkTypes(Supplier<T> factory) {
        ArrayList<T> landmarkTypes = new ArrayList<>();
        // No ORDER BY, so SQL fixes no order for the types and callers cannot rely on one.
        try (Cursor c = getReadableDatabase().query(LANDMARK_TYPE_TABLE, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                T landmarkType = factory.get();
                // Same factory pattern as getLandmarks; an empty table yields an empty list, never
                // null.
                landmarkType.setTypeId(c.getInt(c.getColumnIndexOrThrow("typeId")));
                landmarkType.setTypeName(c.getString(c.getColumnIndexOrThrow("typeName")));
                landmarkType.setResourceId(c.getString(c.getColumnIndexOrThrow("resourceId")));
                landmarkTypes.add(landmarkType);
            }
        }
        return landmarkTypes;
    }
}
