package com.evsania.detailedmap.client.diorama;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Oblique 3D render of one tile: computes a height field, then draws each
 * column's top and its exposed south wall in screen space. Slope lighting
 * and neighbor-height ambient occlusion give relief; a march toward the sun
 * places columns in shadow. Water is drawn as a depth-shaded surface blended
 * with the floor below it.
 */
final class HeightfieldBaker {

    /** Sentinel for "no solid voxel" in the height buffer. */
    private static final int NONE = Integer.MIN_VALUE;
    /** Steps of the shadow march; also the grid margin it may read. */
    private static final int SHADOW_STEPS = 40;
    /** Sun direction in map space. */
    private static final double SUN_X = -0.878, SUN_Z = 0.479;
    /** Water column sampling depth. */
    private static final int MAX_WATER = 24;

    private final ChunkSource source;
    private final BlockLooks looks;
    private final VoxelReader reader;
    private final DioramaStyle style;
    private final boolean shading;
    private final double sin, cos;
    private final int minU;
    private final double minV;

    /** Height grid incl. wall-neighbor, AO-ring and shadow margins. */
    private final int gx0, gz0, gw, gd;
    private final int[] height;
    /** Base top and side colors per column; lighting is applied while drawing. */
    private final int[] topColor, sideColor;
    /** bit0 synthetic, bit1 emissive, bit2 water. */
    private final byte[] flags;
    /** Tallest column in the grid. */
    private int maxHeight = Integer.MIN_VALUE;

    private HeightfieldBaker(TileKey key, ChunkSource source, BlockLooks looks) {
        this.source = source;
        this.looks = looks;
        this.reader = new VoxelReader(source, looks, true);
        this.style = DioramaStyle.get();
        this.shading = style.skyOcclusion() > 0;
        this.sin = Projection.sin(source.topDown());
        this.cos = Projection.cos(source.topDown());
        this.minU = (int) Math.floor(key.minU());
        this.minV = key.minV();

        int top = TileBaker.localTop(key, source, 0);
        int low = source.minY();
        // World z range whose columns can reach the tile's v range.
        int zHi = (int) Math.floor((minV + low * cos) / sin) - 2;
        int zLo = (int) Math.ceil((minV + Projection.TILE_UNITS + (top + 1) * cos) / sin) + 1;
        // The sun march goes west up to 40 × 0.878 ≈ 35 units, so the west margin is SHADOW_STEPS.
        // The extra 2 covers the slope neighbor and the AO ring.
        gx0 = minU - SHADOW_STEPS - 2;
        // The north margin of 2 covers the AO ring and the north neighbor used for the outline.
        gz0 = zHi - 2;
        gw = (minU + Projection.TILE_UNITS + 2) - gx0 + 1;
        // The march also goes south, so the south margin is SHADOW_STEPS as well.
        gd = zLo + SHADOW_STEPS + 2 - gz0 + 1;
        int n = gw * gd;
        height = new int[n];
        topColor = new int[n];
        sideColor = new int[n];
        flags = new byte[n];
        // Unsampled or empty columns must read as NONE so that at() and the draw loop treat them
        // as absent.
        Arrays.fill(height, NONE);
    }

