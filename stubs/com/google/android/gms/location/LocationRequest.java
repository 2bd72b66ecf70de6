// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 60 * 60 * 1000;
    /**
     * Here the fastest interval defaults to the interval itself, whereas Play services defaults it
     * to a sixth of the interval.
     */
    long fastestInterval = interval;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority " + priority + ", interval " + interval + " ms, fastest " + fastestInterval + " ms]";
    }
}
