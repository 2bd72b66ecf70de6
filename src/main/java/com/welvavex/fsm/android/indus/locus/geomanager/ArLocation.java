/*
 * Holds one location fix as plain fields: degrees, milliseconds of arc, speed in km/h, heading,
 * time, plus status, distance, stop duration, satellite count and an invoke code. The constructors
 * and setLocation fill the derived fields from an android Location only when the status is
 * POSITION_OK. copyFrom and copyTo move every field between two instances. distanceTo and the
 * static _calcDistance give metres between fixes by two different methods.
 */
package com.welvavex.fsm.android.indus.locus.geomanager;

import android.location.Location;

import java.sql.Date;
import java.text.MessageFormat;

/*
 * Location sample with status, speed, heading and distance data.
 */

public class ArLocation implements Cloneable
{
	public static final int POSITION_OK = 0;
	/**
	 * Factor applied by distanceTo to every straight-line result; for example, 2000 m becomes 2100
	 * m.
	 */
	private static float CURVILINEAR_CORRECTION  = 1.05f;
	private static final int BATTERY_LOW = 2;
	private static final int LOCATION_INVALID = 3;
  private static final int GPS_UNAVAILABLE = 1;
  private static final int SECOND_IN_HOUR = 3600;
	/**
	 * Milliseconds of arc per radian; _calcDistance divides a mas latitude by it to get radians
	 * for Math.cos.
	 */
	private static final double R2MAS = 2.062648062470959E08;
	private static final int DEGREE_TO_MSEC_ARC =3600000;

	private int status;
	private long time;
	private double lat;
	private double lon;
	private int lat_mas;
	private int lon_mas;
	private int numOfSatellite;
	private Location location;
	private boolean hasSpeed;
	private int speed;
	private int heading;
	private float distance;
	
	private int stopDuration;
	private int invokeCode;



	public ArLocation()
	{
		this.status =POSITION_OK; //Assume position OK
		this.time=0;
		this.lat=0;
		this.lon=0;
		this.lat_mas=0;
		this.lon_mas=0;
		this.hasSpeed=false;
		this.speed=0;
		this.heading=0;
		this.distance=0;
		this.stopDuration=0;
		this.invokeCode=0;
	}

	/**
	 * Copies only the wrapped Location and status, so every other field is rebuilt from that
	 * Location; if the status is not POSITION_OK, all fields stay zero and location stays null.
	 */
	public ArLocation(ArLocation loc){
		this(loc.getLocation(),loc.getStatus());
	}
	/**
	 * 
	 * @param loc - Location object
	 * @param status - POSITION_OK, BATTERY_LOW, GPS_UNAVAILABLE, LOCATION_INVALID
	 * 
	 */
	public ArLocation(Location loc,int status)
	{
		this.status = status;
		this.time=0;
		this.lat=0;
		this.lon=0;
		this.lat_mas=0;
		this.lon_mas=0;
		this.hasSpeed=false;
		this.speed=0;
		this.heading=0;
		this.distance=0;
		this.stopDuration=0;
		this.invokeCode=0;

		// With any other status, loc is not read at all.
		if (getStatus()==POSITION_OK)
		{
			this.lat = loc.getLatitude();
			this.lon = loc.getLongitude();

			// Degrees times 3,600,000 gives milliseconds of arc, truncated to int; 45.5 degrees
			// gives 163,800,000, and 180 degrees (648,000,000) still fits in an int.
			this.lat_mas = (int) (loc.getLatitude() * 3600 * 1000);  //degrees to msec arc conversion
			this.lon_mas = (int) (loc.getLongitude() * 3600 * 1000);    
			this.hasSpeed=loc.hasSpeed();        
			// Converts metres per second to km/h with integer division after the cast, so 2.5 m/s
			// gives 9000 / 1000 = 9.
			this.speed = (int) ((loc.getSpeed() * SECOND_IN_HOUR))/1000;         
			this.heading =(int)loc.getBearing();
			this.time=loc.getTime();
			this.location=loc;
		}
	}

	public int getStatus()
	{
		return status;
	}

	public long getTime()
	{
		return this.time;
	}

	public void setTime(long time)
	{
		this.time=time;
	}

	public String getTimeStr()
	{
		// Formats the system clock at the moment of the call, not the stored time field.
		return MessageFormat.format("{0,date,HH:mm:ss SSS}", new Date(System.currentTimeMillis()));
	}

	public Location getLocation()
	{
		return location;
	}

	public double getLatitude()
	{
		return this.lat;
	}

	public double getLongitude()
	{
		return this.lon;
	}

	public int getLatitude_mas()
	{
		return this.lat_mas;
	}

	public int getLongitude_mas()
	{
		return this.lon_mas;
	}
	
	public float getDistance()
	{
		return this.distance;
	}

	public int getHeading()
	{
		return this.heading;
	}
	public int getSpeed()
	{
		return this.speed;
	}

	public int getStopDuration()
	{
		return this.stopDuration;
	}
/*
 * returns distance between another ArLocation in metres
 */
	public float distanceTo(ArLocation second)
	{
		if (second==null)
			return 0;

		float dist1=0f;

		// If either fix has a status other than POSITION_OK, dist1 stays 0 and the result is 0.
		if (second!=null && getStatus() == POSITION_OK &&		
				second.getStatus() == POSITION_OK)
		{
			dist1 = this.getLocation().distanceTo(second.getLocation()); /*return distance in meters */
		}            

		//Discard distances over 100 km
		if (dist1>100000f)
			dist1=0f; //discard

		//Final Distance includes curvilinear correction factor
		return CURVILINEAR_CORRECTION*dist1;

	}




