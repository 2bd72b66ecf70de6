/*
 * Implements the employee data source over HTTP. Each method builds a request, sends it through
 * ServiceHelper.makeServerCall, and maps the reply into GsonEmployee, OrgHierarchyResult,
 * GsonPathPoints or GsonAlert objects. Most calls post a JSON envelope with service, method, id
 * and params fields and read the reply's result member. The path call wraps its JSON in a SOAP
 * envelope instead, and the vehicle lookup chains three REST requests. The listing calls first
 * fetch only resource ids and then pass them to getEmployeeDetails(long[]) for the full records,
 * so that method is their shared second step. Exceptions raised inside the methods' try blocks are
 * rethrown as AndroidRuntimeException with the message ERR_SYSTEM_RETRY, without the original
 * cause attached.
 */
package com.welvavex.supervisor.employee;

import android.util.AndroidException;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.supervisor.employee.common.GsonPathPoints;
import com.welvavex.supervisor.employee.common.OrgHierarchyResult;
import com.welvavex.supervisor.employee.db.Organization;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state: the only fields are constant paths and placeholder tokens, so one
 * instance can serve any number of calls.
 */
public class ServerEmployeeAPI implements EmployeeAPI {
	/**
	 * Endpoint for the SOAP path request in getMobilePathList. Every path here is appended to the
	 * host string that ServiceHelper.getHostName returns.
	 */
	private static final String URL_LOCATION_SERVICE = "/apps/gismap/jws/GisWebService.jws";
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_IDENTITIES = "/apps/uiservice/ResourceManagementJSONService/getResourceIdentities";
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_DETAILS = "/apps/uiservice/ResourceManagementJSONService/getResourceDetails";
	private static final String URL_GET_CLIENT_ORG_HIERARCHY = "/apps/uiservice/NodeHierarchyService/getClientOrgHierarchy";
	private static final String METHOD_GET_LAST_ALERT_TIME_STAMP = "getAlertLastTimestamp";
	private static final String METHOD_GET_CLIENT_ORG_HIERARCHY = "getClientOrgHierarchy";
	/**
	 * These service names go into the envelope's service field, while the matching URL constants
	 * already carry the full path, so each request states its target twice.
	 */
	private static final String RESOURCE_MANAGEMENT_JSON_SERVICE = "/ResourceManagementJSONService";
	private static final String NODE_HIERARCHY_SERVICE = "/NodeHierarchyService";
	private static final String METHOD_GET_ALERTS = "getAlertStatus";
	private static final String METHOD_GET_RESOURCE_IDENTITIES = "getResourceIdentities";
	private static final String ALERT_SERVICE = "/AlertService";
	private static final String GET_LAST_ALERT_TIME_STAMP = "/apps/uiservice/AlertService/getAlertLastTimestamp";
	private static final String GET_ALL_ALERTS = "/apps/uiservice/AlertService/getAlertStatus";

	/**
	 * REST templates for the vehicle-to-employee chain. Before each call, String.replace fills the
	 * %...% tokens with the values below.
	 */
	private static final String GET_DEVICE_TID = "/wsapi/v3/vehicles?name=%VEHICLE_NAME%";
	private static final String GET_EMPLOYEE_TID = "/wsapi/v3/associations?tId=%DEVICE_TID%&ctgy=vehicle&retCtgy=employee";
	private static final String GET_EMPLOYEE_DETAILS = "/wsapi/v3/employees/%EMPLOYEE_TID%";

	/**
	 * Placeholder tokens that String.replace matches literally. String.replace swaps every
	 * occurrence, and each template holds exactly one.
	 */
	private final String VEHICLE_NAME = "%VEHICLE_NAME%";
	private final String DEVICE_TID = "%DEVICE_TID%";
	private final String EMPLOYEE_TID = "%EMPLOYEE_TID%";

