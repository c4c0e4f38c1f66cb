package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Marker: a marker that GoogleMap.addMarker placed.
 */
public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
