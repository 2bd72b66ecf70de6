/*
 * Holds one employee's identity, contact, organization, device and position data. Gson can fill it
 * by writing the fields directly, or a caller can fill it through the setters. resourceId,
 * fieldDeviceType and workingStatus have no setters, so only the Gson path fills them; otherwise
 * they stay 0 or null.
 */
package com.welvavex.supervisor.employee;

/**
 * Gson target of one getResourceDetails result; the REST employee lookup fills it through the
 * setters. The field names are the requested property names.
 */
public class GsonEmployee {

	/**
	 * No setter, so it stays 0 unless Gson reads it from a response.
	 */
	private long resourceId;
	private String employeeId;
	private String displayName;
	private String description;
	private String locationAddress;
	private String deviceLabel;
	private String firstName;
	private String lastName;
	private String workPhoneNumber;
	private String homePhoneNumber;
	private String mobilePhoneNumber;
	private String email;
	private String orgUnitName;
	/**
	 * Primitive, so a position the server left out reads as 0 and cannot be told apart from a real
	 * 0 coordinate.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Set independently of orgUnitName; nothing here keeps the two consistent.
	 */
	private long orgUnitId;
	private long deviceId;
	private int clientId;
	/**
	 * fieldDeviceType and workingStatus have no setters and stay null unless Gson filled them.
	 */
	private String fieldDeviceType;
	private String workingStatus;
	/** Road distance from the search centre; null when the server sent none. */
	private Double roadDistance;

	/**
	 * Getters return fields as stored; string fields are null when the response or caller never
	 * supplied them.
	 */
	public long getResourceId() {
		return resourceId;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getLocationAddress() {
		return locationAddress;
	}

	public String getDeviceLabel() {
		return deviceLabel;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getWorkPhoneNumber() {
		return workPhoneNumber;
	}

	public String getHomePhoneNumber() {
		return homePhoneNumber;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getOrgUnitName() {
		return orgUnitName;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getOrgUnitId() {
		return orgUnitId;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public int getClientId() {
		return clientId;
	}

	public String getFieldDeviceType() {
		return fieldDeviceType;
	}

	public String getWorkingStatus() {
		return workingStatus;
	}

	/**
	 * Returns the boxed value as stored; unboxing a null result into a double throws
	 * NullPointerException.
	 */
	public Double getRoadDistance() {
		return roadDistance;
	}

	/**
	 * Setters store values as given, with no trimming or validation.
	 */
	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLocationAddress(String locationAddress) {
		this.locationAddress = locationAddress;
	}

	public void setDeviceLabel(String deviceLabel) {
		this.deviceLabel = deviceLabel;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setWorkPhoneNumber(String workPhoneNumber) {
		this.workPhoneNumber = workPhoneNumber;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setOrgUnitName(String orgUnitName) {
		this.orgUnitName = orgUnitName;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setOrgUnitId(long orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	/**
	 * Accepts null to mark the distance as unknown.
	 */
	public void setRoadDistance(Double roadDistance) {
		this.roadDistance = roadDistance;
	}
}
