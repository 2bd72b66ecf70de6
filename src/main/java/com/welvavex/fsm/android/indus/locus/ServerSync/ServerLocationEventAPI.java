/*
 * Builds the upload request for a single LocationEvent, posts it to the server's location events
 * endpoint and returns the response's status string. The event becomes one element of a locEvents
 * array carrying tracker id, coordinates, speed, heading, timestamps and a list of name/value
 * custom attributes. LocationSyncAdapter checks the returned text for SUCCESS; null comes back
 * when the request cannot be built, sent or read.
 */
package com.welvavex.fsm.android.indus.locus.ServerSync;

import android.util.Log;

import com.google.gson.Gson;
import com.welvavex.fsm.android.indus.locus.geomanager.VehicleState;
import com.welvavex.fsm.android.indus.locus.utils.AuxillaryInfoNVPair;
import com.welvavex.fsm.android.indus.locus.utils.CustomAttributeInfo;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerLocationEventAPI {
    static final String LOCATION_EVENT_URL = "/wsapi/v3/locationevents";
    static JSONObject locEventsCollection = new JSONObject();
    /**
     * At most two fraction digits with English symbols, so the decimal separator is a dot whatever
     * the device locale; 12.3456 formats as "12.35" and 3.0 as "3".
     */
    static final DecimalFormat decimalFormat = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.ENGLISH));

    public String sendLocationEventDetail(LocationEvent locationEvent) {
        JSONObject request = new JSONObject();
        String url;
        System.out.println("inside sendLocationEventDetail >>>>>>>>>>>>>>>>>>" + locationEvent);
        try {
            JSONArray locEvents = new JSONArray();
            JSONObject locEvent = new JSONObject();
            JSONObject objectId = new JSONObject();
            objectId.put("tId", locationEvent.getTrackerID());
            locEvent.put("objectId", objectId);
            JSONObject location = new JSONObject();
            location.put("lat", locationEvent.getLatitude());
            location.put("lon", locationEvent.getLongitude());
            locEvent.put("loc", location);
            locEvent.put("speed", locationEvent.getSpeed());
            locEvent.put("heading", locationEvent.getHeading());
            // The GMT text serves as both the observed and the occurred date; the sent date is the
            // read time set by LocationDataProviderHelper.
            locEvent.put("obsvDt", locationEvent.getGMTTimeText());
            locEvent.put("ocrdDt", locationEvent.getGMTTimeText());
            locEvent.put("sentDt", locationEvent.getCurrentTimeText());
            locEvent.put("gpsStat", true);
            JSONArray customAttributes = new JSONArray();
            int invokeCode = locationEvent.getInvokeCode();
            // Attribute order is fixed: invokeCode, aux1 with the row index, the parsed aux pairs,
            // stopDuration and mileage, then any extras for app start or stop.
            customAttributes.put(createCustomAttributeJSONObject("invokeCode", invokeCode));
            customAttributes.put(createCustomAttributeJSONObject("aux1", locationEvent.getIndex()));
            Gson gson = new Gson();
            // The aux string is parsed with Gson as an array of name/value pairs; each pair
            // becomes its own attribute.
            for (AuxillaryInfoNVPair auxillaryInfoNVPair : gson.fromJson(locationEvent.getAuxString(), AuxillaryInfoNVPair[].class)) {
                customAttributes.put(createCustomAttributeJSONObject(auxillaryInfoNVPair.getName(), auxillaryInfoNVPair.getValue()));
            }
            customAttributes.put(createCustomAttributeJSONObject("stopDuration", locationEvent.getStopDuration()));
            float totalDistance = locationEvent.getTotalDistance();
            Log.d("INDUS", "ServerLocationEventAPI.sendLocationEventDetail::decimalFormat.format(totalDistance) = [" + decimalFormat.format((double) totalDistance) + "]");
            customAttributes.put(createCustomAttributeJSONObject("mileage", decimalFormat.format((double) totalDistance)));
            // Errors reading the start extras are only printed, so the event is still sent without
            // them.
            if (invokeCode == VehicleState.APP_START.IC) {
                try {
                    JSONArray customAttributeExtras = CustomAttributeInfo.getCustomAttributeExtras();
                    for (int i = 0; i < customAttributeExtras.length(); i++) {
                        JSONObject customAttribute = customAttributeExtras.getJSONObject(i);
                        customAttributes.put(customAttribute);
                        Log.d("INDUS", "ServerLocationEventAPI.sendLocationEventDetail::customAttr = [" + customAttribute + "]");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Unlike the start case, a JSONException here reaches the outer handler and the method
            // returns null without sending.
            if (invokeCode == VehicleState.APP_STOP.IC) {
                JSONArray customAttributeExtrasLite = CustomAttributeInfo.getCustomAttributeExtrasLite();
                for (int i = 0; i < customAttributeExtrasLite.length(); i++) {
                    JSONObject customAttribute = customAttributeExtrasLite.getJSONObject(i);
                    customAttributes.put(customAttribute);
                    Log.d("INDUS", "ServerLocationEventAPI.sendLocationEventDetail::customAttr = [" + customAttribute + "]");
                }
            }
            locEvent.put("custAtbts", customAttributes);
            locEvents.put(locEvent);
            request.put("locEvents", locEvents);
            // Joins the REST host with the same path as LOCATION_EVENT_URL.
            url = ServiceHelper.getHostName("rest") + "/wsapi/v3/locationevents";
            try {
                // The response body is parsed as a JSON object and its status field returned as
                // is; the caller only looks for SUCCESS within it.
                String response = ServiceHelper.makeServerCall(url, request.toString(), 3);
                Log.d("INDUS", "ServerLocationEventAPI.sendLocationEventDetail:: request ===>> " + request.toString() + " and response ===>" + response);
                return new JSONObject(response).getString("status");
            } catch (JSONException e) {
                // An unreadable response is treated as no status
                return null;
            }
        } catch (JSONException e) {
            // Failures while building the request, sending it or parsing return null after
            // printing the trace.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * String-valued attribute, used for the aux pairs and the formatted mileage.
     */
    private JSONObject createCustomAttributeJSONObject(String name, String value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("value", value);
        return jsonObject;
    }

    /**
     * Integer-valued attribute, used for invokeCode, aux1 and stopDuration.
     */
    private JSONObject createCustomAttributeJSONObject(String name, int value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("value", value);
        return jsonObject;
    }

    /**
     * Widens the float to double for JSONObject.put, which throws JSONException for NaN or
     * infinite values.
     */
    private JSONObject createCustomAttributeJSONObject(String name, float value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("value", (double) value);
        return jsonObject;
    }
}