	/**
	 * Fetches one page of employee ids sorted by displayName ascending, then resolves them through
	 * getEmployeeDetails(long[]). The returned ResourceIdentities pairs those records with the
	 * server's moreRows value. startRange and maxRows are passed through unchanged, so any paging
	 * arithmetic is the caller's job.
	 */
	@Override
	public ResourceIdentities getEmployeeList(int maxRows, int startRange, ArrayList<Organization> organizations, String filterValue) {
		// Host url building of ResourceManagementService
		String hostUrl = ServiceHelper.getHostName("json");
		hostUrl += URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_IDENTITIES;

		JSONObject requestObj = new JSONObject();
		JSONObject paramObj = new JSONObject();
		JSONObject searchFieldsObj = new JSONObject();
		JSONArray sortFieldsJSnArray = new JSONArray();
		sortFieldsJSnArray.put("displayName");

		int moreRows = 0;
		ArrayList<GsonEmployee> employeeList = null;
		try {
			paramObj.put("sortType", "asc");
			paramObj.put("sortFields", sortFieldsJSnArray);
			paramObj.put("startRange", startRange);
			paramObj.put("maxRows", maxRows);

			// searchFields is attached only when a filter is given. orgIds and displayName share
			// one searchFieldsObj, so both criteria go out together when both are set. An empty
			// organizations list still sends an empty orgIds array.
			if (null != organizations) {
				JSONArray orgidsArray = new JSONArray();
				for (Organization allocatetoDbVO : organizations) {
					orgidsArray.put(allocatetoDbVO.getOrgId());
				}
				searchFieldsObj.put("orgIds", orgidsArray);
				paramObj.put("searchFields", searchFieldsObj);
			}

			if (null != filterValue) {
				searchFieldsObj.put("displayName", filterValue);
				paramObj.put("searchFields", searchFieldsObj);
			}

			requestObj.put("service", RESOURCE_MANAGEMENT_JSON_SERVICE);
			requestObj.put("method", METHOD_GET_RESOURCE_IDENTITIES);
			requestObj.put("id", "1");
			requestObj.put("params", paramObj);

			Log.d("ServerEmployeeAPI", "getEmployeeDetails - requestObj - "
					+ requestObj.toString());

			String responseStr = ServiceHelper.makeServerCall(hostUrl,
					requestObj.toString(), 5);
			JSONObject responseObj = new JSONObject(responseStr);

			Log.d("ServerEmployeeAPI",
					" getEmployeeDetails responseObj - "
							+ responseObj.toString());

			// A reply without result, without resourceList, or without an integer moreRows throws
			// JSONException, which surfaces as ERR_SYSTEM_RETRY.
			JSONObject resultObj = responseObj.getJSONObject("result");
			JSONArray resourceIds = resultObj.getJSONArray("resourceList");
			moreRows = resultObj.getInt("moreRows");

			Log.d("ServerEmployeeAPI", "resourceIds - " + resourceIds);

			// Copies the ids into a primitive array for the details call; for resourceList [11,
			// 42] it holds {11, 42}. An empty list yields an empty array, for which
			// getEmployeeDetails returns an empty list without a server call.
			long[] resourceIdArray = new long[resourceIds.length()];
			for (int count = 0; count < resourceIds.length(); count++) {
				resourceIdArray[count] = resourceIds.getLong(count);
			}

			Log.d("ServerEmployeeAPI", "resourceIdArray - " + resourceIdArray);
			employeeList = getEmployeeDetails(resourceIdArray);

			Log.d("ServerEmployeeAPI",
					"getEmployeeList - employeeList "
							+ employeeList.toString());

		} catch (JSONException e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}

		ResourceIdentities resourceIdentities = new ResourceIdentities();
		resourceIdentities.setMoreRows(moreRows);
		resourceIdentities.setResourceList(employeeList);
		return resourceIdentities;
	}

