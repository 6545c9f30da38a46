// Stand-in for Google Maps' TileOverlay: Google Play services is absent here; an overlay the
// GoogleMap stand-in built from the app's TileOverlayOptions. It starts visible and keeps its
// provider so tests can read both.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.getTileProvider();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
