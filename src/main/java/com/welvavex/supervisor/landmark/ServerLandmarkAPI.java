/*
 * Builds landmark-service requests with service, method, id and params fields, sends them through
 * ServiceHelper.makeServerCall, and parses the JSON replies into LandmarkTypeResult,
 * LandmarkResult or Landmark objects. A nearby search takes two calls in sequence: getLandmarkList
 * asks for landmark ids around a point, then passes them to the array form of getLandmarkDetails.
 * That method fetches the properties, reads them with Gson and maps them through deserialize. A
 * separate name search uses a REST URL and builds Landmark entities directly, including an address
 * string. The class keeps no state between calls, and exceptions inside each method's try block
 * are logged and rethrown as AndroidRuntimeException with the message ERR_SYSTEM_RETRY.
 */
package com.welvavex.supervisor.landmark;

import android.util.AndroidRuntimeException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ServiceUtils;
import com.welvavex.supervisor.landmark.db.Landmark;
import com.welvavex.supervisor.landmark.db.LandmarkType;
import com.welvavex.supervisor.landmark.to.LandmarkResult;
import com.welvavex.supervisor.landmark.to.LandmarkTypeResult;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1. Make server calls to the Landmark service to retrieve Landmarks
 */
public class ServerLandmarkAPI {

    /**
     * Placeholder that getLandmarkDetails(String) replaces with the encoded search text; it must
     * match the token at the end of GET_LANDMARK_DETAILS.
     */
    private final String LANDMARK_NAME = "%LANDMARK_NAME%";

    // Service Name
    private static final String SERVICE_NAME = "/LandmarkService";

    // Method Name
    private static final String LANDMARK_TYPE_METHOD = "getLandmarkType";
    private static final String ADD_LANDMARK_METHOD = "addLandmark";
    /**
     * Appended to the "rest" host, while the uiservice paths below are appended to the "json"
     * host.
     */
    private static final String GET_LANDMARK_DETAILS = "/wsapi/v3/poiGeofences?name=" + "%LANDMARK_NAME%";

    // URL
    private static final String URL_LANDMARK_SERVICE_GET_LANDMARK_TYPE =
            "/apps/uiservice/LandmarkService/getLandmarkType";
    private static final String URL_LANDMARK_SERVICE_ADD_LANDMARK =
            "/apps/uiservice/LandmarkService/addLandmark";
    private static final String URL_LANDMARK_SERVICE_GET_LANDMARK_IDENTITIES =
            "/apps/uiservice/LandmarkService/getLandmarkIdentities";
    private static final String URL_LANDMARK_SERVICE_GET_LANDMARKS_DETAIL =
            "/apps/uiservice/LandmarkService/getLandmarksDetail";

