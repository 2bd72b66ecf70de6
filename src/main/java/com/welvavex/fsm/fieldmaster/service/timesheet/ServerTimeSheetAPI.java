/*
 * Talks to the timesheet server for three kinds of work. Event and definition calls go through
 * call(), which wraps the params in the envelope, posts them to the json host with the method name
 * on the path, and hands back the reply's result. toJson and fromJson map a TimeSheet to and from
 * that JSON. Address lookups use soapCall and soapReturn against the GIS service, or a plain REST
 * search, and formatAddress turns each address into one line. postTimesheetEvents ties the local
 * store to the server: it rereads each row, then deletes it or saves it and records the returned
 * UUID.
 */
package com.welvavex.fsm.fieldmaster.service.timesheet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.i18n.address.Address;
import com.welvavex.fsm.fieldmaster.i18n.address.AddressFormatter;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.AddressForTask;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.EventDefinition;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timesheet calls: events and their definitions go to the TimesheetJSONService envelope
 * ({service, method, id, params}, reply in "result") on the "json" host; addresses come from the
 * GIS web service by SOAP. Dates travel as epoch milliseconds. Failures are rethrown as
 * AndroidRuntimeException("ERR_SYSTEM_RETRY").
 */
public class ServerTimeSheetAPI {

    /**
     * Sent as the envelope's service value and also used as part of the timesheet path below.
     */
    private static final String SERVICE_NAME = "/TimesheetJSONService";
    /**
     * call() appends the method name, so saveEvent posts to this path followed by saveEvent.
     */
    private static final String URL_TIMESHEET_SERVICE = "/apps/uiservice" + SERVICE_NAME + "/";
    private static final String URL_GIS_SERVICE = "/apps/gismap/jws/GisWebService.jws";
    private static final String GIS_NAMESPACE = "http://soap.example/apps/gismap/jws/GisWebService.jws";
    /**
     * The search text is appended as it is, which is why searchAddress expects it already encoded.
     */
    private static final String URL_ADDRESS_SEARCH = "/wsapi/v3/addresses?searchText=";

