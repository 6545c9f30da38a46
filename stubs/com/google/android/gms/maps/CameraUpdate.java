// Stand-in for Google Maps' CameraUpdate: Google Play services is absent here; the app builds one
// and hands it to the GoogleMap stand-in, which draws nothing and so keeps no camera.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