	/**
	 * Finds employees near a point, sorted by distance ascending from startRange 1, with radius
	 * sent as maxdistance. With isRoadDistance the page is capped at 6 rows and the roadDistance
	 * flag is sent. Otherwise up to 200 rows are requested without that flag.
	 */
	@Override
	public ArrayList<GsonEmployee> getClosestEmployeeList(double latitude,
			double longitude, int radius, boolean isRoadDistance,
			ArrayList<Organization> organizations, String filterValue) {
		// Host url building of ResourceManagementService
		String hostUrl = ServiceHelper.getHostName("json");
		hostUrl += URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_IDENTITIES;

		JSONObject requestObj = new JSONObject();
		JSONObject paramObj = new JSONObject();
		JSONObject searchFieldsObj = new JSONObject();
		JSONObject latLonCentroidObj = new JSONObject();

		ArrayList<GsonEmployee> employeeList = null;
		try {
			latLonCentroidObj.put("latitude", latitude);
			latLonCentroidObj.put("longitude", longitude);
			latLonCentroidObj.put("maxdistance", radius);
			latLonCentroidObj.put("units", "0");
			searchFieldsObj.put("latLonCentroid", latLonCentroidObj);

			if (null != organizations) {
				JSONArray orgidsArray = new JSONArray();
				for (Organization allocatetoDbVO : organizations) {
					orgidsArray.put(allocatetoDbVO.getOrgId());
				}
				searchFieldsObj.put("orgIds", orgidsArray);

			}

			if (null != filterValue) {
				searchFieldsObj.put("displayName", filterValue);
				paramObj.put("searchFields", searchFieldsObj);
			}

			// For road distance
			if (isRoadDistance) {
				paramObj.put("maxRows", 6);
			} else {
				paramObj.put("maxRows", 200);
			}
			paramObj.put("sortType", "asc");

			JSONArray sortFieldsJSnArray = new JSONArray();
			sortFieldsJSnArray.put("distance");

			paramObj.put("sortFields", sortFieldsJSnArray);
			paramObj.put("startRange", 1);
			// searchFields is set here whatever the filter is, so the centroid and any orgIds are
			// always sent. The put inside the filter branch writes the same object.
			paramObj.put("searchFields", searchFieldsObj);
			if (isRoadDistance)
				paramObj.put("roadDistance", isRoadDistance);

			requestObj.put("service", RESOURCE_MANAGEMENT_JSON_SERVICE);
			requestObj.put("method", METHOD_GET_RESOURCE_IDENTITIES);
			requestObj.put("id", "1");
			requestObj.put("params", paramObj);

			Log.d("ServerEmployeeAPI", "getEmployeeDetails - requestObj - "
					+ requestObj.toString());

			String responseStr = ServiceHelper.makeServerCall(hostUrl,
					requestObj.toString(), 5);
			JSONObject responseObj = new JSONObject(responseStr);

			Log.d("ServerEmployeeAPI",
					" getEmployeeDetails responseObj - "
							+ responseObj.toString());
			// A missing result raises AndroidException, but the outer catch(Exception) turns it
			// into ERR_SYSTEM_RETRY like every other failure, so this message never reaches the
			// caller.
			JSONObject resultObj = null;
			try {
				resultObj = responseObj.getJSONObject("result");
			} catch (Exception e1) {
				throw new AndroidException("Something went wrong. Try again..");
			}

			Log.d("ServerEmployeeAPI", "result - " + resultObj);

			JSONArray resourceIds = null;
			JSONArray distance = null;
			// roadDistance is optional. When it is absent, distance stays null, the loop below
			// leaves the map empty, and no employee gets a road distance.
			try {
				distance = resultObj.getJSONArray("roadDistance");
			} catch (JSONException e) {
				System.out.println("Road distance Parsing not available");
			}

			resourceIds = resultObj.getJSONArray("resourceList");

			Log.d("ServerEmployeeAPI", "resourceIds - " + resourceIds);
			Log.d("ServerEmployeeAPI", "distance - " + distance);

			long[] resourceIdArray = new long[resourceIds.length()];
			Map<Long, Double> employeeMap = new HashMap<Long, Double>();

			// roadDistance is matched to resourceList by position: with resourceList [11, 42] and
			// roadDistance [3.5, 7.25] the map becomes {11=3.5, 42=7.25}. A distance array shorter
			// than the id list throws JSONException, and a repeated id keeps its last distance.
			for (int count = 0; count < resourceIds.length(); count++) {
				resourceIdArray[count] = resourceIds.getLong(count);
				if (null != distance) {
					employeeMap.put(resourceIds.getLong(count),
							distance.getDouble(count));
				}
			}

			Log.d("ServerEmployeeAPI", "resourceIdArray - " + resourceIdArray);
			Log.d("ServerEmployeeAPI", "employeeMap - " + employeeMap);

			employeeList = getEmployeeDetails(resourceIdArray);

			Log.d("ServerEmployeeAPI", "employeeList - " + employeeList + " - "
					+ employeeList.size());

			// Looking the distance up by getResourceId lets the details come back in any order. An
			// employee whose id is not a key in the map gets null from the lookup.
			if (null != distance) {
				for (GsonEmployee employee : employeeList) {
					employee.setRoadDistance(employeeMap.get(employee
							.getResourceId()));
				}
			}

			Log.d("ServerEmployeeAPI",
					"getClosestEmployeeList - employeeList "
							+ employeeList.toString());

		} catch (JSONException e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}

		return employeeList;
	}

