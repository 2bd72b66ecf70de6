/*
 * Adds a case-insensitive name ordering and Parcel recreation as this subclass to the shared
 * landmark type row.
 */
package com.welvavex.fsm.fieldmaster.service.landmark.db;

import android.os.Parcel;

import java.util.Comparator;

/**
 * A landmark type of the local landmark database as the landmark type list shows it.
 */
public class LandmarkType extends com.welvavex.supervisor.landmark.db.LandmarkType {

    public LandmarkType() {
    }

    private LandmarkType(Parcel in) {
        super(in);
    }

    public static Comparator<LandmarkType> getNameComparator() {
        return new Comparator<LandmarkType>() {
            @Override
            public int compare(LandmarkType lhs, LandmarkType rhs) {
                // String.valueOf turns a null name into the text "null", so a missing name sorts
                // as that word instead of throwing.
                return String.valueOf(lhs.getTypeName()).compareToIgnoreCase(String.valueOf(rhs.getTypeName()));
            }
        };
    }

    /**
     * Rebuilds parcelled types as this subclass through the private constructor.
     */
    public static final Creator<LandmarkType> CREATOR = new Creator<LandmarkType>() {
        @Override
        public LandmarkType createFromParcel(Parcel in) {
            return new LandmarkType(in);
        }

        @Override
        public LandmarkType[] newArray(int size) {
            return new LandmarkType[size];
        }
    };
}
