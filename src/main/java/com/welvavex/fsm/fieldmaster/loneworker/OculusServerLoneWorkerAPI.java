/*
 * Posts lone-worker watcher events to the events endpoint of the host ServiceHelper returns for
 * "rest". createAlarm sends one event with code 22 at the given position, carrying an eventwatcher
 * entry whose targetEventCode is 23. deleteAlarm sends an event with code 23 itself. Both stamp
 * the current time in UTC, post with makeServerCall and return "200" only when the response
 * statusCode is 200, otherwise null. triggerAlarm and updateAlarm return null without contacting
 * the server.
 */
package com.welvavex.fsm.fieldmaster.loneworker;

import com.welvavex.fsm.fieldmaster.service.ServiceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class OculusServerLoneWorkerAPI implements ServerLoneWorkerAPI {

    private static final String URL_EVENTS = "/api/oculusservices/v3/events";

    @Override
    public String triggerAlarm(String alarmId, String alarmName, boolean isCreateRequired) {
        return null;
    }

    @Override
    public String updateAlarm(String entityid, String alarmName, long startTime, long endTime,
                              double latitude, double longitude, long interval) {
        return null;
    }

    @Override
    public String createAlarm(double latitude, double longitude, long startTime, long timeout,
                              String reason, String objTId) {
        String hostName = ServiceHelper.getHostName("rest");
        String url = hostName + URL_EVENTS;
        JSONObject wrapper = new JSONObject();
        JSONArray eventArray = new JSONArray();
        JSONObject eventObj = new JSONObject();
        JSONObject pvtObj = new JSONObject();
        JSONArray locationArray = new JSONArray();
        JSONArray eventDataArr = new JSONArray();
        JSONObject eventArrObj = new JSONObject();
        try {
            Date obsvdDt = new Date();

            SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            // First, construct event JSON

            int createEventTypeId = 22;
            eventObj.put("eventCode", createEventTypeId);
            eventObj.put("appName", "BEP");
            eventObj.put("type", "telematics");
            // With org.json, putting a null value removes the key, so a null objTId or reason is
            // left out of the event rather than sent as null.
            eventObj.put("objTId", objTId);
            // Both timestamps come from the same Date, so they are always equal.
            eventObj.put("ocrdDt", formatter.format(obsvdDt));
            eventObj.put("obsvdDt", formatter.format(obsvdDt));
            // Location
            locationArray.put(latitude);
            locationArray.put(longitude);
            // Position goes out as a two-element array, latitude first, then longitude.
            pvtObj.put("loc", locationArray);
            eventObj.put("pvt", pvtObj);

            JSONObject eventWatcherObj = new JSONObject();
            // timeout is sent exactly as passed, with no unit conversion.
            eventWatcherObj.put("duration", timeout);
            eventWatcherObj.put("targetEventCode", 23);
            eventArrObj.put("k", "eventwatcher");
            eventArrObj.put("v", eventWatcherObj);
            eventDataArr.put(eventArrObj);
            eventObj.put("eventData", eventDataArr);
            eventObj.put("reason", reason);

            eventArray.put(eventObj);

            // Wrap the event array in the request body
            wrapper.put("events", eventArray);

            // A null response falls through to null; a missing statusCode makes getInt throw,
            // which is caught and also yields null; on 200 the code itself comes back as the
            // string 200.
            String response = ServiceHelper.makeServerCall(url, wrapper.toString(), 3);
            if (response != null) {
                JSONObject respJson = new JSONObject(response);
                System.out.println("Event startwatcher status :" + respJson.getInt("statusCode"));
                if (respJson.getInt("statusCode") == 200) {
                    System.out.println("Event startwatcher status 200");
                    return String.valueOf(respJson
                                                  .getInt("statusCode"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String deleteAlarm(String entityId, String alarmName, double latitude, double longitude,
                              String reason, String objTId) {
        String hostName = ServiceHelper.getHostName("rest");
        String url = hostName + URL_EVENTS;
        try {
            Date obsvdDt = new Date();
            SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject stopEventObj = new JSONObject();
            // Code 23 matches the targetEventCode registered by the watcher in createAlarm.
            stopEventObj.put("eventCode", 23);
            stopEventObj.put("appName", "BEP");
            stopEventObj.put("type", "telematics");
            stopEventObj.put("objTId", objTId);
            stopEventObj.put("ocrdDt", formatter.format(obsvdDt));
            stopEventObj.put("obsvdDt", formatter.format(obsvdDt));

            JSONObject locJson = new JSONObject();
            JSONArray locArr = new JSONArray();
            locArr.put(latitude);
            locArr.put(longitude);
            locJson.put("loc", locArr);
            stopEventObj.put("pvt", locJson);
            // The same null-removal rule applies to reason and objTId here.
            stopEventObj.put("reason", reason);

            JSONObject wrapper = new JSONObject();
            JSONArray eventsArr = new JSONArray();
            eventsArr.put(stopEventObj);
            wrapper.put("events", eventsArr);

            // Response handling mirrors createAlarm: only statusCode 200 returns "200", and
            // everything else, including exceptions, returns null.
            String response = ServiceHelper.makeServerCall(url, wrapper.toString(), 3);
            if (response != null) {
                JSONObject respJson = new JSONObject(response);
                System.out.println("Event stopwatcher status :" + respJson.getInt("statusCode"));
                if (respJson.getInt("statusCode") == 200) {
                    System.out.println("Event stopwatcher status 200");
                    return String.valueOf(respJson
                                                  .getInt("statusCode"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