	/**
	 * Shared second stage of the listing methods. It posts the ids with a fixed list of property
	 * names to getResourceDetails and deserializes the result array into GsonEmployee objects. For
	 * null or empty input it returns an empty list before building any request.
	 */
	@Override
	public ArrayList<GsonEmployee> getEmployeeDetails(long[] resourceIdArray)
			throws Exception {
		// Host url building of ResourceManagementService
		ArrayList<GsonEmployee> employeeList = null;
		String hostUrl = ServiceHelper.getHostName("json");
		hostUrl += URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_DETAILS;

		if (resourceIdArray == null || resourceIdArray.length == 0) {
			return new ArrayList<GsonEmployee>();
		}

		JSONObject requestObj = new JSONObject();
		JSONObject paramObj = new JSONObject();
		JSONArray resourceIdJSnArray = new JSONArray();
		JSONArray paramArray = new JSONArray();

		for (long resourceId : resourceIdArray) {
			resourceIdJSnArray.put(resourceId);
		}

		// Property names requested for each resource. Gson fills GsonEmployee from whatever keys
		// the reply carries, using its normal field-name mapping.
		paramArray.put("resourceId");
		paramArray.put("latitude");
		paramArray.put("longitude");
		paramArray.put("locationAddress");
		paramArray.put("deviceDetails");
		paramArray.put("employeeId");
		paramArray.put("clientId");
		paramArray.put("homePhoneNumber");
		paramArray.put("workPhoneNumber");
		paramArray.put("mobilePhoneNumber");
		paramArray.put("faxNumber");
		paramArray.put("firstName");
		paramArray.put("lastName");
		paramArray.put("email");
		paramArray.put("description");
		paramArray.put("deviceId");
		paramArray.put("deviceLabel");
		paramArray.put("fieldDeviceType");
		paramArray.put("displayName");
		paramArray.put("orgUnitId");
		paramArray.put("orgUnitName");
		paramArray.put("workingStatus");

		try {
			Log.d("ServerEmployeeAPI", "resourceIdArray - " + resourceIdJSnArray
					+ ", paramArray - " + paramArray);

			paramObj.put("resourceIds", resourceIdJSnArray);
			paramObj.put("properties", paramArray);

			requestObj.put("service", RESOURCE_MANAGEMENT_JSON_SERVICE);
			requestObj.put("method", "getResourceDetails");
			requestObj.put("id", "1");
			requestObj.put("params", paramObj);

			Log.d("ServerEmployeeAPI", "getEmployeeDetails - requestObj - "
					+ requestObj.toString());

			String responseStr = ServiceHelper.makeServerCall(hostUrl,
					requestObj.toString(), 5);
			JSONObject responseObj = new JSONObject(responseStr);

			Log.d("ServerEmployeeAPI",
					" getEmployeeDetails responseObj - "
							+ responseObj.toString());
			JSONArray employeesJSABody = responseObj.getJSONArray("result");

			// The org.json array is turned back into text and read by Gson through a lenient
			// JsonReader, which accepts some input strict parsing rejects. The TypeToken keeps the
			// element type, and Gson builds an ArrayList for a List type, which the assignment to
			// ArrayList relies on.
			Gson gson = new Gson();
			JsonReader reader = new JsonReader(new StringReader(
					employeesJSABody.toString()));
			reader.setLenient(true);
			employeeList = gson.fromJson(reader,
					new TypeToken<List<GsonEmployee>>() {
					}.getType());

			Log.d("ServerEmployeeAPI", "getEmployeeDetails - "
					+ employeeList.toString());

		} catch (JSONException e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}
		return employeeList;
	}

