/*
 * Adds to the shared landmark row a distance from one current position, plus Parcel support. The
 * position is held in static fields, so setCurrentLocation affects every instance at once, and
 * getDistance and the comparator read it on each call.
 */
package com.welvavex.fsm.fieldmaster.service.landmark.db;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * A landmark of the local landmark database as the locate screens show it. The distance is
 * measured from the location last given to setCurrentLocation.
 */
public class Landmark extends com.welvavex.supervisor.landmark.db.Landmark implements Parcelable {

    /**
     * Both start at 0, so distances before the first setCurrentLocation are measured from latitude
     * 0, longitude 0.
     */
    private static double currentLatitude;
    private static double currentLongitude;

    public Landmark() {
    }

    /**
     * Reads in the order writeToParcel writes; the stored calculated distance travels with it, but
     * the current location, being static, does not.
     */
    private Landmark(Parcel in) {
        setLandmarkId(in.readInt());
        setTypeId(in.readInt());
        setName(in.readString());
        setLocalizedAddressStr(in.readString());
        setBeginTime(in.readString());
        setEndTime(in.readString());
        setOrgName(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setRadius(in.readDouble());
        setWidth(in.readDouble());
        setHeight(in.readDouble());
        setShape_type(in.readInt());
        setCalculatedDistance(in.readDouble());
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
        Location.distanceBetween(currentLatitude, currentLongitude, getLatitude(), getLongitude(), results);
        // distanceBetween puts metres in results[0]; dividing by 1000 gives km, so 2500 m returns
        // 2.5.
        return results[0] / 1000.0;
    }

    public static Comparator<Landmark> getDistanceComparator() {
        return new Comparator<Landmark>() {
            @Override
            public int compare(Landmark lhs, Landmark rhs) {
                // Nearest first; distances are recomputed on each comparison, so the location must
                // not change while a list is being sorted.
                return Double.compare(lhs.getDistance(), rhs.getDistance());
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getLandmarkId());
        dest.writeInt(getTypeId());
        dest.writeString(getName());
        dest.writeString(getLocalizedAddressStr());
        dest.writeString(getBeginTime());
        dest.writeString(getEndTime());
        dest.writeString(getOrgName());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        dest.writeDouble(getRadius());
        dest.writeDouble(getWidth());
        dest.writeDouble(getHeight());
        dest.writeInt(getShape_type());
        dest.writeDouble(getCalculatedDistance());
    }

    /**
     * Unparcelled landmarks come back as this subclass, through the private Parcel constructor.
     */
    public static final Creator<Landmark> CREATOR = new Creator<Landmark>() {
        @Override
        public Landmark createFromParcel(Parcel in) {
            return new Landmark(in);
        }

        @Override
        public Landmark[] newArray(int size) {
            return new Landmark[size];
        }
    };
}
