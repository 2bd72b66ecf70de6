/*
 * Wraps a landmark server's remote calls and turns the JSON replies into landmark objects for the
 * app. Most calls post a JSON envelope (service, method, id, params) to a uiservice URL on the
 * "json" host. A nearby search is a two-step chain: getLandmarkList fetches matching ids, then
 * getLandmarkDetails(long[]) fetches their properties, which Gson parses and deserialize maps to
 * LandmarkResult. The name lookup overload instead reads a REST endpoint on the "rest" host and
 * builds Landmark objects by hand. The class shares no mutable state between calls, and each
 * public method turns failures inside its try block into
 * AndroidRuntimeException("ERR_SYSTEM_RETRY").
 */
package com.welvavex.fsm.fieldmaster.service.landmark;

import android.util.AndroidRuntimeException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ServiceUtils;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;
import com.welvavex.fsm.fieldmaster.service.landmark.db.LandmarkType;
import com.welvavex.fsm.fieldmaster.service.landmark.to.LandmarkResult;
import com.welvavex.fsm.fieldmaster.service.landmark.to.LandmarkTypeResult;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only constants, so one instance can serve any number of calls in any order.
 */
public class ServerLandmarkAPI {

    private static final String SERVICE_NAME = "/LandmarkService";
    private static final String LANDMARK_TYPE_METHOD = "getLandmarkType";
    private static final String ADD_LANDMARK_METHOD = "addLandmark";
    private static final String URL_LANDMARK_SERVICE_GET_LANDMARK_TYPE = "/apps/uiservice" + SERVICE_NAME +"/getLandmarkType";
    private static final String URL_LANDMARK_SERVICE_GET_LANDMARK_IDENTITIES = "/apps/uiservice" + SERVICE_NAME +"/getLandmarkIdentities";
    private static final String URL_LANDMARK_SERVICE_GET_LANDMARKS_DETAIL = "/apps/uiservice" + SERVICE_NAME + "/getLandmarksDetail";
    private static final String URL_LANDMARK_SERVICE_ADD_LANDMARK = "/apps/uiservice" + SERVICE_NAME + "/addLandmark";
    /**
     * The %LANDMARK_NAME% token in this path is replaced by the encoded name in
     * getLandmarkDetails(String), so it must stay identical to the LANDMARK_NAME value below.
     */
    private static final String GET_LANDMARK_DETAILS = "/wsapi/v3/poiGeofences?name=%LANDMARK_NAME%";
    private final String LANDMARK_NAME = "%LANDMARK_NAME%";

