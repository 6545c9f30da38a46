// Stand-in for Google Maps' CameraUpdate: Google Play services is absent here; this holds an
// optional target and an optional zoom for the GoogleMap stand-in to record.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    /** Null when the update leaves the target alone. */
    final LatLng target;
    /** Null when the update leaves the zoom alone. */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
