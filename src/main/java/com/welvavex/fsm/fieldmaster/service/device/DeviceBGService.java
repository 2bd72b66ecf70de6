package com.welvavex.fsm.fieldmaster.service.device;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.fsm.fieldmaster.service.device.DelegateDeviceAPI.BackgroundMethods;

/**
 * Background provider of DelegateDeviceAPI: runs the ServerDeviceAPI call of each task and writes
 * its result into the bundle. A failure is returned as the error message.
 */
public class DeviceBGService implements IServiceProvider {

	/** The association failure text the screens look for. */
	public static final String ASSOCIATION_FAILED = "association failed";

	@Override
	public String RunTask(int taskId, Bundle extras) {
		ServerDeviceAPI serverAPI = new ServerDeviceAPI();
		try {
			switch (taskId) {
			case BackgroundMethods.GET_NEARBY_DEVICES:
				extras.putParcelableArrayList(BackgroundMethods.DEVICE_NEARBY_LIST, serverAPI.getNearbyDeviceIds(
						extras.getDouble(BackgroundMethods.LATITUDE_PARAM),
						extras.getDouble(BackgroundMethods.LONGITUDE_PARAM),
						extras.getInt(BackgroundMethods.MAX_DISTANCE_PARAM),
						extras.getLongArray(BackgroundMethods.DEVICE_IDS_PARAM)));
				break;
			case BackgroundMethods.GET_DEVICES_BY_SEARCH_STRING:
				extras.putParcelableArrayList(BackgroundMethods.DEVICE_SEARCH_LIST_PARAM,
						serverAPI.getSearchDeviceIds(extras.getString(BackgroundMethods.SEARCH_STRING_PARAM)));
				break;
			case BackgroundMethods.GET_DEVICE_DETAILS_BY_ID:
				extras.putParcelableArrayList(BackgroundMethods.DEVICE_DETAIL_LIST_PARAM,
						serverAPI.getNearbyDeviceLabels(extras.getStringArrayList(BackgroundMethods.DEVICE_IDS_PARAM)));
				break;
			case BackgroundMethods.ASSOCIATE_DEVICE:
				String response = serverAPI.associateDevice(
						extras.getString(BackgroundMethods.EMPLOYEE_ID_PARAM),
						extras.getString(BackgroundMethods.DEVICE_LABEL_PARAM),
						extras.getBoolean(BackgroundMethods.ASSOCIATE_PARAM));
				extras.putString(BackgroundMethods.RESPONSE,
						ServerDeviceAPI.ASSOCIATION_STATUS_FAIL.equals(response) ? ASSOCIATION_FAILED : response);
				break;
			case BackgroundMethods.CHECK_DEVICE_AVAILABILITY_BY_BARCODE:
				extras.putString(BackgroundMethods.RESPONSE_DEVICE_AVAILABILITY_BARCODE,
						serverAPI.checkDeviceAvailabilityByBarcode(
								extras.getString(BackgroundMethods.BARCODE_FORMAT_PARAM),
								extras.getString(BackgroundMethods.BARCODE_PARAM)));
				extras.putString(BackgroundMethods.BARCODE_REPLY_MARK, "checkDeviceAvailabilityByBarcode");
				break;
			case BackgroundMethods.GET_DEVICE_DETAIL:
				extras.putParcelableArrayList(BackgroundMethods.DEVICE_INFO_USING_LABEL, serverAPI.getDeviceDetail(
						extras.getString(BackgroundMethods.DEVICE_LABEL_PARAM),
						extras.getLong(BackgroundMethods.DEVICE_ID_PARAM),
						extras.getLong(BackgroundMethods.RESOURCE_ID_PARAM)));
				break;
			case BackgroundMethods.SET_DEVICE_TIMEZONE:
				extras.putBoolean(BackgroundMethods.TIMEZONE_UPDATED, serverAPI.setDeviceTimeZone(
						extras.getString(BackgroundMethods.TRACKER_ID_PARAM),
						extras.getString(BackgroundMethods.CURRENT_TIMEZONE_PARAM),
						extras.getString(BackgroundMethods.NEW_TIMEZONE_PARAM)));
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return null;
	}
}
