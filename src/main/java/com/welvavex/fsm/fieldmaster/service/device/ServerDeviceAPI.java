/*
 * Wraps a remote server's device (vehicle) calls behind DeviceAPI. Each method builds its request,
 * sends it through ServiceHelper.makeServerCall, and turns the JSON reply into Device objects or
 * status strings. Hosts from getHostName("rest") take query-string or path-style requests, while
 * hosts from getHostName("json") take a JSON envelope with service, method and params keys. The
 * location and text searches return only device ids, so each passes those ids to
 * getNearbyDeviceLabels, which makes a second call for the full device details. No state is kept
 * between calls; every method builds its own URL and request objects.
 */
package com.welvavex.fsm.fieldmaster.service.device;

import android.util.AndroidException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.device.serializables.GsonDevice;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;
import com.welvavex.fsm.fieldmaster.service.device.to.Organization;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerDeviceAPI implements DeviceAPI {

	/**
	 * The two values associateDevice returns when the server answers; its error paths return other
	 * literal strings instead.
	 */
	public static final String ASSOCIATION_STATUS_FAIL = "failed";
	public static final String ASSOCIATION_STATUS_SUCCESS = "success";

	/**
	 * Service name placed in the "service" key of every JSON envelope request.
	 */
	private static final String DEVICE_MANAGEMENT_JSON_SERVICE = "/VehicleService";

	/**
	 * The vehicle label is appended URL-encoded after "name=", so this must stay the last query
	 * parameter.
	 */
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_VEHICLE_DETAILS = "/wsapi/v3/vehicles?name=";
	
	/**
	 * setDeviceTimeZone appends the device id here as a path segment.
	 */
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_SET_VEHICLE_DETAILS = "/wsapi/v3/vehicles/";

	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_VEHICLE_ASSOCIATION = "/wsapi/v3/fieldmaster/empvehassociate";
	
	/**
	 * The text search and both location searches share this path and differ only in the params
	 * they send.
	 */
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_SEARCH_DEVICEIDS = "/apps/uiservice/VehicleService/getVehicleList";
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_NEAREST_DEVICEIDS = "/apps/uiservice/VehicleService/getVehicleList";
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_NEAREST_DEVICE_LABELS = "/apps/uiservice/VehicleService/getVehicleDetails";
	/**
	 * Followed by the encoded barcode, then "&identifierCode=" and the encoded organization id.
	 */
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_CHECK_DEVICE_AVAILABILITY = "/wsapi/v3/fieldmaster/vehicleFromIdentifier?identifierType=";
	/**
	 * These go into the envelope's "method" key; the two search constants carry the same value.
	 */
	private static final String METHOD_GET_DEVICE_IDS = "getVehicleList";
	private static final String METHOD_GET_DEVICE_SEARCH_ID = "getVehicleList";
	private static final String METHOD_GET_DEVICE_LABELS = "getVehicleDetails";

	/**
	 * Looks a vehicle up by label on the rest host and returns one Device per entry in the reply's
	 * "vehicles" array. It returns null when the label is null, the timestamp is -1 or the array
	 * is empty. The timestamp is only tested against -1, and deviceId is not sent but copied into
	 * each result by deserialize. Call and JSON parsing failures propagate to the caller as
	 * exceptions.
	 */
	@Override
	public ArrayList<Device> getDeviceDetail(String deviceLabel,
			long deviceId, long timeStamp) throws Exception {

		ArrayList<Device> deviceList = null;
		if (deviceLabel != null && timeStamp != -1) {
			String encodedLabel = encodeQueryValue(deviceLabel);
			String url = ServiceHelper
					.getHostName("rest")
					+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_VEHICLE_DETAILS
					+ encodedLabel;
			JSONObject requestObj = new JSONObject();
			JSONObject requestParamsObj = new JSONObject();
			Log.d("ServerDeviceAPI", "getDeviceDetails - requestObj - "
					+ requestObj.toString());
			// The body sent is the empty object "{}"; the lookup is carried entirely by the query
			// string.
			String responseStr = ServiceHelper.makeServerCall(url,
					requestObj.toString(), 1);
			Log.d("INDUS", "ServerDeviceAPI.getDeviceDetail::responseStr = [" + responseStr + "]");
			// parse JSON
			JSONObject responseObj = new JSONObject(responseStr);

			Log.d("ServerDeviceAPI", " getDeviceDetails responseObj - "
					+ responseObj.toString());

			// getJSONArray throws if the "vehicles" key is missing, so such a reply fails the
			// whole call instead of returning null.
			JSONArray deviceInfoArray = responseObj
					.getJSONArray("vehicles");

			if (deviceInfoArray.length() > 0) {
				Log.d("INDUS", "ServerDeviceAPI.getDeviceDetail::deviceInfoResponse = [" + deviceInfoArray + "]");
				
				Gson gson = new Gson();
				String json = deviceInfoArray.toString();
				// Lenient reading lets Gson accept slightly malformed JSON that strict mode would
				// reject.
				JsonReader reader = new JsonReader(new StringReader(json));
				reader.setLenient(true);
				
				// The TypeToken carries the element type List<GsonDevice>, so Gson builds
				// GsonDevice objects rather than generic maps.
				ArrayList<GsonDevice> devicesList = gson.fromJson(reader, new TypeToken<List<GsonDevice>>() {}.getType());
				
				Log.d("ServerDeviceAPI", "getDeviceDetails - " + devicesList.toString());

				if (devicesList != null) {
					// The label passed on is the caller's original label, not the URL-encoded one.
					deviceList = deserialize(devicesList, deviceLabel, deviceId);
				}
			}
		}
		return deviceList;
	}

	/**
	 * Sends barcode and organization id as query values and returns the raw server reply unparsed,
	 * or null if the call throws; callers must interpret the text themselves.
	 */
	@Override
	public String checkDeviceAvailabilityByBarcode(String barcode,
			String organizationId) {
		String status = null;
		// Barcode and organization id are URL-encoded into the query.
		String url = ServiceHelper
				.getHostName("rest")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_CHECK_DEVICE_AVAILABILITY
				+ encodeQueryValue(barcode)
				+ "&identifierCode=" + encodeQueryValue(organizationId);
		String responseStr;
		try {
			// A null body is passed because the whole request lives in the URL.
			responseStr = ServiceHelper.makeServerCall(url, null, 1);
			status = responseStr;
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return status;
	}

	/**
	 * Finds device ids within maxDistance of a point, merges in the backend ids, then fetches full
	 * details through getNearbyDeviceLabels. Any exception is printed and null is returned,
	 * including a missing "result" key or a deviceId that Long.parseLong cannot read.
	 */
	@Override
	public ArrayList<Device> getNearbyDeviceIds(double latitude, double longitude,
			int maxDistance, long[] backendIds) {
		String url = ServiceHelper.getHostName("json")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_NEAREST_DEVICEIDS;
		JSONObject requestObj = new JSONObject();
		JSONObject requestParamsObj = new JSONObject();
		JSONObject searchFields = new JSONObject();
		JSONObject latlonvalue = new JSONObject();
		JSONArray latlonarr = new JSONArray();
		JSONArray propertiesArray = new JSONArray();
		ArrayList<Device> deviceList = null;

		try {
			latlonvalue.put("latitude", latitude);
			latlonvalue.put("longitude", longitude);
			latlonvalue.put("maxdistance", maxDistance);
			// The centroid search takes a positional array: latitude, longitude, distance, then a
			// trailing 0.
			latlonarr.put(latitude);
			latlonarr.put(longitude);
			latlonarr.put(maxDistance);
			latlonarr.put(0);
			searchFields.put("latlonType", "latlon_centroid");
			searchFields.put("latlonValue", latlonarr);
			// At most 100 rows are requested, and only deviceId is asked for because the details
			// come from the second call.
			requestParamsObj.put("maxRows", 100);
			propertiesArray.put("deviceId");
			requestParamsObj.put("properties", propertiesArray);
			requestParamsObj.put("searchFields", searchFields);
			// make the request message
			requestObj.put("service", DEVICE_MANAGEMENT_JSON_SERVICE);
			requestObj.put("method", METHOD_GET_DEVICE_SEARCH_ID);
			requestObj.put("params", requestParamsObj);

			Log.d("ServerDeviceAPI", "getNearestIds TEST - requestObj - "
					+ requestObj.toString());
			String responseStr = ServiceHelper.makeServerCall(url,
					requestObj.toString(), 5);
			// parse JSON
			JSONObject responseObj = new JSONObject(responseStr);
			Log.d("ServerDeviceAPI",
					" getDeviceIdsList responseObj - " + responseObj.toString());
			JSONObject result = null;
			try {
				result = responseObj.getJSONObject("result");
			} catch (Exception e) {
				// A missing "result" becomes an AndroidException with a user-facing message; here
				// the outer catch prints it and the method returns null.
				throw new AndroidException("Something went wrong. Try again..");
			}
			try {
				Log.d("ServerDeviceAPI", "result - " + result);
				JSONArray deviceIdList = result.getJSONArray("deviceList");
				ArrayList<String> deviceIds = new ArrayList<String>();
				int i = 0;
				for (i = 0; i < deviceIdList.length(); i++) {
					JSONObject device = deviceIdList.getJSONObject(i);
					String deviceId = null;
					deviceId = device.getString("deviceId");
					deviceIds.add(deviceId);
				}
				// The final list starts as a copy of the nearby ids, so backend ids can be
				// appended while deviceIds stays unchanged for the membership scan below.
				ArrayList<String> finalDeviceIdList = new ArrayList<String>();
				finalDeviceIdList.addAll(deviceIds);
				boolean deviceIDAdded = false;
				// backend ids missing from the nearby result are appended,
				// but only when the nearby search returned any device
				for (int k = 0; k < backendIds.length; k++) {
					deviceIDAdded = false;
					for (i = 0; i < deviceIds.size(); i++) {

						// Example: nearby ids "5","7" with backendIds {7, 9} give "5","7","9",
						// with 7 skipped as already present. With no nearby ids nothing is
						// appended, and an empty list goes to the label call. Ids are compared as
						// longs, so "007" matches 7.
						if (Long.parseLong(deviceIds.get(i)) == backendIds[k]) {
							deviceIDAdded = true;
							break;
						}
					}
					if (!deviceIDAdded && !deviceIds.isEmpty()) {
						finalDeviceIdList.add(String.valueOf(backendIds[k]));
					}

				}
				deviceList = getNearbyDeviceLabels(finalDeviceIdList);
				System.out
						.println("ServerDeviceAPI FSMTechnicianApp:devicelist:"
								+ deviceList.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceList;
	}

	/**
	 * Runs the same centroid search as getNearbyDeviceIds, but filters by the organizations'
	 * device groups and caps results at 400 rows. It returns null when nothing is found or any
	 * step throws.
	 */
	@Override
	public ArrayList<Device> getDevices(double latitude, double longitude,
										int maxDistance, ArrayList<Organization> backendIds) {
		String url = ServiceHelper.getHostName("json")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_NEAREST_DEVICEIDS;
		JSONObject requestObj = new JSONObject();
		JSONObject requestParamsObj = new JSONObject();
		JSONObject searchFields = new JSONObject();
		JSONObject latlonvalue = new JSONObject();
		JSONArray latlonarr = new JSONArray();
		JSONArray propertiesArray = new JSONArray();
		ArrayList<Device> deviceList = null;

		try {
			latlonvalue.put("latitude", latitude);
			latlonvalue.put("longitude", longitude);
			latlonvalue.put("maxdistance", maxDistance);
			latlonarr.put(latitude);
			latlonarr.put(longitude);
			latlonarr.put(maxDistance);
			latlonarr.put(0);
			// Only positive group ids are sent. A non-null list with none qualifying still sends
			// an empty deviceGroupIds array, while a null list omits the key entirely.
			if (backendIds != null) {
				JSONArray deviceGroupIds = new JSONArray();
				for (Organization organization : backendIds) {
					if (organization.getDeviceGroupId() > 0) {
						deviceGroupIds.put(organization.getDeviceGroupId());
					}
				}
				searchFields.put("deviceGroupIds", deviceGroupIds);
			}
			searchFields.put("latlonType", "latlon_centroid");
			searchFields.put("latlonValue", latlonarr);
			requestParamsObj.put("maxRows", 400);
			propertiesArray.put("deviceId");
			requestParamsObj.put("properties", propertiesArray);
			requestParamsObj.put("searchFields", searchFields);
			// make the request message
			requestObj.put("service", DEVICE_MANAGEMENT_JSON_SERVICE);
			requestObj.put("method", METHOD_GET_DEVICE_SEARCH_ID);
			requestObj.put("params", requestParamsObj);

			Log.d("ServerDeviceAPI", "getNearestIds TEST - requestObj - "
					+ requestObj.toString());
			String responseStr = ServiceHelper.makeServerCall(url,
					requestObj.toString(), 5);
			// parse JSON
			JSONObject responseObj = new JSONObject(responseStr);
			Log.d("ServerDeviceAPI",
					" getDeviceIdsList responseObj - " + responseObj.toString());
			JSONObject result = null;

			try {
				result = responseObj.getJSONObject("result");
			} catch (Exception e) {
				throw new AndroidException("Something went wrong. Try again..");
			}
			try {
				Log.d("ServerDeviceAPI", "result - " + result);
				JSONArray deviceIdList = result.getJSONArray("deviceList");
				ArrayList<String> deviceIds = new ArrayList<>();
				for (int i = 0; i < deviceIdList.length(); i++) {
					JSONObject device = deviceIdList.getJSONObject(i);
					String deviceId = null;
					deviceId = device.getString("deviceId");
					deviceIds.add(deviceId);
				}
				// The label call is skipped when the search found no ids, leaving deviceList null.
				if (deviceIds.size() > 0) {
					deviceList = getNearbyDeviceLabels(deviceIds);
				}
				System.out.println("ServerDeviceAPI FSMTechnicianApp:devicelist:" + deviceList.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceList;
	}


	/**
	 * Runs a text search sorted by deviceLabel ascending from row 1, keeps at most the first 20
	 * ids returned, then fetches their details. Any exception is printed and null is returned.
	 */
	@Override
	public ArrayList<Device> getSearchDeviceIds(String searchString) {
		String url = ServiceHelper.getHostName("json")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_SEARCH_DEVICEIDS;
		JSONObject requestObj = new JSONObject();
		JSONObject requestParamsObj = new JSONObject();
		ArrayList<Device> deviceList = null;

		try {
			requestParamsObj.put("searchString", searchString);
			JSONArray sortFields = new JSONArray();
			sortFields.put("deviceLabel");
			requestParamsObj.put("sortFields", sortFields);
			requestParamsObj.put("sortType", "asc");
			requestParamsObj.put("searchFields", new JSONObject());
			requestParamsObj.put("startRange", 1);
			requestParamsObj.put("maxRows", 20);
			JSONArray properties = new JSONArray();
			properties.put("deviceId");
			requestParamsObj.put("properties", properties);
			// make the request message
			requestObj.put("service", DEVICE_MANAGEMENT_JSON_SERVICE);
			requestObj.put("method", METHOD_GET_DEVICE_SEARCH_ID);
			requestObj.put("params", requestParamsObj);
			String responseStr = ServiceHelper.makeServerCall(url,
					requestObj.toString(), 5);
			// parse JSON
			JSONObject responseObj = new JSONObject(responseStr);
			JSONObject result = responseObj.getJSONObject("result");
			JSONArray deviceIdList = result.getJSONArray("deviceList");
			int i = 0;
			ArrayList<String> deviceIds = new ArrayList<String>();
			// The cap holds even if the server ignores maxRows; for example, 25 entries yield 20
			// ids.
			int deviceListSize = deviceIdList.length() < 20 ? deviceIdList
					.length() : 20;
			for (i = 0; i < deviceListSize; i++) {
				JSONObject device = deviceIdList.getJSONObject(i);
				String deviceId = null;
				deviceId = device.getString("deviceId");
				deviceIds.add(deviceId);
			}
			deviceList = getNearbyDeviceLabels(deviceIds);

		} catch (Exception e) {
			System.out.println("FSMTechnicianApp:Exception:" + e.toString());
		}
		return deviceList;
	}

	/**
	 * Sends the ids with a fixed set of property names to the details method, then maps each entry
	 * of the reply's "deviceList" into a Device with Gson.
	 */
	@Override
	public ArrayList<Device> getNearbyDeviceLabels(
			ArrayList<String> deviceIdList) {
		String url = ServiceHelper.getHostName("json")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_NEAREST_DEVICE_LABELS;
		JSONObject requestObj = new JSONObject();
		JSONObject requestParamsObj = new JSONObject();
		ArrayList<Device> deviceList = null;
		try {
			// make the request message
			ArrayList<String> propertiesList = new ArrayList<String>();
			// Gson fills a Device field only when its serialized name matches a key in the reply,
			// so a property added here has no effect unless Device has a matching field.
			propertiesList.add("latitude");
			propertiesList.add("longitude");
			propertiesList.add("location");
			propertiesList.add("county");
			propertiesList.add("date");
			propertiesList.add("time");
			propertiesList.add("landmarkId");
			propertiesList.add("driverInfo");
			propertiesList.add("employeeFirstName");
			propertiesList.add("employeeLastName");
			propertiesList.add("employeeId");
			propertiesList.add("deviceLabel");
			propertiesList.add("deviceId");
			propertiesList.add("status");
			propertiesList.add("deviceTypeId");
			requestParamsObj
					.put("deviceIds", new JSONArray(deviceIdList));
			requestParamsObj.put("properties",
					new JSONArray(propertiesList));
			requestObj.put("service", DEVICE_MANAGEMENT_JSON_SERVICE);
			requestObj.put("method", METHOD_GET_DEVICE_LABELS);
			requestObj.put("id", "255");
			requestObj.put("params", requestParamsObj);
			String responseStr = ServiceHelper.makeServerCall(url,
					requestObj.toString(), 5);
			// parse JSON
			JSONObject responseObj = new JSONObject(responseStr);
			Log.d("ServerDeviceAPI", " getDeviceLabelsList responseObj - "
					+ responseObj.toString());
			JSONObject result = null;

			try {
				result = responseObj.getJSONObject("result");
			} catch (Exception e) {
				throw new AndroidException("Something went wrong. Try again..");
			}
			Log.d("ServerDeviceAPI", "Device Labels result - " + result);
			JSONArray deviceJsonList = result.getJSONArray("deviceList");
			// The list is created before the loop, so an exception partway through returns the
			// devices already parsed, while an earlier one returns null.
			deviceList = new ArrayList<Device>();

			ArrayList<String> deviceIds = new ArrayList<String>();
			int i = 0;
			for (i = 0; i < deviceJsonList.length(); i++) {
				deviceIds.add(deviceJsonList.getString(i));
				Gson gson = new GsonBuilder().create();
				Device deviceObj = gson.fromJson(deviceJsonList.getString(i),
						Device.class);
				deviceList.add(deviceObj);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceList;
	}

	/**
	 * Associates or dissociates, per isAssociate, an employee and a vehicle named by label. It
	 * returns success when the first "urls" entry has statusCode 200 and failed for any other
	 * code. Exceptions yield "TIMEOUT_ERROR" or "SYSTEM_ERROR", the latter including a missing or
	 * empty "urls" array.
	 */
	@Override
	public String associateDevice(String empId, String deviceLabel,
			boolean isAssociate) {
		String url = ServiceHelper
				.getHostName("rest")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_VEHICLE_ASSOCIATION;

 		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("vehName", deviceLabel);
			requestObj.put("empId", empId);
			requestObj.put("asctd", isAssociate);

			String responseStr = ServiceHelper.makeServerCall(url,
					requestObj.toString(), 3);
			JSONObject respObj = new JSONObject(responseStr);
			JSONArray urls = respObj.getJSONArray("urls");
			JSONObject jsonObject = urls.getJSONObject(0);
			boolean success = jsonObject.getInt("statusCode") == 200;
			String result = success ? ASSOCIATION_STATUS_SUCCESS : ASSOCIATION_STATUS_FAIL;
			return result;
		} catch (Exception e) {

			// Timeout detection matches text in the exception's class name or message, not its
			// type.
			if(e.toString().contains("TimeoutException"))
				return "TIMEOUT_ERROR";

		}
		return "SYSTEM_ERROR";
	}

	/**
	 * Sets a vehicle's timezone attribute, storing dstOffSet under "timezone". It returns false
	 * for a null deviceId or dstOffSet or a failed call, and true when the reply text contains the
	 * device id.
	 */
	@Override
	public boolean setDeviceTimeZone(String deviceId, String timeZoneId, String dstOffSet) throws Exception {


		if(deviceId == null || dstOffSet == null)
			return false;

		boolean status = false;

		String url = ServiceHelper
				.getHostName("rest")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_SET_VEHICLE_DETAILS + deviceId;
		// Body shape: {"appFamily":[{"attributes":{"timezone":dstOffSet}}]}.
		JSONObject requestObj = new JSONObject();
		JSONObject attributes = new JSONObject();
		JSONObject timeZoneJsonObject = new JSONObject();
		timeZoneJsonObject.put("timezone", dstOffSet);
		attributes.put("attributes", timeZoneJsonObject);
		JSONArray attributesContainer = new JSONArray();
		attributesContainer.put(attributes);
		requestObj.put("appFamily", attributesContainer);
		JSONObject requestParamsObj = new JSONObject();
		Log.d("INDUS", "ServerDeviceAPI.setDeviceTimeZone::requestObj.toString() = [" + requestObj
				.toString() + "]");
		String responseStr;
		try {
			responseStr = ServiceHelper.makeServerCall(url,
				requestObj.toString(), 2);
		} catch (Exception e) {
			Log.d("INDUS", "Ignoring for now as Server side Timezone service does not work with decimal timezones" +
					" \nServerDeviceAPI.setDeviceTimeZone::e.getMessage() = [" + e.getMessage() + "]");
			// Ignoring for now as Server side Timezone service does not work with decimal timezones
			return false;
		}
		Log.d("INDUS", "ServerDeviceAPI.setDeviceTimeZone::responseStr = [" + responseStr + "]");
		// parse JSON
		JSONObject responseObj = new JSONObject(responseStr);
		Log.d("INDUS", "ServerDeviceAPI.setDeviceTimeZone::responseObj.toString() = [" + responseObj
				.toString() + "]");
		// The reply is parsed first, so a non-JSON reply throws to the caller rather than
		// returning false. Success is then a plain substring check on the raw text, not a field
		// lookup.
		if (!responseStr.contains(deviceId) ) {
			return false;
		}

		status = true;
		return status;
	}

	/** URL-encodes a query value; if encoding fails, the raw value is used. */
	private static String encodeQueryValue(String value) {
		// Null passes through; concatenated into a URL it appears as the text "null".
		if (value == null) {
			return null;
		}
		try {
			// UTF-8 form encoding turns "Truck 7&A" into "Truck+7%26A", so a value cannot add
			// query parameters.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return value;
		}
	}

	/**
	 * Builds one Device per GsonDevice, taking the tracker id from the reply but the label and id
	 * from the caller's arguments, so every result shares the same label and id.
	 */
	private ArrayList<Device> deserialize(ArrayList<GsonDevice> devicesList, String deviceLabel, long deviceId){
		ArrayList<Device> deviceList = new ArrayList<>();
		for(GsonDevice gsonDevice: devicesList){
			Log.d("INDUS", "ServerDeviceAPI.deserialize::gsonDevice1 = [" + gsonDevice + "]");
			Device device = new Device();
			device.setTrackerID(gsonDevice.gettId());
			device.setDeviceLabel(deviceLabel);
			device.setDeviceId(deviceId);
			// When several appFamily entries carry attributes, the last one's timezone and serial
			// number win.
			for (GsonDevice.AppFamily appFamily: gsonDevice.getAppFamily()) {
				GsonDevice.AppFamily.Attributes attributes = appFamily.getAttributes();
				if(attributes != null){
					device.setTimezone(attributes.getTimezone());
					device.setDeviceSerial(attributes.getSerialNumber());
				}
			}
			deviceList.add(device);
		}
		return deviceList;
	}
}
