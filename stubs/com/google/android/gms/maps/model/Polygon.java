// Stand-in for Google Maps' Polygon: Google Play services is absent here; a polygon the GoogleMap
// stand-in built from the app's PolygonOptions, readable by tests.
package com.google.android.gms.maps.model;

public final class Polygon {
    private final int strokeColor;

    public Polygon(PolygonOptions options) {
        strokeColor = options.getStrokeColor();
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
