package com.evsania.detailedmap.client.diorama;

import javax.annotation.Nullable;

/**
 * The night-lights overlay layer: block light at each surface column,
 * rendered as a warm glow over the terrain.
 */
final class NightLights {

    private static final int WARM_R = 0xFF, WARM_G = 0xB2, WARM_B = 0x60;

    private NightLights() {
    }

    /** Null when no column has any glow. */
    @Nullable
    static TileImage compute(TileKey key, ChunkSource source, BlockLooks looks) {
        TileRaster raster = TileRaster.of(key, source, looks);
        int n = raster.width * raster.depth;
        int[] light = new int[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            int h = raster.height[i];
            // MIN_VALUE marks a column with no surface.
            if (h == Integer.MIN_VALUE) continue;
            int wx = raster.worldX(i), wz = raster.worldZ(i);
            // Brighter of the air above the surface and the surface block itself.
            int lum = Math.max(raster.reader.blockLight(wx, h + 1, wz), raster.reader.blockLight(wx, h, wz));
            light[i] = lum;
            any |= lum > 0;
        }
        if (!any) return null;

        int size = Projection.TILE_PIXELS;
        int[] argb = new int[size * size];
        for (int p = 0; p < argb.length; p++) {
            // A negative entry means this pixel shows no column.
            int i = raster.column[p];
            if (i < 0) continue;
            int lum = light[i];
            // Levels 0 and 1 draw no glow.
            if (lum <= 1) continue;
            // Alpha follows (lum/15)^1.6. Level 15 gives 255 and level 8 gives about 93.
            float a = (float) Math.pow(lum / 15.0, 1.6);
            int alpha = Math.round(a * 255f);
            // Color is packed ABGR, so red sits in the low byte.
            argb[p] = alpha << 24 | WARM_B << 16 | WARM_G << 8 | WARM_R;
        }
        return TileImage.full(key, Mipmaps.build(argb, size));
    }
}
