/*
 * Holds one employee record parsed by Gson. It has only getters, so every value comes from the
 * JSON, and a key missing from the response leaves its field at null or 0.
 */
package com.welvavex.fsm.fieldmaster.service.employee;

/**
 * Gson target of one getResourceDetails result. The field names are the requested property names;
 * only the properties copied into Employee are mapped.
 */
public class GsonEmployee {

	private long resourceId;
	private double latitude;
	private double longitude;
	private String locationAddress;
	private String employeeId;
	private int clientId;
	private String mobilePhoneNumber;
	private String firstName;
	private String lastName;
	private String email;
	private long deviceId;
	private String deviceLabel;
	/**
	 * mileage is a float, unlike the double coordinates, so Gson reads it at single precision.
	 */
	private float mileage;
	private String displayName;
	private String workingStatus;
	private long orgUnitId;
	/**
	 * The field keeps the JSON name timeZoneName while its getter is spelled getTimezoneName, so
	 * renaming the field would break parsing.
	 */
	private String timeZoneName;

	public long getResourceId() {
		return resourceId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getLocationAddress() {
		return locationAddress;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public int getClientId() {
		return clientId;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public String getDeviceLabel() {
		return deviceLabel;
	}

	public float getMileage() {
		return mileage;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getWorkingStatus() {
		return workingStatus;
	}

	public long getOrgUnitId() {
		return orgUnitId;
	}

	public String getTimezoneName() {
		return timeZoneName;
	}
}
