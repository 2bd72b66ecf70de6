// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap): keeps markers, camera and listeners; MapSurface draws them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    final List<Marker> markers = new ArrayList<>();
    Marker infoWindowMarker;
    OnMarkerClickListener markerClickListener;
    OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private boolean loaded;
    /** Camera centre in Web Mercator world units (0..1) and zoom level (world is 256 dp * 2^zoom). */
    double centerX = 0.5, centerY = 0.5, zoom = 2;
    View view;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, this::invalidate, m -> {
            infoWindowMarker = m;
            invalidate();
        }, m -> {
            markers.remove(m);
            invalidate();
        });
        markers.add(marker);
        invalidate();
        return marker;
    }

    /**
     * Moves the camera at once. A bounds update needs the map view laid out and larger than twice
     * the padding, else it throws IllegalStateException.
     */
    public void animateCamera(CameraUpdate update) {
        if (update.bounds == null) {
            centerX = x(update.target.longitude);
            centerY = y(update.target.latitude);
            // The zoom is not clamped here, whereas Google Maps keeps it between the map's minimum
            // and maximum zoom levels.
            zoom = update.zoom;
        } else {
            int width = view == null ? 0 : view.getWidth(), height = view == null ? 0 : view.getHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view is not laid out yet");
            }
            int w = width - 2 * update.padding, h = height - 2 * update.padding;
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Padding is too large for the map view");
            }
            LatLngBounds b = update.bounds;
            double x1 = x(b.southwest.longitude), x2 = x(b.northeast.longitude);
            double y1 = y(b.northeast.latitude), y2 = y(b.southwest.latitude);
            double scale = Math.min(w / Math.max(x2 - x1, 1e-9), h / Math.max(y2 - y1, 1e-9));
            centerX = (x1 + x2) / 2;
            centerY = (y1 + y2) / 2;
            zoom = Math.min(21, Math.log(scale / (256 * density())) / Math.log(2));
        }
        invalidate();
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Called (posted) once the map view has been laid out; soon after this call if it already was. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) {
            onLaidOut();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    void onLaidOut() {
        loaded = true;
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null && view != null) {
            view.post(callback::onMapLoaded);
        }
    }

    float density() {
        return view == null ? 1f : view.getResources().getDisplayMetrics().density;
    }

    void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
