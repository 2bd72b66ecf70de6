package com.welvavex.fsm.fieldmaster.service.device.to;

import java.util.Date;

/**
 * A locally stored association of a driver with a vehicle; the device carries the vehicle id,
 * label, driver resource id and driver info. A null end date means the association is open.
 */
public class DeviceAssociation {

	private Device device;
	private Date associationStartDate;
	private Date associationEndDate;

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Date getAssociationStartDate() {
		return associationStartDate;
	}

	public void setAssociationStartDate(Date associationStartDate) {
		this.associationStartDate = associationStartDate;
	}

	public Date getAssociationEndDate() {
		return associationEndDate;
	}

	public void setAssociationEndDate(Date associationEndDate) {
		this.associationEndDate = associationEndDate;
	}
}
