// Stand-in for Google Maps' Polygon: Google Play services is absent here; a polygon the GoogleMap
// stand-in built from the app's PolygonOptions, readable by tests.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final int strokeColor;
    private final float strokeWidth;
    private final int fillColor;
    private final float zIndex;

    public Polygon(PolygonOptions options) {
        points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        fillColor = options.getFillColor();
        zIndex = options.getZIndex();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }
}
