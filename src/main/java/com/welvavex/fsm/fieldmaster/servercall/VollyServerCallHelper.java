/*
 * Sends JSON requests to services on the host that ServiceHelper.getHostName("json") returns. Each
 * method builds an envelope with service, method, id and params, and hands it to
 * VollyServerCallService.getJsonResponsePost, which reports the answer asynchronously through the
 * given VolleyCallback. The two resource methods first read the Employee stored as JSON in the
 * default preferences, wrapped by ObscuredSharedPreferences, and take its resource id from it. The
 * boolean result does not reflect the server response: it is false only when no Employee is
 * stored.
 */
package com.welvavex.fsm.fieldmaster.servercall;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.volly.VolleyCallback;
import com.welvavex.fsm.fieldmaster.service.volly.VollyServerCallService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VollyServerCallHelper {

    /**
     * Asks the server for the values of the nine extension names listed below.
     */
    public boolean getCustomerConfiguration(VolleyCallback callback) {
        String url = ServiceHelper
                .getHostName("json")
                + "/apps/uiservice/CustomerConfigurationJSONService/getExtensionValues";

        Log.d("ServerAuthApi", "getCustomerConfiguration url  - " + url);

        JSONObject requestObj = new JSONObject();
        JSONObject paramsObj = new JSONObject();
        JSONArray extensionNames = new JSONArray();
        try {
            extensionNames.put("TASK_REJECTION_ENABLED");
            extensionNames.put("ALLOW_HISTORICAL_WORK_START");
            extensionNames.put("WM_SIGNATURE_MANDATORY_ON_COMPLETE");
            extensionNames.put("WM_MIN_NB_PHOTOS_ON_CLOSURE");
            extensionNames.put("WM_FORCE_ACCEPT_OUTSTANDING_TASK");
            extensionNames.put("RECORD_LOCAL_TIME_FOR_TASK_HOURS");
            extensionNames.put("RECORD_LOCAL_TIME_FOR_TIMESHEET");
            extensionNames.put("ALLOW_MULTI_DAY_TASK_HOURS");
            extensionNames.put("SUPPORT_FOR_WORKING_OVER_MIDNIGHT");

            paramsObj.put("extensionNames", extensionNames);
            requestObj.put("service",
                    "/CustomerConfigurationJSONService");
            requestObj.put("method", "getExtensionValues");
            // The id is the integer 1 here, while the other two methods send the string "1".
            requestObj.put("id", 1);
            requestObj.put("params", paramsObj);

            VollyServerCallService volleyServerCall = new VollyServerCallService();
            volleyServerCall.getJsonResponsePost(url, requestObj, callback);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * fromEpoch and toEpoch are copied into params unchanged, next to the stored employee's
     * resourceId.
     */
    public boolean getTaskTimesByResource(long fromEpoch, long toEpoch, VolleyCallback callback) {
        String url = ServiceHelper
                .getHostName("json")
                + "/apps/uiservice/ResourceManagementJSONService/getTaskTimesByResource";
        JSONObject requestObj = new JSONObject();
        JSONObject paramsObj = new JSONObject();

        // Reads the default preferences, not a named file, through the obscuring wrapper, so the
        // Employee JSON must have been saved there by the same wrapper.
        SharedPreferences pref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // If no Employee is stored, Gson parses the empty default to null. In that case no request
        // is sent, the callback gets onError with "SYSTEM_ERROR" and false is returned.
        String objectStr = pref.getString("Employee", "");
        
        Gson gson = new Gson();
        Employee employee = gson.fromJson(objectStr, Employee.class);

        if (employee == null) {
            callback.onError(new VolleyError("no Employee stored"), "SYSTEM_ERROR");
            return false;
        }

        try {
            requestObj.put("service", "/ResourceManagementJSONService");
            requestObj.put("method", "getTaskTimesByResource");
            requestObj.put("id", "1");
            paramsObj.put("fromEpoch", fromEpoch);
            paramsObj.put("toEpoch", toEpoch);
            // Sent as a single value here, whereas getWorkingHoursForADay wraps the same id in a
            // resourceIds array.
            paramsObj.put("resourceId", employee.getResourceId());
            requestObj.put("params", paramsObj);

            Log.d("VollyServerCallHelper", "getTaskTimesByResource - requestObj - " + requestObj);

            VollyServerCallService volleyServerCall = new VollyServerCallService();
            volleyServerCall.getJsonResponsePost(url, requestObj, callback);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * effectiveDate is passed through as the given string, so its format is whatever the caller
     * supplies.
     */
    public boolean getWorkingHoursForADay(String effectiveDate, VolleyCallback callback) {

        String url = ServiceHelper
                .getHostName("json")
                + "/apps/uiservice/ResourceManagementJSONService/getWorkingHoursForADay";
        JSONObject requestObj = new JSONObject();
        JSONObject paramsObj = new JSONObject();
        JSONArray resourceIds = new JSONArray();
        SharedPreferences pref = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        String objectStr = pref.getString("Employee", "");
        Gson gson = new Gson();
        Employee employee = gson.fromJson(objectStr, Employee.class);

        // Same guard as in getTaskTimesByResource: a missing Employee makes Gson return null, the
        // callback gets SYSTEM_ERROR and no request is sent.
        if (employee == null) {
            callback.onError(new VolleyError("no Employee stored"), "SYSTEM_ERROR");
            return false;
        }

        try {
            paramsObj.put("effectiveDate", effectiveDate);
            // The resource ids go in as a one-element array holding only the stored employee's id.
            resourceIds.put(employee.getResourceId());
            paramsObj.put("resourceIds", resourceIds);
            requestObj.put("service", "/ResourceManagementJSONService");
            requestObj.put("method", "getWorkingHoursForADay");
            requestObj.put("id", "1");
            requestObj.put("params", paramsObj);
            Log.d("VollyServerCallHelper", "getWorkingHoursForADay - requestObj - " + requestObj);
            VollyServerCallService volleyServerCall = new VollyServerCallService();
            volleyServerCall.getJsonResponsePost(url, requestObj, callback);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }


}
