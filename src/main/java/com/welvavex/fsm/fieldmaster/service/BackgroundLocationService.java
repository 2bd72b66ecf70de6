/*
 * A foreground service that requests fused location updates at balanced power every 30 seconds and
 * copies each latest latitude and longitude into the GPSTracker singleton. onCreate posts the
 * foreground notification, builds the LocationRequest, checks Google Play services and creates the
 * client. onStartCommand registers the callback, and the mInProgress flag stops a second
 * registration while one is active. onDestroy clears the flag and removes the updates. Clients in
 * the same process that bind get the service object itself through LocalBinder.
 */
package com.welvavex.fsm.fieldmaster.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BackgroundLocationService extends Service implements
        LocationListener {

    /**
     * Returned from onBind so that bound callers can reach this instance through
     * getServerInstance.
     */
    IBinder mBinder = new LocalBinder();

    private LocationRequest mLocationRequest;
    /**
     * Set once in onCreate; onDestroy removes location updates only when it is true.
     */
    private Boolean servicesAvailable = false;
    // Flag that indicates if a request is underway.
    private boolean mInProgress;

    FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Only the last location of each result reaches onLocationChanged, so earlier fixes in a
     * batched result are not stored.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();
            onLocationChanged(location);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("inside onCreate() backgroundLocationService >>>>> 1 ");

        // The channel id "my_app" must match the id given to the builder below, or the foreground
        // notification has no channel.
        NotificationChannel chan = new NotificationChannel("my_app", "MyApp",
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this,
                "my_app");

        b.setContentTitle("")
                .setContentText("");

        // Uses notification id 1 with empty title and text; the service must be in the foreground
        // before its location work begins.
        startForeground(1, b.build());
        // Start with the request flag set to false
        mInProgress = false;
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use balanced power accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the update interval to 30 seconds
        mLocationRequest.setInterval(30000L);
        // Set the fastest update interval to 30 seconds
        mLocationRequest.setFastestInterval(30000L);

        servicesAvailable = servicesConnected();
        System.out.println("inside onCreate() backgroundLocationService >>>>> 2 " + servicesAvailable);

       // The client is created even when Play services was reported unavailable.
       fusedLocationProviderClient = getFusedLocationProviderClient();

            if (servicesAvailable && !mInProgress) {
                setUpLocationClientIfNeeded();
        }

    }

    /**
     * Creates the client lazily from the application context and caches it in the field that
     * setUpLocationClientIfNeeded and onDestroy also use.
     */
    private FusedLocationProviderClient getFusedLocationProviderClient() {
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        }
        return fusedLocationProviderClient;
    }

    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Continue
            return true;
            // Google Play services was not available for some reason
        } else {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Recreates the client if onDestroy had cleared it before this start command.
        setUpLocationClientIfNeeded();
        System.out.println("inside onStartCommand() backgroundLocationService >>>>> 3 " + servicesAvailable + "mInProgress : " + mInProgress);
        // If a location client exists and no request is underway
        if (fusedLocationProviderClient != null && !mInProgress) {
            // Indicate that a request is in progress
            mInProgress = true;
            System.out.println("inside onStartCommand() backgroundLocationService >>>>> 4 " + servicesAvailable);
            registerForLocationUpdates();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it until
        // something starts it again.
        return START_NOT_STICKY;
    }

    void registerForLocationUpdates()
    {
        FusedLocationProviderClient fusedLocationProviderClient = getFusedLocationProviderClient();
        // Falls back to a default request if onCreate has not built one.
        LocationRequest locationRequest = mLocationRequest != null ? mLocationRequest : LocationRequest.create();

        // When called from onStartCommand this is the main thread's looper, so location callbacks
        // run on the main thread.
        Looper looper = Looper.myLooper();

        // Returns silently without either location permission. mInProgress is cleared so a later
        // start command can retry.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mInProgress = false;
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest,
                locationCallback, looper);

    }

    private void setUpLocationClientIfNeeded() {
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        }
    }

    /**
     * Writes latitude and longitude into the shared tracker as two separate setter calls.
     */
    @Override
    public void onLocationChanged(Location location) {
        /*
         * Store the latest position in the shared tracker
         */
        GPSTracker.getInstance().setdLat(location.getLatitude());
        GPSTracker.getInstance().setdLon(location.getLongitude());
        Log.d("debug", Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));
        System.out.println("inside onLocationChanged() backgroundLocationService >>>>> 5 " + location.getLatitude());

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Formats the current moment as "yyyy-MM-dd HH:mm:ss" in the device's default time zone, with
     * a new formatter on each call.
     */
    public String getTime() {
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return mDateFormat.format(new Date());
    }

    @Override
    public void onDestroy() {
        // Turn off the request flag
        mInProgress = false;
        // Passing true also removes the foreground notification.
        stopForeground(true);
        /*
         * Disconnect the location client.
         */
        if (this.servicesAvailable && fusedLocationProviderClient != null) {
            unregisterForLocationUpdates();
            // Clearing the field makes a later getFusedLocationProviderClient call build a new
            // client.
            fusedLocationProviderClient = null;
        }
        super.onDestroy();
    }

    void unregisterForLocationUpdates()
    {
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }

    }

    /**
     * Exposes the enclosing service to callers bound in the same process.
     */
    public class LocalBinder extends Binder {
        public BackgroundLocationService getServerInstance() {
            return BackgroundLocationService.this;
        }

    }

}
