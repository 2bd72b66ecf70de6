// Stand-in for Google Play services maps (com.google.android.gms.maps.OnMapReadyCallback), written from this app's callers.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
