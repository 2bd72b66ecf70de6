/*
 * Mutable row object for the landmark table. LandmarkDBTransactionMgr writes every field as a
 * column in insertLandmark and sets every field back from the cursor in getLandmarks. A field
 * added here therefore needs a column, a put and a set there too. Subclasses come back as their
 * own type through the Supplier factory those methods take.
 */
package com.welvavex.supervisor.landmark.db;

/**
 * A landmark row of the local landmark database. shape_type is 1 for a circle (radius) and 2 for
 * a rectangle (width and height); calculatedDistance is the straight-line distance in km from the
 * searched location. getLandmarkId is boxed because the screens compare ids with equals.
 */
public class Landmark {

    /**
     * Stored as int but returned boxed. Integer values compare reliably with equals, while ==
     * between two Integers compares identity, which matches only for cached small values such as
     * -128 to 127.
     */
    private int landmarkId;
    private int typeId;
    private String name;
    private String localizedAddressStr;
    private String beginTime;
    private String endTime;
    private String orgName;
    private double latitude;
    private double longitude;
    /**
     * All three are stored for every row; the ones a shape does not use stay 0 unless a caller
     * sets them.
     */
    private double radius;
    private double width;
    private double height;
    private int shape_type;
    /**
     * Stored as supplied by the caller; nothing here computes it or refreshes it when the search
     * location changes.
     */
    private double calculatedDistance;

    /**
     * Autoboxes the int field on each call, so the result is never null.
     */
    public Integer getLandmarkId() {
        return landmarkId;
    }

    public void setLandmarkId(int landmarkId) {
        this.landmarkId = landmarkId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalizedAddressStr() {
        return localizedAddressStr;
    }

    public void setLocalizedAddressStr(String localizedAddressStr) {
        this.localizedAddressStr = localizedAddressStr;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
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

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public int getShape_type() {
        return shape_type;
    }

    public void setShape_type(int shape_type) {
        this.shape_type = shape_type;
    }

    public double getCalculatedDistance() {
        return calculatedDistance;
    }

    public void setCalculatedDistance(double calculatedDistance) {
        this.calculatedDistance = calculatedDistance;
    }
}
