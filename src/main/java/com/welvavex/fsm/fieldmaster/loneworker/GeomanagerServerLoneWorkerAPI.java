/*
 * Sends lone-worker safety alarm requests to the AlarmManagementJSONService on the host
 * ServiceHelper returns for "json". Each method builds a JSON envelope of service, method, id 1
 * and a params array, and posts it with makeServerCall. When the response holds "result", the
 * whole response is stored in obscured preferences under a per-operation key before the method
 * answers. createAlarm and updateAlarm return the result object as a string, while deleteAlarm and
 * triggerAlarm map a boolean result to SUCCESS or FAILURE. Every method returns null when no
 * response comes back or any step throws.
 */
package com.welvavex.fsm.fieldmaster.loneworker;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeomanagerServerLoneWorkerAPI implements ServerLoneWorkerAPI {

    /**
     * The trigger and delete constants share the same two string values, so a caller comparing by
     * value cannot tell which operation produced them.
     */
    public static final String TRIGGER_NOW_ALARM_SUCCESS = "SUCCESS";
    public static final String TRIGGER_NOW_ALARM_FAILURE = "FAILURE";
    public static final String DELETE_ALARM_SUCCESS = "SUCCESS";
    public static final String DELETE_ALARM_FAILURE = "FAILURE";
    private static final String URL_CREATE_ALARM = "/apps/uiservice/AlarmManagementJSONService/createDeferredAlarm";
    private static final String URL_UPDATE_ALARM = "/apps/uiservice/AlarmManagementJSONService/editDeferredAlarm";
    private static final String URL_DELETE_ALARM = "/apps/uiservice/AlarmManagementJSONService/deleteDeferredAlarm";

    private static final String URL_TRIGGER_ALARM = "/apps/uiservice/AlarmManagementJSONService/triggerDeferredAlarm";

    /**
     * Built when the instance is created, so the application context must already be available;
     * all four methods share it.
     */
    public SharedPreferences prefs = new ObscuredSharedPreferences(
            ApplicationContextProvider.getContext(),
            PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider
                    .getContext()));

    /**
     * One editor serves every method; each put is followed by its own commit.
     */
    SharedPreferences.Editor editor = prefs.edit();

    @Override
    public String createAlarm(final double latitude, final double longitude, long startTime,
                              long triggerInterval, String alarmname, String credentials) {

        try {

            JSONObject json = new JSONObject();
            json.put("service", "/AlarmManagementJSONService");
            json.put("method", "createDeferredAlarm");
            json.put("id", 1);
            JSONArray params = new JSONArray();

            JSONObject param_obj = new JSONObject();

            param_obj.put("latitude", latitude);
            param_obj.put("longitude", longitude);

            param_obj.put("recurrence", 1);
            param_obj.put("alarmType", "Safety");
            // Converts milliseconds to whole minutes by integer division: 90,000 ms gives 90
            // seconds, then 1 minute, and anything under 60,000 gives 0.
            param_obj.put("triggerMins", triggerInterval / 1000 / 60);


            params.put(param_obj);
            json.put("params", params);
            String hostName = ServiceHelper.getHostName("json");
            String url = hostName + URL_CREATE_ALARM;
            System.out.println("***calling url: " + url);
            // A null response skips to the final return null; malformed JSON or a result that is
            // not an object throws, is caught below and also gives null.
            String response = ServiceHelper.makeServerCall(url, json.toString(), 5);

            if (response != null) {
                JSONObject respJson = new JSONObject(response);
                //Save json to prefs
                if (respJson.has("result")) {
                    // The full response is cached, but only the inner result object is returned.
                    editor.putString("loneworkercreateresponse", respJson.toString());
                    editor.commit();
                    return respJson.getJSONObject("result").toString();
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String updateAlarm(String alarmId, String alarmName, long startTimer, long endTimer,
                              double latitude, double longitude, long interval) {

        try {

            JSONObject json = new JSONObject();
            json.put("service", "/AlarmManagementJSONService");
            json.put("method", "editDeferredAlarm");
            json.put("id", 1);
            JSONArray params = new JSONArray();

            JSONObject param_obj = new JSONObject();
            param_obj.put("latitude", latitude);
            param_obj.put("longitude", longitude);

            param_obj.put("recurrence", 1);
            param_obj.put("alarmType", "Safety");
            // Same millisecond-to-minute integer conversion as in createAlarm.
            param_obj.put("triggerMins", interval / 1000 / 60);

            params.put(param_obj);

            json.put("params", params);
            String hostName = ServiceHelper.getHostName("json");
            String url = hostName + URL_UPDATE_ALARM;
            System.out.println("***calling url: " + url);
            String response = ServiceHelper.makeServerCall(url, json.toString(), 5);
            if (response != null) {
                JSONObject respJson = new JSONObject(response);
                //Save json to prefs
                if (respJson.has("result")) {
                    editor.putString("loneworkerupdateresponse", respJson.toString());
                    editor.commit();
                    return respJson.getJSONObject("result").toString();
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String deleteAlarm(String alarmId, String alarmName, double latitude, double longitude,
                              String alarmTypeId, String credentials) {

        try {

            JSONObject json = new JSONObject();
            json.put("service", "/AlarmManagementJSONService");
            json.put("method", "deleteDeferredAlarm");
            json.put("id", 1);
            JSONArray params = new JSONArray();
            JSONObject param_obj = new JSONObject();
            // Here params holds just the string Safety rather than an object.
            params.put("Safety");

            json.put("params", params);
            String hostName = ServiceHelper.getHostName("json");
            String url = hostName + URL_DELETE_ALARM;
            String response = ServiceHelper.makeServerCall(url, json.toString(), 5);
            if (response != null) {
                JSONObject respJson = new JSONObject(response);
                //Save json to prefs
                if (respJson.has("result")) {
                    // The response is cached before result is read as a boolean; getBoolean also
                    // accepts the strings true and false, and any other value throws and ends in
                    // null.
                    editor.putString("loneworkerdeleteresponse", respJson.toString());
                    editor.commit();
                    System.out.println("LoneWorker Delete alarm status result: " +
                            respJson.getBoolean("result"));
                    if (respJson.getBoolean("result")) {
                        return DELETE_ALARM_SUCCESS;
                    }
                }
                // Reached when a response arrived but result is missing or false, so FAILURE means
                // the server answered and null means it did not or parsing failed.
                return DELETE_ALARM_FAILURE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String triggerAlarm(String alarmId, String alarmName, boolean isCreateRequired) {
        // When the flag is false, an alarm is first created at the current position with a 60,000
        // ms interval, which createAlarm sends as 1 trigger minute.
        if (!isCreateRequired) {
            GPSTracker gpsObj = GPSTracker.getInstance();
            gpsObj.startTracking();
            gpsObj = GPSTracker.getInstance();
            String entityId = createAlarm(gpsObj.getLatitude(), gpsObj.getLongitude(),
                    0,
                    60 * 1000, null, null);
            // A failed create returns null and this parse then throws, but the exception is only
            // printed, so the trigger request below is still sent.
            try {
                JSONObject jsonObject = new JSONObject(entityId);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        try {

            JSONObject json = new JSONObject();
            json.put("service", "/AlarmManagementJSONService");
            json.put("method", "triggerDeferredAlarm");
            json.put("id", 1);
            JSONArray params = new JSONArray();
            JSONObject param_obj = new JSONObject();
            // The trigger body matches the delete body, differing only in method name, URL and
            // cache key.
            params.put("Safety");

            json.put("params", params);
            String hostName = ServiceHelper.getHostName("json");
            String url = hostName + URL_TRIGGER_ALARM;
            String response = ServiceHelper.makeServerCall(url, json.toString(), 5);
            if (response != null) {
                JSONObject respJson = new JSONObject(response);
                //Save json to prefs
                if (respJson.has("result")) {
                    editor.putString("loneworkertriggerresponse", respJson.toString());
                    editor.commit();
                    System.out.println("LoneWorker Trigger alarm status result: " +
                            respJson.getBoolean("result"));
                    if (respJson.getBoolean("result")) {
                        return TRIGGER_NOW_ALARM_SUCCESS;
                    }
                }
                return TRIGGER_NOW_ALARM_FAILURE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
