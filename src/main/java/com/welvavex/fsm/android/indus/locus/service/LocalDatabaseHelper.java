/*
 * Builds one location record per call for the tracker id given at construction and inserts it
 * through the content resolver at LocationDataProvider.CONTENT_URI. Position comes from the given
 * ArLocation when it wraps a Location. Otherwise it comes from the first last-known fix of an
 * enabled provider, or -1,-1 when there is none. Distance falls back to a per-tracker value kept
 * in the "FieldLocate" preferences. Each row also carries UTC and local timestamps and an
 * auxiliary JSON array with accuracy and connectivity entries.
 */
package com.welvavex.fsm.android.indus.locus.service;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProvider;
import com.welvavex.fsm.android.indus.locus.geomanager.ArLocation;
import com.welvavex.fsm.android.indus.locus.geomanager.VehicleState;
import com.welvavex.fsm.android.indus.locus.utils.AuxillaryInfo;
import com.welvavex.fsm.android.indus.locus.utils.SharedPreferenceHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class LocalDatabaseHelper.
 * 
 * 
 * This class is designed for all the database related operation for the Locus module
 */
@SuppressLint("SimpleDateFormat")
public class LocalDatabaseHelper {

	/** The calendar. */
	private final Calendar calendar = Calendar.getInstance();

	/** The formatter. */
	private final NumberFormat formatter = new DecimalFormat("#000.00");

	/** The Constant ISODateFormat.time format is defined. */
	private static final SimpleDateFormat ISODateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/** The Constant ISODateFormatGMT. */
	private static final SimpleDateFormat ISODateFormatGMT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	static {
		// Only this formatter is pinned to UTC; ISODateFormat keeps the device's default zone, so
		// the two texts differ by the local offset.
		ISODateFormatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/** The Tracker id. */
	private final String sTrackerID;

	/**
	 * Instantiates a new local database helper.
	 * 
	 * @param trackerID
	 *            the Tracker id
	 */
	public LocalDatabaseHelper(String trackerID) {
		super();
		this.sTrackerID = trackerID;
	}

	/**
	 * Gets the default distance.
	 * 
	 * @return the default distance
	 */
	public float getDefaultDistance() {
		Context context = ApplicationContextProvider.getContext();
		// Without an application context no preferences can be read, so the distance is 0.
		if (null == context) {
			return 0.0f;
		}
		SharedPreferenceHelper accDistanceTemplate = SharedPreferenceHelper
				.getInstance(context, "FieldLocate");
		// For tracker "7" the key is "d_7"; a missing key gives 0.
		return accDistanceTemplate.getFloat("d_" + sTrackerID, 0.0f);
	}

	/**
	 * 
	 * @param invokeCode
	 */
	public void InsertIntoLocalDatabase(int invokeCode) {
		// With no location the row uses the last-known fix and stored distance, with speed,
		// heading and stop duration 0.
		InsertIntoLocalDatabase(null, invokeCode);
	}

	/**
	 * 
	 * @param location
	 * @param invokeCode
	 */
	public void InsertIntoLocalDatabase(ArLocation location, int invokeCode) {
		String sInvokeCodeString = VehicleState
				.TranslateInvokeCode(invokeCode);
		double latitude = 0.0;
		double longitude = 0.0;
		int speed = 0;
		int heading = 0;
		float distance = 0;
		int stop_duration = 0;
		boolean hasSpeed = false;
		// The lookup covers enabled providers only and returns the first non-null fix.
		Location lastLocation = Locator.getLastKnownLocation(true);
		// Used for the accuracy value unless the given location replaces it
		Location location2 = lastLocation;
		if (null != lastLocation) {
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();
		} else {
			latitude = -1.0;
			longitude = -1.0;
		}
		distance = getDefaultDistance();
		// The given location replaces the fallbacks only when it wraps a non-null Location;
		// otherwise every fallback value stays.
		if ((null != location) && (null != location.getLocation())) {
			speed = location.getSpeed();
			heading = location.getHeading();
			distance = location.getDistance();
			stop_duration = location.getStopDuration();
			location2 = location.getLocation();
			hasSpeed = location.hasSpeed();
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		long time = System.currentTimeMillis();
		// The shared calendar is reset on each call to the current instant.
		calendar.setTimeInMillis(time);
		Date timeDate = calendar.getTime();

		String utcFormat = ISODateFormatGMT.format(timeDate);
		String formatString = ISODateFormat.format(timeDate);

		ContentValues values = new ContentValues();
		values.put("TRACKER_ID", sTrackerID);
		values.put("TIME", timeDate.getTime());
		values.put("GMTTIMETEXT", utcFormat);
		values.put("LOCALTIMETEXT", formatString);
		values.put("LATITUDE", latitude);
		values.put("LONGITUDE", longitude);
		values.put("RETRY_STATUS", 0);

		// A speed is stored only when the location reports one; otherwise 0 is written.
		if (hasSpeed) {
			values.put("SPEED", speed);
		} else {
			values.put("SPEED", 0);
		}
		values.put("HEADING", heading);
		// Float division, so a distance of 2500 is stored as 2.5.
		values.put("TOTAL_DISTANCE", distance / 1000);
		values.put("STOP_DURATION", stop_duration);
		values.put("INVOKE_CODE", invokeCode);
		values.put("INVOKE_CODE_STRING",
				sInvokeCodeString);
		try {
			Gson gson = new Gson();
			JSONArray jsonArray = AuxillaryInfo.getBasicAuxInfo();
			JSONObject jsonAux4 = new JSONObject();
			jsonAux4.put("name", "aux4");
			// Accuracy comes from the given location if used, else from the last-known fix, which
			// may be null.
			jsonAux4.put("value",
					AuxillaryInfo.getAccuracyValue(location2));
			JSONObject jsonAux5 = new JSONObject();

			// aux5 records connectivity at insert time: 1 when an internet connection is
			// available, 0 otherwise.
			if (ServiceHelper.isInternetConnectionAvailable()) {
				jsonAux5.put("name", "aux5");
				jsonAux5.put("value", 1);
			} else {
				jsonAux5.put("name", "aux5");
				jsonAux5.put("value", 0);
			}
			jsonArray.put(jsonAux4);
			jsonArray.put(jsonAux5);
			values.put("AUX_STRING",
					jsonArray.toString());
		} catch (JSONException e) {
			// On a JSON failure AUX_STRING is left out but the row is still inserted.
			e.printStackTrace();
		}
		// New rows start unsynced, with RETRY_STATUS also 0.
		values.put("SYNC_STATUS", 0);
				
		ApplicationContextProvider
				.getContext()
				.getContentResolver()
				.insert(LocationDataProvider.CONTENT_URI,values);
	}

	/**
	 * @param sTrId
	 *            the tracker id to compare
	 * @return true if it is the id of this tracker
	 */
	public boolean isCurrentTracker(String sTrId) {
		// Returns false for a null argument, since equals(null) is false.
		if (sTrackerID.equals(sTrId)) {
			return true;
		} else {
			return false;
		}
	}
}