    static TileImage bake(TileKey key, ChunkSource source, BlockLooks looks, @Nullable BitSet dirty, @Nullable int[] beneath) {
        int[] argb = new HeightfieldBaker(key, source, looks).render();
        if (dirty == null) {
            TileBaker.merge(argb, beneath, 0, 0, Projection.TILE_PIXELS);
            return TileImage.full(key, Mipmaps.build(argb, Projection.TILE_PIXELS));
        }
        int perSide = Projection.TILE_PIXELS / TileImage.BLOCK;
        List<TileImage.Patch> patches = new ArrayList<>();
        for (int bit = dirty.nextSetBit(0); bit >= 0; bit = dirty.nextSetBit(bit + 1)) {
            // Dirty bits index 32-px blocks row-major, with 16 blocks per tile row.
            int bx = bit % perSide, by = bit / perSide;
            int[] block = new int[TileImage.BLOCK * TileImage.BLOCK];
            for (int y = 0; y < TileImage.BLOCK; y++) {
                System.arraycopy(argb, (by * TileImage.BLOCK + y) * Projection.TILE_PIXELS + bx * TileImage.BLOCK,
                        block, y * TileImage.BLOCK, TileImage.BLOCK);
            }
            // The offset is in tile pixels, so only the matching region of beneath is merged.
            TileBaker.merge(block, beneath, bx * TileImage.BLOCK, by * TileImage.BLOCK, TileImage.BLOCK);
            patches.add(new TileImage.Patch(bx, by, Mipmaps.build(block, TileImage.BLOCK)));
        }
        return TileImage.partial(key, patches);
    }

    /**
     * All columns are sampled before any drawing, because inShadow() needs the final maxHeight.
     */
    private int[] render() {
        for (int z = 0; z < gd; z++) {
            for (int x = 0; x < gw; x++) {
                column(gx0 + x, gz0 + z, z * gw + x);
            }
        }

        int px = Projection.PIXELS_PER_UNIT;
        int[] argb = new int[Projection.TILE_PIXELS * Projection.TILE_PIXELS];
        // Edge outline: darken the top row of columns that stand more than a
        // block above their north neighbor so block outlines read.
        float outline = 1 - style.outline() * 0.6f;

        // The loop stops one row short because every column reads its south neighbor at i + gw.
        // Rows go north to south, so nearer columns paint over walls drawn earlier.
        for (int z = 0; z < gd - 1; z++) {
            int wz = gz0 + z;
            for (int wx = minU; wx < minU + Projection.TILE_UNITS; wx++) {
                int i = z * gw + (wx - gx0);
                int h = height[i];
                if (h == NONE) continue;
                int hs = height[i + gw]; // south neighbor (bounds the exposed wall)
                boolean wall = hs != NONE && hs < h;
                double top0 = (wz * sin - (h + 1) * cos - minV) * px;
                double top1 = ((wz + 1) * sin - (h + 1) * cos - minV) * px;
                double wallEnd = wall ? ((wz + 1) * sin - (hs + 1) * cos - minV) * px : top1;
                // ceil(x - 0.5) covers a pixel row exactly when its center r + 0.5 lies at or past
                // the edge.
                int r0 = Math.max(0, (int) Math.ceil(top0 - 0.5));
                int top1r = Math.max(0, Math.min(Projection.TILE_PIXELS, (int) Math.ceil(top1 - 0.5)));
                int wallEndR = Math.max(0, Math.min(Projection.TILE_PIXELS, (int) Math.ceil(wallEnd - 0.5)));
                // Skip columns whose top and wall both fall entirely above or below the tile.
                if (r0 >= Projection.TILE_PIXELS || (top1r <= 0 && wallEndR <= 0)) continue;

                int pxCol = (wx - minU) * px;
                // Synthetic columns are drawn at alpha 250 rather than fully opaque.
                int alpha = (flags[i] & 1) != 0 ? 250 : 255;
                float light = light(wx, wz, i);
                int shade = abgr(topColor[i], light, alpha);
                boolean northEdge = z > 0 && height[i - gw] != NONE && height[i - gw] < h - 1;

                for (int r = r0; r < top1r; r++) {
                    int c = northEdge && r == r0 ? abgr(topColor[i], light * outline, alpha) : shade;
                    Arrays.fill(argb, r * Projection.TILE_PIXELS + pxCol,
                            r * Projection.TILE_PIXELS + pxCol + px, c);
                }
                // The column's own south face, facing the camera, shaded darker toward its foot.
                for (int r = top1r; r < wallEndR; r++) {
                    // Wall light is capped at 1, scaled by 0.8, and fades by up to 30% toward the
                    // foot. For example, 0.8 at the top row drops toward 0.56 at the bottom.
                    float wlight = Math.min(light, 1f) * 0.8f * (1 - 0.3f * (r - top1r) / (float) Math.max(1, wallEndR - top1r));
                    Arrays.fill(argb, r * Projection.TILE_PIXELS + pxCol,
                            r * Projection.TILE_PIXELS + pxCol + px, abgr(sideColor[i], wlight, alpha));
                }
            }
        }
        return argb;
    }

