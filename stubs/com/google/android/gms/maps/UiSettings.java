// Stand-in for Google Maps' UiSettings: Google Play services is absent here; the flags the app
// sets are taken and dropped, as nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
