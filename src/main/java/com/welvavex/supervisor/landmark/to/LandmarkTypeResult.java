package com.welvavex.supervisor.landmark.to;

/**
 * A landmark type the user may create, as the landmark service returned it. The field names match
 * LandmarkType's, so a cached JSON list of either reads back as the other.
 */
public class LandmarkTypeResult {

    private int typeId;
    private String typeName;

    public LandmarkTypeResult(int typeId, String name) {
        this.typeId = typeId;
        this.typeName = name;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getName() {
        return typeName;
    }
}
