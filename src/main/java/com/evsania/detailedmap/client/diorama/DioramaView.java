package com.evsania.detailedmap.client.diorama;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.gui.Icon;
import com.evsania.detailedmap.client.map.EntityMarkers;
import com.evsania.detailedmap.client.map.MapCache;
import com.evsania.detailedmap.client.map.MapRegion;
import com.evsania.detailedmap.client.map.TerritoryFlags;
import com.evsania.detailedmap.client.render.MapRenderTypes;
import com.evsania.detailedmap.data.ClaimFlag;
import com.evsania.detailedmap.data.ClaimProtect;
import com.evsania.detailedmap.data.TeamStance;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.map.MapSampler;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4f;

/**
 * One map panel: terrain tiles, chunk grid, claims, fog, day/night, territory logos,
 * waypoints and entity markers, plus picking the block under the cursor.
 *
 * <p>Everything is placed through {@link Projection}, either pitched or, with {@link #top},
 * straight down, so the terrain and what is drawn over it share one projection.</p>
 */
public final class DioramaView {
    public static final ResourceLocation FOG_BASE = RaffmansMap.id("textures/gui/fog_base.png");
    public static final ResourceLocation FOG_PUFFS = RaffmansMap.id("textures/gui/fog_puffs.png");
    /** Zoom from which unmapped chunks fog over and the chunk grid shows. */
    public static final double DETAILED_ZOOM = 0.5;

    public int x, y, w, h;
    /**
     * cu and cv are the view centre in projected units, and zoom is pixels per unit.
     */
    public double cu, cv; public double zoom = 2.0;
    public int layer = Integer.MIN_VALUE;     // slice y, or MIN for surface
    public String dim = "minecraft:overworld";
    public boolean fog = true, claims = true, entities = true, waypoints = true, grid = false, minimap = false, logos = true;
    public float wpScale = 1f;
    /** Draw with the top-down projection instead of the pitched one. */
    public boolean top = false;

    public final List<Component> hover = new ArrayList<>();
    @Nullable public Waypoint hoveredWaypoint;
    @Nullable public int[] picked; // x,y,z on current hover

    @Nullable private DioramaLevel level;

    /**
     * MIN_VALUE means "not cached". Cached results use MAX_VALUE for unknown, so the two never
     * clash.
     */
    public DioramaView() { groundCache.defaultReturnValue(Integer.MIN_VALUE); cornerCache.defaultReturnValue(Integer.MIN_VALUE); }

    // ---- projection ----
    public float screenX(double u) { return (float) (x + w / 2.0 + (u - cu) * zoom); }
    public float screenY(double v) { return (float) (y + h / 2.0 + (v - cv) * zoom); }
    public double u(double sx) { return cu + (sx - x - w / 2.0) / zoom; }
    public double v(double sy) { return cv + (sy - y - h / 2.0) / zoom; }
    /** Screen point for a block position: x by the down-projection, y at its elevation (used by markers). */
    public float[] project(double wx, double wy, double wz) { return new float[]{screenX(wx), screenY(Projection.v(top, wy, wz))}; }
    /** Centre the view on a block position, using whichever projection this view draws with. */
    public void center(double wx, double wy, double wz) { cu = wx; cv = Projection.v(top, wy, wz); }

    public double minU() { return cu - w / 2.0 / zoom; }
    public double minV() { return cv - h / 2.0 / zoom; }

    /** The cached region under a block, or null — looked up once and reused for whole runs. */
    @Nullable private MapRegion cr;
    private int crx = Integer.MIN_VALUE, crz = Integer.MIN_VALUE;

    @Nullable
    private MapRegion region(int bx, int bz) {
        // A region covers 256 × 256 blocks. One region is remembered, so runs of lookups inside it
        // cost a single cache query. The cache key is reset at the start of every frame.
        int rx = bx >> 8, rz = bz >> 8;
        if (rx != crx || rz != crz) {
            crx = rx; crz = rz;
            cr = zoom < DETAILED_ZOOM
                    ? MapCache.INSTANCE.peekLoaded(dim, 0, rx, rz)
                    : MapCache.INSTANCE.peek(dim, 0, rx, rz);
        }
        return cr;
    }

    // chunk-column caches, rebuilt every frame
    private final Long2IntOpenHashMap groundCache = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap cornerCache = new Long2IntOpenHashMap();

    /** Ground height of a chunk as the average of a 4×4 sample of its heights (MAX_VALUE = unknown)
        — what the fog, grid and claims drape over. */
    private int ground(int cx, int cz) {
        // Chunk columns are sampled at block offsets 2, 6, 10 and 14 on each axis, giving 16
        // samples. For chunk cx = 17 the offset in the region is bx = 16, and x is sampled at 18,
        // 22, 26 and 30.
        long key = ChunkPos.m_45589_(cx, cz);
        int v = groundCache.get(key);
        if (v != Integer.MIN_VALUE) return v;
        int result = Integer.MAX_VALUE;
        var r = region(cx << 4, cz << 4);
        if (r != null && r.isKnown(cx & 15, cz & 15)) {
            int sum = 0, n = 0, bx = (cx & 15) * 16, bz = (cz & 15) * 16;
            for (int i = 2; i < 16; i += 4)
                for (int j = 2; j < 16; j += 4) {
                    int hh = r.height(bx + i, bz + j);
                    // UNKNOWN_HEIGHT marks an unmapped column, which is left out of the average.
                    if (hh != MapSampler.UNKNOWN_HEIGHT) { sum += hh; n++; }
                }
            // With no mapped sample the chunk stays unknown (MAX_VALUE), even if the region marks
            // it known.
            if (n > 0) result = sum / n;
        }
        groundCache.put(key, result);
        return result;
    }

    private int groundOr(int cx, int cz, int def) {
        int g = ground(cx, cz);
        return g == Integer.MAX_VALUE ? def : g;
    }

    /** One above the highest of the four blocks meeting at a block corner; MAX_VALUE = none of
        them is mapped. */
    private int cornerTop(int bx, int bz) {
        // The key is built from block coordinates, not chunk coordinates. It therefore has its own
        // cache, separate from groundCache.
        long key = ChunkPos.m_45589_(bx, bz);
        int cached = cornerCache.get(key);
        if (cached != Integer.MIN_VALUE) return cached;
        int best = Integer.MIN_VALUE;
        // The corner at (bx, bz) touches the blocks at bx−1..bx and bz−1..bz.
        for (int dz = -1; dz <= 0; dz++) for (int dx = -1; dx <= 0; dx++) {
            int x = bx + dx, z = bz + dz;
            var r = region(x, z);
            if (r != null && r.isKnown(x >> 4 & 15, z >> 4 & 15)) {
                int hh = r.height(x & 255, z & 255);
                if (hh != MapSampler.UNKNOWN_HEIGHT && hh > best) best = hh;
            }
        }
        // The result is one above the top block, so lines sit on the surface rather than inside
        // it.
        int result = best == Integer.MIN_VALUE ? Integer.MAX_VALUE : best + 1;
        cornerCache.put(key, result);
        return result;
    }

    /** Screen point of a block corner at its mapped height; top-down or unknown corners use the fallback. */
    private void cornerPoint(int bx, int bz, int fallback, float[] out) {
        // Top-down views ignore terrain heights and always use the fallback.
        int hh = top ? fallback : cornerTop(bx, bz);
        if (hh == Integer.MAX_VALUE) hh = fallback;
        out[0] = screenX(bx); out[1] = screenY(Projection.v(top, hh, bz));
    }

    /** Grid strips split into this many segments so they follow the terrain. */
    private int edgeSteps() {
        if (top) return 1; // flat, no parallax to bend around
        // Every step count must divide 16, because drawGrid splits a chunk edge into 16/steps
        // blocks.
        return zoom >= 1.0 ? 4 : zoom >= 0.35 ? 2 : 1;
    }

    /** Fogged = unexplored (when fog is on) or, when zoomed in, not mapped yet. */
    private boolean fogged(int cx, int cz) {
        if (!fog) return false;
        // When fog of war is active, unexplored chunks are fogged at any zoom.
        if (ClientState.fogActive() && !ClientState.isExplored(dim, ChunkPos.m_45589_(cx, cz))) return true;
        return zoom >= DETAILED_ZOOM && !known(cx, cz);
    }

    private boolean known(int cx, int cz) {
        var r = region(cx << 4, cz << 4);
        if (r != null && r.isKnown(cx & 15, cz & 15)) return true;
        return level != null && level.knows(cx, cz);
    }

    private static int defaultGround(String dim) {
        // These are the fallback ground heights per dimension, used when nothing around is mapped.
        return dim.equals("minecraft:the_nether") ? 40 : dim.equals("minecraft:the_end") ? 50 : 64;
    }

    public void render(GuiGraphics g, @Nullable DioramaLevel level, int mouseX, int mouseY) {
        // Everything hover-related and the per-frame caches start empty. Region contents and
        // exploration may have changed since the last frame.
        hover.clear(); hoveredWaypoint = null; picked = null;
        groundCache.clear(); cornerCache.clear();
        crz = Integer.MIN_VALUE; crx = Integer.MIN_VALUE; // region contents may have changed since last frame
        this.level = level;
        // drawTiles sets this, and drawClaims and drawNight read it. The tile pass must therefore
        // run before either of them. Without a level it stays −1 and vector claims are drawn.
        lastLod = -1; // no tiles yet this frame

        boolean cave = layer != Integer.MIN_VALUE;   // a y-slice has no sky, fog or night to render
        g.m_280588_(x, y, x + w, y + h);
        if (cave) {
            g.m_280509_(x, y, x + w, y + h, 0xFF0C0E12); // plain dark backdrop for a slice — no clouds
            g.m_280262_();
        } else {
            drawSky(g);
        }

        // Region textures go down first so that the tiles drawn next cover them wherever tiles
        // exist.
        if (!cave && top) drawLoaded(g); // region textures under the tiles

        if (level != null) drawTiles(g, level);

        if (!cave) {
            if (grid && zoom >= DETAILED_ZOOM) drawGrid(g);
            if (claims && lastLod != 0) drawClaims(g); // full-resolution tiles bring their own claim overlays
            if (fog) drawFog(g);
            if (level != null) drawNight(g, level);
            if (logos && claims) drawLogos(g);
        }
        // Waypoints and entity markers run before picking because collectHover reads
        // hoveredWaypoint and the entity lines already in hover.
        if (waypoints) drawWaypoints(g, mouseX, mouseY);
        if (entities) {
            float tilt = top ? 30f : (float) DioramaStyle.get().pitchDegrees();
            EntityMarkers.draw(g, this::project, x, y, w, h, minimap, true, 0f, tilt, layer, mouseX, mouseY, hover, dim);
        }
        g.m_280262_();
        g.m_280618_();

        // The minimap never picks. The cursor must lie inside the panel.
        if (!minimap && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
            picked = pick(level, mouseX, mouseY);
            if (picked != null) collectHover(picked);
        }
    }

