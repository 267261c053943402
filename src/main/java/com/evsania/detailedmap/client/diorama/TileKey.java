package com.evsania.detailedmap.client.diorama;

/**
 * A logical map tile: world-plane rectangle in the (u,v) ground plane.
 * LOD n doubles the rectangle per side; lod 0 is {@link Projection#TILE_UNITS}
 * units square, so tiles always align across LOD levels.
 *
 * <p>{@link #SURFACE} marks the surface layer; any other layer is a cave layer.
 */
public record TileKey(int layer, int tileU, int tileV, int lod) {

    public static final int SURFACE = Integer.MIN_VALUE;
    public static final int MAX_LOD = 5;

    public TileKey(int layer, int tileU, int tileV) {
        this(layer, tileU, tileV, 0);
    }

    public boolean isCave() {
        // SURFACE is MIN_VALUE, so any other layer value means a cave.
        return layer != Integer.MIN_VALUE;
    }

    /** Map units per side at this LOD. */
    public double units() {
        // For example, lod 3 gives 128 × 8 = 1024 units per side.
        return (double) Projection.TILE_UNITS * (1 << lod);
    }

    public double minU() {
        // Negative tiles extend west. Tile -1 at lod 0 starts at -128.
        return tileU * units();
    }

    public double minV() {
        return tileV * units();
    }

    /** The same area's tile one LOD coarser (exact factor-2 alignment). */
    public TileKey parent() {
        // floorDiv keeps negative tiles aligned, so tileU -1 maps to -1 rather than 0.
        return new TileKey(layer, Math.floorDiv(tileU, 2), Math.floorDiv(tileV, 2), lod + 1);
    }
}
