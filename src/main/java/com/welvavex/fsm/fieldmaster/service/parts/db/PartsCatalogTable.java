package com.welvavex.fsm.fieldmaster.service.parts.db;

import android.net.Uri;

import com.welvavex.fsm.fieldmaster.service.parts.PartsCatalogContentProvider;

/**
 * The parts catalogue (partscatalog_table) of PartsCatalogContentProvider: its URI and columns.
 */
public class PartsCatalogTable {

    public static final Uri CONTENT_URI = Uri.parse("content://" + PartsCatalogContentProvider.AUTHORITY + "/partscatalog");

    public static final String ID = "_id";
    public static final String DESCRIPTION = "description";
    public static final String CATALOG_NUMBER = "catalognumber";
    public static final String QUICK_CODE = "quickcode";
    public static final String MEASUREMENT_TYPE = "measurementtype";
    public static final String GUID = "guid";
    public static final String PRICE_CODE = "pricecode";
    public static final String COST = "cost";

    /** The columns a catalogue file entry carries, by the same names. */
    public static final String[] COLUMNS = {DESCRIPTION, CATALOG_NUMBER, QUICK_CODE, MEASUREMENT_TYPE,
            GUID, PRICE_CODE, COST};
}
