// Stand-in for Google Play services location (com.google.android.gms.location.LocationServices): hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.WeakHashMap;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /** The older entry point: works through one FusedLocationProviderClient per GoogleApiClient. */
    public static final class FusedLocationProviderApi {
        private final WeakHashMap<GoogleApiClient, FusedLocationProviderClient> clients = new WeakHashMap<>();

        private FusedLocationProviderApi() {
        }

        private synchronized FusedLocationProviderClient client(GoogleApiClient apiClient) {
            return clients.computeIfAbsent(apiClient, c -> new FusedLocationProviderClient(c.getContext()));
        }

        public Location getLastLocation(GoogleApiClient apiClient) {
            return client(apiClient).getLastLocation();
        }

        /**
         * This stub does not check that the client is connected, whereas Play services throws
         * IllegalStateException when it is not.
         */
        public void requestLocationUpdates(GoogleApiClient apiClient, LocationRequest request, LocationListener listener) {
            client(apiClient).request(request, listener, listener::onLocationChanged, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient apiClient, LocationListener listener) {
            client(apiClient).remove(listener);
        }
    }
}
