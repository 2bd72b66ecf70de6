/*
 * Carries the six nullable address strings of a geocode request between components as a
 * Parcelable. The parcel constructor must read the fields in exactly the order writeToParcel
 * writes them, because a Parcel holds values by position only. The CREATOR field is what Android
 * uses to rebuild the object on the receiving side, so it must stay public, static and named
 * CREATOR.
 */
package com.welvavex.fsm.fieldmaster.service.timesheet.to;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Address fields sent for a forward geocode (DelegateTimeSheetAPI.getGeoAddress).
 */
public class AddressForTask implements Parcelable {

    private String street;
    private String city;
    private String region1;
    private String region2;
    private String postalCode;
    private String countryCode;

    public AddressForTask() {
    }

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getRegion1() { return region1; }
    public void setRegion1(String region1) { this.region1 = region1; }
    public String getRegion2() { return region2; }
    public void setRegion2(String region2) { this.region2 = region2; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    /**
     * The reading order here must match writeToParcel field for field. A swap would silently put,
     * say, the city into street, since both are strings.
     */
    protected AddressForTask(Parcel in) {
        street = in.readString();
        city = in.readString();
        region1 = in.readString();
        region2 = in.readString();
        postalCode = in.readString();
        countryCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(region1);
        dest.writeString(region2);
        dest.writeString(postalCode);
        dest.writeString(countryCode);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * The platform looks up this exact field name when unparcelling. newArray supports typed
     * arrays of the class.
     */
    public static final Creator<AddressForTask> CREATOR = new Creator<AddressForTask>() {
        @Override
        public AddressForTask createFromParcel(Parcel in) {
            return new AddressForTask(in);
        }

        @Override
        public AddressForTask[] newArray(int size) {
            return new AddressForTask[size];
        }
    };
}
