package com.welvavex.fsm.fieldmaster.service.device;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;

import java.util.ArrayList;

/**
 * Client side of DeviceBGService. Each call runs in the background and its result is broadcast on
 * the return action with its METHOD_EXTRA id.
 */
public class DelegateDeviceAPI extends ServiceHelperBase {

	public static class BackgroundMethods {
		public static final int GET_DEVICE_DETAIL = 24;
		public static final int SET_DEVICE_TIMEZONE = 25;
		public static final int GET_NEARBY_DEVICES = 41;
		public static final int GET_DEVICE_DETAILS_BY_ID = 42;
		public static final int ASSOCIATE_DEVICE = 43;
		public static final int CHECK_DEVICE_AVAILABILITY_BY_BARCODE = 44;
		public static final int GET_DEVICES_BY_SEARCH_STRING = 46;
		public static final String LATITUDE_PARAM = "LATITUDE";
		public static final String LONGITUDE_PARAM = "LONGITUDE";
		public static final String MAX_DISTANCE_PARAM = "MAX_DISTANCE";
		public static final String DEVICE_IDS_PARAM = "DEVICE_IDS";
		public static final String SEARCH_STRING_PARAM = "SEARCH_STRING";
		public static final String EMPLOYEE_ID_PARAM = "EMPLOYEE_ID";
		public static final String DEVICE_LABEL_PARAM = "DEVICE_LABEL";
		public static final String DEVICE_ID_PARAM = "DEVICE_ID";
		public static final String RESOURCE_ID_PARAM = "RESOURCE_ID";
		public static final String ASSOCIATE_PARAM = "ASSOCIATE";
		public static final String BARCODE_FORMAT_PARAM = "BARCODE_FORMAT";
		public static final String BARCODE_PARAM = "BARCODE";
		public static final String TRACKER_ID_PARAM = "TRACKER_ID";
		public static final String CURRENT_TIMEZONE_PARAM = "CURRENT_TIMEZONE";
		public static final String NEW_TIMEZONE_PARAM = "NEW_TIMEZONE";
		public static final String DEVICE_NEARBY_LIST = "DEVICE_NEARBY_LIST";
		public static final String DEVICE_SEARCH_LIST_PARAM = "DEVICE_SEARCH_LIST_PARAM";
		public static final String DEVICE_DETAIL_LIST_PARAM = "DEVICE_DETAIL_LIST_PARAM";
		public static final String DEVICE_INFO_USING_LABEL = "DEVICE_INFO_USING_LABEL";
		public static final String RESPONSE = "RESPONSE";
		public static final String RESPONSE_DEVICE_AVAILABILITY_BARCODE = "RESPONSE_DEVICE_AVAILABILITY_BARCODE";
		/** Marks the barcode availability reply; the barcode screen tells its two replies apart by it. */
		public static final String BARCODE_REPLY_MARK = "test";
		public static final String TIMEZONE_UPDATED = "TIMEZONE_UPDATED";
	}

	public DelegateDeviceAPI(String pintentosType) {
		super(ApplicationContextProvider.getContext(), DeviceBGService.class.getName(), pintentosType);
	}

	public static DelegateDeviceAPI getInstance(String pintentosType) {
		return new DelegateDeviceAPI(pintentosType);
	}

	/**
	 * Vehicles around the location, plus the given earlier vehicles when any were found.
	 */
	public void getNearbyDeviceIds(double latitude, double longitude, int maxDistance, long[] deviceIds) {
		Bundle arguments = new Bundle();
		arguments.putDouble(BackgroundMethods.LATITUDE_PARAM, latitude);
		arguments.putDouble(BackgroundMethods.LONGITUDE_PARAM, longitude);
		arguments.putInt(BackgroundMethods.MAX_DISTANCE_PARAM, maxDistance);
		arguments.putLongArray(BackgroundMethods.DEVICE_IDS_PARAM, deviceIds);
		RunMethod(BackgroundMethods.GET_NEARBY_DEVICES, arguments);
	}

	public void getDeviceDetailBySearchString(String searchString) {
		Bundle arguments = new Bundle();
		arguments.putString(BackgroundMethods.SEARCH_STRING_PARAM, searchString);
		RunMethod(BackgroundMethods.GET_DEVICES_BY_SEARCH_STRING, arguments);
	}

	public void getDeviceDetailsById(ArrayList<String> deviceIds) {
		Bundle arguments = new Bundle();
		arguments.putStringArrayList(BackgroundMethods.DEVICE_IDS_PARAM, deviceIds);
		RunMethod(BackgroundMethods.GET_DEVICE_DETAILS_BY_ID, arguments);
	}

	/**
	 * Associates (true) or ends the association of (false) the employee with the vehicle.
	 */
	public void associateDevice(String empId, String deviceLabel, boolean isAssociate) {
		Bundle arguments = new Bundle();
		arguments.putString(BackgroundMethods.EMPLOYEE_ID_PARAM, empId);
		arguments.putString(BackgroundMethods.DEVICE_LABEL_PARAM, deviceLabel);
		arguments.putBoolean(BackgroundMethods.ASSOCIATE_PARAM, isAssociate);
		RunMethod(BackgroundMethods.ASSOCIATE_DEVICE, arguments);
	}

	public void checkDeviceAvailabilityByBarcode(String formatName, String code) {
		Bundle arguments = new Bundle();
		arguments.putString(BackgroundMethods.BARCODE_FORMAT_PARAM, formatName);
		arguments.putString(BackgroundMethods.BARCODE_PARAM, code);
		RunMethod(BackgroundMethods.CHECK_DEVICE_AVAILABILITY_BY_BARCODE, arguments);
	}

	public void getDeviceDetail(String deviceLabel, long deviceId, long resourceId) {
		Bundle arguments = new Bundle();
		arguments.putString(BackgroundMethods.DEVICE_LABEL_PARAM, deviceLabel);
		arguments.putLong(BackgroundMethods.DEVICE_ID_PARAM, deviceId);
		arguments.putLong(BackgroundMethods.RESOURCE_ID_PARAM, resourceId);
		RunMethod(BackgroundMethods.GET_DEVICE_DETAIL, arguments);
	}

	public void setDeviceTZ(String trackerId, String currentTimeZone, String newTimeZone) {
		Bundle arguments = new Bundle();
		arguments.putString(BackgroundMethods.TRACKER_ID_PARAM, trackerId);
		arguments.putString(BackgroundMethods.CURRENT_TIMEZONE_PARAM, currentTimeZone);
		arguments.putString(BackgroundMethods.NEW_TIMEZONE_PARAM, newTimeZone);
		RunMethod(BackgroundMethods.SET_DEVICE_TIMEZONE, arguments);
	}
}