    public ArrayList<LandmarkTypeResult> getLandmarkTypes() {
        String urlString = ServiceHelper.getHostName("json") + URL_LANDMARK_SERVICE_GET_LANDMARK_TYPE;
        JSONObject requestObj = new JSONObject();
        JSONObject requestObjParams = new JSONObject();
        ArrayList<LandmarkTypeResult> landmarkTypeList = new ArrayList<LandmarkTypeResult>();
        try {

            // Every envelope in this class uses the same four keys and a fixed id of "1"; params
            // is empty because this lookup takes no arguments.
            requestObj.put("service", SERVICE_NAME);
            requestObj.put("method", LANDMARK_TYPE_METHOD);
            requestObj.put("id", "1");
            requestObj.put("params", requestObjParams);


            Log.d("ServerLandmarkAPI", "getLandmarkTypes - requestObj - " + requestObj.toString());
            String response = ServiceHelper.makeServerCall(urlString, requestObj.toString(), 5);
            JSONObject responseObj = new JSONObject(response);
            Log.d("ServerLandmarkAPI", " getLandmarkTypes responseObj - " + responseObj.toString());
            JSONArray landmarkTypeIds = responseObj.getJSONArray("result");
            Log.d("ServerLandmarkAPI", "landmarkTypeIds - " + landmarkTypeIds);

            for (int i = 0; i < landmarkTypeIds.length(); i++) {
                JSONObject row = landmarkTypeIds.getJSONObject(i);
                // Rows whose canCreate is false are dropped, so the list holds only the types a
                // user may create. A row missing canCreate, typeId or name makes org.json throw,
                // and the whole call fails rather than skipping that row.
                if (row.getBoolean("canCreate")) {
                    int typeId = row.getInt("typeId");
                    String name = row.getString("name");
                    landmarkTypeList.add(new LandmarkTypeResult(typeId, name));
                }
            }

            Log.d("ServerLandmarkAPI", "getLandmarkTypes - landmarkTypeList " + landmarkTypeList.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
        return landmarkTypeList;
    }

    public ArrayList<LandmarkResult> getLandmarkList(double latitude, double longitude, int maxdistance, ArrayList<LandmarkType> landmarkTypeList, int units) {
        String urlString = ServiceHelper.getHostName("json") + URL_LANDMARK_SERVICE_GET_LANDMARK_IDENTITIES;
        JSONObject requestObj = new JSONObject();
        JSONObject requestObjParams = new JSONObject();

        try {

            // The search asks for ascending order and sends an empty sortFields array further
            // down.
            requestObjParams.put("sortType", "asc");

            JSONObject latLonCentroid = new JSONObject();
            latLonCentroid.put("latitude", latitude);
            latLonCentroid.put("longitude", longitude);
            // maxdistance and units are passed through untouched; this method does not convert
            // between units.
            latLonCentroid.put("maxdistance", maxdistance);
            latLonCentroid.put("units", units);

            JSONObject searchFields = new JSONObject();
            searchFields.put("latLonCentroid", latLonCentroid);

            // notAfter is today's end of day on the device clock, printed in GMT.
            // Calendar.getInstance uses the device time zone, so on a device at UTC+2 the local
            // 23:59:59 becomes 21:59:59 of the same date. At UTC-5 it becomes 04:59:59 of the next
            // date.
            SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone timezone = TimeZone.getTimeZone("GMT");
            Calendar currentDate = Calendar.getInstance();
            currentDate.set(Calendar.HOUR_OF_DAY, 23);
            currentDate.set(Calendar.MINUTE, 59);
            currentDate.set(Calendar.SECOND, 59);
            currentDate.set(Calendar.MILLISECOND, 0);
            serverTime.setTimeZone(timezone);
            String currentDateStr = serverTime.format(currentDate.getTime());
            System.out.println("serverLandmarkAPI::getLandmarkList :: currentDateStr - " + currentDateStr);
            searchFields.put("notAfter", currentDateStr);

            // A null list leaves typeIds out of the search fields. An empty list still sends an
            // empty typeIds array.
            if (landmarkTypeList != null) {
                JSONArray landmarkTypes = new JSONArray();
                for (LandmarkType type : landmarkTypeList) {
                    landmarkTypes.put(type.getTypeId());
                }
                searchFields.put("typeIds", landmarkTypes);
            }

            requestObjParams.put("searchFields", searchFields);

            JSONArray sortFields = new JSONArray();
            requestObjParams.put("sortFields", sortFields);

            // Only one page is requested, starting at row 1 with at most 400 rows. Matches beyond
            // that are never fetched by this method.
            requestObjParams.put("startRange", 1);
            requestObjParams.put("maxRows", 400);

            requestObj.put("service", SERVICE_NAME);
            requestObj.put("method", "getLandmarkIdentities");
            requestObj.put("id", "1");
            requestObj.put("params", requestObjParams);


            Log.d("ServerLandmarkAPI", "getLandmarkIdentities - requestObj - " + requestObj.toString());
            String response = ServiceHelper.makeServerCall(urlString, requestObj.toString(), 5);
            JSONObject responseObj = new JSONObject(response);
            Log.d("ServerLandmarkAPI", " getLandmarkIdentities responseObj - " + responseObj.toString());
            // Expects result to be an object holding a landmarkList array. If either key is
            // missing, org.json throws JSONException, which surfaces as ERR_SYSTEM_RETRY.
            JSONObject landmarkListObj = responseObj.getJSONObject("result").getJSONArray("landmarkList") == null ? null : responseObj.getJSONObject("result");
            JSONArray landmarkIds = landmarkListObj == null ? null : landmarkListObj.getJSONArray("landmarkList");

            ArrayList<LandmarkResult> landmarkList;
            // With no ids, an empty list is returned and the detail request is not made.
            if (landmarkIds == null || landmarkIds .length() == 0) {
                landmarkList = new ArrayList<LandmarkResult>();
            } else {
                Log.d("ServerLandmarkAPI", "landmarkIds - " + landmarkIds);

                // Ids are copied in response order and passed as-is to the detail call, so
                // duplicates reach the server unchanged.
                long[] resourceIdArray = new long[landmarkIds.length()];
                for (int i = 0; i < landmarkIds.length(); i++) {
                    JSONObject row = landmarkIds.getJSONObject(i);
                    long resourceId = row.getLong("id");
                    resourceIdArray[i] = resourceId;
                }

                Log.d("ServerLandmarkAPI", "resourceIdArray - " + resourceIdArray);
                // Second round trip: the detail call supplies the returned list, which can be null
                // if Gson yields nothing.
                landmarkList = getLandmarkDetails(resourceIdArray);
            }

            Log.d("ServerLandmarkAPI", "getLandmarkList - landmarkList " + landmarkList.toString());

            return landmarkList;

        } catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
    }

    /**
     * Sends the ids together with a fixed list of property names, then parses the result array
     * with Gson instead of reading each row by hand.
     */
    public ArrayList<LandmarkResult> getLandmarkDetails(long[] resourceIdArray) {
        String urlString = ServiceHelper.getHostName("json") + URL_LANDMARK_SERVICE_GET_LANDMARKS_DETAIL;
        JSONObject requestObj = new JSONObject();
        JSONObject requestObjParams = new JSONObject();

        JSONArray resourceIdList = new JSONArray();
        JSONArray paramArray = new JSONArray();
        List<GsonLandmark> landmarkList = null;

        try {
            for (long id : resourceIdArray) {
                resourceIdList.put(id);            // Setting Resource IDs To JSON
            }

            // These names are the keys the server returns, and they become the GsonLandmark values
            // that deserialize reads later. Dropping one, such as anchor or points, leaves that
            // value unset on every landmark.
            paramArray.put("id");
            paramArray.put("name");
            paramArray.put("localizedAddressStr");   // Setting Parameters Array To JSON
            paramArray.put("anchor");
            paramArray.put("type_id");
            paramArray.put("begin_time");
            paramArray.put("end_time");
            paramArray.put("orgName");
            paramArray.put("shape_type");
            paramArray.put("radius");
            paramArray.put("points");

            Log.d("ServerLandmarkAPI", "resourceIdArray - " + resourceIdList + ", paramArray - " + paramArray);
            requestObjParams.put("landmarkIds", resourceIdList);
            requestObjParams.put("properties", paramArray);

            requestObj.put("service", SERVICE_NAME);
            requestObj.put("method", "getLandmarksDetail");
            requestObj.put("id", "1");
            requestObj.put("params", requestObjParams);


            Log.d("ServerLandmarkAPI", "getLandmarkDetails - requestObj - " + requestObj.toString());
            String response = ServiceHelper.makeServerCall(urlString, requestObj.toString(), 5);
            JSONObject responseObj = new JSONObject(response);
            Log.d("ServerLandmarkAPI", " getLandmarkDetails responseObj - " + responseObj.toString());
            JSONArray resultObj = responseObj.getJSONArray("result");
            Gson gson = new Gson();
            // The org.json array is written back to text and read again by a lenient Gson
            // JsonReader. The anonymous TypeToken subclass keeps the List<GsonLandmark> element
            // type that erasure would otherwise lose.
            JsonReader reader = new JsonReader(new StringReader(resultObj.toString()));
            reader.setLenient(true);
            Type listType = new TypeToken<List<GsonLandmark>>() {}.getType();
            landmarkList = gson.fromJson(reader, listType);
            Log.d("ServerLandmarkAPI", "getLandmarkDetails - " + landmarkList.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
        // deserialize runs outside the try, so an exception thrown while mapping reaches the
        // caller without being turned into ERR_SYSTEM_RETRY.
        return landmarkList != null ? deserialize(landmarkList) : null;
    }

    /**
     * Copies each parsed landmark into a LandmarkResult field by field and keeps the input order.
     * Every landmark must carry an anchor, and rectangles must carry a points list, or a
     * NullPointerException ends the loop.
     */
    private ArrayList<LandmarkResult> deserialize(List<GsonLandmark> landmarkList) {
        ArrayList<LandmarkResult> returnList = new ArrayList<LandmarkResult>();

        for (GsonLandmark landmark : landmarkList) {
            LandmarkResult landmarkResult = new LandmarkResult();
            landmarkResult.setLandmarkId(landmark.getId());
            landmarkResult.setLandmarkTypeId(landmark.getType_id());
            landmarkResult.setName(landmark.getName());
            // Only the address is reformatted, through ServiceHelper.capitalizeFirstLetters; the
            // name and org name are copied unchanged.
            landmarkResult.setLocalizedAddressStr(ServiceHelper.capitalizeFirstLetters(landmark.getLocalizedAddressStr()));
            landmarkResult.setBeginTime(landmark.getBegin_time());
            landmarkResult.setEndTime(landmark.getEnd_time());
            landmarkResult.setLatitude(landmark.getAnchor().getLatitude());
            landmarkResult.setLongitude(landmark.getAnchor().getLongitude());
            landmarkResult.setOrgName(landmark.getOrgName());
            landmarkResult.setRadius(landmark.getRadius());
            landmarkResult.setShape_type(landmark.getShape_type());
                /* Width and height default to 0.0 unless computed from rectangle points */
            landmarkResult.setWidth(0.0);
            landmarkResult.setHeight(0.0);
            // Shape type 2 is the rectangle case, matching the REST overload that sets 2 for a
            // rectangle fence. Circles keep width and height at 0.0 and rely on the radius.
            if (landmarkResult.getShape_type() == 2) {
                ArrayList<Anchor> shapePoints = landmark.getPoints();
                // Only the first two points are used. A rectangle with zero or one point keeps the
                // 0.0 defaults.
                if (shapePoints.size() > 1) {
                    Anchor anchor1, anchor2;
                    anchor1 = shapePoints.get(0);
                    anchor2 = shapePoints.get(1);
                    // Both sizes come from ServiceUtils.calculateDistance over coordinates taken
                    // from the first two points. They are in whatever unit that helper returns.
                    double width = ServiceUtils.calculateDistance(anchor1.getLongitude(), anchor2.getLatitude(), anchor2.getLongitude(), anchor2.getLatitude());
                    double height = ServiceUtils.calculateDistance(anchor1.getLongitude(), anchor2.getLatitude(), anchor1.getLongitude(), anchor1.getLatitude());
                    landmarkResult.setWidth(width);
                    landmarkResult.setHeight(height);
                }
            }
            returnList.add(landmarkResult);
        }

        Log.d("ServerLandmarkAPI", "deserialize - landmarkList " + returnList.toString());

        return returnList;
    }

    /**
     * The caller's JSON text becomes the params object as-is. Text that is not a JSON object
     * throws JSONException and the request is never sent.
     */
    public long addLandmark(String landmarkJson) {
        String urlString = ServiceHelper.getHostName("json") + URL_LANDMARK_SERVICE_ADD_LANDMARK;
        JSONObject requestObj = new JSONObject();
        long landmarkId;
        try {

            JSONObject requestObjParams = new JSONObject(landmarkJson);

            requestObj.put("service", SERVICE_NAME);
            requestObj.put("method", ADD_LANDMARK_METHOD);
            requestObj.put("id", "1");
            requestObj.put("params", requestObjParams);


            Log.d("ServerLandmarkAPI", "AddLandmark - requestObj - " + requestObj.toString());
            String response = ServiceHelper.makeServerCall(urlString, requestObj.toString(), 5);
            JSONObject responseObj = new JSONObject(response);
            Log.d("ServerLandmarkAPI", " AddLandmark responseObj - " + responseObj.toString());
            // The reply's result must be a number readable as a long. That value is the new
            // landmark's id.
            landmarkId = responseObj.getLong("result");


            Log.d("ServerLandmarkAPI", "AddLandmark - landmarkId" + landmarkId);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
        return landmarkId;
    }

    /**
     * Looks up geofences by name over REST. It returns null when the reply has no poiGeofences key
     * and an empty list when that array is empty.
     */
    public ArrayList<Landmark> getLandmarkDetails(String landmarkName) {
        try {
            String urlString = ServiceHelper.getHostName("rest") + GET_LANDMARK_DETAILS;
            // The name goes through ServiceHelper.convertURL before replacing the placeholder, so
            // spaces or reserved characters do not break the query string.
            urlString = urlString.replace(LANDMARK_NAME, ServiceHelper.convertURL(landmarkName));
            // No request body is passed here, unlike the envelope calls above.
            String response = ServiceHelper.makeServerCall(urlString, null, 1);
            JSONObject jObject = new JSONObject(response);
            if (!jObject.has("poiGeofences")) {
                return null;
            }
            ArrayList<Landmark> landmarkList = new ArrayList<Landmark>();
            JSONArray responseArray = jObject.getJSONArray("poiGeofences");
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject object = responseArray.getJSONObject(i);
                Landmark selectedLandmark = new Landmark();
                selectedLandmark.setName(object.getString("name"));

                JSONObject loc = object.getJSONObject("loc");
                selectedLandmark.setLatitude(loc.getDouble("lat"));
                selectedLandmark.setLongitude(loc.getDouble("lon"));

                JSONObject fence = object.getJSONObject("fence");
                // A circle fence gives shape 1 with a radius, and a rectangle fence gives shape 2
                // with width and height. A fence with neither key leaves shape, radius and size at
                // whatever Landmark sets by default.
                if (fence.has("circle")) {
                    JSONObject fenceCircle = fence.getJSONObject("circle");
                    selectedLandmark.setShape_type(1);
                    selectedLandmark.setRadius(fenceCircle.getDouble("radius"));
                } else if (fence.has("rectangle")) {
                    JSONObject fenceRect = fence.getJSONObject("rectangle");
                    selectedLandmark.setShape_type(2);
                    selectedLandmark.setWidth(fenceRect.getDouble("width"));
                    selectedLandmark.setHeight(fenceRect.getDouble("height"));
                }

                JSONObject adrs = object.getJSONObject("adrs");
                // Each missing address part becomes an empty string so the joins below can test
                // isEmpty. For example, adrsLine "12 Main St", city "Springfield", state "IL" and
                // postalCode "62701" give "12 Main St,Springfield,IL 62701": commas without spaces
                // between parts, and a space before the postal code.
                String adrsLine = adrs.has("adrsLine") ? adrs.getString("adrsLine") : "";
                String city = adrs.has("city") ? adrs.getString("city") : "";
                String state = adrs.has("state") ? adrs.getString("state") : "";
                String postalCode = adrs.has("postalCode") ? adrs.getString("postalCode") : "";
                String localizedAddressStr = "";
                if (!adrsLine.isEmpty()) {
                    localizedAddressStr = adrsLine;
                }
                if (!city.isEmpty()) {
                    localizedAddressStr = localizedAddressStr.isEmpty() ? city : localizedAddressStr + "," + city;
                }
                if (!state.isEmpty()) {
                    localizedAddressStr = localizedAddressStr.isEmpty() ? state : localizedAddressStr + "," + state;
                }
                if (!postalCode.isEmpty()) {
                    localizedAddressStr = localizedAddressStr.isEmpty() ? localizedAddressStr : localizedAddressStr + " " + postalCode;
                }

                selectedLandmark.setLocalizedAddressStr(localizedAddressStr);
                // Math.random() * 1000 cast to int gives a value from 0 to 999. It differs between
                // calls and is unrelated to any id the server knows.
                selectedLandmark.setLandmarkId((int) (Math.random() * 1000));  // random placeholder id

                landmarkList.add(selectedLandmark);
            }
            return landmarkList;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
    }
}
