/*
 * Carries a country code and name between Android components as a Parcelable. writeToParcel writes
 * the code and then the name, and the Parcel constructor reads them back in that same order, so a
 * new field must sit at the same position in both. CREATOR rebuilds instances through that
 * constructor.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.os.Parcel;
import android.os.Parcelable;

public class CountrySelection implements Parcelable {

    public static final Creator<CountrySelection> CREATOR =new Creator<CountrySelection>() {
        @Override
        public CountrySelection createFromParcel(Parcel in) {
            return new CountrySelection(in);
        }

        @Override
        public CountrySelection[] newArray(int size) {
            return new  CountrySelection[size];
        }
    };

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    private String country_code;
    private String country_name;


    public CountrySelection(){

    }




    public CountrySelection(Parcel in) {
        this.country_code = in.readString();
        this.country_name = in.readString();



    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country_code);
        dest.writeString(country_name);

    }


    @Override
    public String toString() {
        return "CountrySelection{" +
                "country_code='" + country_code + '\'' +
                ", country_name='" + country_name + '\'' +
                '}';
    }

    /**
     * Returns 0 because the parcel holds only strings, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
