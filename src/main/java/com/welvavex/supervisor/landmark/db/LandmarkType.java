/*
 * A landmark type row that can also travel between components as a Parcelable. It is written and
 * read as typeId, typeName, resourceId, in that order.
 */
package com.welvavex.supervisor.landmark.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A landmark type row of the local landmark database, tagged with the resource id of the user who
 * loaded it. getTypeId is boxed because the screens compare ids with equals.
 */
public class LandmarkType implements Parcelable {

    private int typeId;
    private String typeName;
    private String resourceId;

    /**
     * The no-arg constructor lets LandmarkType::new serve as the factory for getLandmarkTypes.
     */
    public LandmarkType() {
    }

    /**
     * Must read the same fields in the same order that writeToParcel writes them; any mismatch
     * reads wrong values.
     */
    protected LandmarkType(Parcel in) {
        typeId = in.readInt();
        typeName = in.readString();
        resourceId = in.readString();
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(typeId);
        dest.writeString(typeName);
        dest.writeString(resourceId);
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild instances and arrays.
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