    /**
     * Samples one column: top-down, the first block whose kind isn't
     * see-through (AIR and PLANT are skipped) wins; water surfaces get
     * depth-shaded with the floor below blended in.
     */
    private void column(int wx, int wz, int i) {
        ChunkSnapshot chunk = reader.snapshot(wx, wz);
        if (chunk == null || chunk.maxY == NONE) return;
        int miny = source.minY();

        int waterY = NONE, waterId = -1, ty = NONE, tid = -1;
        // maxY is exclusive, so the scan starts one below it.
        for (int y = Math.min(chunk.maxY, source.maxY()) - 1; y >= miny; y--) {
            int id = reader.state(wx, y, wz);
            // If any voxel is missing, the whole column stays NONE.
            if (id == -1) return; // no data
            // Ids past the kind table count as SOLID, which is opaque.
            byte kind = id < looks.kind.length ? looks.kind[id] : BlockLooks.SOLID;
            if (kind == BlockLooks.AIR || kind == BlockLooks.PLANT) continue;
            if (kind == BlockLooks.WATER) {
                if (waterY == NONE) { waterY = y; waterId = id; }
                // After MAX_WATER water blocks with no floor, ty stays NONE and depth is treated
                // as MAX_WATER.
                if (waterY - y >= MAX_WATER) break; // deep enough
                continue;
            }
            ty = y;
            tid = id;
            break;
        }
        if (ty == NONE && waterY == NONE) return;

        boolean synthetic = reader.lastSynthetic();
        // The & 15 gives the column's position inside its 16-wide chunk, and it also works for
        // negative coordinates.
        int cx = wx & 15, cz = wz & 15;
        byte f = (byte) (synthetic ? 1 : 0);

        if (waterY != NONE) {
            int water = looks.topColor(waterId, tint(chunk, waterId, cx, cz));
            int depth = ty == NONE ? MAX_WATER : waterY - ty;
            int under = ty == NONE ? water : looks.topColor(tid, tint(chunk, tid, cx, cz));
            // Water opacity rises with depth. Depth 1 gives 0.41, clamped to 0.45; depth 5 gives
            // 0.65; depth 10 or more hits the 0.9 cap.
            float alpha = Math.max(0.45f, Math.min(0.9f, 0.35f + depth * 0.06f));
            // The surface darkens 1.5% per block, up to 35%. Depth 24 gives a factor of 0.65.
            int deep = scale(water, 1 - Math.min(0.35f, depth * 0.015f));
            // Water columns take the water surface as their height, not the floor.
            height[i] = waterY;
            topColor[i] = mix(under, deep, alpha);
            sideColor[i] = scale(water, 0.8f);
            f |= 4;
        } else {
            int tint = tint(chunk, tid, cx, cz);
            height[i] = ty;
            topColor[i] = looks.topColor(tid, tint);
            sideColor[i] = looks.sideColor(tid, tint);
            if (looks.emission[tid] > 0) f |= 2;
        }
        flags[i] = f;
        if (height[i] > maxHeight) maxHeight = height[i];
    }

    private int tint(ChunkSnapshot chunk, int id, int cx, int cz) {
        if (chunk.synthetic) return 0xFFFFFF;
        // Biome color arrays are indexed row-major, cz * 16 + cx.
        int col = cz << 4 | cx;
        return switch (looks.tint[id]) {
            case BlockLooks.TINT_GRASS -> chunk.grass[col];
            case BlockLooks.TINT_FOLIAGE -> chunk.foliage[col];
            case BlockLooks.TINT_WATER -> chunk.water[col];
            default -> 0xFFFFFF;
        };
    }

