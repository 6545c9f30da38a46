// Stand-in for Google Maps' OnMapReadyCallback: Google Play services is absent here; MapView's
// stand-in calls this with its GoogleMap stand-in.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
