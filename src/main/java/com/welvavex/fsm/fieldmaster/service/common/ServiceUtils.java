package com.welvavex.fsm.fieldmaster.service.common;

import com.welvavex.fsm.fieldmaster.service.ServiceHelper;

/**
 * Service-side helpers: great-circle distance, connectivity, and the task sync flag.
 */
public class ServiceUtils {

    /** Set by TaskSyncDirect while a task sync runs, so screens don't start a second one. */
    public static volatile boolean isTaskSyncRunning = false;

    private static final double EARTH_RADIUS_M = 6371008.8;

    /** Haversine distance in metres between (lon1, lat1) and (lon2, lat2). */
    public static double calculateDistance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static boolean isInternetConnection() {
        return ServiceHelper.isInternetConnectionAvailable();
    }
}
