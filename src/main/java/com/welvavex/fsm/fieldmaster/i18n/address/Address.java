/*
 * Plain mutable holder of seven address parts, each set on its own and null until set; the
 * formatters' join drops null, blank and "null" parts.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

/**
 * The parts of an address that an AddressFormatter puts together.
 */
public class Address {

	private String flatNumber;
	private String streetAddress;
	private String city;
	/**
	 * The IE, NZ and UK formatters print county; the AU, CA, DE, ES, IN and US ones ignore it.
	 */
	private String county;
	/**
	 * The CA and ES formatters print state in the place of the province.
	 */
	private String state;
	/**
	 * Every country formatter prints code as the postal code, placed differently per country.
	 */
	private String code;
	private String country;

	public String getFlatNumber() {
		return flatNumber;
	}

	public void setFlatNumber(String flatNumber) {
		this.flatNumber = flatNumber;
	}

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

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
