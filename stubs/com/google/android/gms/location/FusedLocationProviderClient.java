// Stand-in for Google Play services location (com.google.android.gms.location.FusedLocationProviderClient): hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    /** The platform listener registered for each caller's listener or callback, so it can be removed. */
    private final Map<Object, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        request(request, callback, location -> callback.onLocationResult(new LocationResult(location)), looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        remove(callback);
    }

    /** GPS for high accuracy, else the network provider; the passive one when the chosen one is missing. */
    void request(LocationRequest request, Object key, Consumer<Location> receiver, Looper looper) {
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.getAllProviders().contains(provider)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        remove(key);
        android.location.LocationListener listener = receiver::accept;
        registered.put(key, listener);
        locationManager.requestLocationUpdates(provider, Math.min(request.interval, request.fastestInterval), 0f,
                listener, looper != null ? looper : Looper.getMainLooper());
    }

    void remove(Object key) {
        android.location.LocationListener listener = registered.remove(key);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    /** The newest fix any provider has, or null. */
    Location getLastLocation() {
        Location best = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
