/*
 * Converts TimeSheet objects to and from rows of TimeSheetContentProvider through a
 * ContentResolver, which is the only state it holds. toValues and fromCursor map each field: Dates
 * become epoch milliseconds with null kept as SQL NULL, and attribute maps become JSON text. Every
 * read goes through query, which sorts by occuredstart and then _id and always closes its cursor.
 * Writes and single-row reads key on _id, the eventId of the TimeSheet.
 */
package com.welvavex.fsm.fieldmaster.service.timesheet;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes TimeSheet rows of TimeSheetContentProvider. Rows marked deleted
 * (deletestatus 1) stay until the sync removed them on the server and are left out of every
 * query except the unsynced ones.
 */
public class TimeSheetContentProviderHelper {

    /** Synced rows whose event started before this many days ago are archived (deleted). */
    private static final long ARCHIVE_AGE_MS = 90L * 24 * 60 * 60 * 1000;
    /**
     * SQL rules apply here: a row whose deletestatus were NULL would also be left out, because
     * NULL != 1 is not true. toValues always writes an int, so stored rows get a definite value.
     */
    private static final String NOT_DELETED = "deletestatus != 1";

    private final ContentResolver contentResolver;

    public TimeSheetContentProviderHelper() {
        // Uses the resolver of whatever context ApplicationContextProvider holds at construction
        // time.
        this(ApplicationContextProvider.getContext().getContentResolver());
    }

    public TimeSheetContentProviderHelper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Updates the row of the event's id, or inserts the event when it has no stored row yet. A new
     * row's id is written back into the event.
     */
    public void updateTimeSheetDetail(TimeSheet timeSheet) {
        ContentValues values = toValues(timeSheet);
        // An eventId of 0 means the event was never stored, so the update is skipped and the event
        // goes straight to insert.
        if (timeSheet.getEventId() != 0) {
            int count = contentResolver.update(TimeSheetContentProvider.CONTENT_URI, values, "_id = ?",
                    new String[]{String.valueOf(timeSheet.getEventId())});
            if (count > 0) {
                return;
            }
            // When the update matched no row, the event's existing id is reinserted explicitly so
            // that the id the caller holds stays valid. For example, a missing event 42 is
            // inserted with _id 42, and setEventId then receives 42 again.
            values.put("_id", timeSheet.getEventId());
        }
        Uri uri = contentResolver.insert(TimeSheetContentProvider.CONTENT_URI, values);
        // insert returns null when the provider stored nothing; the event then keeps its old
        // eventId.
        if (uri != null) {
            timeSheet.setEventId(ContentUris.parseId(uri));
        }
    }

    public void delete(TimeSheet timeSheet) {
        // Removes the row outright rather than setting deletestatus. An eventId of 0 matches no
        // row, because autoincrement ids start at 1.
        contentResolver.delete(TimeSheetContentProvider.CONTENT_URI, "_id = ?",
                new String[]{String.valueOf(timeSheet.getEventId())});
    }

    public void deleteAll() {
        // Removes every row, including rows that are not yet synced and rows marked deleted.
        contentResolver.delete(TimeSheetContentProvider.CONTENT_URI, null, null);
    }

    public void deleteArchive() {
        // The cutoff is now minus 7,776,000,000 ms (90 days). Rows with a NULL occuredstart never
        // satisfy the comparison, so they are kept.
        contentResolver.delete(TimeSheetContentProvider.CONTENT_URI, "syncstatus = 1 AND occuredstart < ?",
                new String[]{String.valueOf(System.currentTimeMillis() - ARCHIVE_AGE_MS)});
    }

    /** Rows not yet posted, including rows marked deleted; selection, if given, narrows them. */
    public List<TimeSheet> getUnSyncedDataAsList(String selection) {
        // The caller's selection is wrapped in parentheses so an OR inside it stays under the
        // syncstatus test. For example, "a OR b" becomes "syncstatus = 0 AND (a OR b)".
        return query("syncstatus = 0" + (selection != null ? " AND (" + selection + ")" : ""), null);
    }

    public List<TimeSheet> getAllTimeSheetDetails() {
        return query(NOT_DELETED, null);
    }

    public List<TimeSheet> getTimeSheetDetailByEventId(long eventId) {
        // This lookup has no NOT_DELETED filter, so a row marked deleted is returned too. Because
        // _id is the primary key, the list holds zero or one event.
        return query("_id = ?", new String[]{String.valueOf(eventId)});
    }

