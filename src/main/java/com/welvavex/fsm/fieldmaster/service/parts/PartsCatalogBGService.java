package com.welvavex.fsm.fieldmaster.service.parts;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background tasks of DelegatePartsCatalogAPI: 1 fetches a task's parts into the local store,
 * 2 downloads the client's parts catalogue files.
 */
public class PartsCatalogBGService implements IServiceProvider {

    private static final String URL_PARTS_CATALOGS = "/wm-rest/v1/jobmanagement/parts/catalogs";
    /** Folder under the app's files dir that holds the downloaded catalogue files. */
    private static final String CATALOG_DIRECTORY = "Technician" + File.separator + "partscatalog";

    @Override
    public String RunTask(int taskId, Bundle extras) {
        switch (taskId) {
            case DelegatePartsCatalogAPI.BackgroundMethods.GET_TASK_PARTS:
                getTaskParts(extras.getLong(DelegatePartsCatalogAPI.BackgroundMethods.TASK_ID_PARAM));
                break;
            case DelegatePartsCatalogAPI.BackgroundMethods.DOWNLOAD_PARTS_CATALOG:
                downloadPartsCatalogs();
                break;
        }
        return null;
    }

    /**
     * Replaces the task's synced parts with the server's, row by row so that the task never shows
     * without them meanwhile; one run at a time. Parts added on the device come back unplanned and
     * keep their source (custom when they have no guid, else catalog); planned ones get source
     * "parts". A server part that matches a part not yet sent is left out.
     */
    private static synchronized void getTaskParts(long taskId) {
        ArrayList<PartsTaskCatalog> serverParts = new ServerPartsAPI().getTaskParts(Collections.singletonList(taskId));
        PartsCatalogContentProviderHelper helper = new PartsCatalogContentProviderHelper(
                ApplicationContextProvider.getContext().getContentResolver());
        Map<Integer, PartsTaskCatalog> stale = new HashMap<Integer, PartsTaskCatalog>();
        for (PartsTaskCatalog part : helper.getTaskPartsListByTaskId(taskId)) {
            if (part.getSyncstatus() == 1) {
                stale.put(part.get_id(), part);
            }
        }
        for (PartsTaskCatalog part : serverParts) {
            if ("true".equalsIgnoreCase(part.getUnplanned())) {
                part.setSource(part.getGuid() == null || part.getGuid().length() == 0 ? "custom" : "catalog");
            } else {
                part.setSource("parts");
            }
            List<PartsTaskCatalog> local = helper.getTaskPartsListByTaskIdAndDescSource(taskId, part.getDescription(), part.getSource());
            if (!local.isEmpty() && local.get(0).getSyncstatus() != 1) {
                continue;
            }
            part.setSyncstatus(1);
            if (local.isEmpty()) {
                helper.insertPartTaskCatalogItem(part);
            } else {
                part.set_id(local.get(0).get_id());
                helper.updatePartTaskCatalogItem(part);
                stale.remove(local.get(0).get_id());
            }
        }
        for (PartsTaskCatalog part : stale.values()) {
            helper.deletePartTaskCatalogItem(part);
        }
    }

    /**
     * Lists the catalogue files (GET {"catalogs":[{fileName, label, fileURL}]}), downloads each
     * into the catalogue folder and keeps one PARTS_CATALOG file upload per file, dropping the
     * ones the server no longer lists. The selected catalogue is then reloaded. One download runs
     * at a time, so that two runs do not both add a file that is new.
     */
    private static synchronized void downloadPartsCatalogs() {
        Context context = ApplicationContextProvider.getContext();
        DelegateFileUploadAPI fileUploadAPI = DelegateFileUploadAPI.getInstance();
        int clientId = getClientId();
        File directory = new File(context.getFilesDir(), CATALOG_DIRECTORY);
        String selectedFile = null;
        try {
            String restURL = ServiceHelper.getHostName("rest");
            JSONArray catalogs = new JSONObject(ServiceHelper.makeServerCall(restURL + URL_PARTS_CATALOGS, "{}", 1))
                    .getJSONArray("catalogs");
            List<FileUpload> stored = fileUploadAPI.getFileUploadListByType(clientId, DelegatePartsCatalogAPI.PARTS_CATALOG_TYPE);
            List<String> listed = new ArrayList<String>();
            directory.mkdirs();
            for (int i = 0; i < catalogs.length(); i++) {
                JSONObject catalog = catalogs.getJSONObject(i);
                String fileName = new File(catalog.getString("fileName")).getName();
                String fileURL = catalog.getString("fileURL");
                writeFile(new File(directory, fileName), ServiceHelper.makeServerCall(restURL + fileURL, "{}", 1));
                listed.add(fileName);
                FileUpload fileUpload = find(stored, fileName);
                boolean isNew = fileUpload == null;
                if (isNew) {
                    fileUpload = new FileUpload();
                    fileUpload.setFileName(fileName);
                    fileUpload.setType(DelegatePartsCatalogAPI.PARTS_CATALOG_TYPE);
                    fileUpload.setReferenceId(clientId);
                    fileUpload.setSyncStatus(1);
                } else if (DelegatePartsCatalogAPI.SELECTED.equalsIgnoreCase(fileUpload.getReferenceString())) {
                    selectedFile = fileName;
                }
                fileUpload.setLabel(catalog.optString("label", fileName));
                fileUpload.setFileLocation(directory.getPath());
                fileUpload.setFileURL(fileURL);
                fileUpload.setExtension(fileName.substring(fileName.lastIndexOf('.') + 1));
                if (isNew) {
                    fileUploadAPI.insertFileIntoDB(fileUpload);
                } else {
                    fileUploadAPI.update(fileUpload);
                }
            }
            for (FileUpload fileUpload : stored) {
                if (!listed.contains(fileUpload.getFileName())) {
                    fileUploadAPI.delete(fileUpload.getFileName(), fileUpload.getReferenceId());
                    new File(directory, fileUpload.getFileName()).delete();
                }
            }
        } catch (Exception e) {
            Log.d("PartsCatalogBGService", "downloadPartsCatalogs failed - " + e);
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
        if (selectedFile != null) {
            DelegatePartsCatalogAPI.getInstance().loadPartsCatalogIntoDB(selectedFile);
        }
    }

    private static FileUpload find(List<FileUpload> fileUploads, String fileName) {
        for (FileUpload fileUpload : fileUploads) {
            if (fileName.equals(fileUpload.getFileName())) {
                return fileUpload;
            }
        }
        return null;
    }

    private static void writeFile(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** The signed-in employee's client id, from the "Employee" preference. */
    static int getClientId() {
        Context context = ApplicationContextProvider.getContext();
        String employeeJson = new ObscuredSharedPreferences(context,
                PreferenceManager.getDefaultSharedPreferences(context)).getString("Employee", "");
        Employee employee = new Gson().fromJson(employeeJson, Employee.class);
        return employee != null ? employee.getClientId() : 0;
    }
}
