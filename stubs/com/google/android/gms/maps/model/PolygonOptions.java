// Stand-in for Google Maps' PolygonOptions: Google Play services is absent here; a fluent holder
// of a polygon's outline colour, readable by tests; the points and the rest of the style are taken
// and dropped, as nothing is drawn.
package com.google.android.gms.maps.model;

public final class PolygonOptions {
    private int strokeColor = 0xff000000;

    public PolygonOptions add(LatLng... points) {
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        return this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
