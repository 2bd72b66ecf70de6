// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker of the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final Runnable onChange;
    private final Consumer<Marker> onShowInfoWindow;
    private final Consumer<Marker> onRemove;

    /** Made by GoogleMap.addMarker, which passes what to do when the marker changes, opens its info window or is removed. */
    public Marker(String id, MarkerOptions options, Runnable onChange, Consumer<Marker> onShowInfoWindow, Consumer<Marker> onRemove) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.onChange = onChange;
        this.onShowInfoWindow = onShowInfoWindow;
        this.onRemove = onRemove;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    public void showInfoWindow() {
        onShowInfoWindow.accept(this);
    }

    public void remove() {
        onRemove.accept(this);
    }
}
