/*
 * Holds a last-known address and position for an asset. There are only getters, so the values come
 * from deserialized JSON.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

/**
 * Asset measurements; the field names are the server's keys.
 */
public class Measurements {

	private String CITY;
	private String COUNTRY;
	private String COUNTY;
	private String STATE;
	private String STREET;
	private String ZIP;
	/**
	 * Both default to 0 when the JSON omits them; unlike Address, nothing here treats 0,0
	 * specially.
	 */
	private double LAST_KNOWN_LOC_LAT;
	private double LAST_KNOWN_LOC_LONG;

	public String getCITY() {
		return CITY;
	}

	public String getCOUNTRY() {
		return COUNTRY;
	}

	public String getCOUNTY() {
		return COUNTY;
	}

	public String getSTATE() {
		return STATE;
	}

	public String getSTREET() {
		return STREET;
	}

	public String getZIP() {
		return ZIP;
	}

	public double getLAST_KNOWN_LOC_LAT() {
		return LAST_KNOWN_LOC_LAT;
	}

	public double getLAST_KNOWN_LOC_LONG() {
		return LAST_KNOWN_LOC_LONG;
	}
}
