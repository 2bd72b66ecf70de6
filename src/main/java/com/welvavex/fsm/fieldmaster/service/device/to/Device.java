/*
 * Carries one vehicle between the services and the screens, and crosses component boundaries as a
 * Parcelable. Instances hold plain values set through their accessors. Two static fields hold the
 * current position, shared by all instances, which getDistanceComparator uses to order devices
 * nearest first. writeToParcel and the private Parcel constructor must handle the twelve instance
 * fields in the same order.
 */
package com.welvavex.fsm.fieldmaster.service.device.to;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * A vehicle (device). The vehicle details service fills latitude, longitude, location, driverInfo,
 * deviceLabel and deviceId; the vehicles REST service gives trackerID, timezone and deviceSerial.
 * distance is in km and icon a drawable id, both set by the screens.
 */
public class Device implements Parcelable {

	/**
	 * These fields are static and unsynchronized, and they stay at 0, 0 until the setters are
	 * called. A change affects every comparator already handed out.
	 */
	private static double curLatitude;
	private static double curLongitude;

	private long deviceId;
	private String deviceLabel;
	private double latitude;
	private double longitude;
	private String location;
	private String driverInfo;
	/**
	 * The comparator does not read this field; it recomputes the distance from the coordinates.
	 */
	private double distance;
	private int icon;
	private long resourceId;
	private String trackerID;
	private String timezone;
	private String deviceSerial;

	public Device() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so adding a field means adding it at the
	 * same position in both.
	 */
	private Device(Parcel in) {
		deviceId = in.readLong();
		deviceLabel = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		location = in.readString();
		driverInfo = in.readString();
		distance = in.readDouble();
		icon = in.readInt();
		resourceId = in.readLong();
		trackerID = in.readString();
		timezone = in.readString();
		deviceSerial = in.readString();
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceLabel() {
		return deviceLabel;
	}

	public void setDeviceLabel(String deviceLabel) {
		this.deviceLabel = deviceLabel;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDriverInfo() {
		return driverInfo;
	}

	public void setDriverInfo(String driverInfo) {
		this.driverInfo = driverInfo;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public String getTrackerID() {
		return trackerID;
	}

	public void setTrackerID(String trackerID) {
		this.trackerID = trackerID;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public static void setCurLatitude(double latitude) {
		curLatitude = latitude;
	}

	public static void setCurLongitude(double longitude) {
		curLongitude = longitude;
	}

	/**
	 * Nearest first, measured from the current location set through setCurLatitude and
	 * setCurLongitude.
	 */
	public static Comparator<Device> getDistanceComparator() {
		return new Comparator<Device>() {
			@Override
			public int compare(Device lhs, Device rhs) {
				return Float.compare(distanceFromCurrent(lhs), distanceFromCurrent(rhs));
			}
		};
	}

	/**
	 * Location.distanceBetween puts the distance in metres into results[0]. With the current
	 * position at 0, 0, a device at 0, 1 comes out near 111 km and one at 0, 2 near 222 km, so the
	 * comparator places the first before the second.
	 */
	private static float distanceFromCurrent(Device device) {
		float[] results = new float[1];
		Location.distanceBetween(curLatitude, curLongitude, device.latitude, device.longitude, results);
		return results[0];
	}

	@Override
	public String toString() {
		return "Device [deviceId=" + deviceId + ", deviceLabel=" + deviceLabel + "]";
	}

	@Override
	public int describeContents() {
		// No field is a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(deviceId);
		dest.writeString(deviceLabel);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(location);
		dest.writeString(driverInfo);
		dest.writeDouble(distance);
		dest.writeInt(icon);
		dest.writeLong(resourceId);
		dest.writeString(trackerID);
		dest.writeString(timezone);
		dest.writeString(deviceSerial);
	}

	/**
	 * Android looks up this field by its name, CREATOR, to rebuild a Device from a Parcel.
	 */
	public static final Creator<Device> CREATOR = new Creator<Device>() {
		@Override
		public Device createFromParcel(Parcel in) {
			return new Device(in);
		}

		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
	};
}
