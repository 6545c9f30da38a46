// Stand-in for Google Maps' TileOverlayOptions: Google Play services is absent here; a fluent
// holder of the overlay's tile provider, readable by tests.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
