/*
 * Wraps a ContentResolver to give typed access to two provider tables. The task parts table is
 * read into PartsTaskCatalog objects and written back from them. The parts catalogue is returned
 * as raw cursors sorted by description, or replaced in one pass from a JSON array. Every task-part
 * query goes through queryTaskParts, and every task-part write goes through toValues, so the
 * column mapping lives in those two places. The only state is the resolver given at construction.
 */
package com.welvavex.fsm.fieldmaster.service.parts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welvavex.fsm.fieldmaster.service.parts.db.PartsCatalogTable;
import com.welvavex.fsm.fieldmaster.service.parts.db.PartsCatalogTaskTable;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the parts catalogue and the task parts of PartsCatalogContentProvider.
 */
public class PartsCatalogContentProviderHelper {

    private static final String BY_TASK = PartsCatalogTaskTable.TASK_ID + " = ?";
    private static final String BY_ID = PartsCatalogTaskTable.ID + " = ?";
    /**
     * Placeholders are bound by position, and this selection expands to "taskid = ? AND
     * description = ? AND source = ?". Its argument array must therefore list task id, description
     * and source in that order.
     */
    private static final String BY_TASK_DESC_SOURCE = BY_TASK + " AND " + PartsCatalogTaskTable.DESCRIPTION
            + " = ? AND " + PartsCatalogTaskTable.SOURCE + " = ?";

    /**
     * All reads and writes of both tables go through this resolver, which is fixed at
     * construction.
     */
    private final ContentResolver contentResolver;

    public PartsCatalogContentProviderHelper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public List<PartsTaskCatalog> getTaskPartsListByTaskId(long taskId) {
        // The long id is bound as its decimal string, the same form the taskid column is written
        // in from getTaskid().
        return queryTaskParts(BY_TASK, new String[]{String.valueOf(taskId)});
    }

    public List<PartsTaskCatalog> getTaskPartsListBySource(long taskId, String source) {
        // The source clause is appended after BY_TASK, so the task id stays first in the
        // arguments.
        return queryTaskParts(BY_TASK + " AND " + PartsCatalogTaskTable.SOURCE + " = ?",
                new String[]{String.valueOf(taskId), source});
    }

    public List<PartsTaskCatalog> getTaskPartsListByTaskIdAndDescSource(long taskId, String description, String source) {
        return queryTaskParts(BY_TASK_DESC_SOURCE, new String[]{String.valueOf(taskId), description, source});
    }

    /** Inserts the part; its new row id is written back into it. */
    public void insertPartTaskCatalogItem(PartsTaskCatalog part) {
        // toValues leaves out _id, so the provider assigns the row id and returns it as the last
        // segment of the URI.
        Uri uri = contentResolver.insert(PartsCatalogTaskTable.CONTENT_URI, toValues(part));
        // A null URI means no row was created, and the part keeps its previous _id, which is 0 on
        // a fresh object.
        if (uri != null) {
            // For example, a URI ending in /partscatalogtask/42 gives 42, which is narrowed to int
            // for the field.
            part.set_id((int) ContentUris.parseId(uri));
        }
    }

    /** Updates the row with the part's _id. */
    public void updatePartTaskCatalogItem(PartsTaskCatalog part) {
        // Every mapped column is written, so a field left null clears the stored value. The row's
        // _id never changes because toValues omits it.
        contentResolver.update(PartsCatalogTaskTable.CONTENT_URI, toValues(part), BY_ID,
                new String[]{String.valueOf(part.get_id())});
    }

    public void deletePartTaskCatalogItem(PartsTaskCatalog part) {
        contentResolver.delete(PartsCatalogTaskTable.CONTENT_URI, BY_ID, new String[]{String.valueOf(part.get_id())});
    }

    /** Deletes the rows with the part's task id, description and source. */
    public void deletePartTaskCatalogItemBy_Taskid_desc_source(PartsTaskCatalog part) {
        // Removes every row that shares the part's task id, description and source, not only the
        // row with its _id.
        contentResolver.delete(PartsCatalogTaskTable.CONTENT_URI, BY_TASK_DESC_SOURCE,
                new String[]{part.getTaskid(), part.getDescription(), part.getSource()});
    }

    public void deletePartsTaskCatalog() {
        // A null selection puts no filter on the delete, which clears the task parts of all tasks.
        contentResolver.delete(PartsCatalogTaskTable.CONTENT_URI, null, null);
    }

    public Cursor fetchAllPartsFromPartsCatalog() {
        return contentResolver.query(PartsCatalogTable.CONTENT_URI, null, null, null,
                PartsCatalogTable.DESCRIPTION + " ASC");
    }

    /** Catalogue parts whose description, catalogue number or quick code contains the text. */
    public Cursor fetchPartsByQueryText(String text) {
        // The text is wrapped in % so that LIKE matches it anywhere; for "valve" the pattern is
        // "%valve%". A % or _ inside the text also acts as a wildcard.
        String like = "%" + text + "%";
        // The same pattern is bound once per ?, so a part matches when any of the three columns
        // contains the text.
        return contentResolver.query(PartsCatalogTable.CONTENT_URI, null,
                PartsCatalogTable.DESCRIPTION + " LIKE ? OR " + PartsCatalogTable.CATALOG_NUMBER + " LIKE ? OR "
                        + PartsCatalogTable.QUICK_CODE + " LIKE ?", new String[]{like, like, like},
                PartsCatalogTable.DESCRIPTION + " ASC");
    }

