/*
 * Loads employee data from a resource management JSON service and a REST metrics endpoint:
 * employee lists, nearest employees, per-resource details, today's work shifts and absences, and
 * driver safety metrics. Each JSON call builds a body of service, method, id and params, sends it
 * through ServiceHelper.makeServerCall to a URL built from ServiceHelper.getHostName, and reads
 * the result member of the reply. The two list methods first fetch only resource ids, then pass
 * them to getEmployeeDetails for full records, and finally drop the signed-in employee stored in
 * obscured shared preferences. Shift and absence replies are folded into maps keyed by resource
 * id, with the absence window taken from the static UTC day helpers. The two date formatter fields
 * are instance state shared by all calls on one object.
 */
package com.welvavex.fsm.fieldmaster.service.employee;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AndroidException;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonAbsenceDefinition;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonEmployeeMetrics;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonWorkshiftDefinition;
import com.welvavex.fsm.fieldmaster.service.employee.to.AbsenceDefinition;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.employee.to.WorkShiftDefinition;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request method resolves its host through ServiceHelper.getHostName at the moment it runs,
 * passing "json" for the resource management calls and "rest" for driver safety metrics.
 */
public class ServerEmployeeAPI implements EmployeeAPI {
	/**
	 * Service name placed in the "service" field of every JSON request body; the URL constants
	 * below also contain this path, so the two must change together.
	 */
	private static final String RESOURCE_MANAGEMENT_JSON_SERVICE = "/ResourceManagementJSONService";
	private static final String METHOD_GET_RESOURCE_IDENTITIES = "getResourceIdentities";
	/**
	 * Shared by getEmployeeList and getClosestEmployeeList; the params each one sends decide
	 * whether ids come back sorted by display name or by distance.
	 */
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_IDENTITIES = "/apps/uiservice/ResourceManagementJSONService/getResourceIdentities";
	private static final String URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_DETAILS = "/apps/uiservice/ResourceManagementJSONService/getResourceDetails";
	private static final String URL_RESOURCE_MANAGEMENT_WORKING_HOURS_EVENT_URL = "/apps/uiservice/ResourceManagementJSONService/getWorkingHoursForADay";
	private static final String URL_RESOURCE_MANAGEMENT_ABSENT_EVENT_URL = "/apps/uiservice/ResourceManagementJSONService/getAbsence";

	/**
	 * Queried with URL parameters on the "rest" host rather than with a JSON body on the "json"
	 * host.
	 */
	private static final String URL_DRIVERSAFETY_URL = "/wsapi/v3/employees/metrics";

	/**
	 * Miles per kilometre: multiplying a kilometre value by it gives miles, e.g. 10 km × 0.621371
	 * = 6.21371 miles.
	 */
	public static double MILES_IN_KM = .621371;

	/**
	 * Date-only pattern for the effectiveDate of the work shift request; it formats in the
	 * device's default time zone, unlike the UTC day bounds used for absences.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Formats both ends of the driver safety date range; the Z is quoted literal text appended to
	 * every value, not derived from the Date.
	 */
	SimpleDateFormat outFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");

