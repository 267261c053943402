package com.evsania.detailedmap.client.diorama;

import com.evsania.detailedmap.client.ClientState;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

/**
 * A tile layer holding the claim fill: each claimed column is shaded by its distance to the
 * claim's edge, and claimed ground hidden from view is drawn as a striped footprint.
 *
 * <p>Zones by edge distance: a darkened inset (45% of the colour, alpha 224), an opaque border
 * (alpha 240), a whitened collar (red for enemies), and a skirt that fades from alpha 120 to 42.
 */
final class ClaimOverlay {
    /**
     * Distances are in pixels, as measured by distance(); edge pixels start at 1.
     */
    private static final float SHADOW = 1f;      // distance <= this: darkened inset
    private static final float LINE   = 3f;      // distance <= this: opaque core
    private static final float HIGHLIGHT = 4f;   // distance <= this: white collar
    private static final float GLOW   = 14f;     // beyond the core: fading skirt up to here
    private static final int GHOST_LINE = 2;

    /** A claimed area. {@code enemy} is the local player's relation to the owning group. */
    record Area(int color, boolean enemy) {}

    /**
     * The claims under a tile: per-chunk area index over the chunk range (-1 = unclaimed) plus
     * the list of areas. {@link #area} returns -1 outside the range.
     */
    record Input(int cx0, int cz0, int w, int d, int[] areaOf, List<Area> areas) {
        /**
         * areaOf is row-major: chunk (cx0 + i, cz0 + j) sits at j * w + i.
         */
        int area(int cx, int cz) {
            int i = cx - cx0, j = cz - cz0;
            return i < 0 || j < 0 || i >= w || j >= d ? -1 : areaOf[j * w + i];
        }
    }

    private ClaimOverlay() {}

    /**
     * Finds the claims inside the tile's chunk range; null when there are none.
     */
    @Nullable
    static Input collect(TileKey key, ChunkSource source, String dim) {
        Long2ObjectOpenHashMap<ClientState.ClaimView> all = ClientState.claims.get(dim);
        if (all == null || all.isEmpty()) return null;
        int[] b = TileRaster.chunkRange(key, source);
        // b holds inclusive chunk bounds, so x from 3 to 6 gives w = 4.
        int x0 = b[0], z0 = b[1], w = b[2] - x0 + 1, d = b[3] - z0 + 1;
        var grid = new int[w * d];
        Arrays.fill(grid, -1);
        var idx = new HashMap<UUID, Integer>();
        var legend = new ArrayList<Area>();
        boolean any = false;
        // Probe by position when the range is small next to the claim map; scan the map otherwise.
        if ((long) w * d <= all.size() * 2L) {
            for (int ly = 0; ly < d; ly++) for (int lx = 0; lx < w; lx++) {
                var c = all.get(ChunkPos.m_45589_(x0 + lx, z0 + ly));
                if (c != null) { grid[ly * w + lx] = areaIndex(c, idx, legend); any = true; }
            }
        } else {
            for (Long2ObjectMap.Entry<ClientState.ClaimView> e : all.long2ObjectEntrySet()) {
                int lx = ChunkPos.m_45592_(e.getLongKey()) - x0, lz = ChunkPos.m_45602_(e.getLongKey()) - z0;
                if (lx < 0 || lz < 0 || lx >= w || lz >= d) continue;
                grid[lz * w + lx] = areaIndex(e.getValue(), idx, legend);
                any = true;
            }
        }
        return any ? new Input(x0, z0, w, d, grid, legend) : null;
    }

    private static int areaIndex(ClientState.ClaimView c, Map<UUID, Integer> idx,
                                 List<Area> legend) {
        // One Area per owning group, numbered densely from 0 in discovery order; the first claim
        // seen fixes its colour and enemy flag.
        return idx.computeIfAbsent(c.group(), k -> { legend.add(new Area(c.color & 0xFFFFFF, ClientState.relation(c) == ClientState.Relation.ENEMY)); return legend.size() - 1; });
    }

    static TileImage compute(TileKey key, ChunkSource source, BlockLooks looks, Input in) {
        // owner, dist, ghost and px are n by n, indexed y * n + x; raster.column must cover the
        // same pixels.
        int n = 512;
        var raster = TileRaster.of(key, source, looks);

        // Per column: which area owns it.
        int[] column = new int[raster.width * raster.depth];
        for (int i = 0; i < column.length; i++) {
            int wx = raster.worldX(i), wz = raster.worldZ(i);
            // The shift floors negatives, so block x -1 falls in chunk -1.
            column[i] = in.area(wx >> 4, wz >> 4);
        }
        // Per pixel: the owning area, then the distance to the claim's edge.
        int[] owner = new int[n * n];
        for (int i = 0; i < owner.length; i++) {
            int c = raster.column[i];
            // A negative column means no ground under the pixel, so the pixel stays unowned.
            owner[i] = c < 0 ? -1 : column[c];
        }
        float[] dist = distance(owner, raster, n);
        int[] ghost = raster.footprint(key, source.topDown(), column);
        var px = new int[n * n];
        var areas = in.areas();
        for (int i = 0; i < px.length; i++) {
            int a = owner[i];
            if (a >= 0) px[i] = shade(areas.get(a), dist[i]);
            else if (ghost[i] >= 0) px[i] = hidden(areas.get(ghost[i]), ghostEdge(ghost, i, n), i % n, i / n);
        }
        return TileImage.full(key, Mipmaps.build(px, n));
    }