    /**
     * Events of the given definitions (all when null) that started at or after from and, when to
     * is given, not after to; extra is one more condition or null. Oldest first.
     */
    public List<TimeSheet> getTimeSheetDetails(int[] eventDefinitionIds, Date from, Date to, String extra) {
        // Builds the selection and its arguments in the same order. For example, ids {5,7} and a
        // from date give "deletestatus != 1 AND eventdefinitionid IN (?,?) AND occuredstart >= ?"
        // with the arguments ["5","7",fromMillis]. An empty array gives IN (), which SQLite treats
        // as matching nothing.
        StringBuilder where = new StringBuilder(NOT_DELETED);
        List<String> args = new ArrayList<String>();
        if (eventDefinitionIds != null) {
            where.append(" AND eventdefinitionid IN (");
            for (int i = 0; i < eventDefinitionIds.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(eventDefinitionIds[i]));
            }
            where.append(")");
        }
        if (from != null) {
            where.append(" AND occuredstart >= ?");
            args.add(String.valueOf(from.getTime()));
        }
        if (to != null) {
            where.append(" AND occuredstart <= ?");
            args.add(String.valueOf(to.getTime()));
        }
        // extra is appended as it is. Because AND binds tighter than OR, an extra containing OR
        // must bring its own parentheses to stay inside the other conditions.
        if (extra != null) {
            where.append(" AND ").append(extra);
        }
        // Gives an empty array when no argument was collected.
        return query(where.toString(), args.toArray(new String[0]));
    }

    private List<TimeSheet> query(String selection, String[] selectionArgs) {
        List<TimeSheet> list = new ArrayList<TimeSheet>();
        Cursor c = contentResolver.query(TimeSheetContentProvider.CONTENT_URI, null, selection,
                selectionArgs, "occuredstart ASC, _id ASC");
        // ContentResolver.query can return null, for instance when the provider cannot be reached;
        // callers then get an empty list.
        if (c == null) {
            return list;
        }
        // The finally block closes the cursor even when fromCursor throws, for example on an
        // attribute column that is not valid JSON.
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * _id is not put here, so an update never changes a row's id, and an insert gets a new
     * autoincrement id unless the caller adds _id.
     */
    private static ContentValues toValues(TimeSheet ts) {
        ContentValues values = new ContentValues();
        values.put("eventuuid", ts.getEventUUID());
        values.put("eventdefinitionid", ts.getEventDefinitionId());
        values.put("eventname", ts.getEventName());
        values.put("personid", ts.getPersonId());
        values.put("sensorid", ts.getSensorId());
        values.put("tenantid", ts.getTenantId());
        putDate(values, "occuredstart", ts.getEventOccuredStartDt());
        putDate(values, "occuredend", ts.getEventOccuredEndDt());
        putDate(values, "observedstart", ts.getEventObservedStartDt());
        putDate(values, "observedend", ts.getEventObservedEndDt());
        values.put("startlatitude", ts.getStartLatitude());
        values.put("startlongitude", ts.getStartLongitude());
        values.put("endlatitude", ts.getEndLatitude());
        values.put("endlongitude", ts.getEndLongitude());
        values.put("startaddress", ts.getStartAddress());
        values.put("endaddress", ts.getEndAddress());
        values.put("startattributes", attributesToJson(ts.getStartAttributes()));
        values.put("endattributes", attributesToJson(ts.getEndAttributes()));
        values.put("deletestatus", ts.getDeleteStatus());
        values.put("syncstatus", ts.getSyncStatus());
        return values;
    }

    /**
     * getColumnIndexOrThrow throws if a column is absent; the null projection used by query always
     * includes every column.
     */
    private static TimeSheet fromCursor(Cursor c) {
        TimeSheet ts = new TimeSheet();
        ts.setEventId(c.getLong(c.getColumnIndexOrThrow("_id")));
        ts.setEventUUID(c.getString(c.getColumnIndexOrThrow("eventuuid")));
        ts.setEventDefinitionId(c.getInt(c.getColumnIndexOrThrow("eventdefinitionid")));
        ts.setEventName(c.getString(c.getColumnIndexOrThrow("eventname")));
        ts.setPersonId(c.getLong(c.getColumnIndexOrThrow("personid")));
        ts.setSensorId(c.getLong(c.getColumnIndexOrThrow("sensorid")));
        ts.setTenantId(c.getInt(c.getColumnIndexOrThrow("tenantid")));
        ts.setEventOccuredStartDt(getDate(c, "occuredstart"));
        ts.setEventOccuredEndDt(getDate(c, "occuredend"));
        ts.setEventObservedStartDt(getDate(c, "observedstart"));
        ts.setEventObservedEndDt(getDate(c, "observedend"));
        ts.setStartLatitude(c.getDouble(c.getColumnIndexOrThrow("startlatitude")));
        ts.setStartLongitude(c.getDouble(c.getColumnIndexOrThrow("startlongitude")));
        ts.setEndLatitude(c.getDouble(c.getColumnIndexOrThrow("endlatitude")));
        ts.setEndLongitude(c.getDouble(c.getColumnIndexOrThrow("endlongitude")));
        ts.setStartAddress(c.getString(c.getColumnIndexOrThrow("startaddress")));
        ts.setEndAddress(c.getString(c.getColumnIndexOrThrow("endaddress")));
        ts.setStartAttributes(attributesFromJson(c.getString(c.getColumnIndexOrThrow("startattributes"))));
        ts.setEndAttributes(attributesFromJson(c.getString(c.getColumnIndexOrThrow("endattributes"))));
        ts.setDeleteStatus(c.getInt(c.getColumnIndexOrThrow("deletestatus")));
        ts.setSyncStatus(c.getInt(c.getColumnIndexOrThrow("syncstatus")));
        return ts;
    }

    /**
     * An explicit NULL, rather than a missing key, clears a previously stored date on update and
     * lets getDate return null again.
     */
    private static void putDate(ContentValues values, String column, Date date) {
        if (date != null) {
            values.put(column, date.getTime());
        } else {
            values.putNull(column);
        }
    }

    private static Date getDate(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // The isNull check keeps a NULL column from turning into new Date(0).
        return c.isNull(index) ? null : new Date(c.getLong(index));
    }

    /** {3001="notes"} is stored as {"3001":"notes"}. */
    static String attributesToJson(Map<Integer, String> attributes) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<?, ?> entry : attributes.entrySet()) {
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (JSONException e) {
            // The checked JSONException is rethrown as unchecked, so toValues callers need no
            // handling.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    static HashMap<Integer, String> attributesFromJson(String text) {
        HashMap<Integer, String> attributes = new HashMap<Integer, String>();
        // A NULL column yields an empty map, so the attribute maps in TimeSheet never end up null.
        if (text == null) {
            return attributes;
        }
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key that is not numeric makes Integer.valueOf throw NumberFormatException,
                // which is not caught here. A JSON null value is kept as a null entry.
                attributes.put(Integer.valueOf(key), json.isNull(key) ? null : json.getString(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return attributes;
    }
}