	@Override
	public ArrayList<Employee> getEmployeeList() {
		String serviceURL = ServiceHelper.getHostName("json")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_IDENTITIES;
		long[] resourceIdArray;
		JSONObject requestObj, paramsObj;
		requestObj = new JSONObject();
		paramsObj = new JSONObject();

		try {
			// Asks for at most 400 identities starting at row 1, sorted ascending by display name,
			// so employees past the 400th are not returned.
			paramsObj.put("sortType", "asc");
			JSONArray sortFields = new JSONArray();
			sortFields.put("displayName");
			paramsObj.put("sortFields", sortFields);
			paramsObj.put("startRange", 1);
			paramsObj.put("maxRows", 400);

			// Envelope shape used by every JSON-service call in this class: service, method, id
			// and params.
			requestObj.put("service", RESOURCE_MANAGEMENT_JSON_SERVICE);
			requestObj.put("method", METHOD_GET_RESOURCE_IDENTITIES);
			requestObj.put("id", "1");
			requestObj.put("params", paramsObj);
			Log.d("ServerEmployeeAPI", "getEmployeeDetails - requestObj - "
					+ requestObj.toString());
			String serverResponse = ServiceHelper.makeServerCall(serviceURL,
					requestObj.toString(), 5);
			JSONObject responseObj = new JSONObject(serverResponse);

			Log.d("ServerEmployeeAPI", " getEmployeeDetails responseObj - "
					+ responseObj.toString());

			// getJSONObject and getJSONArray throw JSONException when the key is missing or of
			// another type, so a reply without result ends in ERR_SYSTEM_RETRY.
			JSONObject result = responseObj.getJSONObject("result");
			JSONArray resourceList = result.getJSONArray("resourceList");
			Log.d("ServerEmployeeAPI", "resourceIds - " + resourceList);
			// Ids are copied in server order into the long array that getEmployeeDetails expects.
			resourceIdArray = new long[resourceList.length()];
			for (int i = 0; i < resourceList.length(); i++) {
				resourceIdArray[i] = resourceList.getLong(i);
			}

			Log.d("ServerEmployeeAPI", "resourceIdArray - " + resourceIdArray);

			// Second round trip that fetches details for all ids in one request.
			ArrayList<Employee> employeeList = getEmployeeDetails(resourceIdArray);

			// The signed-in employee is not listed
			SharedPreferences sharedPrefs = new ObscuredSharedPreferences(
					ApplicationContextProvider.getContext(),
					PreferenceManager
							.getDefaultSharedPreferences(ApplicationContextProvider
									.getContext()));
			// The signed-in employee is kept as Gson JSON under "Employee"; when nothing is
			// stored, the empty default makes Gson return null, and remove(null) then removes
			// nothing because deserialize never adds null entries.
			String jsonEmployee = sharedPrefs.getString("Employee", "");
			Employee currentEmployee = new Gson().fromJson(jsonEmployee,
					Employee.class);
			// ArrayList.remove(Object) matches through Employee.equals and removes only the first
			// equal element.
			employeeList.remove(currentEmployee);
			Log.d("ServerEmployeeAPI",
					"getEmployeeList - employeeList " + employeeList.toString());

			return employeeList;
		} catch (JSONException e) {

			e.printStackTrace();
			// Both handlers end the same way: any failure, network or parsing, becomes an
			// unchecked AndroidRuntimeException with message ERR_SYSTEM_RETRY, and the caller
			// never receives a partial list.
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");

		} catch (Exception e) {

			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}
	}