    /** Claimed ground hidden from view: a solid edge and diagonal stripes. Enemies are tinted red. */
    private static int hidden(Area a, boolean border, int x, int y) {
        int rgb = a.enemy() ? mix(a.color(), 0xE53935, 0.5f) : a.color();
        if (border) return abgr(rgb, 176);
        // Two pixels out of every six along each diagonal get the stronger alpha.
        return abgr(rgb, Math.floorMod(x + y, 6) < 2 ? 104 : 38);
    }

    /** A pixel on the hidden area's boundary: any neighbour up to two pixels out carries another id. */
    private static boolean ghostEdge(int[] ghost, int i, int n) {
        // Neighbours outside the image are skipped, so the tile's own edge is not drawn as a
        // boundary.
        int x = i % n, y = i / n, g = ghost[i];
        for (int r = 1; r <= 2; r++)
            if (x - r >= 0 && ghost[i - r] != g || x + r < n && ghost[i + r] != g
                    || y - r >= 0 && ghost[i - r * n] != g || y + r < n && ghost[i + r * n] != g)
                return true;
        return false;
    }

    /** The colour of a claimed pixel at edge distance {@code d}. */
    private static int shade(Area a, float d) {
        int c = a.color();
        if (d <= SHADOW) return abgr(scale(c, 0.45f), 224);      // darkened inset
        if (d <= LINE) return abgr(c, 240);                         // opaque core
        // Whitened collar; enemies get a red one instead.
        if (d <= HIGHLIGHT) return a.enemy() ? abgr(0xFF3B30, 208) : abgr(mix(c, 0xFFFFFF, 0.55f), 144);
        int hull = a.enemy() ? mix(c, 0xE53935, 0.5f) : c;
        if (d >= GLOW) return abgr(hull, 42);
        // Example: d = 4 gives alpha 120, d = 9 gives 81, and d = 14 or more gives 42.
        float t = (d - HIGHLIGHT) / (GLOW - HIGHLIGHT);
        return abgr(hull, Math.round(120 + -78 * t));             // fading skirt
    }

    private static int scale(int rgb, float f) {
        // The cap only matters for factors above 1.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** Two-pass chamfer distance (1.0 / 1.4142) from the claim's edge, over claimed pixels. */
    private static float[] distance(int[] owner, TileRaster raster, int n) {
        float[] d = new float[owner.length];
        // far is above GLOW, so a claimed pixel that no pass reaches gets the faintest skirt.
        float far = 15f;
        int[] column = raster.column;
        // Edge pixels seed at 1; other pixels, unowned ones included, start far.
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            int i = y * n + x;
            if (owner[i] < 0) { d[i] = far; continue; }
            boolean edge = x > 0 && border(owner, column, raster, i, i - 1) || x < n - 1 && border(owner, column, raster, i, i + 1)
                    || y > 0 && border(owner, column, raster, i, i - n) || y < n - 1 && border(owner, column, raster, i, i + n);
            d[i] = edge ? 1f : far;
        }
        float diag = 1.4142f;
        // The forward pass takes the left, upper-left, upper and upper-right neighbours; the
        // backward pass mirrors it, so all eight are covered.
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            int i = y * n + x;
            // Seeds and unowned pixels keep their values.
            if (owner[i] < 0 || d[i] <= 1f) continue;
            float v = d[i];
            if (x > 0) v = Math.min(v, d[i - 1] + 1f);
            if (y > 0) { v = Math.min(v, d[i - n] + 1f);
                if (x > 0) v = Math.min(v, d[i - n - 1] + diag);
                if (x < n - 1) v = Math.min(v, d[i - n + 1] + diag); }
            d[i] = v;
        }
        for (int y = n - 1; y >= 0; y--) for (int x = n - 1; x >= 0; x--) {
            int i = y * n + x;
            if (owner[i] < 0 || d[i] <= 1f) continue;
            float v = d[i];
            if (x < n - 1) v = Math.min(v, d[i + 1] + 1f);
            if (y < n - 1) { v = Math.min(v, d[i + n] + 1f);
                if (x < n - 1) v = Math.min(v, d[i + n + 1] + diag);
                if (x > 0) v = Math.min(v, d[i + n - 1] + diag); }
            d[i] = v;
        }
        return d;
    }

    /** Pixel {@code a} borders pixel {@code b} when their owners differ and their columns are adjacent in the world. */
    private static boolean border(int[] owner, int[] column, TileRaster raster, int a, int b) {
        // A pixel with no column never forms an edge. The world check keeps screen neighbours
        // drawn from distant columns from counting as one.
        if (owner[b] == owner[a]) return false;
        int ca = column[a], cb = column[b];
        if (cb < 0) return false;
        return Math.abs(raster.worldX(ca) - raster.worldX(cb)) <= 1
                && Math.abs(raster.worldZ(ca) - raster.worldZ(cb)) <= 1;
    }

    private static int abgr(int rgb, int a) {
        // Swaps red and blue and puts alpha on top: 0x112233 at alpha 255 gives 0xFF332211.
        return (a << 24) | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    /**
     * f = 0 gives a, and f = 1 gives b.
     */
    private static int mix(int a, int b, float f) {
        int r = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bl = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return (r << 16) | (g << 8) | bl;
    }
}