	public void setStopDuration(int stopDuration)
	{
		this.stopDuration =  stopDuration;
	}

	public void setDistance(float dist)
	{
		this.distance=dist;
	}

	public void setSatellite(int num)
	{
		this.numOfSatellite=num;
	}
	public int getSatellite()
	{
		return this.numOfSatellite;
	}


	public int getInvokeCode()
	{
		return this.invokeCode;
	}

	public void setInvokeCode(int invokeCode)
	{
		this.invokeCode = invokeCode;
	}	

	public void setSpeed(int speed)
	{
		this.speed=speed;
	}
	public void setHeading(int heading)
	{
		this.heading=heading;
	}

	public void setLocation(Location loc)
	{
		// A null Location leaves every field unchanged.
		if (loc==null)
		{
			return;
		}
		this.lat = loc.getLatitude();
		this.lon = loc.getLongitude();

		this.lat_mas = (int) (loc.getLatitude() * 3600 * 1000);  //degrees to msec arc conversion
		this.lon_mas = (int) (loc.getLongitude() * 3600 * 1000);    
		this.hasSpeed=loc.hasSpeed();        
		this.speed = (int) ((loc.getSpeed() * SECOND_IN_HOUR))/1000;         
		this.heading =(int)loc.getBearing();
		this.time=loc.getTime();
		this.location=loc;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setHasSpeed(boolean b)
	{
		this.hasSpeed=b;
	}

	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
		// Keeps lat_mas in step with lat, using the same conversion as setLocation.
		this.lat_mas = (int) (lat * 3600 * 1000);
	}

	public double getLon()
	{
		return lon;
	}

	public void setLon(double lon)
	{
		this.lon = lon;
		this.lon_mas = (int) (lon * 3600 * 1000);
	}

	/**
	 * Arguments run lat1, lat2, lon1, lon2, all in milliseconds of arc, and the result is whole
	 * metres. A latitude gap of 1000 mas with equal longitudes gives 30.92 m, which the added 0.5
	 * rounds to 31.
	 */
	public static final int _calcDistance(
			int in_astLat1, int in_astLat2, int in_astLon1, int in_astLon2){
		// Offsets in milliseconds of arc, converted to meters (0.03092 m per mas)

		double llPosXInMeters = (in_astLat1 - in_astLat2) * 0.03092;

		// Longitude gaps shrink with the cosine of the first latitude, so at the equator they
		// count in full.
		double llPosYInMeters = (in_astLon1 - in_astLon2)
				* Math.cos(in_astLat1 / R2MAS) * 0.03092;

		// sum of squares

		float llPosSum = (float) (llPosXInMeters * llPosXInMeters + llPosYInMeters * llPosYInMeters);

		// square root, rounded

		return (int) (Math.sqrt(llPosSum) + 0.5);

	}
	/**
	 * Great-circle distance in metres by the haversine formula, using an earth radius in km and
	 * scaling by 1000.
	 */
	private double distance(double lat1, double lat2, double lon1,
			double lon2) {

		final int R = 6371; // Radius of the earth

		Double latDistance = deg2rad(lat2 - lat1);
		Double lonDistance = deg2rad(lon2 - lon1);
		Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = R * c * 1000; // convert to meters

		// Squaring and taking the root returns the same value, which is never negative.
		return Math.sqrt(Math.pow(distance, 2));
	}
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	@Override
	public String toString(){
		return new StringBuffer("lat=").append(lat).append(",lon=").append(lon).
				append(",speed=").append(speed).append(",heading=").append(heading).append(",timestamp=").append(time).toString();
	}
	public boolean hasSpeed() {
		return hasSpeed;
	}

	/**
	 * Clears the motion and event fields but keeps status, time, coordinates and the Location.
	 */
	public void resetAll() {
		invokeCode=0;
		hasSpeed=false;
		speed=0;
		heading=0;
		stopDuration=0;
		distance=0f;
		numOfSatellite=0;
	}

	public ArLocation copyFrom(ArLocation copyFrom)
	{
		if (copyFrom!=null)
		{
			// setLocation runs first, so the time, coordinates, speed and heading copied after it
			// replace the values it derived. A null source Location is skipped, but lat and lon
			// are still copied.
			setLocation(copyFrom.getLocation());
			setStatus(copyFrom.getStatus());
			setTime(copyFrom.getTime());
			setInvokeCode(copyFrom.getInvokeCode());
			setLat(copyFrom.getLat());
			setLon(copyFrom.getLon());
			setHeading(copyFrom.getHeading());
			setSpeed(copyFrom.getSpeed());
			setHasSpeed(copyFrom.hasSpeed());
			setStopDuration(copyFrom.getStopDuration());
			setDistance(copyFrom.getDistance());
			setSatellite(copyFrom.getSatellite());
		}
		return this;
	}
	public ArLocation copyTo(ArLocation copyTo)
	{
		if (copyTo==null)
		{
			// A null target is replaced by a new instance, so callers must use the returned
			// object.
			copyTo=new ArLocation(getLocation(), getStatus());
		}
		copyTo.setLocation(getLocation());
		copyTo.setStatus(getStatus());
		copyTo.setTime(getTime());
		copyTo.setInvokeCode(getInvokeCode());
		copyTo.setLat(getLat());
		copyTo.setLon(getLon());
		copyTo.setHeading(getHeading());
		copyTo.setSpeed(getSpeed());
		copyTo.setHasSpeed(hasSpeed());
		copyTo.setStopDuration(getStopDuration());
		copyTo.setDistance(getDistance());
		copyTo.setSatellite(getSatellite());
		return copyTo;
	}
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy, so both instances share the same Location reference.
		return super.clone();
	}
}
