// Stand-in for Google Maps' Circle: Google Play services is absent here; a circle the GoogleMap
// stand-in built from the app's CircleOptions, readable by tests.
package com.google.android.gms.maps.model;

public final class Circle {
    private final double radius;

    public Circle(CircleOptions options) {
        radius = options.getRadius();
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }
}
