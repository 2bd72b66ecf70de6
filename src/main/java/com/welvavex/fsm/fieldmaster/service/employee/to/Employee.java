package com.welvavex.fsm.fieldmaster.service.employee.to;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * An employee (resource) as the contact, locate and login screens use it. Two employees are equal
 * when their resource ids are. The distance is measured from the location last given to
 * setCurrentLocation; roadDistance is the server's road distance, null when it sent none.
 */
public class Employee implements Parcelable {

	private static double currentLatitude;
	private static double currentLongitude;

	private long resourceId;
	private String employeeId;
	private String displayName;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String emailId;
	private String locationAddress;
	private double latitude;
	private double longitude;
	private String deviceLabel;
	private long deviceId;
	private int clientId;
	private String workingStatus;
	private float mileage;
	private long orgUnitId;
	private String timezoneName;
	private Double roadDistance;

	public Employee() {
	}

	private Employee(Parcel in) {
		resourceId = in.readLong();
		employeeId = in.readString();
		displayName = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		phoneNumber = in.readString();
		emailId = in.readString();
		locationAddress = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		deviceLabel = in.readString();
		deviceId = in.readLong();
		clientId = in.readInt();
		workingStatus = in.readString();
		mileage = in.readFloat();
		orgUnitId = in.readLong();
		timezoneName = in.readString();
		roadDistance = (Double) in.readValue(Double.class.getClassLoader());
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getLocationAddress() {
		return locationAddress;
	}

	public void setLocationAddress(String locationAddress) {
		this.locationAddress = locationAddress;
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

	public String getDeviceLabel() {
		return deviceLabel;
	}

	public void setDeviceLabel(String deviceLabel) {
		this.deviceLabel = deviceLabel;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public String getWorkingStatus() {
		return workingStatus;
	}

	public void setWorkingStatus(String workingStatus) {
		this.workingStatus = workingStatus;
	}

	public float getMileage() {
		return mileage;
	}

	public void setMileage(float mileage) {
		this.mileage = mileage;
	}

	public long getOrgUnitId() {
		return orgUnitId;
	}

	public void setOrgUnitId(long orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public String getTimezoneName() {
		return timezoneName;
	}

	public void setTimezoneName(String timezoneName) {
		this.timezoneName = timezoneName;
	}

	public Double getRoadDistance() {
		return roadDistance;
	}

	public void setRoadDistance(Double roadDistance) {
		this.roadDistance = roadDistance;
	}

	public static void setCurrentLocation(double latitude, double longitude) {
		currentLatitude = latitude;
		currentLongitude = longitude;
	}

	/**
	 * Straight-line distance in km from the current location.
	 */
	public double getDistance() {
		float[] results = new float[1];
		Location.distanceBetween(currentLatitude, currentLongitude, latitude, longitude, results);
		return results[0] / 1000.0;
	}

	public static Comparator<Employee> getDistanceComparator() {
		return new Comparator<Employee>() {
			@Override
			public int compare(Employee lhs, Employee rhs) {
				return Double.compare(lhs.getDistance(), rhs.getDistance());
			}
		};
	}

	public static Comparator<Employee> getDisplayNameComparator() {
		return new Comparator<Employee>() {
			@Override
			public int compare(Employee lhs, Employee rhs) {
				return String.valueOf(lhs.displayName).compareToIgnoreCase(String.valueOf(rhs.displayName));
			}
		};
	}

	/**
	 * Nearest road distance first; employees without one come last, in their current order.
	 */
	public static Comparator<Employee> getRoadDistanceComparator() {
		return new Comparator<Employee>() {
			@Override
			public int compare(Employee lhs, Employee rhs) {
				if (lhs.roadDistance == null || rhs.roadDistance == null)
					return lhs.roadDistance != null ? -1 : (rhs.roadDistance != null ? 1 : 0);
				return Double.compare(lhs.roadDistance, rhs.roadDistance);
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Employee && ((Employee) o).resourceId == resourceId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(resourceId);
	}

	@Override
	public String toString() {
		return "Employee [resourceId=" + resourceId + ", displayName=" + displayName + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(resourceId);
		dest.writeString(employeeId);
		dest.writeString(displayName);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(phoneNumber);
		dest.writeString(emailId);
		dest.writeString(locationAddress);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(deviceLabel);
		dest.writeLong(deviceId);
		dest.writeInt(clientId);
		dest.writeString(workingStatus);
		dest.writeFloat(mileage);
		dest.writeLong(orgUnitId);
		dest.writeString(timezoneName);
		dest.writeValue(roadDistance);
	}

	public static final Creator<Employee> CREATOR = new Creator<Employee>() {
		@Override
		public Employee createFromParcel(Parcel in) {
			return new Employee(in);
		}

		@Override
		public Employee[] newArray(int size) {
			return new Employee[size];
		}
	};
}
