// Stand-in for Google Maps' Polyline: Google Play services is absent here; a line the GoogleMap
// stand-in keeps for each of the app's PolylineOptions, so tests can count them.
package com.google.android.gms.maps.model;

public final class Polyline {
    public Polyline(PolylineOptions options) {
    }
}
