package com.welvavex.fsm.android.indus.locus.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

import java.util.List;

/**
 * This class is designed to encapsulate the entire logic for the location
 * provider (Google Play Services), which includes the fetching the last
 * location information, also providing a suitable interfaces/wrapper to start
 * and stop the Location tracking.
 * 
 */
@SuppressLint("ServiceCast")
public class Locator implements ConnectionCallbacks, OnConnectionFailedListener {
	/** The location client. */
	private GoogleApiClient mGoogleApiClient;
	/** The location listener. */
	private LocationListener mLocationListener;
	/** Runs the restart that onConnectionSuspended posts. */
	private final Handler restartHandler = new Handler(Looper.getMainLooper());
	/** The log tag. */
	private static final String TAG = "Locator Service";
	
	private final int DEFAULT_VSM_SPEED_THRESHOLD = 8;
	private final int DEFAULT_VSM_STOP_TIME_OUT = 180;
	private final int DEFAULT_VSM_UPDATE_RATE = 10000;
	private final int DEFAULT_VSM_MIN_DISTANCE_THRESHOLD = 20;
	private final int DEFAULT_VSM_DISTANCE_THRESHOLD = 200;
	/**
	 * Reuses the value 8; RequestLocationUpdates multiplies it by 1000, giving an 8000 ms
	 * interval.
	 */
	private final int DEFAULT_VSM_GPS_UPDATE_RATE = DEFAULT_VSM_SPEED_THRESHOLD;

	/**
	 * Instantiates a new locator.
	 * 
	 * @param locationListener
	 *            the location listener
	 */
	public Locator(LocationListener locationListener) {

		mLocationListener = locationListener;

		mGoogleApiClient = new GoogleApiClient.Builder(ApplicationContextProvider.getContext())
									.addConnectionCallbacks(this)
									.addOnConnectionFailedListener(this)
									.addApi(LocationServices.API)
									.build();

	}

	/**
	 * Gets the last known location.
	 * 
	 * @param enabledOnly
	 *            the enabled only
	 * @return the last known location
	 */
	@SuppressWarnings("deprecation")
	public static Location getLastKnownLocation(boolean enabledOnly) {

		LocationManager mgr = (LocationManager) ApplicationContextProvider.getContext()
								.getSystemService(Context.LOCATION_SERVICE);

		Location location = null;

		// With enabledOnly true only enabled providers are queried.
		List<String> providers = mgr.getProviders(enabledOnly);

		// The first provider with a non-null fix wins, in list order, with no comparison of age or
		// accuracy; null if none has one.
		for (int index = 0, sizeI = providers.size(); index < sizeI; index++) {

			String provider = providers.get(index);

			location = mgr.getLastKnownLocation(provider);

			Log.d("INDUS", "Locator.getLastKnownLocation::provider." + (index + 1) + " = [" + provider + "]");
			Log.d("INDUS", "Locator.getLastKnownLocation::location." + (index + 1) + " = [" + location + "]");

			if (location != null) {
				return location;
			}
		}

		return null;
	}

	/**
	 * Gets the last know location.
	 * 
	 * @return the last know location
	 */
	public Location getLastKnowLocation() {
		
		Location location = null;

		try {

			// The client is null after stopLocationTracking.
			if (null == mGoogleApiClient)
				return null;

			// Returns null unless connected; any exception is swallowed and also yields null.
			if (mGoogleApiClient.isConnected())
				location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

		} catch (Exception e) {
		}

		return location;
	}

	/**
	 * Start location tracking.
	 */
	public void startLocationTracking() {
		
		// If already connected, updates are requested now; otherwise onConnected requests them
		// once connect completes.
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				RequestLocationUpdates();
			}
		}
		Context context = ApplicationContextProvider.getContext();
		Log.d("INDUS", "Locator.startLocationTracking::context.getPackageName = [" + context.getPackageName() + "]");
		int iPlayServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// The client connects only when Play services report SUCCESS; any other result code is
		// broadcast instead.
		if (iPlayServiceAvailable == ConnectionResult.SUCCESS) {
			if (mGoogleApiClient != null)
				mGoogleApiClient.connect();
		} else {
			Log.d("INDUS", "isPlayServiceAvailable = " + iPlayServiceAvailable);
			handleGooglePlayServices(iPlayServiceAvailable);
		}
	}

	/**
	 * Stop location tracking.
	 */
	public void stopLocationTracking() {
		// A restart pending from onConnectionSuspended is dropped, so a destroyed service stays stopped.
		restartHandler.removeCallbacksAndMessages(null);
		if (mGoogleApiClient != null) {
			try {
				// Updates are removed before disconnecting so the listener is no longer called.
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
				mGoogleApiClient.disconnect();
			} catch (Exception e) {
			}
		}
		// After this, startLocationTracking has no client to connect; only the restart that
		// onConnectionSuspended posts puts the client back.
		mGoogleApiClient = null;
	}

	@Override
	public void onConnected(Bundle arg0) {
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				RequestLocationUpdates();
			}
		}
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		Log.d("INDUS", "Locator.onDisconnected::mLocationClient = [" + mGoogleApiClient + "]");
		GoogleApiClient client = mGoogleApiClient;
		stopLocationTracking();
		// The restart runs 5 s later on the main looper instead of blocking it for 5 s.
		restartHandler.postDelayed(() -> {
			mGoogleApiClient = client;
			startLocationTracking();
		}, 5 * 1000);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "ConnectionFailed");
		Log.d("INDUS", "mConnectionFailedListener = " + "ConnectionFailed");
	}

	public void handleGooglePlayServices(int iPlayServiceAvailable) {

		Context context = ApplicationContextProvider.getContext();
		// Receivers read WATCHDOG_ACTION "PLAYSERVICE_ERROR" and the ConnectionResult code from
		// the extras.
		Intent broadcastIntent = new Intent("ACTION_SERVICE_CORE");
		broadcastIntent.setAction("ACTION_SERVICE_CORE");
		Bundle extras = new Bundle();
		extras.putString(
				"WATCHDOG_ACTION", "PLAYSERVICE_ERROR");
		extras.putInt("ConnectionResult", iPlayServiceAvailable);
		broadcastIntent.putExtras(extras);
		LocalBroadcastHelper.sendBroadcast(context, broadcastIntent);

	}

	private void RequestLocationUpdates() {

		LocationRequest locationRequest = LocationRequest.create();
		// Set the update interval
		int iUpdateRate = DEFAULT_VSM_GPS_UPDATE_RATE * 1000;
		// Fastest and normal intervals are equal, so updates arrive about every 8000 ms.
		locationRequest.setFastestInterval(iUpdateRate);
		locationRequest.setInterval(iUpdateRate);
		// Set the priority of the request
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationListener);
		Log.d("INDUS", "Locator.onConnected::locationRequest = [" + locationRequest + "]");
	}
}
