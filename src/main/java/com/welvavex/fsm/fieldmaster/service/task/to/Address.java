/*
 * Holds one site address of a task, deserialized along with the task's JSON; Task.getDistance
 * reads the coordinates of the first address to sort tasks by distance.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

public class Address {

	private String streetAddress;
	private String city;
	private String state;
	private String county;
	private String code;
	private String country;
	private String countryCode;
	private String crossStreetName;
	private String houseNoOrName;
	/**
	 * Degrees; when latitude and longitude are both exactly 0, Task.getDistance treats the address
	 * as having no position and sorts its task last.
	 */
	private double locationLat;
	private double locationLong;
	/**
	 * Has no setter, so an address built locally keeps 0; Task holds a separate geofenceRadius of
	 * its own.
	 */
	private int geofenceRadius;

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	/** The postal code. */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Country and countryCode are separate values, and only countryCode can be set locally.
	 */
	public String getCountry() {
		return country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCrossStreetName() {
		return crossStreetName;
	}

	public String getHouseNoOrName() {
		return houseNoOrName;
	}

	public double getLocationLat() {
		return locationLat;
	}

	public void setLocationLat(double locationLat) {
		this.locationLat = locationLat;
	}

	public double getLocationLong() {
		return locationLong;
	}

	public void setLocationLong(double locationLong) {
		this.locationLong = locationLong;
	}

	public int getGeofenceRadius() {
		return geofenceRadius;
	}
}