	@Override
	public ArrayList<Employee> getClosestEmployeeList(double centroidLatitude,
			double centroidLongitude, int maxdistance,
			boolean useRoadDistance, int distanceUnit) {
		String serviceURL = ServiceHelper.getHostName("json")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_IDENTITIES;
		JSONObject requestObj, paramsObj, latLonCentroidObj, searchFieldsObj;
		requestObj = new JSONObject();
		paramsObj = new JSONObject();
		searchFieldsObj = new JSONObject();
		latLonCentroidObj = new JSONObject();

		try {
			// Search centre, radius and unit travel as latLonCentroid inside searchFields;
			// distanceUnit and maxdistance are sent exactly as passed.
			latLonCentroidObj.put("latitude", centroidLatitude);
			latLonCentroidObj.put("longitude", centroidLongitude);
			latLonCentroidObj.put("maxdistance", maxdistance);
			latLonCentroidObj.put("units", distanceUnit);
			searchFieldsObj.put("latLonCentroid", latLonCentroidObj);

			// A road distance request asks for only 6 rows, against 200 when results are simply
			// ordered by distance.
			if (useRoadDistance) {
				paramsObj.put("maxRows", 6);
			} else {
				paramsObj.put("maxRows", 200);
			}
			paramsObj.put("sortType", "asc");
			JSONArray sortFields = new JSONArray();
			sortFields.put("distance");
			paramsObj.put("sortFields", sortFields);
			paramsObj.put("startRange", 1);
			paramsObj.put("searchFields", searchFieldsObj);
			if (useRoadDistance) {
				// The flag is added only when true, so a plain distance request carries no
				// roadDistance key at all.
				paramsObj.put("roadDistance", useRoadDistance);
			}

			requestObj.put("service", RESOURCE_MANAGEMENT_JSON_SERVICE);
			requestObj.put("method", METHOD_GET_RESOURCE_IDENTITIES);
			requestObj.put("id", "1");
			requestObj.put("params", paramsObj);
			Log.d("ServerEmployeeAPI", "getEmployeeDetails - requestObj - "
					+ requestObj.toString());
			
			String serverResponse = ServiceHelper.makeServerCall(serviceURL,
					requestObj.toString(), 5);
			JSONObject responseObj = new JSONObject(serverResponse);

			Log.d("ServerEmployeeAPI", " getEmployeeDetails responseObj - "
					+ responseObj.toString());

			JSONObject result = null;
			 // A missing result becomes a checked AndroidException, which the outer catch of
			 // Exception turns into ERR_SYSTEM_RETRY like any other failure.
			 try {
			 result = responseObj.getJSONObject("result");
			 } catch (Exception e) {
			 throw new AndroidException("Something went wrong. Try again..");
			 }
			
			Log.d("ServerEmployeeAPI", "result - " + result);
			// Road distances are only present when they were requested
			JSONArray distance = null;
			// roadDistance is optional: when it is absent, the fact is logged and distance stays
			// null, which skips all road distance handling below.
			try {
				distance = result.getJSONArray("roadDistance");
			} catch (JSONException e) {
				Log.d("library", "Road distance Parsing not available");
			}
			JSONArray resourceList = result.getJSONArray("resourceList");
			Log.d("ServerEmployeeAPI", "resourceIds - " + resourceList);
			Log.d("ServerEmployeeAPI", "distance - " + distance);
			// employeeMap links each resource id to its road distance so that values can be
			// reattached after the details call.
			long empArray[] = new long[resourceList.length()];
			Map<Long, Double> employeeMap = new HashMap<Long, Double>();
			// distance is read at the same index as resourceList, so the two arrays must be
			// aligned and distance at least as long; a shorter one makes getDouble throw and ends
			// in ERR_SYSTEM_RETRY. Example: ids [7, 9] with roadDistance [1.5, 3.2] map 7 to 1.5
			// and 9 to 3.2.
			for (int i = 0; i < resourceList.length(); i++) {
				empArray[i] = resourceList.getLong(i);
				if (distance != null) {
					employeeMap.put(resourceList.getLong(i),
							distance.getDouble(i));
				}
			}

			Log.d("ServerEmployeeAPI", "resourceIdArray - " + empArray);
			Log.d("ServerEmployeeAPI", "employeeMap - " + employeeMap);

			ArrayList<Employee> employeeList = getEmployeeDetails(empArray);
			Log.d("ServerEmployeeAPI", "employeeList - " + employeeList + " - "
					+ employeeList.size());

			SharedPreferences sharedPrefs = new ObscuredSharedPreferences(
					ApplicationContextProvider.getContext(),
					PreferenceManager
							.getDefaultSharedPreferences(ApplicationContextProvider
									.getContext()));
			String jsonEmployee = sharedPrefs.getString("Employee", "");
			Employee currentEmployee = new Gson().fromJson(jsonEmployee,
					Employee.class);
			// Removal happens before distances are assigned, so the signed-in employee is never
			// given one.
			employeeList.remove(currentEmployee);

			// Matching by resource id keeps each distance with its employee whatever order
			// getEmployeeDetails returns.
			if (distance != null) {
				for (Employee employee : employeeList) {
					employee.setRoadDistance(employeeMap.get(employee
							.getResourceId()));
				}
			}

			Log.d("ServerEmployeeAPI",
					"getClosestEmployeeList - employeeList "
							+ employeeList.toString());
			// Sorting runs whether or not road distances came back; the ordering rules are those
			// of Employee.getRoadDistanceComparator.
			Collections.sort(employeeList, Employee.getRoadDistanceComparator());
			Log.d("ServerEmployeeAPI",
					"after comparator getClosestEmployeeList - employeeList "
							+ employeeList.toString());
			return employeeList;
		} catch (JSONException e) {

			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");

		} catch (Exception e) {

			e.printStackTrace();
			throw new AndroidRuntimeException("ERR_SYSTEM_RETRY");
		}
	}

