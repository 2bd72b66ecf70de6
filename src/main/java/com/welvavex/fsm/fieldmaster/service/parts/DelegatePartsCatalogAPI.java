package com.welvavex.fsm.fieldmaster.service.parts;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;

import java.io.File;
import java.util.List;

/**
 * Client side of PartsCatalogBGService for the server calls, and the local parts store
 * (catalogue and task parts) for everything else.
 */
public class DelegatePartsCatalogAPI extends ServiceHelperBase {

    /** Task ids and bundle keys shared with PartsCatalogBGService. */
    public static class BackgroundMethods {
        public static final int GET_TASK_PARTS = 1;
        public static final int DOWNLOAD_PARTS_CATALOG = 2;
        public static final String TASK_ID_PARAM = "TASK_ID";
    }

    /** The file upload type of the catalogue files; their reference id is the client id. */
    public static final String PARTS_CATALOG_TYPE = "PARTS_CATALOG";
    /** referenceString of the catalogue file that is loaded into the catalogue table. */
    public static final String SELECTED = "selected";

    private final PartsCatalogContentProviderHelper helper = new PartsCatalogContentProviderHelper(
            ApplicationContextProvider.getContext().getContentResolver());

    public DelegatePartsCatalogAPI(String pintentosType) {
        super(ApplicationContextProvider.getContext(), PartsCatalogBGService.class.getName(), pintentosType);
    }

    public static DelegatePartsCatalogAPI getInstance(String pintentosType) {
        return new DelegatePartsCatalogAPI(pintentosType);
    }

    public static DelegatePartsCatalogAPI getInstance() {
        return new DelegatePartsCatalogAPI(null);
    }

    /** Fetches the task's parts from the server into the local store. */
    public void getTaskPartsList(long taskId) {
        Bundle arguments = new Bundle();
        arguments.putLong(BackgroundMethods.TASK_ID_PARAM, taskId);
        RunMethod(BackgroundMethods.GET_TASK_PARTS, arguments);
    }

    /**
     * Downloads the client's catalogue files, keeps them as PARTS_CATALOG file uploads and reloads
     * the selected one into the catalogue table.
     */
    public void downloadPartcatalogAndStoreInDB(Context context) {
        RunMethod(BackgroundMethods.DOWNLOAD_PARTS_CATALOG, new Bundle());
    }

    /**
     * Loads the downloaded catalogue file of that name into the catalogue table (replacing it) and
     * marks the file selected. Returns false when the file is unknown or cannot be read.
     */
    public boolean loadPartsCatalogIntoDB(String fileName) {
        DelegateFileUploadAPI fileUploadAPI = DelegateFileUploadAPI.getInstance();
        for (FileUpload fileUpload : fileUploadAPI.getFileUploadListByType(
                PartsCatalogBGService.getClientId(), PARTS_CATALOG_TYPE)) {
            if (!fileUpload.getFileName().equals(fileName)) {
                continue;
            }
            String catalogJson = fileUploadAPI.getTextContentsFromFile(new File(fileUpload.getFileLocation()), fileName);
            try {
                if (catalogJson == null) {
                    return false;
                }
                helper.storePartsCatalog(catalogJson);
            } catch (Exception e) {
                Log.d("DelegatePartsCatalogAPI", "catalogue " + fileName + " not loaded - " + e);
                return false;
            }
            fileUpload.setReferenceString(SELECTED);
            fileUploadAPI.update(fileUpload);
            return true;
        }
        return false;
    }

    /**
     * Sends the task's parts (all of one task) and marks them synced; on failure each keeps
     * syncstatus 0 and gets the error.
     */
    public void syncToServer(List<PartsTaskCatalog> parts) {
        String error = null;
        try {
            new ServerPartsAPI().sendPartsToTask(parts);
        } catch (Exception e) {
            Log.d("DelegatePartsCatalogAPI", "syncToServer failed - " + e);
            error = String.valueOf(e.getMessage());
        }
        for (PartsTaskCatalog part : parts) {
            part.setSyncstatus(error == null ? 1 : 0);
            part.setError(error);
            helper.updatePartTaskCatalogItem(part);
        }
    }

    public List<PartsTaskCatalog> getTaskPartsListByTaskId(long taskId) {
        return helper.getTaskPartsListByTaskId(taskId);
    }

    public List<PartsTaskCatalog> getTaskPartsListBySource(long taskId, String source) {
        return helper.getTaskPartsListBySource(taskId, source);
    }

    public List<PartsTaskCatalog> getTaskPartsListByTaskIdAndDescSource(long taskId, String description, String source) {
        return helper.getTaskPartsListByTaskIdAndDescSource(taskId, description, source);
    }

    public void insertPartTaskCatalogItem(PartsTaskCatalog part) {
        helper.insertPartTaskCatalogItem(part);
    }

    /** Stores a change made on the device; the part is sent again with the task's parts. */
    public void updatePartTaskCatalogItem(PartsTaskCatalog part) {
        part.setSyncstatus(0);
        helper.updatePartTaskCatalogItem(part);
    }

    public void deletePartTaskCatalogItem(PartsTaskCatalog part) {
        helper.deletePartTaskCatalogItem(part);
    }

    public void deletePartTaskCatalogItemBy_Taskid_desc_source(PartsTaskCatalog part) {
        helper.deletePartTaskCatalogItemBy_Taskid_desc_source(part);
    }

    public void deletePartsTaskCatalog() {
        helper.deletePartsTaskCatalog();
    }

    public Cursor fetchAllPartsFromPartsCatalog() {
        return helper.fetchAllPartsFromPartsCatalog();
    }

    public Cursor fetchPartsByQueryText(String text) {
        return helper.fetchPartsByQueryText(text);
    }

    public void deletePartsCatalog() {
        helper.deletePartsCatalog();
    }
}