    /** Saves the tenant's event definitions as JSON in the "eventDefinitions" preferences. */
    public void getTimeSheetDefinition(int tenantId, long personId) {
        try {
            JSONObject params = new JSONObject();
            params.put("tenantId", tenantId);
            // The cast throws ClassCastException if result is not an array, and the catch turns
            // that into the retry error like any other failure.
            JSONArray result = (JSONArray) call("getEventDefinitions", params);
            List<EventDefinition> definitions = new ArrayList<EventDefinition>();
            for (int i = 0; i < result.length(); i++) {
                JSONObject row = result.getJSONObject(i);
                EventDefinition definition = new EventDefinition();
                // getInt makes eventDefinitionId required: one row without it aborts the whole
                // save and leaves the previously stored list in place. optInt gives 0 for a
                // missing category.
                definition.setEventDefinitionId(row.getInt("eventDefinitionId"));
                definition.setEventCategoryId(row.optInt("eventCategoryId"));
                definitions.add(definition);
            }
            // Wraps the plain eventDefinitions preferences file in ObscuredSharedPreferences.
            SharedPreferences pref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    ApplicationContextProvider.getContext().getSharedPreferences("eventDefinitions", Context.MODE_PRIVATE));
            // The whole list replaces the earlier one under a single key, and commit writes
            // synchronously, so it is in place when this returns.
            pref.edit().putString("eventDefinition", new Gson().toJson(definitions)).commit();
        } catch (Exception e) {
            throw retry(e);
        }
    }

    /**
     * Events of the person that started between from and to, of the given definitions (all when
     * null). They come back with their eventUUID and no local event id.
     */
    public List<TimeSheet> getTimeSheetDetailsByDate(int[] eventDefinitionIds, Date from, Date to, long personId) {
        try {
            JSONObject params = new JSONObject();
            params.put("personId", personId);
            // A null from or to throws here and surfaces as the retry error, so both bounds are
            // required on this path.
            params.put("from", from.getTime());
            params.put("to", to.getTime());
            // An empty array is sent as [] rather than being left out.
            if (eventDefinitionIds != null) {
                JSONArray ids = new JSONArray();
                for (int id : eventDefinitionIds) {
                    ids.put(id);
                }
                params.put("eventDefinitionIds", ids);
            }
            JSONArray result = (JSONArray) call("getEvents", params);
            List<TimeSheet> timeSheets = new ArrayList<TimeSheet>();
            for (int i = 0; i < result.length(); i++) {
                // fromJson needs eventDefinitionId in every row, so one bad row fails the whole
                // call.
                timeSheets.add(fromJson(result.getJSONObject(i)));
            }
            return timeSheets;
        } catch (Exception e) {
            throw retry(e);
        }
    }

    /**
     * Creates the event, or updates it when it already has an eventUUID. Returns the event's UUID.
     */
    public String updateTimeSheetDetail(TimeSheet timeSheet) {
        try {
            JSONObject params = new JSONObject();
            // org.json put drops null values, so a new event without a UUID is sent with no
            // eventUUID key at all.
            params.put("event", toJson(timeSheet));
            Object result = call("saveEvent", params);
            // A JSON null result becomes Java null, which postTimesheetEvents treats as not saved.
            // Any other value, string or number, is returned as its text.
            return result == JSONObject.NULL ? null : result.toString();
        } catch (Exception e) {
            throw retry(e);
        }
    }

    public void deleteTimeSheetDetail(TimeSheet timeSheet) {
        try {
            JSONObject params = new JSONObject();
            // A null UUID removes the key, which is why postTimesheetEvents only calls this for
            // events that have one.
            params.put("eventUUID", timeSheet.getEventUUID());
            call("deleteEvent", params);
        } catch (Exception e) {
            throw retry(e);
        }
    }

    /**
     * Posts each stored event that is still unsynced: deleted ones are removed on the server (when
     * they ever reached it) and then locally, the others are saved and marked synced with their
     * UUID. The first failure stops the run; the rest wait for the next one. Runs one at a time,
     * so an event is never created twice by overlapping posts.
     */
    public void postTimesheetEvents(List<TimeSheet> timeSheetList) {
        // Locks on the class, so runs from different instances also wait for each other.
        synchronized (ServerTimeSheetAPI.class) {
            TimeSheetContentProviderHelper local = new TimeSheetContentProviderHelper();
            try {
                for (TimeSheet listed : timeSheetList) {
                    // Rereads the row because the listed copy may be stale. A row removed or
                    // already synced since the list was taken is skipped.
                    List<TimeSheet> stored = local.getTimeSheetDetailByEventId(listed.getEventId());
                    if (stored.isEmpty() || stored.get(0).getSyncStatus() == 1) {
                        continue;
                    }
                    TimeSheet timeSheet = stored.get(0);
                    if (timeSheet.getDeleteStatus() == 1) {
                        if (timeSheet.getEventUUID() != null) {
                            // Server first, then local: if the server call throws, the local
                            // delete is skipped and the row stays marked for the next run.
                            deleteTimeSheetDetail(timeSheet);
                        }
                        local.delete(timeSheet);
                        continue;
                    }
                    // On a null UUID the row stays unsynced and the loop moves on to the next
                    // event.
                    String eventUUID = updateTimeSheetDetail(timeSheet);
                    if (eventUUID != null) {
                        timeSheet.setEventUUID(eventUUID);
                        timeSheet.setSyncStatus(1);
                        // The row is saved with its UUID, so a later edit updates this event
                        // instead of creating another.
                        local.updateTimeSheetDetail(timeSheet);
                    }
                }
            } catch (Exception e) {
                // The error is logged and swallowed, so the caller sees none. The failed event and
                // the ones not yet reached stay as they were.
                Log.d("ServerTimeSheetAPI", "postTimesheetEvents stopped - " + e);
            }
        }
    }

    /**
     * Reverse geocode: the address at the position as one line, or "" when the service knows
     * none. createTask only travels with the request.
     */
    public String getLocationUpdate(double latitude, double longitude, boolean createTask) {
        try {
            JSONObject spec = new JSONObject();
            spec.put("latitude", latitude);
            spec.put("longitude", longitude);
            spec.put("createTask", createTask);
            // The specification JSON travels as escaped text inside the SOAP body.
            String response = soapCall("reverseGeocode", spec.toString());
            // The address sits under the key address of the JSON that soapReturn unwraps.
            JSONObject address = new JSONObject(soapReturn(response, "reverseGeocode")).optJSONObject("address");
            return address == null ? "" : formatAddress(address);
        } catch (Exception e) {
            throw retry(e);
        }
    }

    /**
     * Forward geocode of the address. Returns the SOAP reply as it came, whose
     * forwardGeocodeReturn holds the JSON {"address":{...},"latlon":{"latitude","longitude"}}.
     */
    public String getGeoAddress(AddressForTask addressForTask) {
        try {
            JSONObject spec = new JSONObject();
            // org.json put drops null values, so fields the address lacks are simply left out of
            // the spec.
            spec.put("street", addressForTask.getStreet());
            spec.put("city", addressForTask.getCity());
            spec.put("region1", addressForTask.getRegion1());
            spec.put("region2", addressForTask.getRegion2());
            spec.put("postalCode", addressForTask.getPostalCode());
            spec.put("countryCode", addressForTask.getCountryCode());
            return soapCall("forwardGeocode", spec.toString());
        } catch (Exception e) {
            throw retry(e);
        }
    }

    /**
     * Free-text address search; searchString is already URL-encoded. Returns the addresses found,
     * one formatted address per line.
     */
    public String searchAddress(String searchString) {
        try {
            // Unlike the other calls, this one goes to the rest host with an empty JSON body.
            String response = ServiceHelper.makeServerCall(ServiceHelper.getHostName("rest") + URL_ADDRESS_SEARCH
                    + searchString, "{}", 1);
            // getJSONArray throws when the key is missing, which becomes the retry error; an empty
            // array gives an empty string.
            JSONArray addresses = new JSONObject(response).getJSONArray("addresses");
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < addresses.length(); i++) {
                // Every line ends with a newline, the last one too: two addresses give A, newline,
                // B, newline.
                result.append(formatAddress(addresses.getJSONObject(i))).append("\n");
            }
            return result.toString();
        } catch (Exception e) {
            throw retry(e);
        }
    }

    /** {street, city, region1, region2, postalCode, countryCode} as one line in the country's order. */
    private static String formatAddress(JSONObject address) {
        // The JSON keys map onto Address fields: region1 to state, region2 to county and
        // countryCode to country, which also picks the formatter.
        Address formatAddress = new Address();
        // optString with a null fallback keeps a missing key as null rather than an empty string.
        formatAddress.setStreetAddress(address.optString("street", null));
        formatAddress.setCity(address.optString("city", null));
        formatAddress.setCounty(address.optString("region2", null));
        formatAddress.setState(address.optString("region1", null));
        formatAddress.setCode(address.optString("postalCode", null));
        formatAddress.setCountry(address.optString("countryCode", null));
        return AddressFormatter.getInstance(formatAddress.getCountry()).format(formatAddress);
    }

    private Object call(String method, JSONObject params) throws Exception {
        JSONObject requestObj = new JSONObject();
        requestObj.put("service", SERVICE_NAME);
        requestObj.put("method", method);
        // The id is always 1; each request carries one call, so the reply is not matched by id.
        requestObj.put("id", "1");
        requestObj.put("params", params);
        // Logged before the call, so a request that fails still shows in the log.
        Log.d("ServerTimeSheetAPI", method + " - requestObj - " + requestObj);
        String response = ServiceHelper.makeServerCall(ServiceHelper.getHostName("json")
                + URL_TIMESHEET_SERVICE + method, requestObj.toString(), 5);
        Log.d("ServerTimeSheetAPI", method + " - response - " + response);
        // get throws when result is missing. A JSON null comes back as JSONObject.NULL, not Java
        // null, which is why updateTimeSheetDetail compares against it.
        return new JSONObject(response).get("result");
    }

    private String soapCall(String method, String specification) throws Exception {
        // Escapes & first and then <: for a<b&c this gives a&lt;b&amp;c. The other order would
        // turn the &lt; into &amp;lt;.
        String requestObj = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + method + " xmlns=\"" + GIS_NAMESPACE + "\"><specification>"
                + specification.replace("&", "&amp;").replace("<", "&lt;")
                + "</specification></" + method + "></soap:Body></soap:Envelope>";
        // The GIS service is reached on the json host as well, with the method name passed along.
        return ServiceHelper.makeServerCall(ServiceHelper.getHostName("json") + URL_GIS_SERVICE,
                requestObj, 6, method);
    }

    /** The JSON text inside <methodReturn xsi:type="xsd:string">...</methodReturn>. */
    private static String soapReturn(String response, String method) {
        // Quotes are unescaped over the whole reply first, so the JSON inside reads correctly once
        // sliced out.
        String text = response.replace("&quot;", "\"");
        String start = "<" + method + "Return xsi:type=\"xsd:string\">";
        // Cuts after the opening tag and then before the closing one. A missing closing tag makes
        // substring throw, which callers turn into the retry error.
        text = text.substring(text.indexOf(start) + start.length());
        // &amp; is undone last, so &amp;lt; becomes &lt; and not <.
        return text.substring(0, text.indexOf("</" + method + "Return>"))
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static JSONObject toJson(TimeSheet ts) throws JSONException {
        JSONObject json = new JSONObject();
        // put leaves out null strings, such as a new event's eventUUID or an unknown address.
        json.put("eventUUID", ts.getEventUUID());
        json.put("eventDefinitionId", ts.getEventDefinitionId());
        json.put("eventName", ts.getEventName());
        json.put("tenantId", ts.getTenantId());
        json.put("personId", ts.getPersonId());
        json.put("sensorId", ts.getSensorId());
        // Dates go as epoch milliseconds, or as an explicit JSON null so the key is still present.
        putDate(json, "eventOccuredStartDt", ts.getEventOccuredStartDt());
        putDate(json, "eventOccuredEndDt", ts.getEventOccuredEndDt());
        putDate(json, "eventObservedStartDt", ts.getEventObservedStartDt());
        putDate(json, "eventObservedEndDt", ts.getEventObservedEndDt());
        json.put("startLatitude", ts.getStartLatitude());
        json.put("startLongitude", ts.getStartLongitude());
        json.put("endLatitude", ts.getEndLatitude());
        json.put("endLongitude", ts.getEndLongitude());
        json.put("startAddress", ts.getStartAddress());
        json.put("endAddress", ts.getEndAddress());
        // The attribute JSON text is parsed so it nests as an object rather than a quoted string;
        // the text must be a JSON object or this throws.
        json.put("startAttributes", new JSONObject(TimeSheetContentProviderHelper.attributesToJson(ts.getStartAttributes())));
        json.put("endAttributes", new JSONObject(TimeSheetContentProviderHelper.attributesToJson(ts.getEndAttributes())));
        return json;
    }

    private static TimeSheet fromJson(JSONObject json) throws JSONException {
        TimeSheet ts = new TimeSheet();
        ts.setEventUUID(str(json, "eventUUID"));
        // The only required field: getInt throws on a missing or non-numeric value. The rest
        // default to 0 for ids and coordinates and to null for text and dates.
        ts.setEventDefinitionId(json.getInt("eventDefinitionId"));
        ts.setEventName(str(json, "eventName"));
        ts.setTenantId(json.optInt("tenantId"));
        ts.setPersonId(json.optLong("personId"));
        ts.setSensorId(json.optLong("sensorId"));
        ts.setEventOccuredStartDt(getDate(json, "eventOccuredStartDt"));
        ts.setEventOccuredEndDt(getDate(json, "eventOccuredEndDt"));
        ts.setEventObservedStartDt(getDate(json, "eventObservedStartDt"));
        ts.setEventObservedEndDt(getDate(json, "eventObservedEndDt"));
        ts.setStartLatitude(json.optDouble("startLatitude", 0));
        ts.setStartLongitude(json.optDouble("startLongitude", 0));
        ts.setEndLatitude(json.optDouble("endLatitude", 0));
        ts.setEndLongitude(json.optDouble("endLongitude", 0));
        ts.setStartAddress(str(json, "startAddress"));
        ts.setEndAddress(str(json, "endAddress"));
        JSONObject start = json.optJSONObject("startAttributes");
        JSONObject end = json.optJSONObject("endAttributes");
        // A missing or non-object attributes value passes null to attributesFromJson.
        ts.setStartAttributes(TimeSheetContentProviderHelper.attributesFromJson(start != null ? start.toString() : null));
        ts.setEndAttributes(TimeSheetContentProviderHelper.attributesFromJson(end != null ? end.toString() : null));
        return ts;
    }

    private static void putDate(JSONObject json, String key, Date date) throws JSONException {
        // A date of 60000 ms is written as the number 60000. Null becomes JSONObject.NULL, which,
        // unlike a Java null, keeps the key.
        json.put(key, date != null ? (Object) date.getTime() : JSONObject.NULL);
    }

    private static String str(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for a JSON null. Otherwise getString returns
        // the value as text, so a number arrives as its digits.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static Date getDate(JSONObject json, String key) {
        // A value that is not a number gives 0 through optLong, which is the epoch itself.
        return json.isNull(key) ? null : new Date(json.optLong(key));
    }

    private static AndroidRuntimeException retry(Exception e) {
        // The original exception is only printed, so callers see nothing but the message
        // ERR_SYSTEM_RETRY.
        e.printStackTrace();
        // Returned rather than thrown, so each caller writes throw retry(e) and the compiler sees
        // the method end there.
        return new AndroidRuntimeException("ERR_SYSTEM_RETRY");
    }
}
