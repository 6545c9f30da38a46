// Stand-in for Google Maps' TileProvider: Google Play services is absent here; the app's tile
// providers implement this and the stand-in map only keeps them.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile for the requested place. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
