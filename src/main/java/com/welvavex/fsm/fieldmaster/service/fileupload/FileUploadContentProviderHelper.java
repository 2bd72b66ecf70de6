/*
 * Converts FileUpload objects to provider rows and back, always through the content resolver and
 * CONTENT_URI, so the provider's checks and change notifications apply. Reads go through query,
 * which builds a list ordered by _id. Writes go through toValues, which fills every column except
 * _id. Lookups and deletes for a task share the BY_TASK selection.
 */
package com.welvavex.fsm.fieldmaster.service.fileupload;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes FileUpload rows of FileUploadContentProvider.
 */
public class FileUploadContentProviderHelper {

    /**
     * Rows of a task: everything with the reference id except the client-wide master forms and
     * parts catalogues, whose reference id is a client id.
     */
    static final String BY_TASK = "referenceid = ? AND (type IS NULL OR type NOT IN ('FORM', 'PARTS_CATALOG'))";

    private final ContentResolver contentResolver;

    public FileUploadContentProviderHelper() {
        // Uses the resolver of the application context. The second constructor lets a caller
        // supply its own resolver.
        this(ApplicationContextProvider.getContext().getContentResolver());
    }

    public FileUploadContentProviderHelper(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public List<FileUpload> getFileUploadListByReferenceId(long referenceId) {
        // The id is bound as text, for example 42 becomes "42". "type IS NULL" is needed because
        // in SQL, NOT IN compared with a NULL type is not true, so rows without a type would
        // otherwise be dropped.
        return query(BY_TASK, String.valueOf(referenceId));
    }

    public void deleteByReferenceId(long referenceId) {
        // Uses the same filter as the lookup, so FORM and PARTS_CATALOG rows whose client id
        // equals the task id are kept.
        delete(BY_TASK, String.valueOf(referenceId));
    }

    /** Stores the file; its new row id is written back into it. */
    public void insert(FileUpload fileUpload) {
        Uri uri = contentResolver.insert(FileUploadContentProvider.CONTENT_URI, toValues(fileUpload));
        // A null URI means the provider's insert failed. The object then keeps its previous _id.
        if (uri != null) {
            fileUpload.set_id(ContentUris.parseId(uri));
        }
    }

    /** Updates the stored row of the file: by row id, or by file name and reference id. */
    public void update(FileUpload fileUpload) {
        // An _id of 0 means the object has no known row, for example one built in memory. The
        // fallback matches on file name and reference id and updates every row that shares both.
        // toValues leaves out _id, so neither branch changes the row id.
        if (fileUpload.get_id() != 0) {
            contentResolver.update(FileUploadContentProvider.CONTENT_URI, toValues(fileUpload), "_id = ?",
                    new String[]{String.valueOf(fileUpload.get_id())});
        } else {
            contentResolver.update(FileUploadContentProvider.CONTENT_URI, toValues(fileUpload),
                    "filename = ? AND referenceid = ?", new String[]{fileUpload.getFileName(), fileUpload.getReferenceId()});
        }
    }

    int delete(String selection, String... selectionArgs) {
        return contentResolver.delete(FileUploadContentProvider.CONTENT_URI, selection, selectionArgs);
    }

    List<FileUpload> query(String selection, String... selectionArgs) {
        List<FileUpload> list = new ArrayList<FileUpload>();
        // A null projection returns all columns, and "_id ASC" lists the oldest rows first.
        Cursor c = contentResolver.query(FileUploadContentProvider.CONTENT_URI, null, selection, selectionArgs, "_id ASC");
        // The resolver returns null when it cannot run the query. The caller then gets an empty
        // list instead of an exception.
        if (c == null) {
            return list;
        }
        try {
            while (c.moveToNext()) {
                FileUpload fileUpload = new FileUpload();
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                // from the cursor.
                fileUpload.set_id(c.getLong(c.getColumnIndexOrThrow("_id")));
                fileUpload.setFileName(c.getString(c.getColumnIndexOrThrow("filename")));
                fileUpload.setLabel(c.getString(c.getColumnIndexOrThrow("label")));
                fileUpload.setFileLocation(c.getString(c.getColumnIndexOrThrow("filelocation")));
                fileUpload.setExtension(c.getString(c.getColumnIndexOrThrow("extension")));
                fileUpload.setReferenceId(c.getLong(c.getColumnIndexOrThrow("referenceid")));
                fileUpload.setReferenceString(c.getString(c.getColumnIndexOrThrow("referencestring")));
                fileUpload.setFileURL(c.getString(c.getColumnIndexOrThrow("fileurl")));
                fileUpload.setError(c.getString(c.getColumnIndexOrThrow("error")));
                fileUpload.setType(c.getString(c.getColumnIndexOrThrow("type")));
                fileUpload.setSyncStatus(c.getInt(c.getColumnIndexOrThrow("syncstatus")));
                fileUpload.setRetryCount(c.getInt(c.getColumnIndexOrThrow("retrycount")));
                list.add(fileUpload);
            }
        } finally {
            // Closes the cursor even when a column lookup throws partway through the rows.
            c.close();
        }
        return list;
    }

    private static ContentValues toValues(FileUpload fileUpload) {
        // _id is never put, so on insert the table assigns it through autoincrement.
        ContentValues values = new ContentValues();
        values.put("filename", fileUpload.getFileName());
        values.put("label", fileUpload.getLabel());
        values.put("filelocation", fileUpload.getFileLocation());
        values.put("extension", fileUpload.getExtension());
        // Parses the text reference id so the integer column stores a number, for example "42"
        // becomes 42L. A null id is stored as NULL, and non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        values.put("referenceid", fileUpload.getReferenceId() != null ? Long.valueOf(fileUpload.getReferenceId()) : null);
        values.put("referencestring", fileUpload.getReferenceString());
        values.put("fileurl", fileUpload.getFileURL());
        values.put("error", fileUpload.getError());
        values.put("type", fileUpload.getType());
        // syncstatus and retrycount are always present in the values, so the table's defaults of 0
        // never apply to rows written through this helper.
        values.put("syncstatus", fileUpload.getSyncStatus());
        values.put("retrycount", fileUpload.getRetryCount());
        return values;
    }
}
