package com.welvavex.fsm.fieldmaster.service.device.to;

/**
 * An organization unit whose vehicles are searched; a device group id of 0 or less means none.
 */
public class Organization {

	private long deviceGroupId;

	public long getDeviceGroupId() {
		return deviceGroupId;
	}

	public void setDeviceGroupId(long deviceGroupId) {
		this.deviceGroupId = deviceGroupId;
	}
}
