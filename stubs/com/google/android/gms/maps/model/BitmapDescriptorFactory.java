// Stand-in for Google Maps' BitmapDescriptorFactory: Google Play services is absent here; this
// makes BitmapDescriptor stand-ins that keep the resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