    /**
     * getLandmarkTypes() - Retrieve Landmark Types from server
     * 1. Prepare Request String
     * 2. Make Server Call and Get Response
     * 3. Convert String Response to List of creatable Landmark Types
     */
    public ArrayList<LandmarkTypeResult> getLandmarkTypes(){
        // Get Host Name
        //TODO - Host Name needs to get if user logsout and logs in.
        final String getLandmarkTypesURL = ServiceHelper.getHostName("json") + URL_LANDMARK_SERVICE_GET_LANDMARK_TYPE;
        // This call sends an empty params object; the id field is always "1".
        JSONObject requestObj = new JSONObject();
        JSONObject paramObj = new JSONObject();
        ArrayList<LandmarkTypeResult> landmarkTypeList = new ArrayList<>();
        try{
            // Prepare REST Request String
            requestObj.put("service", SERVICE_NAME);
            requestObj.put("method", LANDMARK_TYPE_METHOD);
            requestObj.put("id", "1");
            requestObj.put("params", paramObj);
            Log.d("ServerLandmarkAPI", "getLandmarkTypes - requestObj - " + requestObj.toString());

            //Make REST call and Get Response
            String response = ServiceHelper.makeServerCall(getLandmarkTypesURL,requestObj.toString(),5);
            // A response that is not a JSON object makes this throw, and the catch blocks below
            // turn that into ERR_SYSTEM_RETRY.
            JSONObject responseObj = new JSONObject(response);

            Log.d("ServerLandmarkAPI", " getLandmarkTypes responseObj - " + responseObj.toString());

            // Retrieve REST Response
            JSONArray landmarkTypeIds = responseObj.getJSONArray("result");
            Log.d("ServerLandmarkAPI", "landmarkTypeIds - " + landmarkTypeIds);
            for (int i = 0; i < landmarkTypeIds.length(); i++) {
                JSONObject resultObj = landmarkTypeIds.getJSONObject(i);
                // Only entries with canCreate true are kept. A missing canCreate, typeId or name
                // key throws and fails the whole call rather than skipping that entry.
                boolean canCreate = resultObj.getBoolean("canCreate");
                if(canCreate){
                    // Retrieve Landmark Type Id and Name
                    int typeId = resultObj.getInt("typeId");
                    String name = resultObj.getString("name");
                    LandmarkTypeResult landmarkType = new LandmarkTypeResult(typeId, name);
                    landmarkTypeList.add(landmarkType);
                }
            }
            Log.d("ServerLandmarkAPI", "getLandmarkTypes - landmarkTypeList " + landmarkTypeList.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
        return landmarkTypeList;
    }

    /**
     * getLandmarkList() - 1. The given landmarkTypeList restricts the Landmark types searched.
     *                  2. Radius and Latitude and Longitude are taken from input to get current List of Landmarks.
     *                  3. Extract List of landmark IDs.
     *                  4. Pass Landmark to getLandmarkDetails() to get landmark details.
     */
    public ArrayList<LandmarkResult> getLandmarkList(double latitude, double longitude, int radius, ArrayList<LandmarkType> landmarkTypeList){
        // Get Host Name
        //TODO - Host Name needs to get if user logsout and logs in.
        final String getLandmarkURL = ServiceHelper.getHostName("json") + URL_LANDMARK_SERVICE_GET_LANDMARK_IDENTITIES;
        JSONObject requestObj = new JSONObject();
        JSONObject paramObj = new JSONObject();

        try {
            // startRange and maxRows are fixed, so one call asks for at most 400 ids starting at
            // position 1.
            int units = 0;
            int count = 1;
            int maxRows = 400;
            paramObj.put("sortType", "asc");
            JSONObject latLonCentroidObj = new JSONObject();
            latLonCentroidObj.put("latitude", latitude);
            latLonCentroidObj.put("longitude", longitude);
            latLonCentroidObj.put("maxdistance", radius);
            latLonCentroidObj.put("units", units);

            JSONObject searchFieldObj = new JSONObject();
            searchFieldObj.put("latLonCentroid", latLonCentroidObj);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone timezone = TimeZone.getTimeZone("GMT");
            // notAfter is the end of today on the device clock, 23:59:59 in the default time zone,
            // written out in GMT. With the device at UTC+2 it is sent as the same day at 21:59:59;
            // at UTC-5 it becomes the next day at 04:59:59.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
            // Set before format on the next line; otherwise the string would stay in local time.
            sdf.setTimeZone(timezone);
            String currentDateStr = sdf.format(calendar.getTime());
            System.out.println("serverLandmarkAPI::getLandmarkList :: currentDateStr - " + currentDateStr);

            searchFieldObj.put("notAfter", currentDateStr);
            // A null list leaves typeIds out entirely, while an empty list still sends an empty
            // typeIds array.
            if (landmarkTypeList != null) {
                JSONArray typeIdsObj = new JSONArray();
                for (LandmarkType landmarkType : landmarkTypeList) {
                    typeIdsObj.put(landmarkType.getTypeId());
                }
                searchFieldObj.put("typeIds", typeIdsObj);
            }

            paramObj.put("searchFields", searchFieldObj);
            paramObj.put("sortFields", new JSONArray());
            paramObj.put("startRange", count);
            paramObj.put("maxRows", maxRows);

            // Prepare REST Request String
            requestObj.put("service", SERVICE_NAME);
            requestObj.put("method", "getLandmarkIdentities");
            requestObj.put("id", "1");
            requestObj.put("params", paramObj);
            Log.d("ServerLandmarkAPI", "getLandmarkIdentities - requestObj - " + requestObj.toString());

            //Make REST call and Get Response
            String response = ServiceHelper.makeServerCall(getLandmarkURL, requestObj.toString(), 5);
            JSONObject responseObj = new JSONObject(response);

            Log.d("ServerLandmarkAPI", " getLandmarkIdentities responseObj - " + responseObj.toString());

            // Retrieve REST Response
            ArrayList<LandmarkResult> landmarkList = new ArrayList<>();
            // getJSONArray throws if result or landmarkList is missing, so an absent list fails
            // the call. An empty array skips the details call and returns the empty list.
            JSONArray landmarkIds = responseObj.getJSONObject("result").getJSONArray("landmarkList");
            if(landmarkIds != null && landmarkIds.length() != 0) {
                Log.d("ServerLandmarkAPI", "landmarkIds - " + landmarkIds);
                // The ids are copied in server order into a primitive array, which becomes
                // landmarkIds in the details request.
                long[] resourceIdArray = new long[landmarkIds.length()];
                for (int i = 0; i < landmarkIds.length(); i++) {
                    JSONObject resultObj = landmarkIds.getJSONObject(i);
                    // Retrieve Id
                    resourceIdArray[i] = resultObj.getLong("id");
                }
                Log.d("ServerLandmarkAPI", "resourceIdArray - " + resourceIdArray);
                //Step 4.- Pass Landmark to getLandmarkDetails() to get landmark details
                landmarkList = getLandmarkDetails(resourceIdArray);
            }

            Log.d("ServerLandmarkAPI", "getLandmarkList - landmarkList " + landmarkList.toString());
            return landmarkList;

        }catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
    }

    /**
     * Retrieve Landmarks for the given resourceIdArray
     * 1. Prepare Request String
     * 2. Make Server Call and Get Response
     * 3. Convert String Response to List of Landmarks
     */
    public ArrayList<LandmarkResult> getLandmarkDetails(long[] resourceIdArray) {
        // Get Host Name
        //TODO - Host Name needs to get if user logsout and logs in.
        final String getLandmarkURL = ServiceHelper.getHostName("json") + URL_LANDMARK_SERVICE_GET_LANDMARKS_DETAIL;
        JSONObject requestObj = new JSONObject();
        JSONObject paramObj = new JSONObject();
        JSONArray resourceidsObj = new JSONArray();
        JSONArray paramArray = new JSONArray();
        List<GsonLandmark> landmarkList = null;
        ArrayList<LandmarkResult> landmarkResultList = null;

        try {
            for (long resourceId : resourceIdArray) {
                resourceidsObj.put(resourceId);
            }

            // The requested properties match the names deserialize reads through GsonLandmark, so
            // one added there must also be asked for here.
            paramArray.put("id");
            paramArray.put("name");
            paramArray.put("localizedAddressStr");
            paramArray.put("anchor");
            paramArray.put("type_id");
            paramArray.put("begin_time");
            paramArray.put("end_time");
            paramArray.put("orgName");
            paramArray.put("shape_type");
            paramArray.put("radius");
            paramArray.put("points");
            Log.d("ServerLandmarkAPI", "resourceIdArray - " + resourceidsObj + ", paramArray - " + paramArray);

            paramObj.put("landmarkIds", resourceidsObj);
            paramObj.put("properties", paramArray);

            // Prepare REST Request String
            requestObj.put("service", SERVICE_NAME);
            requestObj.put("method", "getLandmarksDetail");
            requestObj.put("id", "1");
            requestObj.put("params", paramObj);
            Log.d("ServerLandmarkAPI", "getLandmarkDetails - requestObj - " + requestObj.toString());

            //Make REST call and Get Response
            String response = ServiceHelper.makeServerCall(getLandmarkURL,requestObj.toString(),5);
            // convert to object
            JSONObject responseObj = new JSONObject(response);

            Log.d("ServerLandmarkAPI", " getLandmarkDetails responseObj - " + responseObj.toString());

            // Convert String Response to List of Landmark using GSON
            JSONArray landmarkArray = responseObj.getJSONArray("result");
            Gson gson = new Gson();
            // The result array is turned back into text and parsed by Gson in lenient mode.
            // GsonLandmark fields are filled by matching JSON names, and keys with no matching
            // field are ignored.
            JsonReader reader = new JsonReader(new StringReader(landmarkArray.toString()));
            reader.setLenient(true);
            landmarkList = gson.fromJson(reader, new TypeToken<List<GsonLandmark>>() {
            }.getType());
            Log.d("ServerLandmarkAPI", "getLandmarkDetails - " + landmarkList.toString());

        }catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
        // deserialize runs outside the try, so exceptions raised while mapping are not converted
        // to ERR_SYSTEM_RETRY. landmarkResultList stays null only if Gson returned null.
        if (landmarkList != null)
            landmarkResultList = deserialize(landmarkList);
        return landmarkResultList;
    }

    /**
     * 1. Convert Gson landmark type to Landmark Result type.
     */
    private ArrayList<LandmarkResult> deserialize(List<GsonLandmark> jsonStringToObject) {
        // Each result takes its latitude and longitude from the anchor point, and its address is
        // passed through ServiceHelper.capitalizeFirstLetters. Radius is copied for every shape,
        // while width and height start at 0.
        ArrayList<LandmarkResult> landmarkList = new ArrayList<>();
        for(GsonLandmark gsonLandmark : jsonStringToObject){
            LandmarkResult landmark = new LandmarkResult();
            landmark.setLandmarkId(gsonLandmark.getId());
            landmark.setLandmarkTypeId(gsonLandmark.getType_id());
            landmark.setName(gsonLandmark.getName());

            String localizedAddressStr = ServiceHelper.capitalizeFirstLetters(gsonLandmark.getLocalizedAddressStr());
            landmark.setLocalizedAddressStr(localizedAddressStr);

            landmark.setBeginTime(gsonLandmark.getBegin_time());
            landmark.setEndTime(gsonLandmark.getEnd_time());
            landmark.setLatitude(gsonLandmark.getAnchor().getLatitude());
            landmark.setLongitude(gsonLandmark.getAnchor().getLongitude());
            landmark.setOrgName(gsonLandmark.getOrgName());
            landmark.setRadius(gsonLandmark.getRadius());
            landmark.setShape_type(gsonLandmark.getShape_type());
            landmark.setWidth(0);
            landmark.setHeight(0);
            if(landmark.getShape_type() == 2){
                // TODO Need to updated Width and Height Calculation Based on Geo Code.
                ArrayList<Anchor> anchorPoints = gsonLandmark.getPoints();
                // A shape-2 landmark with fewer than two points keeps width and height at 0.
                if(anchorPoints.size()>1){
                    Anchor p1 = anchorPoints.get(0);
                    Anchor p2 = anchorPoints.get(1);
                    double width = ServiceUtils.calculateDistance(p1.getLongitude(), p2.getLatitude(), p2.getLongitude(), p2.getLatitude());
                    double height = ServiceUtils.calculateDistance(p1.getLongitude(), p2.getLatitude(), p1.getLongitude(), p1.getLatitude());
                    landmark.setWidth(width);
                    landmark.setHeight(height);
                }
            }
            landmarkList.add(landmark);
        }
        Log.d("ServerLandmarkAPI", "deserialize - landmarkList " + landmarkList.toString());
        return landmarkList;
    }

    /**
     * addLandmark() - 1. For the given landmark details got from search
     *                  2. create new landmark
     */
    public long addLandmark(String landmarkParams) {
        // Get Host Name
        // TODO Host Name needs to get if user logsout and logs in.
        final String addLandmarkURL = ServiceHelper.getHostName("json") + URL_LANDMARK_SERVICE_ADD_LANDMARK;
        JSONObject requestObj = new JSONObject();
        // Stays 0 only on paths that throw, so a normal return carries the server's result value.
        long landmarkID = 0;

        try {
            // landmarkParams must be JSON object text; it is parsed and sent as the params object.
            // Null or malformed text throws and comes back out as ERR_SYSTEM_RETRY.
            JSONObject paramObj = new JSONObject(landmarkParams);

            // Prepare REST Request String
            requestObj.put("service", SERVICE_NAME);
            requestObj.put("method", ADD_LANDMARK_METHOD);
            requestObj.put("id", "1");
            requestObj.put("params", paramObj);
            Log.d("ServerLandmarkAPI", "AddLandmark - requestObj - " + requestObj.toString());

            //Make REST call and Get Response
            String response = ServiceHelper.makeServerCall(addLandmarkURL, requestObj.toString(), 5);

            JSONObject responseObj = new JSONObject(response);
            Log.d("ServerLandmarkAPI", " AddLandmark responseObj - " + responseObj.toString());

            // result must be convertible to a long, otherwise this throws.
            landmarkID = responseObj.getLong("result");
            Log.d("ServerLandmarkAPI", "AddLandmark - landmarkId" + landmarkID);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
        return landmarkID;
    }

    /**
     * getLandmarkDetails() - 1. For the given text , landmark details is searched from server
                         2. List of landmarks received and converted to Landmark
     */
    public ArrayList<Landmark> getLandmarkDetails(String searchText){
        try {
            // Get Host Name
            //TODO - Host Name needs to get if user logsout and logs in.
            final String getLandmarkURL = ServiceHelper.getHostName("rest") + GET_LANDMARK_DETAILS;
            // The search text passes through ServiceHelper.convertURL before it replaces the
            // placeholder. The call below sends no body and passes 1 instead of the 5 that the
            // JSON service calls use.
            String getLandmarkTypesURL = getLandmarkURL.replace(LANDMARK_NAME, ServiceHelper.convertURL(searchText));

            //Make REST call and Get Response
            String response = ServiceHelper.makeServerCall(getLandmarkTypesURL,null,1);

            JSONObject responseObj = new JSONObject(response);
            // A response without poiGeofences returns null rather than an empty list, and
            // LandmarkBGService treats null as nothing to store. A present but empty array returns
            // an empty list.
            if(!responseObj.has("poiGeofences")){
                // No landmarks are got for this pattern
                return null;
            }

            // Retrieve REST Response
            ArrayList<Landmark> landmarkList = new ArrayList<>();
            JSONArray landmarkArray = responseObj.getJSONArray("poiGeofences");
            for (int i = 0; i < landmarkArray.length(); i++) {
                JSONObject resultObj = landmarkArray.getJSONObject(i);
                Landmark landmark = new Landmark();
                landmark.setName(resultObj.getString("name"));

                // loc, fence and adrs are required. getJSONObject throws if any is missing, which
                // aborts the whole search rather than skipping the entry.
                JSONObject locObj = resultObj.getJSONObject("loc");
                landmark.setLatitude(locObj.getDouble("lat"));
                landmark.setLongitude(locObj.getDouble("lon"));

                // Check which shape: circle (radius) or rectangle (width and height)
                JSONObject fenceObj = resultObj.getJSONObject("fence");
                // A circle takes precedence when both keys exist. With neither, shape type,
                // radius, width and height keep the Landmark defaults.
                if(fenceObj.has("circle")){
                    JSONObject circleObj = fenceObj.getJSONObject("circle");
                    landmark.setShape_type(1);
                    landmark.setRadius(circleObj.getDouble("radius"));
                }else if(fenceObj.has("rectangle")) {
                    JSONObject rectangleObj = fenceObj.getJSONObject("rectangle");
                    landmark.setShape_type(2);
                    landmark.setWidth(rectangleObj.getDouble("width"));
                    landmark.setHeight(rectangleObj.getDouble("height"));
                }
                // localizedAddressStr
                String street = "";
                String state = "";
                String city = "";
                String zipcode = "";
                String addr = "";
                // The city value is held in street. The pieces join as adrsLine,city,state
                // followed by a space and postalCode, with empty pieces skipped: adrsLine A, city
                // B, state C and postalCode D give "A,B,C D", and without adrsLine they give "B,C
                // D".
                JSONObject adrsObj = resultObj.getJSONObject("adrs");
                if(adrsObj.has("adrsLine")){
                    addr = adrsObj.getString("adrsLine");
                }
                if(adrsObj.has("city")){
                    street = adrsObj.getString("city");
                }

                if(adrsObj.has("state")){
                    state = adrsObj.getString("state");
                }
                if(adrsObj.has("postalCode")){
                    zipcode = adrsObj.getString("postalCode");
                }
                if(!street.isEmpty()){
                    if(!addr.isEmpty()){
                        street = addr + ","+ street;
                    }
                }else{
                    street = addr;
                }

                if(!state.isEmpty()){
                    if(!street.isEmpty()){
                        street = street + ","+ state;
                    }else{
                        street = state;
                    }
                }
                // A postal code with nothing before it is dropped rather than used on its own.
                if(!zipcode.isEmpty()){
                    if(!street.isEmpty()){
                        street = street + " "+ zipcode;
                    }
                }
                landmark.setLocalizedAddressStr(street);
                // The id is the entry's position in this response (0, 1, 2 and so on), not a
                // server id, so ids from two different searches can be the same.
                landmark.setLandmarkId(i);
                landmarkList.add(landmark);
            }
            return landmarkList;

        }catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
        }
    }
}