    public void deletePartsCatalog() {
        contentResolver.delete(PartsCatalogTable.CONTENT_URI, null, null);
    }

    /**
     * Replaces the catalogue with the entries of a catalogue file: a JSON array of objects keyed by
     * the catalogue columns (description, catalognumber, quickcode, measurementtype, guid,
     * pricecode, cost). Returns the number of parts stored.
     */
    public int storePartsCatalog(String catalogJson) throws JSONException {
        // The whole array is parsed before anything is deleted, so malformed JSON throws here and
        // leaves the stored catalogue as it was.
        JSONArray parts = new JSONArray(catalogJson);
        ContentValues[] rows = new ContentValues[parts.length()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject part = parts.getJSONObject(i);
            rows[i] = new ContentValues();
            for (String column : PartsCatalogTable.COLUMNS) {
                // isNull is true for both an absent key and JSON null, and either is stored as SQL
                // null. Other values are stored as text, so a cost of 12.5 becomes "12.5". Keys
                // outside COLUMNS are ignored.
                rows[i].put(column, part.isNull(column) ? null : part.get(column).toString());
            }
        }
        // The catalogue is cleared only after every row is built. An empty array still clears it
        // and hands bulkInsert no rows.
        deletePartsCatalog();
        return contentResolver.bulkInsert(PartsCatalogTable.CONTENT_URI, rows);
    }

    private List<PartsTaskCatalog> queryTaskParts(String selection, String[] selectionArgs) {
        List<PartsTaskCatalog> list = new ArrayList<PartsTaskCatalog>();
        Cursor c = contentResolver.query(PartsCatalogTaskTable.CONTENT_URI, null, selection, selectionArgs,
                PartsCatalogTaskTable.ID + " ASC");
        // A null cursor gives an empty list rather than null.
        if (c == null) {
            return list;
        }
        // The finally block closes the cursor even if a column lookup throws partway through the
        // loop.
        try {
            while (c.moveToNext()) {
                PartsTaskCatalog part = new PartsTaskCatalog();
                part.set_id(c.getInt(c.getColumnIndexOrThrow(PartsCatalogTaskTable.ID)));
                part.setDescription(string(c, PartsCatalogTaskTable.DESCRIPTION));
                part.setUnplanned(string(c, PartsCatalogTaskTable.UNPLANNED));
                part.setGuid(string(c, PartsCatalogTaskTable.GUID));
                part.setQtyPlanned(string(c, PartsCatalogTaskTable.QUANTITY_PLANNED));
                part.setTemporary(string(c, PartsCatalogTaskTable.TEMPORARY));
                part.setMeasurementType(string(c, PartsCatalogTaskTable.MEASUREMENT_TYPE));
                part.setQtyUsed(string(c, PartsCatalogTaskTable.QUANTITY_USED));
                part.setSource(string(c, PartsCatalogTaskTable.SOURCE));
                part.setCost(string(c, PartsCatalogTaskTable.COST));
                part.setTaskid(string(c, PartsCatalogTaskTable.TASK_ID));
                // Only _id and syncstatus are read as ints. Every other column is read with
                // getString, which yields null for an SQL null.
                part.setSyncstatus(c.getInt(c.getColumnIndexOrThrow(PartsCatalogTaskTable.SYNC_STATUS)));
                part.setError(string(c, PartsCatalogTaskTable.ERROR));
                list.add(part);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the result.
     */
    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Adding a column means changing both this method and queryTaskParts, because they map the
     * same fields in the two directions.
     */
    private static ContentValues toValues(PartsTaskCatalog part) {
        ContentValues values = new ContentValues();
        values.put(PartsCatalogTaskTable.DESCRIPTION, part.getDescription());
        values.put(PartsCatalogTaskTable.UNPLANNED, part.getUnplanned());
        values.put(PartsCatalogTaskTable.GUID, part.getGuid());
        values.put(PartsCatalogTaskTable.QUANTITY_PLANNED, part.getQtyPlanned());
        values.put(PartsCatalogTaskTable.TEMPORARY, part.getTemporary());
        values.put(PartsCatalogTaskTable.MEASUREMENT_TYPE, part.getMeasurementType());
        values.put(PartsCatalogTaskTable.QUANTITY_USED, part.getQtyUsed());
        values.put(PartsCatalogTaskTable.SOURCE, part.getSource());
        values.put(PartsCatalogTaskTable.COST, part.getCost());
        values.put(PartsCatalogTaskTable.TASK_ID, part.getTaskid());
        values.put(PartsCatalogTaskTable.SYNC_STATUS, part.getSyncstatus());
        values.put(PartsCatalogTaskTable.ERROR, part.getError());
        return values;
    }
}
