// Stand-in for Google Maps' CircleOptions: Google Play services is absent here; a fluent holder
// of a circle's radius, readable by tests; the centre and style are taken and dropped, as nothing
// is drawn.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private double radius;

    public CircleOptions center(LatLng center) {
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        return this;
    }

    public double getRadius() {
        return radius;
    }
}