	/**
	 * Requests the client organization hierarchy with level 1 and nodeIdInclusive true, then
	 * flattens each node object found under result into an OrgHierarchyResult.
	 */
	@Override
	public ArrayList<OrgHierarchyResult> getOrganizationHierarchy() {

		// Host url building of NodeHierarchyService
		String hostUrl = ServiceHelper.getHostName("json");
		hostUrl += URL_GET_CLIENT_ORG_HIERARCHY;

		JSONObject requestObj = new JSONObject();
		JSONObject paramObj = new JSONObject();
		ArrayList<OrgHierarchyResult> hierarchyDBList = new ArrayList<>();

		try {
			paramObj.put("level", 1);
			paramObj.put("nodeIdInclusive", true);

			requestObj.put("service", NODE_HIERARCHY_SERVICE);
			requestObj.put("method", METHOD_GET_CLIENT_ORG_HIERARCHY);
			requestObj.put("id", "1");
			requestObj.put("params", paramObj);

			Log.d("ServerEmployeeAPI",
					"gettOrganizationHierarchy - requestObj - "
							+ requestObj.toString());

			String responseStr = ServiceHelper.makeServerCall(hostUrl,
					requestObj.toString(), 5);
			JSONObject responseObj = new JSONObject(responseStr);

			Log.d("ServerEmployeeAPI",
					" gettOrganizationHierarchy responseObj - "
							+ responseObj.toString());
			JSONObject resultObj = responseObj.getJSONObject("result");

			Iterator<String> keys = resultObj.keys();

			// Every key of result is visited, but only values that are JSON objects become
			// entries; other values are skipped. A node missing name, id, leaf, level,
			// orgUnitNode, parentId, nodeIds or orgUnitInfo.deviceGroupId throws, which fails the
			// whole call instead of skipping that node.
			while (keys.hasNext()) {
				String key = keys.next();
				if (resultObj.get(key) instanceof JSONObject) {
					JSONObject clientOrgHierarchyObj = resultObj
							.getJSONObject(key);

					String name = clientOrgHierarchyObj.getString("name");
					long id = clientOrgHierarchyObj.getLong("id");
					boolean isLeaf = clientOrgHierarchyObj.getBoolean("leaf");
					int level = clientOrgHierarchyObj.getInt("level");

					JSONObject orgUnitNode = clientOrgHierarchyObj
							.getJSONObject("orgUnitNode");
					JSONObject orgUnitInfoObj = orgUnitNode
							.getJSONObject("orgUnitInfo");

					// parentId and nodeIds come from orgUnitNode rather than from the node's top
					// level. deviceGroupId sits one level deeper, in orgUnitInfo.
					long parentId = orgUnitNode.getLong("parentId");
					String nodeIds = orgUnitNode.getString("nodeIds");

					long deviceGroupId = orgUnitInfoObj
							.getLong("deviceGroupId");

					OrgHierarchyResult orgHierarchyResult = new OrgHierarchyResult(
							name, id, parentId, nodeIds, isLeaf, level,
							deviceGroupId);

					hierarchyDBList.add(orgHierarchyResult);

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}

		return hierarchyDBList;
	}

	/**
	 * Loads the recorded path of one resource between startDate and endDate. Before any request it
	 * returns null when ServiceHelper reports no internet connection, and an empty list when
	 * resourceId is 0. Otherwise it deserializes the path points of the first returned path.
	 */
	@Override
	public ArrayList<GsonPathPoints> getMobilePathList(long resourceId,
			String startDate, String endDate) {
		if (!ServiceHelper.isInternetConnectionAvailable()) {
			return null;
		}

		// Host url building of LoadLocationService
		String hostUrl = ServiceHelper.getHostName("json");
		hostUrl += URL_LOCATION_SERVICE;
		ArrayList<GsonPathPoints> pathPointsDBList = new ArrayList<>();
		if (resourceId == 0)
			return pathPointsDBList;

		// The JSON specification is built by string concatenation inside the SOAP body. resourceId
		// becomes the single entry of ids, and startDate and endDate are inserted verbatim between
		// quotes, so they go out in whatever format the caller supplies.
		String requestObj = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><getMobilePath xmlns=\"http://soap.example/apps/gismap/jws/GisWebService.jws\"><specification>{\"authenticationToken\":\"\",\"identifierType\":0,\"ids\":["
				+ String.valueOf(resourceId)
				+ "],\"beginTime\":\""
				+ startDate
				+ "\",\"endTime\":\""
				+ endDate
				+ "\",\"filter\":null,\"inViewOnly\":false,\"view\":null}</specification></getMobilePath></soap:Body></soap:Envelope>";

		try {

			Log.d("ServerEmployeeApi", "getMobilePath - requestObj - "
					+ requestObj);

			String responseStr = ServiceHelper.makeServerCall(hostUrl,
					requestObj, 6, "getMobilePath");
			System.out.println("responseStr=============>>>>>>>>>>"
					+ responseStr);

			// The reply is SOAP XML, so the embedded JSON text has to be extracted before org.json
			// can parse it.
			String responseAddress = getAddressFromXML(responseStr);
			JSONObject responseObj = new JSONObject(responseAddress);

			Log.d("ServerEmployeeAPI",
					" getMobilePath responseObj - " + responseObj.toString());

			JSONArray mobilePathsJSAMobPaths = responseObj
					.getJSONArray("mobilePaths");
			// Only the first entry of mobilePaths is read. An empty mobilePaths array makes
			// getJSONObject(0) throw, which surfaces as ERR_SYSTEM_RETRY.
			JSONObject mobPathsJSO1 = mobilePathsJSAMobPaths.getJSONObject(0);
			JSONArray mobPathsJSAPathPoints = mobPathsJSO1
					.getJSONArray("pathPoints");

			Gson gson = new Gson();
			JsonReader reader = new JsonReader(new StringReader(
					mobPathsJSAPathPoints.toString()));
			reader.setLenient(true);
			pathPointsDBList = gson.fromJson(reader,
					new TypeToken<List<GsonPathPoints>>() {
					}.getType());

		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}

		return pathPointsDBList;
	}

	/**
	 * Pulls the JSON text out of the SOAP reply. For example, <getMobilePathReturn
	 * xsi:type="xsd:string">{&quot;a&quot;:1}</getMobilePathReturn> becomes {"a":1}.
	 */
	public static String getAddressFromXML(String responseStr)
			throws JSONException {
		String[] arrForGisAddress = null;
		// Only &quot; is decoded, which is enough for the JSON quotes; any other entity stays
		// escaped in the result.
		responseStr = responseStr.replace("&quot;", "\"");
		// split takes a regular expression, but this marker has no metacharacters, so it matches
		// literally. Index 1 is the text after the first opening tag. Without that tag the array
		// has one element, and the indexing throws ArrayIndexOutOfBoundsException rather than
		// JSONException.
		arrForGisAddress = responseStr
				.split("<getMobilePathReturn xsi:type=\"xsd:string\">");
		String em1 = arrForGisAddress[1];
		// Index 0 is the text before the first closing tag, so anything after the return element
		// is dropped. Without a closing tag the whole remainder is returned.
		arrForGisAddress = em1.split("</getMobilePathReturn>");
		em1 = arrForGisAddress[0];
		return em1;
	}

	/**
	 * Fetches at most 10 alerts from the AlertService. It deserializes result.alertList into
	 * GsonAlert objects with the same lenient Gson path used for employees.
	 */
	public ArrayList<GsonAlert> getAllAlerts() {
		// Host url building of AlertService
		String hostUrl = ServiceHelper.getHostName("json");
		hostUrl += GET_ALL_ALERTS;
		JSONObject requestObj = new JSONObject();
		JSONObject paramObj = new JSONObject();
		ArrayList<GsonAlert> gsonAlertList = null;
		try {
			paramObj.put("maxRows", 10);

			requestObj.put("service", ALERT_SERVICE);
			requestObj.put("method", METHOD_GET_ALERTS);
			requestObj.put("id", "87");
			requestObj.put("params", paramObj);

			Log.d("ServerEmployeeAPI", "getAllAlerts - requestObj - "
					+ requestObj.toString());

			String responseStr = ServiceHelper.makeServerCall(hostUrl,
					requestObj.toString(), 5);
			JSONObject responseObj = new JSONObject(responseStr);

			Log.d("getAllAlerts", " getAllAlerts responseObj - "
					+ responseObj.toString());
			JSONObject resultObj = responseObj.getJSONObject("result");
			JSONArray alertListJSAPath = resultObj.getJSONArray("alertList");
			Gson gson = new Gson();
			JsonReader reader = new JsonReader(new StringReader(
					alertListJSAPath.toString()));
			reader.setLenient(true);
			gsonAlertList = gson.fromJson(reader,
					new TypeToken<List<GsonAlert>>() {
					}.getType());

			Log.d("ServerEmployeeAPI", "getAllAlerts - alertList "
					+ gsonAlertList.toString());

		} catch (JSONException e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}

		return gsonAlertList;
	}

	/**
	 * Asks the AlertService for its last alert timestamp and returns it as the server's string,
	 * unparsed. It returns null when result has no timestamp key, and throws ERR_SYSTEM_RETRY when
	 * result itself is missing.
	 */
	public String getLastAlertTimeStamp() {
		// Host url building of AlertService
		String hostUrl = ServiceHelper.getHostName("json");
		hostUrl += GET_LAST_ALERT_TIME_STAMP;

		JSONObject requestObj = new JSONObject();
		JSONObject paramObj = new JSONObject();
		String timeStamp = null;

		try {

			requestObj.put("service", ALERT_SERVICE);
			requestObj.put("method", METHOD_GET_LAST_ALERT_TIME_STAMP);
			requestObj.put("id", "82");
			requestObj.put("params", paramObj);

			Log.d("ServerEmployeeAPI", "getLastAlertTimeStamp - requestObj - "
					+ requestObj.toString());

			String responseStr = ServiceHelper.makeServerCall(hostUrl,
					requestObj.toString(), 5);
			JSONObject responseObj = new JSONObject(responseStr);

			Log.d("ServerEmployeeAPI",
					" getLastAlertTimeStamp responseObj - "
							+ responseObj.toString());
			JSONObject result = responseObj.getJSONObject("result");
			if (result.has("timestamp"))
				timeStamp = result.getString("timestamp");

		} catch (JSONException e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}

		return timeStamp;
	}

	/**
	 * Resolves a vehicle name to its associated employee through three REST requests: the
	 * vehicle's tId, then the employee tId from the vehicle's association, then the employee
	 * record. It returns null as soon as either tId cannot be found. Otherwise it returns a list
	 * holding exactly one employee, built field by field.
	 */
	public ArrayList<GsonEmployee> getEmployeeDetails(String vehicleName) {

		try {
			// Get the vehicle Tid
			String hostUrl = ServiceHelper.getHostName("rest");
			hostUrl += GET_DEVICE_TID;
			// vehicleName is substituted into the query string exactly as given.
			hostUrl = hostUrl.replace(VEHICLE_NAME, vehicleName);
			String responseStr = ServiceHelper.makeServerCall(hostUrl, null, 1);
			JSONObject responseObj = new JSONObject(responseStr);
			JSONArray vehiclesJSA = responseObj.getJSONArray("vehicles");
			String vehicleTid = "";
			// Only the first matching vehicle is used. An empty vehicles array, or a first entry
			// without tId, leaves vehicleTid empty and ends the lookup with null.
			if (vehiclesJSA.length() > 0) {
				JSONObject vehiclesJSO = (JSONObject) vehiclesJSA.get(0);
				if (vehiclesJSO.has("tId")) {
					vehicleTid = vehiclesJSO.getString("tId");
				}
			}
			if (vehicleTid.isEmpty())
				return null;

			// Get the Employee Tid from vehicle Tid
			hostUrl = ServiceHelper.getHostName("rest");
			hostUrl += GET_EMPLOYEE_TID;
			hostUrl = hostUrl.replace(DEVICE_TID, vehicleTid);
			responseStr = ServiceHelper.makeServerCall(hostUrl, null, 1);
			responseObj = new JSONObject(responseStr);
			JSONArray associationsJSArray = responseObj
					.getJSONArray("associations");
			String employeeTid = "";
			// The employee tId sits in the first association's scdyId object. If any level of that
			// path is missing, employeeTid stays empty and the method returns null.
			if (associationsJSArray.length() > 0) {
				JSONObject assotiationsJSO = (JSONObject) associationsJSArray
						.get(0);
				if (assotiationsJSO.has("scdyId")) {
					JSONObject scdyIdJSO = assotiationsJSO
							.getJSONObject("scdyId");
					if (scdyIdJSO.has("tId")) {
						employeeTid = scdyIdJSO.getString("tId");
					}
				}

			}

			if (employeeTid.isEmpty())
				return null;
			// Get the employee details
			hostUrl = ServiceHelper.getHostName("rest");
			hostUrl += GET_EMPLOYEE_DETAILS;
			hostUrl = hostUrl.replace(EMPLOYEE_TID, employeeTid);
			responseStr = ServiceHelper.makeServerCall(hostUrl, null, 1);
			responseObj = new JSONObject(responseStr);

			// Convert the employee details to GsonEmployee
			ArrayList<GsonEmployee> employeeList = new ArrayList<>();
			GsonEmployee employee = new GsonEmployee();

			if (responseObj.has("empId")) {
				employee.setEmployeeId(responseObj.getString("empId"));
			}
			if (responseObj.has("name")) {
				employee.setDisplayName(responseObj.getString("name"));
			}

			// Fields this method does not read from the record get fixed values. Coordinates are
			// 0, orgUnitId and deviceId are -1, and the device label is the vehicle name that was
			// looked up.
			employee.setDescription(null);
			employee.setLocationAddress(null);
			employee.setLatitude(0d);
			employee.setLongitude(0d);
			employee.setOrgUnitId(-1L);
			employee.setOrgUnitName(null);
			employee.setDeviceId(-1L);
			employee.setDeviceLabel(vehicleName);

			if (responseObj.has("givenNames")) {
				employee.setFirstName(responseObj.getString("givenNames"));
			}
			if (responseObj.has("surname")) {
				employee.setLastName(responseObj.getString("surname"));
			}

			// clientId is taken only from the attributes of the first appFamily entry. If that
			// value cannot be read as an int, getInt throws and the whole lookup fails.
			if (responseObj.has("appFamily")) {
				JSONArray appFamilyArray = responseObj
						.getJSONArray("appFamily");
				if (appFamilyArray.length() > 0) {
					JSONObject appFamilyObject = appFamilyArray.getJSONObject(0);
					if (appFamilyObject.has("attributes")) {
						JSONObject attributesObject = appFamilyObject
								.getJSONObject("attributes");
						if (attributesObject.has("clientId")) {
							employee.setClientId(attributesObject
									.getInt("clientId"));
						}
					}
				}
			}
			if (responseObj.has("contacts")) {
				JSONObject contactsObject = responseObj
						.getJSONObject("contacts");
				if (contactsObject.has("phones")) {
					JSONArray phonesJSON = contactsObject
							.getJSONArray("phones");

					// Phone types business, home and mobile map to the work, home and mobile
					// numbers; other types are ignored. A later entry of the same type overwrites
					// an earlier one. An entry without type or value throws and fails the whole
					// lookup.
					for (int i = 0; i < phonesJSON.length(); ++i) {
						JSONObject phoneObj = phonesJSON.getJSONObject(i);
						String type = phoneObj.getString("type");

						if (type.equals("business")) {
							employee.setWorkPhoneNumber(phoneObj
									.getString("value"));
						} else if (type.equals("home")) {
							employee.setHomePhoneNumber(phoneObj
									.getString("value"));
						} else if (type.equals("mobile")) {
							employee.setMobilePhoneNumber(phoneObj
									.getString("value"));
						}
					}
				}
				if (contactsObject.has("emails")) {
					JSONArray emailsJSON = contactsObject
							.getJSONArray("emails");

					// Only business emails are kept, and when there are several the last one wins.
					for (int i = 0; i < emailsJSON.length(); ++i) {
						JSONObject emailObj = emailsJSON.getJSONObject(i);
						String type = emailObj.getString("type");
						if (type.equals("business")) {
							employee.setEmail(emailObj.getString("value"));
						}
					}
				}
			}
			employeeList.add(employee);
			return employeeList;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}
	}

}
