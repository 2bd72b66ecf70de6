/*
 * Wraps a ContentResolver around the location provider's table, turning rows into LocationEvent
 * objects and back, and asks the sync framework to run uploads for that provider. Rows are written
 * by insert, read in oldest-first batches of up to ten pending events for upload, rewritten in
 * full by the update methods, and purged once sent and older than a week. SYNC_STATUS is 0 while
 * pending, 1 once the server reported success and -1 after retries run out, with RETRY_STATUS
 * counting failed resends. invokeSyncAdapter holds the same class lock that LocationSyncAdapter
 * takes around its batch, so within one process a request is not issued while a batch is being
 * sent.
 */
package com.welvavex.fsm.android.indus.locus.ServerSync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LocationDataProviderHelper {
    /**
     * Authority used both for the content URL below and for the sync calls in invokeSyncAdapter.
     */
    static final String PROVIDER_NAME = "com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProvider";
    static final String URL = "content://" + LocationDataProviderHelper.PROVIDER_NAME + "/LocusData";
    private static final SimpleDateFormat ISODateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Formats in UTC because of the static block below; its output becomes each event's
     * current-time text, sent as the upload's sent date.
     */
    private static final SimpleDateFormat ISODateFormatGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static
    {
        ISODateFormatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Shared by every thread that reads rows, so it is only touched while holding the
     * ISODateFormatGMT lock in getLocationEventFromCursor.
     */
    private static final Calendar calendar = Calendar.getInstance();
    /**
     * Maximum rows per upload batch, applied through the LIMIT in getUnSyncedDataAsList.
     */
    private static final int BATCH_SIZE = 10;
    /**
     * 604800000 ms equals 7 days (7 × 24 × 3600 × 1000); sent rows older than this are deleted by
     * deleteArchive.
     */
    private static final long ARCHIVE_MILLIS = 604800000;
    public static final String ACCOUNT_TYPE = "com.welvavex.mrm.gm.android";
    Uri events = Uri.parse(URL);
    ContentResolver contentResolver;

    public LocationDataProviderHelper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Requests a sync for the provider under an account named by the stored userName, falling back
     * to "default_account" when none is saved, after marking that account syncable and
     * auto-syncing. The upload itself runs later in LocationSyncAdapter; this method returns null.
     */
    public static String invokeSyncAdapter() {
        synchronized (LocationDataProviderHelper.class) {
            Log.d("library", "syncToServer Location BG Service");
            Bundle settingsBundle = new Bundle();
            // These keys are the values of ContentResolver's force and expedited sync extras,
            // asking for an immediate run placed ahead of other queued syncs.
            settingsBundle.putBoolean("force", true);
            settingsBundle.putBoolean("expedited", true);
            ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(ApplicationContextProvider
                    .getContext(), PreferenceManager.getDefaultSharedPreferences
                    (ApplicationContextProvider.getContext()));
            String accountName = sharedPreferences.getString("userName", "default_account");
            Account account = new Account(accountName, ACCOUNT_TYPE);
            ContentResolver.setIsSyncable(account, PROVIDER_NAME, 1);
            ContentResolver.setSyncAutomatically(account, PROVIDER_NAME, true);
            ContentResolver.requestSync(account, PROVIDER_NAME, settingsBundle);
        }
        return null;
    }

    /**
     * Uses the resolver of the application-wide context.
     */
    public LocationDataProviderHelper() {
        this(ApplicationContextProvider.getContext().getContentResolver());
    }

    /**
     * Returns null only when the resolver yields no cursor; otherwise a list, empty when no rows
     * match, and the cursor is closed before returning.
     */
    public List<LocationEvent> query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = this.contentResolver.query(LocationDataProvider.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }
        List<LocationEvent> locationEventListFromCursor = getLocationEventListFromCursor(cursor);
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return locationEventListFromCursor;
    }

    /**
     * Walks the cursor from its first row, converting each into a LocationEvent, then closes it;
     * an empty cursor gives an empty list.
     */
    private static List<LocationEvent> getLocationEventListFromCursor(Cursor cursor) {
        List<LocationEvent> locationEvents = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                locationEvents.add(getLocationEventFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return locationEvents;
    }

    /**
     * Inserts every column from getContentValues, including _ID taken from the event's index.
     */
    public void insert(LocationEvent locationEvent) {
        this.contentResolver.insert(LocationDataProvider.CONTENT_URI, getContentValues(locationEvent));
    }

    /**
     * Overwrites all columns of the row whose _id equals id with the event's current fields; the
     * adapter calls it with SYNC_STATUS set to 1 after a successful send.
     */
    public void updateSync(LocationEvent locationEvent, int id) {
        this.contentResolver.update(LocationDataProvider.CONTENT_URI, getContentValues(locationEvent), "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Same full-row write as updateSync; the adapter calls it after each failed resend to persist
     * the new RETRY_STATUS and, on the fourth, SYNC_STATUS -1.
     */
    public void updateRetry(LocationEvent locationEvent, int id) {
        this.contentResolver.update(LocationDataProvider.CONTENT_URI, getContentValues(locationEvent), "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the row whose _id matches the event's index.
     */
    public void delete(LocationEvent locationEvent) {
        this.contentResolver.delete(LocationDataProvider.CONTENT_URI, "_id = ?", new String[]{String.valueOf(locationEvent.getIndex())});
    }

    /**
     * Deletes sent rows (SYNC_STATUS 1) whose TIME lies more than seven days before now; with now
     * at 1,700,000,000,000 ms the cutoff is 1,699,395,200,000. Pending and failed rows are kept
     * whatever their age.
     */
    public void deleteArchive() {
        this.contentResolver.delete(LocationDataProvider.CONTENT_URI, "SYNC_STATUS = 1  AND TIME <  " + (System.currentTimeMillis() - ARCHIVE_MILLIS), null);
    }

    /**
     * Puts rows that ran out of retries (SYNC_STATUS -1) back to pending with a zero retry count,
     * so getUnSyncedDataAsList picks them up again.
     */
    public void resetUnsynced() {
        ContentValues contentValues = new ContentValues();
        Integer num = 0;
        contentValues.put("SYNC_STATUS", num);
        contentValues.put("RETRY_STATUS", num);
        this.contentResolver.update(LocationDataProvider.CONTENT_URI, contentValues, "SYNC_STATUS = -1", null);
    }

    /**
     * Empties the whole table, sent or not.
     */
    public void deleteAll() {
        this.contentResolver.delete(LocationDataProvider.CONTENT_URI, null, null);
    }

    /**
     * Same conversion as getLocationEventListFromCursor but leaves the cursor open for the caller
     * to close.
     */
    private static List<LocationEvent> getTimeSheetListFromCursor(Cursor cursor) {
        List<LocationEvent> locationEvents = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                locationEvents.add(getLocationEventFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        return locationEvents;
    }

    /**
     * Fetches pending rows with fewer than four failed resends, oldest _id first; the LIMIT clause
     * is carried inside the sort-order string to cap the batch at BATCH_SIZE.
     */
    public List<LocationEvent> getUnSyncedDataAsList(long[] ids) {
        return query(null, "SYNC_STATUS = ? AND RETRY_STATUS < ?", new String[]{"0", "4"}, "_id ASC LIMIT " + BATCH_SIZE);
    }

    /**
     * Both bounds are inclusive and compared against the stored TIME value; results come back in
     * ascending time.
     */
    public List<LocationEvent> getLocationEventsBetweenDates(long startTime, long endTime) {
        return query(null, "TIME >= ? AND TIME <= ?", new String[]{String.valueOf(startTime), String.valueOf(endTime)}, " TIME asc");
    }

    /**
     * Maps each LocationEvent field to its column; the current-time text has no column, since it
     * is rebuilt whenever a row is read.
     */
    public static ContentValues getContentValues(LocationEvent locationEvent) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_ID", Integer.valueOf(locationEvent.getIndex()));
        contentValues.put("TRACKER_ID", locationEvent.getTrackerID());
        contentValues.put("LATITUDE", Double.valueOf(locationEvent.getLatitude()));
        contentValues.put("LONGITUDE", Double.valueOf(locationEvent.getLongitude()));
        contentValues.put("TIME", Long.valueOf(locationEvent.getTime()));
        contentValues.put("GMTTIMETEXT", locationEvent.getGMTTimeText());
        contentValues.put("LOCALTIMETEXT", locationEvent.getLocalTimeText());
        contentValues.put("SPEED", Integer.valueOf(locationEvent.getSpeed()));
        contentValues.put("HEADING", Float.valueOf(locationEvent.getHeading()));
        contentValues.put("TOTAL_DISTANCE", Float.valueOf(locationEvent.getTotalDistance()));
        contentValues.put("STOP_DURATION", Integer.valueOf(locationEvent.getStopDuration()));
        contentValues.put("INVOKE_CODE", Integer.valueOf(locationEvent.getInvokeCode()));
        contentValues.put("INVOKE_CODE_STRING", locationEvent.getInvokeCodeString());
        contentValues.put("AUX_STRING", locationEvent.getAuxString());
        contentValues.put("SWITCH_STRING", locationEvent.getSwitchString());
        contentValues.put("SYNC_STATUS", Integer.valueOf(locationEvent.getSyncStatus()));
        contentValues.put("RETRY_STATUS", Integer.valueOf(locationEvent.getRetryStatus()));
        return contentValues;
    }

    private static LocationEvent getLocationEventFromCursor(Cursor cursor) {
        LocationEvent locationEvent = new LocationEvent(cursor.getInt(cursor.getColumnIndex("_id")));
        locationEvent.setTrackerID(cursor.getString(cursor.getColumnIndex("TRACKER_ID")));
        locationEvent.setLatitude(cursor.getDouble(cursor.getColumnIndex("LATITUDE")));
        locationEvent.setLongitude(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
        locationEvent.setTime(cursor.getLong(cursor.getColumnIndex("TIME")));
        locationEvent.setGMTTimeText(cursor.getString(cursor.getColumnIndex("GMTTIMETEXT")));
        locationEvent.setLocalTimeText(cursor.getString(cursor.getColumnIndex("LOCALTIMETEXT")));
        // The current-time text is the moment of reading, formatted in UTC; the lock guards the
        // shared calendar and SimpleDateFormat, neither of which is thread-safe.
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (ISODateFormatGMT) {
            calendar.setTimeInMillis(currentTimeMillis);
            locationEvent.setCurrentTimeText(ISODateFormatGMT.format(calendar.getTime()));
        }
        locationEvent.setSpeed(cursor.getInt(cursor.getColumnIndex("SPEED")));
        locationEvent.setHeading(cursor.getFloat(cursor.getColumnIndex("HEADING")));
        locationEvent.setTotalDistance(cursor.getFloat(cursor.getColumnIndex("TOTAL_DISTANCE")));
        locationEvent.setStopDuration(cursor.getInt(cursor.getColumnIndex("STOP_DURATION")));
        locationEvent.setInvokeCode(cursor.getInt(cursor.getColumnIndex("INVOKE_CODE")));
        locationEvent.setInvokeCodeString(cursor.getString(cursor.getColumnIndex("INVOKE_CODE_STRING")));
        locationEvent.setAuxString(cursor.getString(cursor.getColumnIndex("AUX_STRING")));
        locationEvent.setSwitchString(cursor.getString(cursor.getColumnIndex("SWITCH_STRING")));
        locationEvent.setSyncStatus(cursor.getInt(cursor.getColumnIndex("SYNC_STATUS")));
        locationEvent.setRetryStatus(cursor.getInt(cursor.getColumnIndex("RETRY_STATUS")));
        return locationEvent;
    }
}