	@Override
	public ArrayList<Employee> getEmployeeDetails(long[] ids) throws Exception {
		String serviceURL = ServiceHelper.getHostName("json")
				+ URL_RESOURCE_MANAGEMENT_JSON_SERVICE_GET_RESOURCE_DETAILS;

		JSONArray resourceIdArray, paramArray;
		JSONObject requestObj, paramsObj;
		// Null or empty input returns an empty list without a server call, which covers an
		// identity query that returned no rows.
		if (ids == null || ids.length == 0)
			return new ArrayList<Employee>();

		requestObj = new JSONObject();
		paramsObj = new JSONObject();
		resourceIdArray = new JSONArray();
		paramArray = new JSONArray();
		for (long id : ids)
			resourceIdArray.put(id);
		// Properties lists the per-resource fields requested from the server; deserialize reads
		// its values from the GsonEmployee objects built from these fields.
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
		paramArray.put("mileage");
		paramArray.put("fieldDeviceType");
		paramArray.put("displayName");
		paramArray.put("workingStatus");
		paramArray.put("orgUnitId");
		paramArray.put("timeZoneName");
		Log.d("ServerEmployeeAPI", "resourceIdArray - " + resourceIdArray
				+ ", paramArray - " + paramArray);

		paramsObj.put("resourceIds", resourceIdArray);
		paramsObj.put("properties", paramArray);

		requestObj.put("service", RESOURCE_MANAGEMENT_JSON_SERVICE);
		requestObj.put("method", "getResourceDetails");
		requestObj.put("id", "1");
		requestObj.put("params", paramsObj);

		Log.d("ServerEmployeeAPI", "getEmployeeDetails - requestObj - "
				+ requestObj.toString());

		String responseStr = ServiceHelper.makeServerCall(serviceURL,
				requestObj.toString(), 5);
		JSONObject responseObj = new JSONObject(responseStr);

		Log.d("ServerEmployeeAPI", " getEmployeeDetails responseObj - "
				+ responseObj.toString());

		Log.d("INDUS", "ServerEmployeeAPI.getEmployeeDetails::responseStr = ["
				+ responseStr + "]");

		// Here result is an array with one object per resource, not the object holding
		// resourceList that the identity call returns.
		JSONArray result = responseObj.getJSONArray("result");

		Gson gson = new Gson();
		// The array is serialized again and fed to Gson through a lenient JsonReader, which
		// accepts some loosely formed JSON that strict parsing would reject.
		JsonReader reader = new JsonReader(new StringReader(result.toString()));
		reader.setLenient(true);

		// The anonymous TypeToken subclass keeps the generic List<GsonEmployee> type at runtime so
		// that Gson builds GsonEmployee elements rather than plain maps.
		Type listType = new TypeToken<List<GsonEmployee>>() {
		}.getType();
		ArrayList<GsonEmployee> employeeArr = gson.fromJson(reader, listType);

		Log.d("ServerEmployeeAPI", "getEmployeeDetails - "
				+ employeeArr.toString());
		// Checked exceptions from this method reach the caller; both list methods catch them and
		// rethrow ERR_SYSTEM_RETRY.
		return employeeArr != null ? deserialize(employeeArr) : null;
	}

