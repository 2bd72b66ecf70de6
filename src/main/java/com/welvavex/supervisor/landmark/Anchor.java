package com.welvavex.supervisor.landmark;

/**
 * Gson target of a landmark's "anchor" and of each of its "points".
 */
public class Anchor {

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
