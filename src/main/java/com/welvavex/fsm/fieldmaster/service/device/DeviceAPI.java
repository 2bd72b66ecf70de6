package com.welvavex.fsm.fieldmaster.service.device;

import com.welvavex.fsm.fieldmaster.service.device.to.Device;
import com.welvavex.fsm.fieldmaster.service.device.to.Organization;

import java.util.ArrayList;

/**
 * Vehicle (device) lookups and updates; ServerDeviceAPI implements them with server calls.
 */
public interface DeviceAPI {

	ArrayList<Device> getDeviceDetail(String deviceLabel, long deviceId, long timeStamp) throws Exception;

	String checkDeviceAvailabilityByBarcode(String barcode, String organizationId);

	ArrayList<Device> getNearbyDeviceIds(double latitude, double longitude, int maxDistance, long[] backendIds);

	ArrayList<Device> getDevices(double latitude, double longitude, int maxDistance, ArrayList<Organization> backendIds);

	ArrayList<Device> getSearchDeviceIds(String searchString);

	ArrayList<Device> getNearbyDeviceLabels(ArrayList<String> deviceIdList);

	String associateDevice(String empId, String deviceLabel, boolean isAssociate);

	boolean setDeviceTimeZone(String deviceId, String timeZoneId, String dstOffSet) throws Exception;
}
