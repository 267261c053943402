package com.evsania.detailedmap.client.diorama;

import javax.annotation.Nullable;

/**
 * One map tile: its GPU texture with all mip levels, plus draw bookkeeping.
 */
public final class MapTile {

    @Nullable
    private TileTexture texture;
    private boolean empty = true;
    long lastDrawn;
    /** Bumped on every upload. */
    int version;

    /** Full images replace every mip; partial images patch their blocks into
     *  the existing texture level by level. */
    void upload(TileImage image) {
        // Bumped even when the image turns out empty or has no patches.
        version++;
        if (image.isFull()) {
            // Emptiness is judged from mip 0's alpha only.
            empty = isEmpty(image.mips()[0]);
            if (empty) {
                // An all-transparent full image frees the texture instead of uploading.
                close();
                return;
            }
            ensureTexture();
            for (int m = 0; m < Mipmaps.LEVELS; m++) {
                // Level m is 512 >> m pixels per side, from 512 down to 16.
                texture.write(m, 0, 0, Projection.TILE_PIXELS >> m, image.mips()[m]);
            }
            return;
        }
        if (image.patches().isEmpty()) return;
        // Skip allocating a fully transparent texture when every patch is empty.
        boolean any = false;
        for (TileImage.Patch p : image.patches()) {
            if (!isEmpty(p.mips()[0])) { any = true; break; }
        }
        // Once a texture exists, empty patches are still written so that old content becomes
        // transparent.
        if (texture == null && !any) return;
        if (ensureTexture()) {
            // A freshly created texture must be cleared before any blocks
            // land, or the untouched blocks show undefined contents.
            for (int m = 0; m < Mipmaps.LEVELS; m++) texture.clear(m);
        }
        empty = false;
        for (TileImage.Patch p : image.patches()) {
            for (int m = 0; m < Mipmaps.LEVELS; m++) {
                // Block edge at level m is 32 >> m, from 32 down to 1. The block position scales
                // with it.
                int ox = TileImage.BLOCK >> m;
                texture.write(m, p.blockX() * ox, p.blockY() * ox, ox, p.mips()[m]);
            }
        }
    }

    /** @return true if this call allocated the texture. */
    private boolean ensureTexture() {
        if (texture != null) return false;
        texture = new TileTexture(Projection.TILE_PIXELS, Mipmaps.LEVELS);
        return true;
    }

    @Nullable
    public TileTexture texture() {
        return texture;
    }

    public boolean isEmpty() {
        return empty;
    }

    void close() {
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
    }

    private static boolean isEmpty(int[] mip0) {
        for (int argb : mip0) {
            if (argb >>> 24 != 0) return false;
        }
        return true;
    }
}
