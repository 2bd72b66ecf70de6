package com.welvavex.supervisor.employee;

/**
 * Gson target of one entry of the alert service's "alertList". timestamp is the alert's time as
 * "yyyy-MM-dd HH:mm:ss"; latitude and longitude are 0 when the alert came with no position.
 */
public class GsonAlert {

	private long alertId;
	private long resourceId;
	private String alertType;
	private String message;
	private double latitude;
	private double longitude;
	private String timestamp;

	public long getAlertId() {
		return alertId;
	}

	public long getResourceId() {
		return resourceId;
	}

	public String getAlertType() {
		return alertType;
	}

	public String getMessage() {
		return message;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
