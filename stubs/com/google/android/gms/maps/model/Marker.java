// Stand-in for Google Maps' Marker: Google Play services is absent here; a marker the GoogleMap
// stand-in built from the app's MarkerOptions, readable by tests.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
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

    /** Null when the options had no icon. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