    /** Region textures under the tile pass (top-down only); skipped when too many regions are in view. */
    private void drawLoaded(GuiGraphics g) {
        double u0 = minU(), u1 = u0 + w / zoom, v0 = minV(), v1 = v0 + h / zoom;
        int rx0 = Mth.m_14107_(u0) >> 8, rx1 = Mth.m_14107_(u1) >> 8;
        int rz0 = Mth.m_14107_(v0) >> 8, rz1 = Mth.m_14107_(v1) >> 8;
        // Skip when more than 64 regions (8 × 8) are in view.
        if ((long) (rx1 - rx0 + 1) * (rz1 - rz0 + 1) > 64) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        boolean any = false;
        for (int rz = rz0; rz <= rz1; rz++) for (int rx = rx0; rx <= rx1; rx++) {
            var r = MapCache.INSTANCE.peek(dim, 0, rx, rz);
            if (r == null) continue;
            float x0 = screenX(rx * 256.0), x1 = screenX(rx * 256.0 + 256.0);
            float y0 = screenY(rz * 256.0), y1 = screenY(rz * 256.0 + 256.0);
            var bb = g.m_280091_().m_6299_(MapRenderTypes.texQuad(r.texture()));
            bb.m_252986_(m, x0, y0, 0).m_7421_(0, 0).m_6122_(255, 255, 255, 255).m_5752_();
            bb.m_252986_(m, x0, y1, 0).m_7421_(0, 1).m_6122_(255, 255, 255, 255).m_5752_();
            bb.m_252986_(m, x1, y1, 0).m_7421_(1, 1).m_6122_(255, 255, 255, 255).m_5752_();
            bb.m_252986_(m, x1, y0, 0).m_7421_(1, 0).m_6122_(255, 255, 255, 255).m_5752_();
            any = true;
        }
        if (any) g.m_280262_();
    }

    /** Tile level of detail for this frame; 0 = full-resolution tiles. Only the surface with
        baked overviews goes coarser. */
    private int lodFor(DioramaLevel level) {
        if (layer == Integer.MIN_VALUE && level.hasOverviews()) {
            int lod = 0;
            if (zoom < DETAILED_ZOOM) {
                double screenPixelsPerUnit = zoom * Minecraft.m_91087_().m_91268_().m_85449_();
                while (lod < 5 && 4.0 / (2 << lod) >= screenPixelsPerUnit) lod++;
            }
            // never ask for more than 150 tiles
            while (lod < 5 && visibleTiles(lod) > 150) lod++;
            return lod;
        }
        return 0;
    }

    private long visibleTiles(int lod) {
        // This is the number of tiles needed to cover the panel, plus one per axis for partial
        // tiles at the edges. For example, w = 400 at zoom 1 and lod 0 needs ceil(400/128) + 1 = 5
        // columns.
        double span = 128.0 * (1 << lod) * zoom;
        return (long) (Math.ceil(w / span) + 1) * (long) (Math.ceil(h / span) + 1);
    }

    private void drawTiles(GuiGraphics g, DioramaLevel level) {
        int lod = lodFor(level);
        double units = 128.0 * (1 << lod);
        double u0 = minU(), v0 = minV(), u1 = u0 + w / zoom, v1 = v0 + h / zoom;
        int tu0 = (int) Math.floor(u0 / units), tv0 = (int) Math.floor(v0 / units);
        int tu1 = (int) Math.floor(u1 / units), tv1 = (int) Math.floor(v1 / units);
        // nearest filtering once zoomed in close, smooth otherwise
        boolean crisp = zoom >= 4.0;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // tiles still missing at a coarse level are covered by finer tiles already loaded
        if (lod > 0) drawHeld(g, m, level, tu0, tv0, tu1, tv1, lod, crisp);
        boolean any = false;
        // The loop runs one tile past the visible range on every side. Off-screen tiles are
        // requested with 100000 added to their distance, so they rank behind every visible tile
        // and are only drawn once they come into view.
        for (int tu = tu0 - 1; tu <= tu1 + 1; tu++) for (int tv = tv0 - 1; tv <= tv1 + 1; tv++) {
            TileKey key = new TileKey(layer, tu, tv, lod);
            double du = (tu + 0.5) * units - cu, dv = (tv + 0.5) * units - cv;
            boolean visible = tu >= tu0 && tu <= tu1 && tv >= tv0 && tv <= tv1;
            MapTile tile = level.want(key, Math.sqrt(du * du + dv * dv) + (visible ? 0 : 100000));
            if (visible && tile != null && tile.texture() != null && blitTile(g, m, tile, tu * units, tv * units, units, crisp)) any = true;
        }
        if (any) g.m_280262_();
        lastLod = lod;
        if (lod == 0 && claims && layer == Integer.MIN_VALUE)
            drawClaimOverlays(g, m, level, tu0, tv0, tu1, tv1, crisp);
    }

    /** Claim overlay textures over the visible full-resolution tiles. */
    private void drawClaimOverlays(GuiGraphics g, Matrix4f m, DioramaLevel level, int tu0, int tv0, int tu1, int tv1,
                                   boolean crisp) {
        double units = 128.0;
        boolean any = false;
        for (int tu = tu0; tu <= tu1; tu++) for (int tv = tv0; tv <= tv1; tv++) {
            MapTile overlay = level.claimOverlay(new TileKey(layer, tu, tv, 0));
            if (overlay != null && blitTile(g, m, overlay, tu * units, tv * units, units, crisp)) any = true;
        }
        if (any) g.m_280262_();
    }

    /** Tile level drawn this frame, -1 before the tile pass. */
    private int lastLod = -1;
    /** Rounding radius of claim corners, in blocks. */
    private static final double CLAIM_RADIUS = 4.0;

    /** Night darkening over the whole panel, plus the light overlays of full-resolution tiles. */
    private void drawNight(GuiGraphics g, DioramaLevel level) {
        float dark = nightDarkness();
        if (dark <= 0.02f) return;
        // At full night the wash reaches about alpha 158 (0.62 × 255).
        Gfx.fill(g, x, y, x + w, y + h, (Math.round(dark * 0.62f * 255) << 24) | 0x0A1230);
        g.m_280262_();
        // light overlays exist only for full-resolution tiles
        if (lastLod != 0) return;
        double units = 128.0;
        double u0 = minU(), v0 = minV();
        int tu0 = (int) Math.floor(u0 / units), tv0 = (int) Math.floor(v0 / units);
        int tu1 = (int) Math.floor((u0 + w / zoom) / units), tv1 = (int) Math.floor((v0 + h / zoom) / units);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        int alpha = Math.round(dark * 0.9f * 255);
        boolean any = false;
        for (int tu = tu0; tu <= tu1; tu++) for (int tv = tv0; tv <= tv1; tv++) {
            MapTile light = level.lightOverlay(new TileKey(layer, tu, tv, 0));
            if (light == null || light.texture() == null) continue;
            float sx = screenX(tu * units), sy = screenY(tv * units), size = (float) (units * zoom);
            var bb = g.m_280091_().m_6299_(MapRenderTypes.texQuadAdditive(light.texture().location()));
            bb.m_252986_(m, sx, sy, 0).m_7421_(0, 0).m_6122_(255, 255, 255, alpha).m_5752_();
            bb.m_252986_(m, sx, sy + size, 0).m_7421_(0, 1).m_6122_(255, 255, 255, alpha).m_5752_();
            bb.m_252986_(m, sx + size, sy + size, 0).m_7421_(1, 1).m_6122_(255, 255, 255, alpha).m_5752_();
            bb.m_252986_(m, sx + size, sy, 0).m_7421_(1, 0).m_6122_(255, 255, 255, alpha).m_5752_();
            any = true;
        }
        if (any) g.m_280262_();
    }