    /**
     * Slope lighting + ambient occlusion, and a hard shadow if a ray from
     * the column toward the sun (at the configured elevation) passes below
     * the relief.
     */
    private float light(int wx, int wz, int i) {
        int h = height[i];
        boolean translucent = (flags[i] & 4) != 0;
        float slope = 1f, ao = 1f;
        // Water gets no slope or AO term, but it can still be shadowed.
        if (!translucent) {
            // Slope term from the west and south height differences.
            int west = at(wx - 1, wz, h), south = at(wx, wz + 1, h);
            float gx = h - west, gz = (h - south) * 0.5f;
            // The combined gradient is clamped to ±4, which keeps slope within 0.82..1.18.
            slope = 1f + Math.max(-4f, Math.min(4f, gx + gz)) * 0.045f;
            int occ = 0;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) continue;
                    int nh = at(wx + dx, wz + dz, h);
                    // Each of the 8 neighbors adds up to 3, so occ is at most 24. With shading
                    // that would give 0.28, which is floored to 0.62.
                    if (nh - h > 0) occ += Math.min(nh - h, 3);
                }
            }
            ao = Math.max(0.62f, 1f - occ * (shading ? 0.03f : 0.015f));
        }
        float light = slope * ao;
        if (shading && inShadow(wx, wz, h)) light *= 0.66f;
        if ((flags[i] & 2) != 0) light = Math.max(light, 0.95f); // emitters sit bright regardless of shadow
        return light;
    }

    /** March toward the sun; shadowed if relief rises above the sunbeam. */
    private boolean inShadow(int wx, int wz, int h) {
        double tan = Math.tan(Math.toRadians(style.sunElevation()));
        // The sun vector has length ≈ 1, so each step advances one map unit. Ray height rises by
        // tan(elevation) per step, about 0.577 at 30°.
        for (int s = 1; s <= SHADOW_STEPS; s++) {
            double ray = h + s * tan;
            // Once the ray is above the tallest column, nothing further can block it.
            if (ray >= maxHeight) return false;
            int sx = (int) Math.floor(wx + 0.5 + SUN_X * s);
            int sz = (int) Math.floor(wz + 0.5 + SUN_Z * s);
            // Off-grid and empty columns never cast shadow.
            int sh = at(sx, sz, NONE);
            if (sh != NONE && sh > ray) return true;
        }
        return false;
    }

    /**
     * Returns fallback both outside the grid and for NONE.
     */
    private int at(int wx, int wz, int fallback) {
        int x = wx - gx0, z = wz - gz0;
        if (x < 0 || z < 0 || x >= gw || z >= gd) return fallback;
        int v = height[z * gw + x];
        return v == NONE ? fallback : v;
    }

    private int abgr(int rgb, float light, int alpha) {
        float r = ((rgb >> 16) & 0xFF) * light;
        float g = ((rgb >> 8) & 0xFF) * light;
        float b = (rgb & 0xFF) * light;
        // Saturation applied at half strength around Rec. 709 luma.
        float s = 1f + (style.saturation() - 1f) * 0.5f;
        float l = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        r = l + (r - l) * s;
        g = l + (g - l) * s;
        b = l + (b - l) * s;
        // Packs as ABGR: red in the low byte and alpha in the top byte.
        return alpha << 24 | clamp(b) << 16 | clamp(g) << 8 | clamp(r);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    private static int scale(int rgb, float f) {
        return clamp(((rgb >> 16) & 0xFF) * f) << 16 | clamp(((rgb >> 8) & 0xFF) * f) << 8 | clamp((rgb & 0xFF) * f);
    }

    /**
     * t is the weight of b. The result is RGB with no alpha byte.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }
}
