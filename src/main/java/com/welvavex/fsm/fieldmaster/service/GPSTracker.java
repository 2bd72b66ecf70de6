package com.welvavex.fsm.fieldmaster.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Holds the device position that BackgroundLocationService feeds, and starts and stops that
 * service. Screens start tracking in onResume and schedule a stop in onPause, so a stop pending
 * while the next screen resumes is cancelled.
 */
public class GPSTracker {

    public static final String LOCATION_AVAILABLE = "LOCATION_AVAILABLE";
    public static final String LOCATION_NOT_AVAILABLE = "LOCATION_NOT_AVAILABLE";
    public static final String LOCATION_SERVICE_NOT_ENABLED = "LOCATION_SERVICE_NOT_ENABLED";
    public static final String WAITING_FOR_LOCATION_RETRY = "WAITING_FOR_LOCATION_RETRY";

    private static final long STOP_DELAY_MS = 10000;
    private static GPSTracker instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopTracking();
        }
    };
    private volatile boolean tracking;
    private volatile double dLat;
    private volatile double dLon;

    private GPSTracker() {
    }

    public static synchronized GPSTracker getInstance() {
        if (instance == null) {
            instance = new GPSTracker();
        }
        return instance;
    }

    public void startTracking() {
        handler.removeCallbacks(stopRunnable);
        if (tracking) {
            return;
        }
        Context context = ApplicationContextProvider.getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // no location permission: nothing to track
            return;
        }
        try {
            ContextCompat.startForegroundService(context, new Intent(context, BackgroundLocationService.class));
            tracking = true;
        } catch (RuntimeException e) {
            // not allowed from the background, or no location permission for the service
            Log.w("GPSTracker", "location service not started: " + e);
        }
    }

    /** Stops the location service and forgets the last position. */
    public void stopTracking() {
        handler.removeCallbacks(stopRunnable);
        Context context = ApplicationContextProvider.getContext();
        context.stopService(new Intent(context, BackgroundLocationService.class));
        tracking = false;
        dLat = 0;
        dLon = 0;
    }

    public void scheduleStopGPSTracking() {
        handler.removeCallbacks(stopRunnable);
        handler.postDelayed(stopRunnable, STOP_DELAY_MS);
    }

    public double getLatitude() {
        return dLat;
    }

    public double getLongitude() {
        return dLon;
    }

    public void setdLat(double lat) {
        dLat = lat;
    }

    public void setdLon(double lon) {
        dLon = lon;
    }

    /** One of the LOCATION_* / WAITING_FOR_LOCATION_RETRY codes ExceptionUtil maps; never null. */
    public String getLocationStatus() {
        LocationManager lm = (LocationManager) ApplicationContextProvider.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && !lm.isLocationEnabled()) {
            return LOCATION_SERVICE_NOT_ENABLED;
        }
        if (dLat != 0 || dLon != 0) {
            return LOCATION_AVAILABLE;
        }
        return tracking ? WAITING_FOR_LOCATION_RETRY : LOCATION_NOT_AVAILABLE;
    }
}
