// Stand-in for Google Maps' Tile: Google Play services is absent here; a tile image's size in
// pixels and its encoded bytes (null for TileProvider.NO_TILE).
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
