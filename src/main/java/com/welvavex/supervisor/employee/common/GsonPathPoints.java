package com.welvavex.supervisor.employee.common;

/**
 * Gson target of one entry of a mobile path's "pathPoints"; time is in epoch milliseconds.
 */
public class GsonPathPoints {

	private double latitude;
	private double longitude;
	private int speed;
	private float heading;
	private long time;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getSpeed() {
		return speed;
	}

	public float getHeading() {
		return heading;
	}

	public long getTime() {
		return time;
	}
}