    /** 0 = day, 1 = full night — derived from the sky brightness of the current world, only
        when this panel shows that dimension's surface and it has a sky. */
    private float nightDarkness() {
        if (!RAConfig.CLIENT.mapDayNight.get() || layer != Integer.MIN_VALUE) return 0;
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null || !world.m_46472_().m_135782_().toString().equals(dim)) return 0;
        if (!world.m_6042_().f_223549_() || world.m_6042_().f_63856_()) return 0;
        float brightness = world.m_104805_(1f);
        // Sky brightness of 0.2 or lower gives full night, and 1 gives day. For example, 0.6 gives
        // 0.5.
        return Mth.m_14036_((1f - brightness) / 0.8f, 0f, 1f);
    }

    /** Cover every visible tile still missing at this level with finer loaded tiles. */
    private void drawHeld(GuiGraphics g, Matrix4f m, DioramaLevel level,
                          int tu0, int tv0, int tu1, int tv1, int lod, boolean crisp) {
        boolean any = false;
        for (int tu = tu0; tu <= tu1; tu++) for (int tv = tv0; tv <= tv1; tv++) {
            TileKey key = new TileKey(layer, tu, tv, lod);
            MapTile tile = level.peek(key);
            if (tile == null || tile.texture() == null) {
                // at level 1, also ask for the mapped full-resolution children, at low priority
                if (lod == 1) for (int d = 0; d < 4; d++) {
                    // Bit 0 of d picks the +u child and bit 1 the +v child.
                    TileKey child = new TileKey(layer, tu * 2 + (d & 1), tv * 2 + (d >> 1), 0);
                    double mu = child.minU() + child.units() * 0.5, mv = child.minV() + child.units() * 0.5;
                    // The child's centre v is turned back into a z at the dimension's default
                    // ground height. Unmapped chunks are then never requested.
                    if (!known(Mth.m_14107_(mu) >> 4, Mth.m_14107_(Projection.zAt(top, mv, defaultGround(dim))) >> 4)) continue;
                    double du = mu - cu, dv = mv - cv;
                    level.want(child, 60_000 + Math.sqrt(du * du + dv * dv));
                }
                if (paintHeld(g, m, level, key, crisp)) any = true;
            }
        }
        if (any) g.m_280262_();
    }

    /** Paint a tile from its four children, recursing down to level 0 where a child is missing;
        the children used are retained. The child rects partition the tile exactly. */
    private boolean paintHeld(GuiGraphics g, Matrix4f m, DioramaLevel level, TileKey key, boolean crisp) {
        // Level 0 has no children. A missing full-resolution tile leaves a gap here.
        if (key.lod() <= 0) return false;
        boolean any = false;
        double units = key.units() / 2;
        for (int dy = 0; dy < 2; dy++) for (int dx = 0; dx < 2; dx++) {
            TileKey child = new TileKey(key.layer(), key.tileU() * 2 + dx, key.tileV() * 2 + dy, key.lod() - 1);
            MapTile tile = level.peek(child);
            if (tile != null && tile.texture() != null) {
                // Children drawn in place of a coarse tile are retained so they stay available
                // while it loads.
                level.retain(child);
                if (blitTile(g, m, tile, child.minU(), child.minV(), units, crisp)) any = true;
            } else if (paintHeld(g, m, level, child, crisp)) any = true;
        }
        return any;
    }

    /** @return whether anything was submitted. */
    private boolean blitTile(GuiGraphics g, Matrix4f m, MapTile tile, double u, double v, double units, boolean crisp) {
        TileTexture tex = tile.texture();
        if (tex == null) return false;
        tex.crisp(crisp);
        float sx = screenX(u), sy = screenY(v), size = (float) (units * zoom);
        var bb = g.m_280091_().m_6299_(MapRenderTypes.texQuad(tex.location(), !crisp, true));
        bb.m_252986_(m, sx, sy, 0).m_7421_(0, 0).m_6122_(255, 255, 255, 255).m_5752_();
        bb.m_252986_(m, sx, sy + size, 0).m_7421_(0, 1).m_6122_(255, 255, 255, 255).m_5752_();
        bb.m_252986_(m, sx + size, sy + size, 0).m_7421_(1, 1).m_6122_(255, 255, 255, 255).m_5752_();
        bb.m_252986_(m, sx + size, sy, 0).m_7421_(1, 0).m_6122_(255, 255, 255, 255).m_5752_();
        return true;
    }

    /** Down-projection chunk range covering the panel, padded one chunk each way. */
    private int[] chunkRange() {
        double sin = Projection.sin(top);
        double cos = Projection.cos(top);
        double u0 = minU(), u1 = u0 + w / zoom, v0 = minV(), v1 = v0 + h / zoom;
        int cx0 = Mth.m_14107_(u0 / 16) - 1, cx1 = Mth.m_14107_(u1 / 16) + 1;
        // solve for z over the whole height range (-64 .. 330) so tall terrain at the edges isn't clipped
        int cz0 = Mth.m_14107_((v0 + -64.0 * cos) / sin / 16) - 1;
        int cz1 = Mth.m_14107_((v1 + 330.0 * cos) / sin / 16) + 1;
        return new int[]{cx0, cz0, cx1, cz1};
    }

    /** Screen rect of a chunk footprint whose corners sit at elevation {@code hh}. */
    private float[] chunkRect(int cx, int cz, double hh) {
        return new float[]{screenX(cx * 16), screenY(Projection.v(top, hh, cz * 16)),
                screenX(cx * 16 + 16), screenY(Projection.v(top, hh, cz * 16 + 16))};
    }

    private boolean onScreen(float[] r) { return onScreen(r, 0); }

    /** {@code blocks} widens the test vertically by that many blocks of projected height. */
    private boolean onScreen(float[] r, int blocks) {
        float pad = (float) (blocks * Projection.cos(top) * zoom);
        return r[2] >= x && r[0] <= x + w && r[3] >= y - pad && r[1] <= y + h + pad;
    }

    /** Chunk grid over mapped, unfogged chunks, following the terrain along each edge. */
    private void drawGrid(GuiGraphics g) {
        int[] cr = chunkRange();
        // Give up on the grid when the chunk range spans more than about 6000 chunks.
        if ((long) (cr[2] - cr[0]) * (cr[3] - cr[1]) > 6000) return;
        var bb = Gfx.beginColor(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        int steps = edgeSteps(), seg = 16 / steps;
        float thick = (float) Mth.m_14008_(zoom * 0.25, 0.5, 1.0);
        float[] a = new float[2], b = new float[2];
        for (int cz = cr[1]; cz <= cr[3]; cz++) for (int cx = cr[0]; cx <= cr[2]; cx++) {
            int gh = ground(cx, cz);
            // A chunk gets no grid when its ground is unknown, when it is fogged, or when it is
            // more than 64 blocks of projected height off screen.
            if (gh == Integer.MAX_VALUE || fogged(cx, cz) || !onScreen(chunkRect(cx, cz, gh + 1), 64)) continue;
            int x0 = cx << 4, z0 = cz << 4;
            // Each chunk draws only its −z and −x edges. The other two come from its neighbours.
            for (int s = 0; s < steps; s++) {
                cornerPoint(x0 + s * seg, z0, gh + 1, a);
                cornerPoint(x0 + (s + 1) * seg, z0, gh + 1, b);
                stroke(bb, m, a[0], a[1], b[0], b[1], 0, 1, 0, thick, 0x40FFFFFF, false, false);
                cornerPoint(x0, z0 + s * seg, gh + 1, a);
                cornerPoint(x0, z0 + (s + 1) * seg, gh + 1, b);
                stroke(bb, m, a[0], a[1], b[0], b[1], 1, 0, 0, thick, 0x40FFFFFF, false, false);
            }
        }
        Gfx.end(g);
    }

    private void drawClaims(GuiGraphics g) {
        var map = ClientState.claims.get(dim);
        if (map == null || map.isEmpty()) return;
        int[] cr = chunkRange();
        // Skip claims entirely when the chunk range spans more than about 40000 chunks.
        if ((long) (cr[2] - cr[0]) * (cr[3] - cr[1]) > 40_000) return;

        // visible claimed chunks and their bounds; corner heights cover them plus a pad ring
        var visible = new LongArrayList();
        int bx0 = Integer.MAX_VALUE, bz0 = Integer.MAX_VALUE, bx1 = Integer.MIN_VALUE, bz1 = Integer.MIN_VALUE;
        for (int cz = cr[1]; cz <= cr[3]; cz++) for (int cx = cr[0]; cx <= cr[2]; cx++) {
            long key = ChunkPos.m_45589_(cx, cz);
            if (!map.containsKey(key)) continue;
            visible.add(key);
            bx0 = Math.min(bx0, cx); bz0 = Math.min(bz0, cz); bx1 = Math.max(bx1, cx); bz1 = Math.max(bz1, cz);
        }
        if (visible.isEmpty()) return;
        // The corner grid runs from one chunk before the claims to two after them on each axis,
        // covering every claim corner plus a ring. For example, a single claim at chunk 5 gives
        // gx0 = 4 and nx = 4, with corners at chunks 4 to 7.
        int gx0 = bx0 - 1, gz0 = bz0 - 1, nx = bx1 - bx0 + 4, nz = bz1 - bz0 + 4, def = defaultGround(dim);
        float[] corner = new float[nx * nz];
        for (int j = 0; j < nz; j++) for (int i = 0; i < nx; i++) {
            int sum = 0, n = 0;
            for (int dz = -1; dz <= 0; dz++) for (int dx = -1; dx <= 0; dx++) {
                // Corner (i, j) averages the up to four known chunks that meet there.
                int gh = ground(gx0 + i + dx, gz0 + j + dz);
                if (gh != Integer.MAX_VALUE) { sum += gh; n++; }
            }
            // NaN marks a corner with no known chunk. smoothFogHeights fills these from neighbours
            // or the default.
            corner[j * nx + i] = n == 0 ? Float.NaN : (float) sum / n;
        }
        smoothFogHeights(corner, nx, nz, def, 1, top);
        // claimPoint and claimHeight read these fields, so they must be set before any claim
        // geometry is projected.
        claimCorner = corner; claimGx0 = gx0; claimGz0 = gz0; claimNx = nx; claimNz = nz;

        // Each claimed chunk gets a translucent fill in its colour (red-tinted for enemies),
        // a glow band just inside every border edge, and a crisp border line on top.
        var bb = Gfx.beginColor(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float line = (float) Mth.m_14008_(zoom * 0.9, 1.0, 2.5);
        float glow = (float) Mth.m_14008_(zoom * 4.0, 2.5, 12.0);
        int steps = zoom >= 1.0 ? 6 : zoom >= 0.35 ? 4 : 2;
        double r = CLAIM_RADIUS;
        // per corner: rounded outward (convex) or an inside notch to fill (fillet)
        boolean[] convex = new boolean[4], fillet = new boolean[4];
        // The buffer has room for 4 sides plus up to steps segments for each of 4 corner arcs, at
        // 6 doubles per segment. 8·steps is more than the 4·steps the arcs need.
        double[] seg = new double[6 * (4 + 8 * steps)]; // x0,z0,x1,z1,ix,iz per segment
        float[] a = new float[2], b = new float[2], ctr = new float[2];
        // Pass 0 draws fills and glow bands and pass 1 draws the edges. This keeps one chunk's
        // fill from covering a neighbour's border.
        for (int pass = 0; pass < 2; pass++) // fills and glow first, edges over all of them
        for (int v = 0; v < visible.size(); v++) {
            long key = visible.getLong(v);
            int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
            var c = map.get(key);
            int x0 = cx << 4, z0 = cz << 4;
            // on-screen bounds of the chunk's corners
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                claimPoint(x0 + (k & 1) * 16, z0 + (k >> 1) * 16, a);
                minX = Math.min(minX, a[0]); maxX = Math.max(maxX, a[0]);
                minY = Math.min(minY, a[1]); maxY = Math.max(maxY, a[1]);
            }
            // The chunk is culled only when all four projected corners lie more than 4 pixels
            // outside the panel.
            if (maxX < x - 4 || minX > x + w + 4 || maxY < y - 4 || minY > y + h + 4) continue;
            for (int k = 0; k < 4; k++) {
                // Bit 0 of k selects the +x side and bit 1 the +z side, matching claimOutline.
                int dx = (k & 1) == 0 ? -1 : 1, dz = (k >> 1) == 0 ? -1 : 1;
                boolean sameX = same(map, cx + dx, cz, c), sameZ = same(map, cx, cz + dz, c);
                convex[k] = !sameX && !sameZ;
                // A fillet occurs when both side neighbours are in the group but the diagonal is
                // not. The claim has an inside notch there.
                fillet[k] = sameX && sameZ && !same(map, cx + dx, cz + dz, c);
            }
            int col = c.color & 0xFFFFFF;
            boolean enemy = ClientState.relation(c) == ClientState.Relation.ENEMY;
            int count = claimOutline(map, c, cx, cz, convex, fillet, r, steps, seg);
            if (pass == 0) {
                // enemy territory washes red no matter what colour the owners claimed it in
                int fill = enemy ? (0x30 << 24) | mixRgb(col, 0xE53935, 0.5f) : (0x2A << 24) | col;
                fillClaimChunk(bb, m, x0, z0, convex, r, steps, fill, a, b, ctr);
                for (int k = 0; k < 4; k++) if (fillet[k])
                    fillClaimFillet(bb, m, x0, z0, k, r, steps, fill, a, b, ctr);
                int inner = enemy ? 0x90E53935 : (0x80 << 24) | col;
                for (int i = 0; i < count; i++) {
                    float[] in = claimSegment(seg, i, a, b);
                    glowBand(bb, m, a, b, in[0], in[1], glow, inner);
                }
                continue;
            }
            int edge = 0xF0 << 24 | col;
            for (int i = 0; i < count; i++) {
                float[] in = claimSegment(seg, i, a, b);
                claimEdge(bb, m, a, b, in[0], in[1], line, edge, enemy);
            }
            // a faint line where this chunk meets another member's chunk of the same group
            if (same(map, cx, cz - 1, c) && otherMember(map, cx, cz - 1, c)) {
                claimPoint(x0, z0, a); claimPoint(x0 + 16, z0, b);
                stroke(bb, m, a[0], a[1], b[0], b[1], 0, 1, 0, 0.75f, 0x38FFFFFF, false, false);
            }
            if (same(map, cx - 1, cz, c) && otherMember(map, cx - 1, cz, c)) {
                claimPoint(x0, z0, a); claimPoint(x0, z0 + 16, b);
                stroke(bb, m, a[0], a[1], b[0], b[1], 1, 0, 0, 0.75f, 0x38FFFFFF, false, false);
            }
        }
        Gfx.end(g);
    }

    /** Corner heights from the last claims pass, and the columns they cover. */
    private float[] claimCorner = new float[0];
    private int claimGx0, claimGz0, claimNx, claimNz;

    private static final float FOG_EDGE_RADIUS = 0.6f;
    private static final float FOG_EDGE_SOFT = 0.55f;
    private static final int MAX_PUFFS = 6000;
    private static final float PUFF_SHADE = 0.955f;
    private static final double CLOUD_SCALE = 192.0;
    @Nullable private FogCache fogCache;
    private static final long FOG_RECHECK_MS = 250L;
    private static final double FOG_MIN_SPACING = 3.0;

    /** Height of the claim sheet at a block column: bilinear over the claim corner heights, one block up. */
    private double claimHeight(double wx, double wz) {
        // Indices are clamped to the last full cell and the fractions to 0..1. A point outside the
        // grid therefore takes the height of the nearest edge cell rather than extrapolating.
        int nx = claimNx;
        double fx = wx / 16 - claimGx0, fz = wz / 16 - claimGz0;
        int i = Mth.m_14045_(Mth.m_14107_(fx), 0, nx - 2), j = Mth.m_14045_(Mth.m_14107_(fz), 0, claimNz - 2);
        double tx = Mth.m_14008_(fx - i, 0, 1), tz = Mth.m_14008_(fz - j, 0, 1);
        float[] c = claimCorner;
        double upper = c[j * nx + i] * (1 - tx) + c[j * nx + i + 1] * tx;
        double lower = c[(j + 1) * nx + i] * (1 - tx) + c[(j + 1) * nx + i + 1] * tx;
        // One block above the sheet, matching the one-block lift of cornerTop.
        return upper + (lower - upper) * tz + 1;
    }

    private void claimPoint(double wx, double wz, float[] out) {
        out[0] = screenX(wx);
        out[1] = screenY(Projection.v(top, claimHeight(wx, wz), wz));
    }

    /** Border of one claimed chunk, written into {@code seg} as x0,z0,x1,z1,nx,nz (inward
        normal); returns the segment count. Straight edges run along sides facing other
        land, shortened by {@code r} where a rounded corner takes over; corner {@code k}
        (bit 0 = +x, bit 1 = +z) gets a circular arc when convex or filleted. */
    private static int claimOutline(Long2ObjectOpenHashMap<ClientState.ClaimView> map,
                                    ClientState.ClaimView c, int cx, int cz,
                                    boolean[] convex, boolean[] fillet, double r, int steps, double[] seg) {
        double x0 = cx << 4, z0 = cz << 4, x1 = x0 + 16, z1 = z0 + 16;
        int n = 0;
        // a side's end is cut back where its corner is rounded, or where the neighbour along
        // the side and the diagonal both belong to the group (that neighbour's fillet meets it)
        if (!same(map, cx, cz - 1, c)) {
            boolean ts = convex[0] || same(map, cx - 1, cz, c) && same(map, cx - 1, cz - 1, c);
            boolean te = convex[1] || same(map, cx + 1, cz, c) && same(map, cx + 1, cz - 1, c);
            n = putSeg(seg, n, x0 + (ts ? r : 0), z0, x1 - (te ? r : 0), z0, 0, 1);
        }
        if (!same(map, cx, cz + 1, c)) {
            boolean ts = convex[2] || same(map, cx - 1, cz, c) && same(map, cx - 1, cz + 1, c);
            boolean te = convex[3] || same(map, cx + 1, cz, c) && same(map, cx + 1, cz + 1, c);
            n = putSeg(seg, n, x0 + (ts ? r : 0), z1, x1 - (te ? r : 0), z1, 0, -1);
        }
        if (!same(map, cx - 1, cz, c)) {
            boolean ts = convex[0] || same(map, cx, cz - 1, c) && same(map, cx - 1, cz - 1, c);
            boolean te = convex[2] || same(map, cx, cz + 1, c) && same(map, cx - 1, cz + 1, c);
            n = putSeg(seg, n, x0, z0 + (ts ? r : 0), x0, z1 - (te ? r : 0), 1, 0);
        }
        if (!same(map, cx + 1, cz, c)) {
            boolean ts = convex[1] || same(map, cx, cz - 1, c) && same(map, cx + 1, cz - 1, c);
            boolean te = convex[3] || same(map, cx, cz + 1, c) && same(map, cx + 1, cz + 1, c);
            n = putSeg(seg, n, x1, z0 + (ts ? r : 0), x1, z1 - (te ? r : 0), -1, 0);
        }
        for (int k = 0; k < 4; k++) {
            double vx = (k & 1) == 0 ? x0 : x1, vz = (k >> 1) == 0 ? z0 : z1;
            double ex = (k & 1) == 0 ? -1 : 1, ez = (k >> 1) == 0 ? -1 : 1;
            if (convex[k]) { // arc around a centre r inside the corner
                // The centre of a convex arc lies r inside the chunk, so the corner is cut off.
                // The centre of a fillet arc lies r outside it, diagonally, so the notch is
                // rounded into the neighbour's side.
                double ccx = vx - ex * r, ccz = vz - ez * r;
                n = putArc(seg, n, ccx, ccz, ccx + ex * r, ccz, ccx, ccz + ez * r, r, steps, true);
            } else if (fillet[k]) { // inside notch: arc around a centre r outside the corner
                double ccx = vx + ex * r, ccz = vz + ez * r;
                n = putArc(seg, n, ccx, ccz, vx + ex * r, vz, vx, vz + ez * r, r, steps, false);
            }
        }
        return n;
    }

    private static int putSeg(double[] seg, int n, double ax, double az, double bx, double bz, double nx, double nz) {
        // Zero-length segments are dropped, so the returned count can be less than the number of
        // calls.
        if (Math.abs(ax - bx) + Math.abs(az - bz) < 1e-6) return n;
        int o = n * 6;
        seg[o] = ax; seg[o + 1] = az; seg[o + 2] = bx; seg[o + 3] = bz; seg[o + 4] = nx; seg[o + 5] = nz;
        return n + 1;
    }

    /** {@code inc} = the normal points to the arc centre, else away from it. */
    private static int putArc(double[] seg, int n, double cx, double cz, double sx, double sz,
                              double ex, double ez, double r, int steps, boolean inc) {
        // The sweep is wrapped into −π..π so that the arc goes the short way, a quarter circle
        // here.
        double a0 = Math.atan2(sz - cz, sx - cx), a1 = Math.atan2(ez - cz, ex - cx), d = a1 - a0;
        while (d > Math.PI) d -= Math.PI * 2;
        while (d < -Math.PI) d += Math.PI * 2;
        double px = sx, pz = sz;
        for (int i = 1; i <= steps; i++) {
            double ang = a0 + d * i / steps;
            double qx = cx + Math.cos(ang) * r, qz = cz + Math.sin(ang) * r;
            // The normal is taken along the chord midpoint's direction from the centre. It points
            // inward for convex arcs and outward for fillets.
            double mx = (px + qx) / 2 - cx, mz = (pz + qz) / 2 - cz, len = Math.max(1e-6, Math.sqrt(mx * mx + mz * mz));
            double nx = inc ? -mx / len : mx / len, nz = inc ? -mz / len : mz / len;
            n = putSeg(seg, n, px, pz, qx, qz, nx, nz);
            px = qx; pz = qz;
        }
        return n;
    }

    /** Screen chord of segment i, plus its inward unit normal in the projected view. */
    private float[] claimSegment(double[] seg, int i, float[] a, float[] b) {
        int o = i * 6;
        claimPoint(seg[o], seg[o + 1], a);
        claimPoint(seg[o + 2], seg[o + 3], b);
        double mx = (seg[o] + seg[o + 2]) / 2, mz = (seg[o + 1] + seg[o + 3]) / 2;
        float[] p0 = new float[2], p1 = new float[2];
        claimPoint(mx, mz, p0);
        claimPoint(mx + seg[o + 4], mz + seg[o + 5], p1);
        float ix = p1[0] - p0[0], iy = p1[1] - p0[1], len = (float) Math.sqrt(ix * ix + iy * iy);
        // A degenerate projected normal becomes zero, so glow and edge offsets collapse onto the
        // chord.
        return len < 1e-5f ? new float[]{0, 0} : new float[]{ix / len, iy / len};
    }

    /** Fill one claim chunk's footprint, with quarter-circle corners where convex. */
    private void fillClaimChunk(VertexConsumer bb, Matrix4f m,
                                int x0, int z0, boolean[] convex, double r, int steps,
                                int argb, float[] a, float[] b, float[] ctr) {
        double x1 = x0 + 16, z1 = z0 + 16;
        var pts = new DoubleArrayList(48);
        // Corners are visited in the order 0, 1, 3, 2, which walks round the perimeter so the fan
        // closes without crossing.
        cornerPts(pts, convex[0], x0, z0, x0, z0 + r, x0 + r, z0, x0 + r, z0 + r, r, steps);
        cornerPts(pts, convex[1], x1, z0, x1 - r, z0, x1, z0 + r, x1 - r, z0 + r, r, steps);
        cornerPts(pts, convex[3], x1, z1, x1, z1 - r, x1 - r, z1, x1 - r, z1 - r, r, steps);
        cornerPts(pts, convex[2], x0, z1, x0 + r, z1, x0, z1 - r, x0 + r, z1 - r, r, steps);
        claimPoint(x0 + 8, z0 + 8, ctr);
        // The fan runs from the chunk centre and closes back to the first point.
        fan(bb, m, ctr, pts, true, argb, a, b);
    }

    /** Fill the inside notch at corner {@code k}: the area between the corner vertex and the
        fillet arc just outside it. */
    private void fillClaimFillet(VertexConsumer bb, Matrix4f m,
                                 int x0, int z0, int k, double r, int steps,
                                 int argb, float[] a, float[] b, float[] ctr) {
        double vx = (k & 1) == 0 ? x0 : x0 + 16, vz = (k >> 1) == 0 ? z0 : z0 + 16;
        double ex = (k & 1) == 0 ? -1 : 1, ez = (k >> 1) == 0 ? -1 : 1, ccx = vx + ex * r, ccz = vz + ez * r;
        var pts = new DoubleArrayList(2 * (steps + 1));
        // The fillet fan runs from the corner vertex over the arc and stays open.
        arcPts(pts, ccx, ccz, vx + ex * r, vz, vx, vz + ez * r, r, steps);
        claimPoint(vx, vz, ctr);
        fan(bb, m, ctr, pts, false, argb, a, b);
    }

    private static void cornerPts(DoubleArrayList pts, boolean arch,
                                  double vx, double vz, double sx, double sz, double ex, double ez,
                                  double cx, double cz, double r, int steps) {
        if (!arch) { pts.add(vx); pts.add(vz); return; }
        arcPts(pts, cx, cz, sx, sz, ex, ez, r, steps);
    }

    private static void arcPts(DoubleArrayList pts,
                               double cx, double cz, double sx, double sz, double ex, double ez,
                               double r, int steps) {
        double a0 = Math.atan2(sz - cz, sx - cx), a1 = Math.atan2(ez - cz, ex - cx), d = a1 - a0;
        while (d > Math.PI) d -= Math.PI * 2;
        while (d < -Math.PI) d += Math.PI * 2;
        for (int i = 0; i <= steps; i++) {
            double ang = a0 + d * i / steps;
            pts.add(cx + Math.cos(ang) * r); pts.add(cz + Math.sin(ang) * r);
        }
    }

    private void fan(VertexConsumer bb, Matrix4f m, float[] ctr,
                     DoubleArrayList pts, boolean closed,
                     int argb, float[] a, float[] b) {
        int count = pts.size() / 2;
        if (count < 2) return;
        for (int i = 0; i < (closed ? count : count - 1); i++) {
            int j = (i + 1) % count;
            claimPoint(pts.getDouble(i * 2), pts.getDouble(i * 2 + 1), a);
            claimPoint(pts.getDouble(j * 2), pts.getDouble(j * 2 + 1), b);
            // The last point is repeated so the quad draws as a triangle.
            Gfx.quad4(bb, m, ctr[0], ctr[1], a[0], a[1], b[0], b[1], b[0], b[1], argb);
        }
    }

    /**
     * Each channel is interpolated linearly. For example, t = 0.5 between 0x000000 and 0xE53935
     * gives 0x731D1B after rounding.
     */
    private static int mixRgb(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Glow band from a chord inward — opaque at the edge, gone after {@code width}. */
    private static void glowBand(VertexConsumer bb, Matrix4f m,
                                 float[] a, float[] b, float ix, float iy, float width, int argb) {
        // The unsigned shift keeps alpha in 0..255 for colours with the top bit set.
        int al = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, bl = argb & 0xFF;
        float ox = ix * width, oy = iy * width;
        bb.m_252986_(m, a[0], a[1], 0).m_6122_(r, gg, bl, al).m_5752_();
        bb.m_252986_(m, b[0], b[1], 0).m_6122_(r, gg, bl, al).m_5752_();
        // The inner vertices have alpha 0, so the band fades out over width pixels.
        bb.m_252986_(m, b[0] + ox, b[1] + oy, 0).m_6122_(r, gg, bl, 0).m_5752_();
        bb.m_252986_(m, a[0] + ox, a[1] + oy, 0).m_6122_(r, gg, bl, 0).m_5752_();
    }

    /** True for a chunk of the same group but a DIFFERENT owner. */
    private static boolean otherMember(Long2ObjectOpenHashMap<ClientState.ClaimView> map, int cx, int cz,
                                  ClientState.ClaimView c) {
        var o = map.get(ChunkPos.m_45589_(cx, cz));
        return o != null && o.group().equals(c.group()) && !o.owner.equals(c.owner);
    }

    /** Border edge: a dark underlay, the colour line, then a red stripe inside it for
        enemies or a thin white line for everyone else. */
    private static void claimEdge(VertexConsumer bb, Matrix4f m,
                                  float[] a, float[] b, float ix, float iy, float thick, int argb, boolean enemy) {
        // The underlay starts one pixel outside the border and is one pixel thicker.
        stroke(bb, m, a[0], a[1], b[0], b[1], ix, iy, -1, thick + 1, 0x60000000, true, true);
        stroke(bb, m, a[0], a[1], b[0], b[1], ix, iy, 0, thick, argb, true, true);
        if (enemy) stroke(bb, m, a[0], a[1], b[0], b[1], ix, iy, thick, thick, 0xD0FF3B30, true, true);
        else stroke(bb, m, a[0], a[1], b[0], b[1], ix, iy, thick, 0.75f, 0x50FFFFFF, false, false);
    }

    private static void stroke(VertexConsumer bb, Matrix4f m,
                               float x0, float y0, float x1, float y1,
                               float ix, float iy, float inset, float thick, int argb,
                               boolean extendStart, boolean extendEnd) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.sqrt(dx * dx + dy * dy);
        float ex = 0, ey = 0;
        // Very short strokes are not outset, which avoids dividing by a near-zero length.
        if (len > 0.01f) { ex = dx / len * thick; ey = dy / len * thick; } // outset the stroke's own ends
        float ox = ix * inset, oy = iy * inset;
        float ax = x0 + ox - (extendStart ? ex : 0), ay = y0 + oy - (extendStart ? ey : 0);
        float bx = x1 + ox + (extendEnd ? ex : 0), by = y1 + oy + (extendEnd ? ey : 0);
        float px = ix * thick, py = iy * thick; // thickness extends along the inward normal
        Gfx.quad4(bb, m, ax, ay, bx, by, bx + px, by + py, ax + px, ay + py, argb);
    }

    private static boolean same(Long2ObjectOpenHashMap<ClientState.ClaimView> map, int cx, int cz, ClientState.ClaimView c) {
        var o = map.get(ChunkPos.m_45589_(cx, cz));
        return o != null && o.group().equals(c.group());
    }

    /** Fog mesh over a padded chunk window; reused while the view stays inside it and its cells don't change. */
    private static final class FogCache {
        String dim;
        boolean top;
        int step, sub, cx0, cz0, nx, nz; // cell grid: step chunks per cell, sub vertices per cell
        int vx, vz;                      // vertex grid size
        float span, spacing;             // cell and vertex spacing in blocks
        double ox, oz;                   // block position of vertex 0,0
        boolean[] open;
        float[] rawHeight;
        boolean anyFog;
        long checkedAt;
        float[] dist;                    // distance to the nearest open cell centre
        double[] vv;                     // projected v of each vertex
        float[] alpha;
        float[] shade;
        int[] argb;
        float animT = Float.NaN;
        int animA0 = -1, animA1, animB0, animB1;
        float[] puffU = new float[0], puffV = new float[0], puffR = new float[0], puffPhase = new float[0], puffAlpha = new float[0];
        int puffCount;
    }

    private float cloudU(double u, float t) {
        // Subtracting the integer cell index of the view centre keeps texture coordinates small.
        // Because the shift is whole texture lengths, a repeating texture looks the same.
        return (float) (u / CLOUD_SCALE - Math.floor(cu / CLOUD_SCALE) + t * 0.0026);
    }

    private float cloudV(double v, float t) {
        return (float) (v / CLOUD_SCALE - Math.floor(cv / CLOUD_SCALE) + t * 0.0011);
    }

    /** Scatter cloud puffs along the fog edge and sparsely inside it, positioned by a hash of
        the vertex so they stay put between rebuilds; sorted back to front. */
    private static void placePuffs(FogCache c) {
        float radius = FOG_EDGE_RADIUS * c.span, soft = FOG_EDGE_SOFT * c.span;
        // Puffs are tried about every 0.3 of a cell. For example, span 16 and spacing 4 give
        // round(1.2) = 1, which is every vertex.
        int stride = Math.max(1, Math.round(c.span * 0.3f / c.spacing));
        List<float[]> puffs = new ArrayList<>();
        for (int b = 0; b < c.vz && puffs.size() < MAX_PUFFS; b += stride)
            for (int a = 0; a < c.vx && puffs.size() < MAX_PUFFS; a += stride) {
                int k = b * c.vx + a;
                float d = c.dist[k];
                // With no open cell within reach, the vertex is treated as deep inside the fog (e
                // = 3). It can then only get a sparse inner puff.
                if (d == Float.MAX_VALUE) d = radius + soft * 3f;
                float e = (d - radius) / soft;
                // The hash is taken from the vertex's world position, so a rebuild with the same
                // spacing places the same puffs.
                long h = HashCommon.mix(Double.doubleToLongBits(c.ox + a * c.spacing) * 31L
                        + Double.doubleToLongBits(c.oz + b * c.spacing));
                float r1 = (h & 0xFFFFL) / 65535f, r2 = (h >>> 16 & 0xFFFFL) / 65535f;
                float r3 = (h >>> 32 & 0xFFFFL) / 65535f, r4 = (h >>> 48 & 0xFFFFL) / 65535f;
                // The edge band is e in 0.35..1.1. Inner puffs need 1 < e < 4 and pass a 16%
                // chance.
                boolean edge = e >= 0.35f && e <= 1.1f;
                boolean inner = e > 1f && e < 4f && r3 < 0.16f;
                if (!edge && !inner) continue;
                float u = (float) (c.ox + (a + (r1 - 0.5f) * stride * 0.9f) * c.spacing);
                float v = (float) (c.vv[k] + (r4 - 0.5f) * stride * 0.9f * c.spacing * Projection.sin(c.top));
                float size = c.span * (edge ? 0.32f + 0.2f * r2 : 0.4f + 0.25f * r2);
                float alpha = edge ? 0.4f + 0.4f * Mth.m_14036_((e - 0.35f) / 0.75f, 0f, 1f) : 0.35f;
                puffs.add(new float[]{u, v, size, r3 * 6.283f, alpha});
            }
        // Sorting by ascending v puts farther puffs first, so nearer ones draw over them.
        puffs.sort((p, q) -> Float.compare(p[1], q[1]));
        int n = puffs.size();
        c.puffU = new float[n]; c.puffV = new float[n]; c.puffR = new float[n];
        c.puffPhase = new float[n]; c.puffAlpha = new float[n];
        for (int i = 0; i < n; i++) {
            float[] p = puffs.get(i);
            c.puffU[i] = p[0]; c.puffV[i] = p[1]; c.puffR[i] = p[2]; c.puffPhase[i] = p[3]; c.puffAlpha[i] = p[4];
        }
        c.puffCount = n;
    }

    private void drawPuffs(GuiGraphics g, FogCache c, float t) {
        if (c.puffCount == 0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        var bb = g.m_280091_().m_6299_(MapRenderTypes.texQuad(CloudTextures.puff(), true, false));
        float zoom = (float) this.zoom;
        float left = x, right = x + w, topY = y, bottomY = y + h;
        int tint = cloudTint(PUFF_SHADE);
        boolean drew = false;
        for (int i = 0; i < c.puffCount; i++) {
            float s = c.puffR[i] * zoom * (1f + 0.035f * Mth.m_14031_(t * 0.5f + c.puffPhase[i])); // slow breathing
            float sx = screenX(c.puffU[i]), sy = screenY(c.puffV[i]);
            if (sx + s < left || sx - s > right || sy + s < topY || sy - s > bottomY) continue;
            float sh = top ? s : s * 0.82f; // squashed under pitch
            int al = Math.round(c.puffAlpha[i] * 255);
            bb.m_252986_(m, sx - s, sy - sh, 0).m_7421_(0, 0).m_6122_(tint, tint, tint, al).m_5752_();
            bb.m_252986_(m, sx - s, sy + sh, 0).m_7421_(0, 1).m_6122_(tint, tint, tint, al).m_5752_();
            bb.m_252986_(m, sx + s, sy + sh, 0).m_7421_(1, 1).m_6122_(tint, tint, tint, al).m_5752_();
            bb.m_252986_(m, sx + s, sy - sh, 0).m_7421_(1, 0).m_6122_(tint, tint, tint, al).m_5752_();
            drew = true;
        }
        if (drew) g.m_280262_();
    }

    /** Fog over fogged chunks: a soft-edged cloud mesh draped over the terrain, plus puffs along its edge. */
    private void drawFog(GuiGraphics g) {
        int[] cr = chunkRange();
        int step = 1; // chunks per fog cell, doubled until the cell count is manageable
        while ((long) ((cr[2] - cr[0]) / step + 5) * ((cr[3] - cr[1]) / step + 5) > 9000) step *= 2;
        // The cell origin is aligned to a multiple of step so that cells stay put as the view
        // pans. It starts two cells before the range.
        int rx0 = Math.floorDiv(cr[0], step) * step - 2 * step;
        int rz0 = Math.floorDiv(cr[1], step) * step - 2 * step;
        int rnx = (cr[2] - rx0) / step + 4, rnz = (cr[3] - rz0) / step + 4;
        int maxSub = (int) Math.floor(16.0 * step * zoom / FOG_MIN_SPACING);
        // The vertices per cell are limited so that vertex spacing stays at least 3 pixels and the
        // window stays around 30000 vertices, within 1 to 6. For example, step 1 at zoom 1 gives
        // maxSub = 5.
        int sub = Mth.m_14045_(Math.min(maxSub, (int) Math.floor(Math.sqrt(30000.0 / ((double) rnx * rnz)))), 1, 6);
        long now = System.currentTimeMillis();
        FogCache c = fogCache;
        boolean fits = c != null && c.step == step && c.sub == sub && c.top == top && c.dim.equals(dim)
                && rx0 >= c.cx0 && rz0 >= c.cz0
                && rx0 + rnx * step <= c.cx0 + c.nx * step && rz0 + rnz * step <= c.cz0 + c.nz * step;
        if (!fits) {
            // The pad is at least 2 cells, or a sixth of the larger side, so small pans stay
            // inside the cached mesh.
            int pad = Math.max(2, Math.max(rnx, rnz) / 6);
            c = buildFog(step, sub, rx0 - pad * step, rz0 - pad * step, rnx + 2 * pad, rnz + 2 * pad, now);
        } else if (now - c.checkedAt >= FOG_RECHECK_MS) {
            c.checkedAt = now;
            boolean[] open = new boolean[c.nx * c.nz];
            float[] raw = new float[c.nx * c.nz];
            fogCells(c.cx0, c.cz0, c.nx, c.nz, step, open, raw);
            if (!Arrays.equals(open, c.open) || !Arrays.equals(raw, c.rawHeight))
                c = buildFog(step, sub, c.cx0, c.cz0, c.nx, c.nz, now);
        }
        if (!c.anyFog) return;
        int a0 = (rx0 - c.cx0) / step * sub, b0 = (rz0 - c.cz0) / step * sub;
        int a1 = Math.min(c.vx - 1, a0 + (rnx - 1) * sub), b1 = Math.min(c.vz - 1, b0 + (rnz - 1) * sub);
        // Time wraps every hour and is in seconds, which keeps float precision for the animation.
        float t = now % 3_600_000L / 1000f;
        // The initial NaN fails the comparison, so the first frame always animates. Later frames
        // animate again once time moves 0.05 s or the view leaves the animated range.
        if (!(Math.abs(t - c.animT) < 0.05f) || a0 < c.animA0 || a1 > c.animA1 || b0 < c.animB0 || b1 > c.animB1)
            animateFog(c, t, a0, a1, b0, b1);
        var bb = g.m_280091_().m_6299_(MapRenderTypes.texQuad(CloudTextures.body(), true, true));
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        boolean drew = false;
        float[] alpha = c.alpha;
        int[] argb = c.argb;
        double[] vv = c.vv;
        int vx = c.vx;
        float[] xs = new float[a1 - a0 + 1], us = new float[a1 - a0 + 1];
        for (int a = a0; a <= a1; a++) {
            xs[a - a0] = screenX(c.ox + a * c.spacing);
            us[a - a0] = cloudU(c.ox + a * c.spacing, t);
        }
        for (int b = b0; b < b1; b++) for (int a = a0; a < a1; a++) {
            int k00 = b * vx + a, k10 = k00 + 1, k01 = k00 + vx, k11 = k01 + 1;
            // Quads whose four vertices are all nearly transparent are skipped.
            if (alpha[k00] < 0.004f && alpha[k10] < 0.004f && alpha[k01] < 0.004f && alpha[k11] < 0.004f) continue;
            float x0 = xs[a - a0], x1 = xs[a - a0 + 1], u0 = us[a - a0], u1 = us[a - a0 + 1];
            bb.m_252986_(m, x0, screenY(vv[k00]), 0).m_7421_(u0, cloudV(vv[k00], t)).m_193479_(argb[k00]).m_5752_();
            bb.m_252986_(m, x0, screenY(vv[k01]), 0).m_7421_(u0, cloudV(vv[k01], t)).m_193479_(argb[k01]).m_5752_();
            bb.m_252986_(m, x1, screenY(vv[k11]), 0).m_7421_(u1, cloudV(vv[k11], t)).m_193479_(argb[k11]).m_5752_();
            bb.m_252986_(m, x1, screenY(vv[k10]), 0).m_7421_(u1, cloudV(vv[k10], t)).m_193479_(argb[k10]).m_5752_();
            drew = true;
        }
        if (drew) g.m_280262_();
        drawPuffs(g, c, t);
    }

    /** Open/fogged state and ground height (NaN = unknown) of each fog cell, sampled at its centre chunk. */
    private void fogCells(int cx0, int cz0, int nx, int nz, int step, boolean[] open, float[] height) {
        for (int j = 0; j < nz; j++) for (int i = 0; i < nx; i++) {
            // Each cell is sampled at the chunk nearest its centre.
            int cx = cx0 + i * step + step / 2, cz = cz0 + j * step + step / 2;
            open[j * nx + i] = !fogged(cx, cz);
            int gh = ground(cx, cz);
            height[j * nx + i] = gh == Integer.MAX_VALUE ? Float.NaN : gh;
        }
    }

    private FogCache buildFog(int step, int sub, int cx0, int cz0, int nx, int nz, long now) {
        FogCache c = new FogCache();
        c.dim = dim; c.top = top; c.step = step; c.sub = sub;
        c.cx0 = cx0; c.cz0 = cz0; c.nx = nx; c.nz = nz;
        c.checkedAt = now;
        c.open = new boolean[nx * nz];
        c.rawHeight = new float[nx * nz];
        fogCells(cx0, cz0, nx, nz, step, c.open, c.rawHeight);
        // A window with no fog is still cached, so the fits check can reuse it and skip the mesh.
        for (boolean o : c.open) if (!o) { c.anyFog = true; break; }
        fogCache = c;
        if (!c.anyFog) return c;
        // A copy is smoothed because rawHeight must stay unsmoothed for the change check.
        float[] hCell = c.rawHeight.clone();
        smoothFogHeights(hCell, nx, nz, defaultGround(dim), step, top);
        c.span = step * 16f;
        c.spacing = c.span / sub;
        // Vertices run from the first cell centre to the last. For example, nx = 10 and sub = 4
        // give 37.
        c.vx = (nx - 1) * sub + 1;
        c.vz = (nz - 1) * sub + 1;
        c.ox = cx0 * 16.0 + c.span / 2f;
        c.oz = cz0 * 16.0 + c.span / 2f;
        int n = c.vx * c.vz;
        c.dist = new float[n]; c.vv = new double[n]; c.alpha = new float[n]; c.shade = new float[n]; c.argb = new int[n];
        boolean[] open = c.open;
        for (int b = 0; b < c.vz; b++) for (int a = 0; a < c.vx; a++) {
            int k = b * c.vx + a;
            double wx = c.ox + a * c.spacing, wz = c.oz + b * c.spacing;
            int ci = a / sub, cj = b / sub;
            double best = Double.MAX_VALUE;
            // A vertex lies between the centres of cells ci and ci+1. Searching ci−1..ci+2 covers
            // every cell centre within about one cell of it.
            for (int jj = Math.max(0, cj - 1); jj <= Math.min(nz - 1, cj + 2); jj++)
                for (int ii = Math.max(0, ci - 1); ii <= Math.min(nx - 1, ci + 2); ii++) {
                    if (!open[jj * nx + ii]) continue;
                    double dx = wx - (c.ox + ii * c.span), dz = wz - (c.oz + jj * c.span);
                    double d2 = dx * dx + dz * dz;
                    if (d2 < best) best = d2;
                }
            c.dist[k] = best == Double.MAX_VALUE ? Float.MAX_VALUE : (float) Math.sqrt(best);
            // bilinear cell height, lifted 10 blocks over the ground
            float fx = (float) a / sub, fz = (float) b / sub;
            // Indices are clamped so the last vertex interpolates with t = 1 in the final cell
            // instead of reading past it.
            int i0 = Math.min(nx - 2, (int) fx), j0 = Math.min(nz - 2, (int) fz);
            float tx = fx - i0, tz = fz - j0;
            float h = (hCell[j0 * nx + i0] * (1f - tx) + hCell[j0 * nx + i0 + 1] * tx) * (1f - tz)
                    + (hCell[(j0 + 1) * nx + i0] * (1f - tx) + hCell[(j0 + 1) * nx + i0 + 1] * tx) * tz + 10f;
            c.vv[k] = Projection.v(top, h, wz);
        }
        placePuffs(c);
        return c;
    }

    /** Alpha and colour of the fog vertices in range at time {@code t}: a smoothstep fade away from
        open cells, its edge rippled by a slow wave. */
    private static void animateFog(FogCache c, float t, int a0, int a1, int b0, int b1) {
        float radius = FOG_EDGE_RADIUS * c.span, soft = FOG_EDGE_SOFT * c.span, amp = 0.07f * c.span;
        float[] waveX = new float[a1 - a0 + 1];
        for (int a = a0; a <= a1; a++) waveX[a - a0] = (float) Math.sin((c.ox + a * c.spacing) * 0.045 + t * 0.35);
        for (int b = b0; b <= b1; b++) {
            double wz = c.oz + b * c.spacing;
            float waveZ = (float) Math.cos(wz * 0.04 - t * 0.3) * amp;
            for (int a = a0; a <= a1; a++) {
                int k = b * c.vx + a;
                // The distance is rippled by the wave before the smoothstep maps 0..1 to a soft
                // fade.
                float e = Mth.m_14036_((c.dist[k] + waveX[a - a0] * waveZ - radius) / soft, 0f, 1f);
                float al = e * e * (3f - 2f * e);
                c.alpha[k] = al;
                // Transparent vertices get no shade, and their previous shade value is left in
                // place.
                if (al < 0.004f) { c.argb[k] = 0x00FFFFFF; continue; }
                float rim = 1f - 0.07f * (1f - Math.abs(2f * al - 1f)); // slightly darker halfway up the edge
                float sh = cloudShade(c.ox + a * c.spacing, c.vv[k], t) * rim;
                c.shade[k] = sh;
                int l = cloudTint(sh);
                c.argb[k] = Math.round(al * 255) << 24 | l << 16 | l << 8 | l;
            }
        }
        c.animT = t; c.animA0 = a0; c.animA1 = a1; c.animB0 = b0; c.animB1 = b1;
    }

    private static float cloudShade(double u, double v, float t) {
        double n = Math.sin(u * 0.012 + t * 0.05) * Math.cos(v * 0.01 - t * 0.04)
                + 0.5 * Math.sin((u + v) * 0.019 + t * 0.07);
        // n lies within −1.5..1.5, so the shade stays within 0.88..1.0.
        return (float) (0.94 + 0.04 * n);
    }

    private static int cloudTint(float shade) {
        // For example, a shade of 0.94 gives 246, and anything at or above about 0.973 caps at
        // 255.
        return Math.min(255, Math.round(262f * shade));
    }

    private void cloudVertex(VertexConsumer bb, Matrix4f m, float x, float y, float shade, float t) {
        int l = cloudTint(shade);
        bb.m_252986_(m, x, y, 0).m_7421_(cloudU(u(x), t), cloudV(v(y), t)).m_6122_(l, l, l, 255).m_5752_();
    }

    /** Cloud backdrop: the cloud texture over a coarse screen grid, shaded and drifting with time. */
    private void drawSky(GuiGraphics g) {
        float t = System.currentTimeMillis() % 3_600_000L / 1000f;
        // Shade is sampled on a 24 × 16 grid of screen cells and shared between neighbouring
        // quads.
        int cols = 24, rows = 16;
        float[] sh = new float[(cols + 1) * (rows + 1)];
        for (int j = 0; j <= rows; j++) for (int i = 0; i <= cols; i++) {
            double sx = x + (double) w * i / cols, sy = y + (double) h * j / rows;
            sh[j * (cols + 1) + i] = cloudShade(u(sx), v(sy), t);
        }
        var bb = g.m_280091_().m_6299_(MapRenderTypes.texQuad(CloudTextures.body(), true, true));
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (int j = 0; j < rows; j++) for (int i = 0; i < cols; i++) {
            float x0 = x + (float) w * i / cols, x1 = x + (float) w * (i + 1) / cols;
            float y0 = y + (float) h * j / rows, y1 = y + (float) h * (j + 1) / rows;
            int k = j * (cols + 1) + i;
            cloudVertex(bb, m, x0, y0, sh[k], t);
            cloudVertex(bb, m, x0, y1, sh[k + cols + 1], t);
            cloudVertex(bb, m, x1, y1, sh[k + cols + 2], t);
            cloudVertex(bb, m, x1, y0, sh[k + 1], t);
        }
        g.m_280262_();
    }

    /**
     * Turns a grid of cell heights (NaN = unknown) into a smooth sheet: unknown cells are
     * filled from their known neighbours (or {@code def} when none is known), the field is
     * box-blurred twice, and in the pitched view each cell is raised so it never sits more
     * than a set rise below the cell in front of it. {@code step} converts cells to chunks.
     */
    static void smoothFogHeights(float[] h, int nx, int nz, int def, int step, boolean top) {
        float[] tmp = new float[h.length];
        boolean anyKnown = false;
        for (float v : h) if (!Float.isNaN(v)) { anyKnown = true; break; }
        if (anyKnown) {
            // fill unknown cells one ring at a time from their known neighbours
            for (int pass = 0; pass < 64; pass++) {
                boolean missing = false;
                // Writing into tmp means a pass reads only cells known before it began.
                System.arraycopy(h, 0, tmp, 0, h.length);
                for (int j = 0; j < nz; j++) for (int i = 0; i < nx; i++) {
                    int k = j * nx + i;
                    if (!Float.isNaN(h[k])) continue;
                    float sum = 0f;
                    int n = 0;
                    if (i > 0 && !Float.isNaN(h[k - 1])) { sum += h[k - 1]; n++; }
                    if (i < nx - 1 && !Float.isNaN(h[k + 1])) { sum += h[k + 1]; n++; }
                    if (j > 0 && !Float.isNaN(h[k - nx])) { sum += h[k - nx]; n++; }
                    if (j < nz - 1 && !Float.isNaN(h[k + nx])) { sum += h[k + nx]; n++; }
                    if (n > 0) tmp[k] = sum / n; else missing = true;
                }
                System.arraycopy(tmp, 0, h, 0, h.length);
                if (!missing) break;
            }
            for (int k = 0; k < h.length; k++) if (Float.isNaN(h[k])) h[k] = def;
        } else {
            Arrays.fill(h, def); // nothing known — flat
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int j = 0; j < nz; j++) for (int i = 0; i < nx; i++) {
                float sum = 0f;
                int n = 0;
                for (int dj = -1; dj <= 1; dj++) {
                    int jj = j + dj;
                    if (jj < 0 || jj >= nz) continue;
                    for (int di = -1; di <= 1; di++) {
                        int ii = i + di;
                        if (ii < 0 || ii >= nx) continue;
                        sum += h[jj * nx + ii];
                        n++;
                    }
                }
                // This is a 3 × 3 box blur. At the borders it averages only the cells that exist.
                tmp[j * nx + i] = sum / n;
            }
            System.arraycopy(tmp, 0, h, 0, h.length);
        }
        if (top) return; // a down-projection has no depth to budget
        // scan each column from the front so the limit carries through long runs
        float maxRise = (float) (8.8 * step * Projection.sin() / Math.max(0.05, Projection.cos()));
        for (int i = 0; i < nx; i++) {
            // Columns are scanned from the front, row nz−2 upward. Each cell is compared with the
            // already-raised cell in front of it, so the limit chains through long slopes.
            for (int j = nz - 2; j >= 0; j--) {
                int k = j * nx + i;
                float need = h[k + nx] - maxRise;
                if (h[k] < need) h[k] = need;
            }
        }
    }

    /** Territory logos at their centres, over unfogged land; a logo too close to one already
        placed is skipped. */
    private void drawLogos(GuiGraphics g) {
        List<TerritoryFlags.Territory> all = TerritoryFlags.of(dim);
        if (all.isEmpty()) return;
        int size = minimap ? 10 : (int) Mth.m_14008_(zoom * 8, 12, 32);
        int[] cr = chunkRange();
        int def = defaultGround(dim);
        var order = new ArrayList<TerritoryFlags.Territory>();
        var spots = new ArrayList<float[]>();
        for (var t : all) {
            int cx = ChunkPos.m_45592_(t.center());
            int cz = ChunkPos.m_45602_(t.center());
            // Territories whose centre lies up to 2 chunks beyond the range still count, as do
            // unfogged ones.
            if (cx < cr[0] - 2 || cx > cr[2] + 2 || cz < cr[1] - 2 || cz > cr[3] + 2 || fogged(cx, cz)) continue;
            float[] s = project(t.x(), groundOr(cx, cz, def) + 1, t.z());
            if (s[0] < x - size * 2 || s[0] > x + w + size * 2 || s[1] < y - size || s[1] > y + h + size * 3) continue;
            // The earlier territory in the list wins when two would be within 1.5 logo sizes of
            // each other.
            if (TerritoryFlags.crowded(spots, s[0], s[1], size * 1.5f)) continue;
            spots.add(s); order.add(t);
        }
        // painter's order by screen row, so nearer logos draw over farther ones
        Integer[] idx = new Integer[order.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        Arrays.sort(idx, (a, b) -> Float.compare(spots.get(a)[1], spots.get(b)[1]));
        for (int i : idx) TerritoryFlags.draw(g, order.get(i), Math.round(spots.get(i)[0]), Math.round(spots.get(i)[1]), size);
    }

    private void drawWaypoints(GuiGraphics g, int mouseX, int mouseY) {
        // Icons are at least 4 pixels. The minimap uses this view's wpScale and the full map uses
        // the config value.
        int size = Math.max(4, Math.round((minimap ? 10 : 14) * (minimap ? wpScale : (float) (double) RAConfig.CLIENT.mapWaypointScale.get())));
        List<Waypoint> all = ClientWaypoints.all();
        Font font = Minecraft.m_91087_().f_91062_;
        for (Waypoint wp : all) {
            if (!wp.dim.equals(dim)) continue;
            float[] p = project(wp.x + 0.5, wp.y, wp.z + 0.5);
            float sx = p[0], sy = p[1];
            boolean in = sx >= x - 2 && sx <= x + w + 2 && sy >= y - 2 && sy <= y + h + 2;
            // the minimap pins off-screen waypoints to its border
            if (!in) { if (minimap) { sx = Mth.m_14036_(sx, x + size / 2f, x + w - size / 2f); sy = Mth.m_14036_(sy, y + size / 2f, y + h - size / 2f); } else continue; }
            if (!minimap) Gfx.fill(g, sx - 0.5f, sy - size, sx + 0.5f, sy, 0xC0FFFFFF); // stem
            float iy = minimap ? sy : sy - size - size / 2f;
            Icon.of(wp.icon).drawCentered(g, sx, iy, size, wp.color | 0xFF000000);
            if (wp.shared && !minimap) Icon.SHARE.drawCentered(g, sx + size / 2f, iy - size / 2f, 7, 0xFFFFFFFF);
            if (!minimap) {
                boolean hov = Math.abs(mouseX - sx) < size / 2f + 1 && Math.abs(mouseY - iy) < size / 2f + 1;
                // Labels show when the icon is hovered or the zoom is at least 2.5.
                if (hov || zoom >= 2.5) {
                    String label = wp.name;
                    LocalPlayer me = Minecraft.m_91087_().f_91074_;
                    // A distance figure is added only when the player is in the waypoint's
                    // dimension.
                    if (me != null && wp.dim.equals(me.m_9236_().m_46472_().m_135782_().toString()))
                        label += "  " + (int) Math.sqrt(me.m_20275_(wp.x + 0.5, wp.y, wp.z + 0.5)) + "m";
                    int tw = font.m_92895_(label);
                    int ty = Math.round(iy - size / 2f - 11);
                    g.m_280509_(Math.round(sx) - tw / 2 - 2, ty, Math.round(sx) + tw / 2 + 2, ty + 10, 0x90000000);
                    g.m_280056_(font, label, Math.round(sx) - tw / 2, ty + 1, 0xFFFFFFFF, false);
                }
                if (hov) hoveredWaypoint = wp;
            }
        }
    }

    /** Block under a screen point: steps down the view ray from the top of the world, one block
        in y or z at a time (whichever boundary comes first), through the loaded voxels, or the
        region heightmap where none are loaded. */
    @Nullable
    public int[] pick(@Nullable DioramaLevel level, double sx, double sy) {
        double uu = u(sx), vv = v(sy);
        double sin = Projection.sin(top), cos = Projection.cos(top);
        int x = Mth.m_14107_(uu);
        // Start at the level's top when it is known, otherwise at 320. A slice starts at its own y
        // and looks at most 48 blocks below it. The search never goes below the level's minimum y.
        int startY = level != null && level.topY() != Integer.MIN_VALUE ? level.topY() : 320;
        if (layer != Integer.MIN_VALUE) startY = layer;
        int limitY = layer != Integer.MIN_VALUE ? startY - 48 : -64;
        if (level != null) limitY = Math.max(limitY, level.minY());

        // The ray enters at the top slice where v = z·sin − y·cos, solved for z. For example, with
        // v = 100 and startY = 320, z0 = (100 + 320·cos) / sin.
        double z0 = (vv + startY * cos) / sin; // z where the ray enters at startY
        int by = startY - 1, bz = Mth.m_14107_(z0);
        // Descending one block in y costs 1/sin of ray parameter. Moving one block toward −z costs
        // 1/cos, and the first z boundary is a fraction (z0 − bz) of that away.
        double tMaxY = 1 / sin;               // stepping down a block costs this much t
        double tMaxZ = (z0 - bz) / cos;       // same, for stepping toward -z

        BlockLooks looks = BlockLooks.get();
        VoxelReader reader = level != null && looks != null
                ? new VoxelReader(level, looks, layer == Integer.MIN_VALUE) : null;
        boolean skippingRock = layer != Integer.MIN_VALUE || (level != null && level.roofless());

        // Stop after 2000 steps even if limitY has not been reached, so a shallow ray cannot loop
        // for long.
        for (int guard = 0; by >= limitY && guard < 2000; guard++) {
            int id = reader == null ? -1 : reader.state(x, by, bz);
            boolean hit;
            if (id != -1) {
                // State ids beyond the kind table count as SOLID.
                byte kind = id < looks.kind.length ? looks.kind[id] : BlockLooks.SOLID;
                // In a slice or a roofless level the ray starts inside SOLID material. Hits
                // count only after the first other kind is crossed, so the roof itself is never
                // picked.
                if (skippingRock && kind != BlockLooks.SOLID) skippingRock = false; // crossed the roof
                hit = !skippingRock && (kind == BlockLooks.SOLID || kind == BlockLooks.LAVA || kind == BlockLooks.WATER);
            } else {
                // no voxels here — the heightmap only knows the column top
                if (layer != Integer.MIN_VALUE) return null;
                var r = region(x, bz);
                int hh = r != null && r.isKnown(x >> 4 & 15, bz >> 4 & 15) ? r.height(x & 255, bz & 255) : MapSampler.UNKNOWN_HEIGHT;
                hit = hh != MapSampler.UNKNOWN_HEIGHT && by <= hh;
                // The heightmap only gives the column top, so the hit is pulled down to that
                // height.
                if (hit) by = Math.min(by, hh);
            }
            if (hit) return new int[]{x, by, bz};

            // Each step crosses whichever block boundary the ray reaches first, either down one y
            // or back one z. The tMax values hold the ray parameter of the next y and z boundary.
            if (tMaxY < tMaxZ) { by--; tMaxY += 1 / sin; } else { bz--; tMaxZ += 1 / cos; }
        }
        return null;
    }

    /** Extra hover lines for a claim: area size, team members online, active protections,
        what the viewer may do there, and whether it is forceloaded. */
    private void claimDetails(ClientState.ClaimView c, ClientState.Relation rel,
                              List<Component> lines) {
        var map = ClientState.claims.get(dim);
        if (map != null) {
            int size = 0;
            // Area size counts every chunk of the group in this dimension, not only the visible
            // chunks.
            for (var o : map.values()) if (o.group().equals(c.group())) size++;
            lines.add(Component.m_237110_("raffmansmap.map.area_size", size)
                    .m_130938_(s -> s.m_178520_(0xAAAAAA)));
        }
        if (c.teamId != null) {
            int online = -1, members = 0; // -1 = unknown, show no count
            if (ClientState.team != null && ClientState.team.id.equals(c.teamId)) {
                online = 0; members = ClientState.team.members.size();
                for (var mv : ClientState.team.members) if (mv.online) online++;
            } else for (var r : ClientState.allTeams) if (r.id.equals(c.teamId)) {
                // The larger of the reported count and the list size is used.
                online = r.online; members = Math.max(r.members, r.memberList.size());
            }
            if (online >= 0) {
                int on = online, all = members;
                lines.add(Component.m_237110_("raffmansmap.map.members_online", on, all)
                        .m_130938_(s -> s.m_178520_(on > 0 ? 0x8BD48B : 0xAAAAAA)));
            }
        }
        var protect = new ArrayList<String>();
        for (var pr : ClaimProtect.values())
            if (pr.in(c.protect)) protect.add(Component.m_237115_(pr.langKey()).getString());
        if (!protect.isEmpty())
            lines.add(Component.m_237110_("raffmansmap.map.protection", String.join(", ", protect))
                    .m_130938_(s -> s.m_178520_(0x9AB4D0)));
        // Non-members only: which abilities the claim grants them.
        if (rel == ClientState.Relation.ALLY || rel == ClientState.Relation.OTHER || rel == ClientState.Relation.ENEMY) {
            // Enemies and others share otherFlags. Only allies get allyFlags.
            int flags = rel == ClientState.Relation.ALLY ? c.allyFlags : c.otherFlags;
            var allowed = new ArrayList<String>();
            for (var fl : ClaimFlag.values())
                if (fl.in(flags)) allowed.add(Component.m_237115_(fl.langKey()).getString());
            lines.add(allowed.isEmpty()
                    ? Component.m_237115_("raffmansmap.map.allowed_none")
                        .m_130938_(s -> s.m_178520_(0xE08A80))
                    : Component.m_237110_("raffmansmap.map.allowed", String.join(", ", allowed))
                        .m_130938_(s -> s.m_178520_(0xAAAAAA)));
        }
        if (c.forceload)
            lines.add(Component.m_237115_("raffmansmap.claims.forceloaded")
                    .m_130938_(s -> s.m_178520_(0xF2B33D)));
    }

    private void collectHover(int[] p) {
        int bx = p[0], by = p[1], bz = p[2];
        int ccx = bx >> 4, ccz = bz >> 4;
        long key = ChunkPos.m_45589_(ccx, ccz);
        var lines = new ArrayList<Component>();
        lines.add(Component.m_237110_("raffmansmap.map.pos", bx, bz, ccx, ccz)
                .m_130938_(s -> s.m_178520_(0xFFFFFF)));
        boolean fogHere = fogged(ccx, ccz);
        if (!fogHere) lines.add(Component.m_237110_("raffmansmap.map.height", by)
                .m_130938_(s -> s.m_178520_(0xAAAAAA)));
        if (ClientState.fogActive()) {
            String who = ClientState.explorerOf(dim, key);
            if (who == null) lines.add(Component.m_237115_("raffmansmap.map.unexplored")
                    .m_130938_(s -> s.m_178520_(0xB0C4DE)));
            else if (!who.equals(ClientState.myName())) lines.add(Component.m_237110_("raffmansmap.map.explored_by", who)
                    .m_130938_(s -> s.m_178520_(0x9AD0FF)));
        }
        var c = ClientState.claimAt(dim, key);
        if (c != null) {
            int col = c.color & 0xFFFFFF;
            lines.add(Component.m_237110_("raffmansmap.map.claim", c.ownerName)
                    .m_130938_(s -> s.m_178520_(col)));
            if (c.teamId != null)
                lines.add(Component.m_237110_("raffmansmap.map.team", c.teamName)
                        .m_130938_(s -> s.m_178520_(col).m_131136_(true)));
            if (c.teamId != null && ClientState.stanceOn) {
                var st = ClientState.stanceOf(c.teamId);
                if (st != TeamStance.NEUTRAL) {
                    int sc = Icon.stanceColor(st) & 0xFFFFFF;
                    lines.add(Component.m_237115_(st.langKey())
                            .m_130938_(s -> s.m_178520_(sc)));
                }
            }
            var rel = ClientState.relation(c);
            if (rel != ClientState.Relation.OTHER)
                lines.add(Component.m_237115_("raffmansmap.rel."
                        + rel.name().toLowerCase(Locale.ROOT)).m_130938_(s -> s.m_178520_(0xAAAAAA)));
            claimDetails(c, rel, lines);
        }
        var hw = hoveredWaypoint;
        if (hw != null) {
            lines.add(Component.m_237113_(hw.name)
                    .m_130938_(s -> s.m_178520_(hw.color & 0xFFFFFF)));
            if (hw.shared) lines.add(Component.m_237110_("raffmansmap.wp.shared_by", hw.creator)
                    .m_130938_(s -> s.m_178520_(0xAAAAAA)));
        }
        // Block and claim lines come first, followed by the entity lines collected during drawing.
        lines.addAll(hover);
        hover.clear();
        hover.addAll(lines);
    }
}
