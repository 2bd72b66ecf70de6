/*
 * Gives the task parts table's provider URI and column names. The helper uses them as selection
 * terms, sort keys, cursor lookups and ContentValues keys.
 */
package com.welvavex.fsm.fieldmaster.service.parts.db;

import android.net.Uri;

import com.welvavex.fsm.fieldmaster.service.parts.PartsCatalogContentProvider;

/**
 * The parts logged on tasks (partscatalogtask_table) of PartsCatalogContentProvider: its URI and
 * columns.
 */
public class PartsCatalogTaskTable {

    /**
     * Built from the provider authority plus the path segment partscatalogtask. Every task-part
     * insert, update, delete and query in the helper targets this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + PartsCatalogContentProvider.AUTHORITY + "/partscatalogtask");

    /**
     * The helper matches this row key in BY_ID and sorts query results by it.
     */
    public static final String ID = "_id";
    public static final String DESCRIPTION = "description";
    public static final String UNPLANNED = "unplanned";
    public static final String GUID = "guid";
    public static final String QUANTITY_PLANNED = "quantityplanned";
    public static final String TEMPORARY = "temporary";
    public static final String MEASUREMENT_TYPE = "measurementtype";
    public static final String QUANTITY_USED = "quantityused";
    public static final String SOURCE = "source";
    public static final String COST = "cost";
    public static final String TASK_ID = "taskid";
    public static final String SYNC_STATUS = "syncstatus";
    public static final String ERROR = "error";
}