	/**
	 * Fetches driver safety metrics for one employee over a date range; every failure is printed
	 * and swallowed, so a null result means either no data or an error, and callers cannot tell
	 * which.
	 */
	public GsonEmployeeMetrics getDriverSafetyData(String empId, Date startDate,
			Date endDate) {

		String serviceURL = ServiceHelper.getHostName("rest")
				+ URL_DRIVERSAFETY_URL;

		String startDtGmt = outFormatter.format(startDate);
		String endDtGmt = outFormatter.format(endDate);
		System.out.println("startDtGMT - " + startDtGmt);
		System.out.println("endDtGMT - " + endDtGmt);

		// The range travels as start/end in dtRange and the employee as empId, e.g.
		// dtRange=<start>/<end>&empId=<id>.
		String getURL = serviceURL + "?dtRange=" + startDtGmt + "/" + endDtGmt
				+ "&empId=" + empId;
		GsonEmployeeMetrics gsonEmployeMetric = null;
		try {
			// No request body is sent; the URL carries every parameter.
			String serverResponse = ServiceHelper.makeServerCall(getURL, null,
					1);
			JSONObject responseObj = new JSONObject(serverResponse);

			System.out.println("responseObj for endDtGMT - " + responseObj
					+ " , " + endDate);
			JSONArray employeeListJSONArray = responseObj
					.getJSONArray("employees");
			System.out.println("employeeListJSONArray - "
					+ employeeListJSONArray);
			Gson gson = new Gson();
			JsonReader reader = new JsonReader(new StringReader(
					employeeListJSONArray.toString()));
			reader.setLenient(true);

			Type listType = new TypeToken<List<GsonEmployeeMetrics>>() {
			}.getType();
			ArrayList<GsonEmployeeMetrics> gsonEmployeeDetailsList = gson
					.fromJson(reader, listType);

			// Only the first entry of employees is kept; an empty array, or a null result from
			// Gson, leaves the return value null.
			if (gsonEmployeeDetailsList != null
					&& gsonEmployeeDetailsList.size() > 0) {
				gsonEmployeMetric = gsonEmployeeDetailsList.get(0);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		} catch (ParseException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return gsonEmployeMetric;
	}

	@Override
	public HashMap<Long, WorkShiftDefinition> getEmployeeWorkShiftDetails(
			long[] empArray) throws Exception {
		String serviceURL = ServiceHelper.getHostName("json")
				+ URL_RESOURCE_MANAGEMENT_WORKING_HOURS_EVENT_URL;
		JSONArray resourceIdArray, paramArray;
		JSONObject requestObj, paramsObj;

		// Empty input returns an empty map with no server call.
		if (empArray == null || empArray.length == 0)
			return new HashMap<>();

		requestObj = new JSONObject();
		paramsObj = new JSONObject();
		resourceIdArray = new JSONArray();
		paramArray = new JSONArray();
		for (long id : empArray) {
			resourceIdArray.put(id);
		}
		JSONArray resourceIdsArray = new JSONArray();
		// effectiveDate is today's date formatted as year-month-day, so the reply describes
		// working hours for the current day only.
		java.util.Date today = new java.util.Date();

		System.out.println(dateFormat.format(today));

		paramsObj.put("effectiveDate", dateFormat.format(today));

		for (long id : empArray) {
			resourceIdsArray.put(id);
		}
		paramsObj.put("resourceIds", resourceIdsArray);
		Log.d("ServerEmployeeAPI", "resourceIdArray - " + resourceIdArray
				+ ", paramArray - " + paramArray);

		// This put replaces the resourceIds set just above with resourceIdArray, which holds the
		// same ids in the same order.
		paramsObj.put("resourceIds", resourceIdArray);

		requestObj.put("service", RESOURCE_MANAGEMENT_JSON_SERVICE);
		requestObj.put("method", "getWorkingHoursForADay");
		requestObj.put("id", "113");
		requestObj.put("params", paramsObj);

		Log.d("ServerEmployeeAPI", "getEmployeeWorkShiftDetails - requestObj - "
				+ requestObj.toString());

		String responseStr = ServiceHelper.makeServerCall(serviceURL,
				requestObj.toString(), 5);

		new JSONObject(responseStr);
		Log.d("INDUS",
				"ServerEmployeeAPI.getEmployeeWorkShiftDetails::requestObj = ["
						+ requestObj + "]");
		Log.d("INDUS",
				"ServerEmployeeAPI.getEmployeeWorkShiftDetails::responseStr = ["
						+ responseStr + "]");
		JSONObject responseObj = new JSONObject(responseStr);

		Log.d("ServerEmployeeAPI",
				" getEmployeeWorkShiftDetails responseObj - "
						+ responseObj.toString());

		// Result must be an array of shift objects; it is folded into a map keyed by resource id.
		JSONArray result = responseObj.getJSONArray("result");
		if (result == null)
			return new HashMap<>();

		Gson gson = new Gson();
		JsonReader reader = new JsonReader(new StringReader(result.toString()));
		reader.setLenient(true);

		Type listType = new TypeToken<List<GsonWorkshiftDefinition>>() {
		}.getType();
		ArrayList<GsonWorkshiftDefinition> workshiftArr = gson.fromJson(reader,
				listType);

		Log.d("ServerEmployeeAPI", "getEmployeeWorkShiftDetails - requestObj - "
				+ workshiftArr.toString());
		// The work shift overload of deserialize is chosen here by the element type of the list.
		return workshiftArr != null ? deserialize(workshiftArr) : null;

	}

	@Override
	public HashMap<Long, AbsenceDefinition> getEmployeeAbsenceDetails(
			long[] empArray) throws Exception {
		String serviceURL = ServiceHelper.getHostName("json")
				+ URL_RESOURCE_MANAGEMENT_ABSENT_EVENT_URL;
		JSONArray resourceIdArray, paramArray;
		JSONObject requestObj, paramsObj;

		if (empArray == null || empArray.length == 0)
			return new HashMap<>();

		requestObj = new JSONObject();
		paramsObj = new JSONObject();
		resourceIdArray = new JSONArray();
		paramArray = new JSONArray();
		for (long id : empArray) {
			resourceIdArray.put(id);
		}
		JSONArray resourceIdsArray = new JSONArray();
		// The absence window is the current UTC day in epoch minutes, from start up to start plus
		// 1440.
		long dayStartEpochMins = getDayStartEpochMins();
		long dayFinishEpochMins = getDayFinishEpochMins();
		// Minutes are scaled back to milliseconds only to print readable Dates; the request itself
		// carries the minute values.
		Date dayStart = new Date(dayStartEpochMins * 1000 * 60);
		Date dayFinish = new Date(dayFinishEpochMins * 1000 * 60);

		System.out.println("dayStartEpochMins" + dayStartEpochMins);
		System.out.println("dayFinishEpochMins" + dayFinishEpochMins);
		System.out.println("dayStart" + dayStart);
		System.out.println("dayFinish" + dayFinish);

		paramsObj.put("from", dayStartEpochMins);
		paramsObj.put("to", dayFinishEpochMins);
		for (long id : empArray) {
			resourceIdsArray.put(id);
		}
		paramsObj.put("resourceIds", resourceIdsArray);
		// params is placed in requestObj early so the log below can show it; it is put again
		// later, and because it is the same object, later changes such as resourceIds at the next
		// put also appear in the final body.
		requestObj.put("params", paramsObj);
		Log.d("INDUS",
				"ServerEmployeeAPI.getEmployeeAbsenceDetails::requestObj = ["
						+ requestObj + "]");
		Log.d("ServerEmployeeAPI", "resourceIdArray - " + resourceIdArray
				+ ", paramArray - " + paramsObj);

		paramsObj.put("resourceIds", resourceIdArray);

		requestObj.put("service", RESOURCE_MANAGEMENT_JSON_SERVICE);
		requestObj.put("method", "getAbsence");
		requestObj.put("id", "1");
		requestObj.put("params", paramsObj);

		Log.d("ServerEmployeeAPI", "getEmployeeWorkShiftDetails - requestObj - "
				+ requestObj.toString());

		String responseStr = ServiceHelper.makeServerCall(serviceURL,
				requestObj.toString(), 5);

		new JSONObject(responseStr);
		Log.d("INDUS",
				"ServerEmployeeAPI.getEmployeeAbsenseDetails::requestObj = ["
						+ requestObj + "]");
		Log.d("INDUS",
				"ServerEmployeeAPI.getEmployeeAbsenseDetails::responseStr = ["
						+ responseStr + "]");
		JSONObject responseObj = new JSONObject(responseStr);

		Log.d("ServerEmployeeAPI",
				" getEmployeeWorkShiftDetails responseObj - "
						+ responseObj.toString());

		JSONArray result = responseObj.getJSONArray("result");
		if (result == null)
			return new HashMap<>();
		Gson gson = new Gson();
		JsonReader reader = new JsonReader(new StringReader(result.toString()));
		reader.setLenient(true);

		Type listType = new TypeToken<List<GsonAbsenceDefinition>>() {
		}.getType();
		ArrayList<GsonAbsenceDefinition> absenceArr = gson.fromJson(reader,
				listType);

		Log.d("ServerEmployeeAPI", "getEmployeeWorkShiftDetails - requestObj - "
				+ absenceArr.toString());
		// Absences are folded into a map by deserializeAbsence.
		return absenceArr != null ? deserializeAbsence(absenceArr) : null;
	}

	/**
	 * Minutes since the epoch at the start of the current UTC day; integer division drops any
	 * leftover seconds and milliseconds, e.g. 86,400,000 ms / 60000 = 1440.
	 */
	public static long getDayStartEpochMins() {
		Calendar dayStartCalendar = getDayStartCalendar();
		return dayStartCalendar.getTimeInMillis() / 60000L;
	}

	/**
	 * Adds one calendar day to the same UTC start; because UTC has no daylight-saving shifts, the
	 * result is always start plus 1440, e.g. 1440 becomes 2880.
	 */
	public static long getDayFinishEpochMins() {
		Calendar dayFinish = getDayStartCalendar();
		dayFinish.add(Calendar.DATE, 1);
		return dayFinish.getTimeInMillis() / 60000L;

	}

	// Start of the current day in UTC
	public static Calendar getDayStartCalendar() {
		// getInstance starts from the current moment; after switching to UTC the day fields are
		// read in UTC, so the date kept is today's UTC date, which can differ from the device's
		// local date.
		Calendar startDayCalendar = Calendar.getInstance();
		startDayCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Only hour, minute and second are zeroed; the current milliseconds remain, and the
		// epoch-minute helpers discard them when dividing.
		startDayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startDayCalendar.set(Calendar.MINUTE, 0);
		startDayCalendar.set(Calendar.SECOND, 0);
		return startDayCalendar;
	}

	/**
	 * Turns absence records into a map keyed by resource id; when one resource has several
	 * absences, each put replaces the earlier one, so only the last in response order remains.
	 */
	private HashMap<Long, AbsenceDefinition> deserializeAbsence(
			ArrayList<GsonAbsenceDefinition> absentEvents) {
		HashMap<Long, AbsenceDefinition> res = new HashMap<>();
		for (GsonAbsenceDefinition absenceEvent : absentEvents) {
			AbsenceDefinition absence = new AbsenceDefinition();
			long resourceId = absenceEvent.getResourceId();
			absence.setResourceId(resourceId);

			absence.setStartTime(absenceEvent.getFrom());
			absence.setEndTime(absenceEvent.getTo());
			res.put(resourceId, absence);
		}
		return res;
	}

	/**
	 * Same keyed mapping for work shifts: start and end are copied per resource, and a later
	 * duplicate resource id overwrites an earlier one.
	 */
	private HashMap<Long, WorkShiftDefinition> deserialize(
			ArrayList<GsonWorkshiftDefinition> workshiftArr) {
		HashMap<Long, WorkShiftDefinition> res = new HashMap<>();
		for (GsonWorkshiftDefinition workshift : workshiftArr) {
			WorkShiftDefinition wkif = new WorkShiftDefinition();
			long resourceId = workshift.getResourceId();
			wkif.setResourceId(resourceId);

			wkif.setStartDateTime(workshift.getStartDateTime());
			wkif.setEndDateTime(workshift.getEndDateTime());
			res.put(resourceId, wkif);
		}
		return res;

	}

	/**
	 * Copies selected GsonEmployee fields into new Employee objects, keeping the response order.
	 */
	private ArrayList<Employee> deserialize(List<GsonEmployee> data) {
		ArrayList<Employee> res = new ArrayList<>();
		for (GsonEmployee gsonEmployee : data) {
			Employee employee = new Employee();
			employee.setResourceId(gsonEmployee.getResourceId());

			employee.setFirstName(gsonEmployee.getFirstName());
			employee.setLastName(gsonEmployee.getLastName());
			employee.setLatitude(gsonEmployee.getLatitude());
			employee.setLongitude(gsonEmployee.getLongitude());
			// The address passes through ServiceHelper.capitalizeFirstLetters, as the display name
			// does below.
			employee.setLocationAddress(ServiceHelper
					.capitalizeFirstLetters(gsonEmployee.getLocationAddress()));
			employee.setDeviceLabel(gsonEmployee.getDeviceLabel());
			employee.setMileage(gsonEmployee.getMileage());
			employee.setOrgUnitId(gsonEmployee.getOrgUnitId());
			employee.setTimezoneName(gsonEmployee.getTimezoneName());

			// An empty or missing display name falls back to first and last name joined by a
			// space, e.g. "Ann" and "Lee" give "Ann Lee", before capitalization is applied.
			String displayName = gsonEmployee.getDisplayName();
			if (displayName == null || displayName.length() == 0)
				displayName = employee.getFirstName() + " "
						+ employee.getLastName();

			if (displayName != null)
				displayName = ServiceHelper
						.capitalizeFirstLetters(displayName);

			employee.setDisplayName(displayName);

			// Only the mobile number becomes the employee's phone number.
			employee.setPhoneNumber(gsonEmployee.getMobilePhoneNumber());
			employee.setEmailId(gsonEmployee.getEmail());
			employee.setClientId(gsonEmployee.getClientId());
			employee.setDeviceId(gsonEmployee.getDeviceId());
			employee.setEmployeeId(gsonEmployee.getEmployeeId());
			employee.setWorkingStatus(gsonEmployee.getWorkingStatus());

			res.add(employee);
		}
		Log.d("ServerEmployeeAPI", "deserialize - employeeList "
				+ res.toString());
		return res;
	}

	/**
	 * Returns a fixed JSON text shaped like the reply getDriverSafetyData reads: an employees
	 * array whose entry holds metrics.driverSafety with dated detail records and a summary of
	 * counts and scores. Nothing is fetched or computed.
	 */
	public String getData() {
		return "{\n" + "    \"employees\": [\n" + "        {\n"
				+ "            \"tId\": \"547d6db7a8c7d28925d85251\",\n"
				+ "            \"name\": \"ALPHA, AAB\",\n"
				+ "            \"surname\": \"ALPHA\",\n"
				+ "            \"givenName\": \"CAAB\",\n"
				+ "            \"empId\": \"CRAAB01\",\n"
				+ "            \"metrics\": {\n"
				+ "                \"driverSafety\": {\n"
				+ "                    \"detail\": [\n"
				+ "                        {\n"
				+ "                            \"uptdDt\": \"2016-01-24T00:00:00Z\",\n"
				+ "                            \"fields\": {\n"
				+ "                                \"spdScore\": 84,\n"
				+ "                                \"distance\": 124.58469,\n"
				+ "                                \"totalScore\": 75.23,\n"
				+ "                                \"turnScore\": 74,\n"
				+ "                                \"accelScore\": 75,\n"
				+ "                                \"brkScore\": 65\n"
				+ "                            }\n"
				+ "                        },\n"
				+ "                        {\n"
				+ "                            \"uptdDt\": \"2013-05-02T00:00:00Z\",\n"
				+ "                            \"fields\": {\n"
				+ "                                \"spdScore\": 46,\n"
				+ "                                \"distance\": 112.3437,\n"
				+ "                                \"totalScore\": 83.47,\n"
				+ "                                \"turnScore\": 63,\n"
				+ "                                \"accelScore\": 65,\n"
				+ "                                \"brkScore\": 46\n"
				+ "                            }\n"
				+ "                        },\n"
				+ "                        {\n"
				+ "                            \"uptdDt\": \"2013-05-03T00:00:00Z\",\n"
				+ "                            \"fields\": {\n"
				+ "                                \"spdScore\": 55,\n"
				+ "                                \"distance\": 149.50162,\n"
				+ "                                \"totalScore\": 58.62,\n"
				+ "                                \"turnScore\": 75,\n"
				+ "                                \"accelScore\": 82,\n"
				+ "                                \"brkScore\": 58\n"
				+ "                            }\n"
				+ "                        },\n"
				+ "                        {\n"
				+ "                            \"uptdDt\": \"2013-05-05T00:00:00Z\",\n"
				+ "                            \"fields\": {\n"
				+ "                                \"spdScore\": 68,\n"
				+ "                                \"distance\": 102.33964,\n"
				+ "                                \"totalScore\": 82.56,\n"
				+ "                                \"turnScore\": 58,\n"
				+ "                                \"accelScore\": 46,\n"
				+ "                                \"brkScore\": 64\n"
				+ "                            }\n"
				+ "                        },\n"
				+ "                        {\n"
				+ "                            \"uptdDt\": \"2013-05-06T00:00:00Z\",\n"
				+ "                            \"fields\": {\n"
				+ "                                \"spdScore\": 73,\n"
				+ "                                \"distance\": 79.783905,\n"
				+ "                                \"totalScore\": 63.72,\n"
				+ "                                \"turnScore\": 42,\n"
				+ "                                \"accelScore\": 58,\n"
				+ "                                \"brkScore\": 73\n"
				+ "                            }\n"
				+ "                        },\n"
				+ "                        {\n"
				+ "                            \"uptdDt\": \"2013-05-07T00:00:00Z\",\n"
				+ "                            \"fields\": {\n"
				+ "                                \"spdScore\": 52,\n"
				+ "                                \"distance\": 115.07772,\n"
				+ "                                \"totalScore\": 72.57,\n"
				+ "                                \"turnScore\": 52,\n"
				+ "                                \"accelScore\": 66,\n"
				+ "                                \"brkScore\": 61\n"
				+ "                            }\n"
				+ "                        }\n" + "                    ],\n"
				+ "                    \"summary\": {\n"
				+ "                        \"fields\": {\n"
				+ "                            \"teamName\": \"Central AAB Supervisor\",\n"
				+ "                            \"totalScore\": 72.89564,\n"
				+ "                            \"turnHarCount\": 2,\n"
				+ "                            \"turnModCount\": 49,\n"
				+ "                            \"turnAcptCount\": 49,\n"
				+ "                            \"brkHarCount\": 96,\n"
				+ "                            \"brkModCount\": 2,\n"
				+ "                            \"brkAcptCount\": 2,\n"
				+ "                            \"spdHarCount\": 48,\n"
				+ "                            \"spdModCount\": 48,\n"
				+ "                            \"spdAcptCount\": 4,\n"
				+ "                            \"accelHarCount\": 1,\n"
				+ "                            \"accelModCount\": 1,\n"
				+ "                            \"accelAcptCount\": 98,\n"
				+ "                            \"teamPsn\": 2,\n"
				+ "                            \"teamSize\": 256,\n"
				+ "                            \"distance\": 683.6313,\n"
				+ "                            \"teamScore\": 554.1673\n"
				+ "                        }\n" + "                    }\n"
				+ "                }\n" + "            },\n"
				+ "            \"uid\": {\n"
				+ "                \"emailAdrs\": \"driver@sample.example\"\n"
				+ "            }\n" + "        }\n" + "    ]\n" + "}";
	}
}
