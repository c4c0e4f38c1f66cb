package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' MarkerOptions: a marker's title, position and snippet.
 */
public final class MarkerOptions {
    private String title;
    private LatLng position;
    private String snippet;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
