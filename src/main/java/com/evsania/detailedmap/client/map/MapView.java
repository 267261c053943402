package com.evsania.detailedmap.client.map;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.client.diorama.DioramaSession;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.gui.Icon;
import com.evsania.detailedmap.client.render.MapRenderTypes;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.map.MapSampler;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4f;

/** Renders the world map either top-down ("map") or as a 3D heightmap diorama ("diorama"). Shared by the full-screen map and the minimap HUD. */
public class MapView {

    public static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(Registries.f_256939_, RaffmansMap.id("bosses"));
    public static final ResourceLocation FOG = RaffmansMap.id("textures/gui/fog.png");

    // ---- public state (set by the owning screen/HUD) ----
    public String dim = "minecraft:overworld";
    public int layer = MapCache.LAYER_SURFACE;
    public double cx, cz;   // center world X/Z
    public float scale = 1; // px per block
    public int x, y, w, h;  // viewport rect
    public boolean diorama; // mode == diorama
    public float tilt = 0.62f;
    public float heightScale = 1.0f;

    public boolean fog = true, claims = true, entities = true, waypoints = true, grid = false, avatars = true, minimap = false;
    public float wpScale = 1.0f;
    public double camH = 64; // reference height of the diorama projection

    /**
     * This value is only the default used before the first render(). render() recomputes it from
     * tilt and heightScale every frame.
     */
    private float hf = 0.78f; // vertical projection factor: sqrt(1 - tilt^2) * heightScale (isometric-ish)
    public final List<Component> hover = new ArrayList<>();
    @Nullable public Waypoint hoveredWaypoint;

    private boolean effDiorama() { return diorama; }

    public float px(double wx) { return (float) (x + w * 0.5 + (wx - cx) * scale); }
    public float py(double wz, double hgt) {
        if (!effDiorama()) return (float) (y + h * 0.5 + (wz - cz) * scale);
        // Depth is compressed by tilt and height is lifted by hf. With scale 2, tilt 0.62 and hf
        // 0.785, a block 10 south of cz at camH + 10 lands 12.4 - 15.7 = -3.3 px from the centre
        // line.
        return (float) (y + h * 0.5 + (wz - cz) * scale * tilt - (hgt - camH) * scale * hf);
    }
    public double worldX(double mx) { return cx + (mx - (x + w * 0.5)) / scale; }
    public double worldZ(double mx, double my) {
        if (!effDiorama()) return cz + (my - (y + h * 0.5)) / scale;
        // invert py: wz = cz + (my - y - h/2 + (hgt - camH)*s*hf) / (s*tilt); solve by fixed-point iteration on the height at the point.
        double wx = worldX(mx);
        double wz = cz + (my - (y + h * 0.5)) / (scale * tilt);
        // This is a fixed-point pass on the terrain height, capped at three steps. On steep
        // terrain it may not fully converge. A missing height counts as camH.
        for (int i = 0; i < 3; i++) {
            int hh = height(Mth.m_14107_(wx), Mth.m_14107_(wz));
            double hv = hh == MapSampler.UNKNOWN_HEIGHT ? camH : hh;
            wz = cz + (my - (y + h * 0.5) + (hv - camH) * scale * hf) / (scale * tilt);
        }
        return wz;
    }

    // ---- cached region lookup ----
    private MapRegion cr; private int crx = Integer.MIN_VALUE, crz = Integer.MIN_VALUE;
    private MapRegion reg(int bx, int bz) {
        // Regions are 256 blocks wide. The shift floors negative coordinates too, so bx = -1 gives
        // region -1 and local index 255.
        int rx = bx >> 8, rz = bz >> 8;
        if (rx != crx || rz != crz) { crx = rx; crz = rz; cr = MapCache.INSTANCE.peek(dim, layer, rx, rz); }
        return cr;
    }
    /**
     * A missing region reads as colour 0. Its alpha byte is 0, so the diorama skips it.
     */
    public int color(int bx, int bz) { MapRegion r = reg(bx, bz); return r == null ? 0 : r.color(bx & 255, bz & 255); }
    /**
     * UNKNOWN_HEIGHT is the no-data height that callers test for.
     */
    public int height(int bx, int bz) { MapRegion r = reg(bx, bz); return r == null ? MapSampler.UNKNOWN_HEIGHT : r.height(bx & 255, bz & 255); }

    private boolean fogged(int chunkX, int chunkZ) {
        if (!fog || !ClientState.fogActive()) return false;
        return !ClientState.isExplored(dim, ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        // Only one region is held in the lookup cache. Clearing it each frame stops a lookup from
        // the previous frame being reused after the cache contents change.
        crx = crz = Integer.MIN_VALUE; // reset the cached region lookup each frame
        // The Math.max guards against tilt above 1, which gives hf 0 (flat) instead of NaN.
        hf = (float) Math.sqrt(Math.max(0.0, 1.0 - tilt * tilt)) * heightScale;
        hover.clear(); hoveredWaypoint = null;
        g.m_280588_(x, y, x + w, y + h);
        g.m_280509_(x, y, x + w, y + h, 0xFF10131A); // backdrop

        g.m_280262_();
        // The diorama interleaves fog with its rows. The 2D map draws one fog pass over the full
        // band.
        if (effDiorama()) renderDiorama(g); else { render2D(g); if (fog && ClientState.fogActive()) renderFog(g, Integer.MIN_VALUE, Integer.MAX_VALUE); }
        if (claims) renderClaims(g);
        if (grid && !effDiorama()) renderGrid(g);
        if (waypoints) renderWaypoints(g, mouseX, mouseY);
        if (entities) renderEntities(g, mouseX, mouseY);
        g.m_280262_();
        g.m_280618_();

        // Hover lines are gathered after drawing, so hoveredWaypoint and the marker lines of this
        // frame are already set.
        if (!minimap && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) collectHover(mouseX, mouseY);
    }

    // ============================================================================================
    //  2D top-down
    // ============================================================================================

    private double minWX() { return cx - (w * 0.5) / scale - 1; }
    private double maxWX() { return cx + (w * 0.5) / scale + 1; }
    /**
     * The diorama pads the Z range by 96 * hf / tilt blocks. This lets columns up to about 96
     * blocks from camH, standing in rows outside the viewport, still project into it. With tilt
     * 0.62 and hf about 0.785, that is roughly 121 extra blocks on each side.
     */
    private double minWZ() { return effDiorama() ? cz - (h * 0.5) / (scale * tilt) - (96 * hf / tilt) : cz - (h * 0.5) / scale - 1; }
    private double maxWZ() { return effDiorama() ? cz + (h * 0.5) / (scale * tilt) + (96 * hf / tilt) : cz + (h * 0.5) / scale + 1; }

    private void render2D(GuiGraphics g) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        int rx0 = Mth.m_14107_(minWX()) >> 8, rx1 = Mth.m_14107_(maxWX()) >> 8;
        int rz0 = Mth.m_14107_(minWZ()) >> 8, rz1 = Mth.m_14107_(maxWZ()) >> 8;
        // When the visible region count exceeds half the cache capacity, draw only regions that are
        // already loaded instead of loading every region in view.
        boolean onlyLoaded = (long) (rx1 - rx0 + 1) * (rz1 - rz0 + 1) > MapCache.maxRegions() / 2;
        boolean any = false;
        for (int rx = rx0; rx <= rx1; rx++) for (int rz = rz0; rz <= rz1; rz++) {
            MapRegion r = onlyLoaded ? MapCache.INSTANCE.peekLoaded(dim, layer, rx, rz) : MapCache.INSTANCE.peek(dim, layer, rx, rz);
            if (r == null) continue;
            float x0 = px(rx * 256.0), x1 = px(rx * 256.0 + 256);
            // Height 0 is passed here, which only matters in diorama mode; render2D runs only when
            // the diorama is off.
            float y0 = py(rz * 256.0, 0), y1 = py(rz * 256.0 + 256, 0);
            VertexConsumer bb = g.m_280091_().m_6299_(MapRenderTypes.texQuad(r.texture()));
            bb.m_252986_(pose, x0, y0, 0).m_7421_(0, 0).m_6122_(255, 255, 255, 255).m_5752_();
            bb.m_252986_(pose, x0, y1, 0).m_7421_(0, 1).m_6122_(255, 255, 255, 255).m_5752_();
            bb.m_252986_(pose, x1, y1, 0).m_7421_(1, 1).m_6122_(255, 255, 255, 255).m_5752_();
            bb.m_252986_(pose, x1, y0, 0).m_7421_(1, 0).m_6122_(255, 255, 255, 255).m_5752_();
            any = true;
        }
        if (any) g.m_280262_();
    }

    // ============================================================================================
    //  Diorama (height -> colored boxes, painter's depth order north->south)
    // ============================================================================================

    private void renderDiorama(GuiGraphics g) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        // Scale up on wide screens / far zoom-out so the block budget stays bounded.
        int st = 1;
        while (st < 16 && st * scale < 1.6f) st *= 2;
        double cols = (w / (scale * st)) * (h / (scale * st * tilt));
        // Doubling st quarters the number of sampled columns. The cap of 16 keeps st within one
        // chunk.
        while (st < 16 && cols > 70000) { st *= 2; cols /= 4; }
        // x0 and z0 are floored to a multiple of 16, and st is always a power of two no larger
        // than 16. So the z loop lands on every chunk boundary, which the (z & 15) == 0 check
        // below depends on. Columns also stay on a chunk-aligned grid as the view pans.
        int x0 = Math.floorDiv(Mth.m_14107_(minWX()), 16) * 16, x1 = Mth.m_14107_(maxWX());
        int z0 = Math.floorDiv(Mth.m_14107_(minWZ()), 16) * 16, z1 = Mth.m_14107_(maxWZ());
        // This is the floor used for side faces when the front neighbour is hidden.
        int base = (int) camH - 14;

        boolean fogOn = fog && ClientState.fogActive();
        VertexConsumer bb = Gfx.beginColor(g);
        for (int z = z0; z <= z1; z += st) {
            // Before a chunk row is drawn, the fog for the band just north of it is drawn. Blocks
            // further south are painted over that fog, which keeps painter's order. The first row
            // is skipped because nothing lies before it.
            if ((z & 15) == 0 && z != z0 && fogOn) { // chunk-row boundary: draw the fog overlay series in order
                Gfx.end(g); renderFog(g, (z >> 4) - 1, (z >> 4) - 1); bb = Gfx.beginColor(g);
            }
            for (int bx = x0; bx <= x1; bx += st) {
                int col = color(bx, z);
                if (col >>> 24 == 0) continue;
                if (fogOn && fogged(bx >> 4, z >> 4)) continue;
                int hg = height(bx, z);
                if (hg == MapSampler.UNKNOWN_HEIGHT) continue;
                float sx0 = px(bx), sx1 = px(bx + st), yt = py(z, hg), yb = py(z + st, hg);
                int hw = height(bx - st, z);
                // Shading compares against the west neighbour: higher columns are lit and lower
                // ones darkened.
                float shade = hw == MapSampler.UNKNOWN_HEIGHT ? 1f : hg > hw ? 1.12f : hg < hw ? 0.86f : 1f;
                int top = Gfx.shade(0xFF000000 | col, shade);
                Gfx.quad(bb, pose, sx0, yt, sx1, yb, top);
                int hs = height(bx, z + st);
                boolean frontHidden = hs == MapSampler.UNKNOWN_HEIGHT
                        || (fogOn && fogged(bx >> 4, (z + st) >> 4))
                        || (color(bx, z + st) >>> 24 == 0); // front neighbour has no colour
                // When the front neighbour is missing, fogged or colourless, the side is extended
                // down to min(hg, base) - 6 so the edge gets a visible skirt. A front neighbour at
                // or above hg needs no side face.
                int bottom = frontHidden ? Math.min(hg, base) - 6 : hs;
                if (bottom < hg) {
                    int side = Gfx.shade(0xFF000000 | col, frontHidden ? 0.5f : 0.66f);
                    Gfx.quad(bb, pose, sx0, yb, sx1, py(z + st, bottom), side);
                }
            }
        }
        Gfx.end(g);
        // The last band, z1 >> 4, never meets a following boundary inside the loop, so its fog is
        // drawn here.
        if (fogOn) renderFog(g, z1 >> 4, z1 >> 4); // final series after the last row band
    }

    // ============================================================================================
    //  Fog of war — a fixed, ground-anchored cloud deck above the unexplored area. It never follows
    //  the camera: only the projected edges move. The texture is sampled in world space (drifting
    //  over time) and alpha is faded at unexplored/explored boundaries.
    //  In the diorama it is drawn after each row band of blocks.
    // ============================================================================================

    /** @param rowMin/rowMax restrict to a chunk-Z band ({@code -2^31..2^31-1} for a single full draw). */
    private void renderFog(GuiGraphics g, int rowMin, int rowMax) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        int cx0 = Mth.m_14107_(minWX()) >> 4, cx1 = Mth.m_14107_(maxWX()) >> 4;
        int cz0 = Math.max(Mth.m_14107_(minWZ()) >> 4, rowMin);
        int cz1 = Math.min(Mth.m_14107_(maxWZ()) >> 4, rowMax);
        if (cz0 > cz1) return;
        // Cap the corner count on wide screens / far zoom-out; fade stays per cell, so it only gets coarser.
        int step = 1;
        while ((long) ((cx1 - cx0) / step + 1) * ((cz1 - cz0) / step + 1) > 12000) step *= 2;
        // Alignment also makes cz0 a multiple of step, so the per-row bands called from the
        // diorama share corner alpha at their seams.
        cx0 = Math.floorDiv(cx0, step) * step; // align to the cell grid so neighbouring bands share corners
        cz0 = Math.floorDiv(cz0, step) * step;

        // Corner alpha from the 2x2 explored grid around it: max in fog, a third next to a single
        // explored cell, 0 otherwise. The diorama adds a second octave of the same texture
        // (different scale / speed / height) for depth.
        float t = (System.currentTimeMillis() % 600000) / 1000f;
        double fh = camH + 3.0;
        boolean any = false;
        VertexConsumer bb = g.m_280091_().m_6299_(MapRenderTypes.texQuad(FOG));
        for (int octave = 0; octave < (effDiorama() ? 2 : 1); octave++) {
            // Only U drifts. The second octave moves the opposite way and faster, at a finer
            // scale.
            float s = octave == 0 ? 0.017857144f : 0.029411765f, dr = t * (octave == 0 ? 0.6f : -0.9f);
            double hh = fh + octave * 2.5;
            int maxA = octave == 0 ? 245 : 120;
            for (int ccx = cx0; ccx <= cx1; ccx += step) for (int ccz = cz0; ccz <= cz1; ccz += step) {
                if (!foggedCell(ccx, ccz, step)) continue;
                double wx0 = ccx * 16.0, wz0 = ccz * 16.0, wx1 = wx0 + 16 * step, wz1 = wz0 + 16 * step;
                float ax = px(wx0), bx = px(wx1), ay = py(wz0, hh), by = py(wz1, hh);
                int a00 = corner(ccx, ccz, step, maxA);
                int a10 = corner(ccx + step, ccz, step, maxA);
                int a01 = corner(ccx, ccz + step, step, maxA);
                int a11 = corner(ccx + step, ccz + step, step, maxA);
                float u0 = (float) (wx0 + dr) * s, u1 = (float) (wx1 + dr) * s;
                float v0 = (float) wz0 * s, v1 = (float) wz1 * s;
                bb.m_252986_(pose, ax, ay, 0).m_7421_(u0, v0).m_6122_(255, 255, 255, a00).m_5752_();
                bb.m_252986_(pose, ax, by, 0).m_7421_(u0, v1).m_6122_(255, 255, 255, a01).m_5752_();
                bb.m_252986_(pose, bx, by, 0).m_7421_(u1, v1).m_6122_(255, 255, 255, a11).m_5752_();
                bb.m_252986_(pose, bx, ay, 0).m_7421_(u1, v0).m_6122_(255, 255, 255, a10).m_5752_();
                any = true;
            }
        }
        if (any) g.m_280262_();
    }

    /** Whether the world chunk under a fog-grid cell (indices are units of 16 blocks) stays fogged. */
    private boolean foggedCell(int cellX, int cellZ, int step) {
        // With step 4, cell (8, 12) is judged by chunk (10, 14).
        return fogged(cellX + step / 2, cellZ + step / 2); // centre chunk stands in for the whole cell
    }

    /** Alpha at a cell corner: maxA when all 4 surrounding cells are fogged, a third of it when exactly
     *  one is explored, and 0 when two or more are — a 1-cell fade at every visit boundary. */
    private int corner(int cornerX, int cornerZ, int step, int maxA) {
        int explored = 0;
        if (!foggedCell(cornerX - step, cornerZ - step, step)) explored++;
        if (!foggedCell(cornerX,        cornerZ - step, step)) explored++;
        if (!foggedCell(cornerX - step, cornerZ,        step)) explored++;
        if (!foggedCell(cornerX,        cornerZ,        step)) explored++;
        // With maxA 245: no explored neighbour gives 245, exactly one gives 81, and two or more
        // give 0.
        return explored == 0 ? maxA : (explored == 1 ? maxA / 3 : 0);
    }

    // ============================================================================================
    //  Claims: tinted cells per owner, team border at team-group edges
    // ============================================================================================

    private void renderClaims(GuiGraphics g) {
        Long2ObjectOpenHashMap<ClientState.ClaimView> map = ClientState.claims.get(dim);
        if (map == null || map.isEmpty()) return;
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        int cx0 = Mth.m_14107_(minWX()) >> 4, cx1 = Mth.m_14107_(maxWX()) >> 4;
        int cz0 = Mth.m_14107_(minWZ()) >> 4, cz1 = Mth.m_14107_(maxWZ()) >> 4;
        // Line width follows zoom, clamped to 1..2.5: scale 2 gives 1.2 px.
        float lw = Math.max(1, Math.min(2.5f, scale * 0.6f));
        // Cell fills first: the territory logos drawn afterwards stay readable over the translucent tint
        VertexConsumer bb = Gfx.beginColor(g);
        for (long key : visibleClaims(map, cx0, cx1, cz0, cz1)) {
            int ccx = ChunkPos.m_45592_(key), ccz = ChunkPos.m_45602_(key);
            ClientState.ClaimView c = map.get(key);
            if (c == null) continue;
            double hh = camH;
            if (effDiorama()) {
                int hc = height(ccx * 16 + 8, ccz * 16 + 8);
                // Cells float one block above the terrain at the chunk centre so the tint sits on
                // the surface.
                if (hc != MapSampler.UNKNOWN_HEIGHT) hh = hc + 1;
            }
            float ax = px(ccx * 16.0), bx = px(ccx * 16.0 + 16);
            float ay = py(ccz * 16.0, hh), by = py(ccz * 16.0 + 16, hh);
            int col = c.color & 0xFFFFFF;
            Gfx.quad(bb, pose, ax, ay, bx, by, Gfx.withAlpha(col, minimap ? 0x40 : 0x48));
            int line = Gfx.withAlpha(col, 0xE0);
            int inner = Gfx.withAlpha(0xFFFFFF, 0x40); // thin white line between owners of one group
            float il = Math.max(1f, lw * 0.5f);
            // Edge strengths: 2 = outside the group (solid owner-coloured line), 1 = same group but
            // another owner (thin inner line, drawn on the north/west side only), 0 = same owner (no line).
            int n = edge(map, ccx, ccz - 1, c); // neighbour north (-z)
            int s = edge(map, ccx, ccz + 1, c);
            int w = edge(map, ccx - 1, ccz, c);
            int e = edge(map, ccx + 1, ccz, c);
            // Inner lines go on the north and west sides only. Each shared edge is visited from
            // both cells, so this draws it once. Group borders are drawn on all four sides.
            if (n == 2) Gfx.quad(bb, pose, ax, ay, bx, ay + lw, line);
            else if (n == 1) Gfx.quad(bb, pose, ax, ay, bx, ay + il, inner);
            if (s == 2) Gfx.quad(bb, pose, ax, by - lw, bx, by, line);
            if (w == 2) Gfx.quad(bb, pose, ax, ay, ax + lw, by, line);
            else if (w == 1) Gfx.quad(bb, pose, ax, ay, ax + il, by, inner);
            if (e == 2) Gfx.quad(bb, pose, bx - lw, ay, bx, by, line);
        }
        Gfx.end(g);
        renderTerritoryLogos(g, map, cx0, cx1, cz0, cz1);
    }

    /** Territory logos above the tinted cells, drawn after the fills so they stay legible. De-cluttered:
     *  a logo is skipped when another one is already shown within 1.5 logo-sizes. */
    private void renderTerritoryLogos(GuiGraphics g, Long2ObjectOpenHashMap<ClientState.ClaimView> map,
                                      int cx0, int cx1, int cz0, int cz1) {
        if (minimap || scale < 0.5f) return; // too small to distinguish
        int size = (int) Math.max(12, Math.min(32, scale * 8));
        List<TerritoryFlags.Territory> order = new ArrayList<>();
        List<float[]> spots = new ArrayList<>();
        for (TerritoryFlags.Territory t : TerritoryFlags.of(dim)) {
            int cx = ChunkPos.m_45592_(t.center()), cz = ChunkPos.m_45602_(t.center());
            // A one-chunk margin keeps logos whose centre lies just outside the view.
            if (cx < cx0 - 1 || cx > cx1 + 1 || cz < cz0 - 1 || cz > cz1 + 1) continue;
            double mx = t.x(), mz = t.z();
            double hh = camH;
            if (effDiorama()) {
                int hc = height(Mth.m_14107_(mx), Mth.m_14107_(mz));
                if (hc != MapSampler.UNKNOWN_HEIGHT) hh = hc + 2;
            }
            float sx = px(mx), sy = py(mz, hh);
            // De-cluttering is first come, first kept, in the order TerritoryFlags.of returns.
            if (!TerritoryFlags.crowded(spots, sx, sy, size * 1.5f)) { spots.add(new float[]{sx, sy}); order.add(t); }
        }
        Integer[] idx = new Integer[order.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        // Logos are sorted by screen Y so lower, nearer ones are drawn last and on top.
        Arrays.sort(idx, (a, b) -> Float.compare(spots.get(a)[1], spots.get(b)[1])); // painter
        for (int i : idx) TerritoryFlags.draw(g, order.get(i), Math.round(spots.get(i)[0]),
                Math.round(spots.get(i)[1]), size);
    }

    /** Claimed chunk keys of this view, walked from whichever side is smaller: the visible window
     *  when its area is at most twice the claim count, otherwise the whole claim set. */
    private static long[] visibleClaims(Long2ObjectOpenHashMap<ClientState.ClaimView> map, int cx0, int cx1, int cz0, int cz1) {
        long area = (long) (cx1 - cx0 + 1) * (cz1 - cz0 + 1);
        LongArrayList out = new LongArrayList();
        // The cheaper side is walked. A 40 x 30 window has area 1200; with 500 claims that exceeds
        // 1000, so the claim set is scanned instead.
        if (area <= map.size() * 2L) {
            for (int ccz = cz0; ccz <= cz1; ccz++) for (int ccx = cx0; ccx <= cx1; ccx++) {
                long key = ChunkPos.m_45589_(ccx, ccz);
                if (map.containsKey(key)) out.add(key);
            }
        } else {
            for (long key : map.keySet()) {
                int ccx = ChunkPos.m_45592_(key), ccz = ChunkPos.m_45602_(key);
                if (ccx >= cx0 && ccx <= cx1 && ccz >= cz0 && ccz <= cz1) out.add(key);
            }
        }
        return out.toLongArray();
    }

    private static int edge(Long2ObjectOpenHashMap<ClientState.ClaimView> map, int cx, int cz, ClientState.ClaimView c) {
        ClientState.ClaimView o = map.get(ChunkPos.m_45589_(cx, cz));
        // A missing neighbour and one from another group both count as an outer edge.
        if (o == null || !o.group().equals(c.group())) return 2; // outside the territory / other group
        return o.owner.equals(c.owner) ? 0 : 1;                  // same owner: nothing; other owner in group: inner line
    }

    // ============================================================================================
    //  Chunk grid, waypoints, entities, hover
    // ============================================================================================

    private void renderGrid(GuiGraphics g) {
        if (scale < 0.75f) return;
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer bb = Gfx.beginColor(g);
        int cx0 = Mth.m_14107_(minWX()) >> 4, cx1 = Mth.m_14107_(maxWX()) >> 4;
        int cz0 = Mth.m_14107_(minWZ()) >> 4, cz1 = Mth.m_14107_(maxWZ()) >> 4;
        // The extra line at cx1 + 1 closes the east edge of the last column; the Z loop does the
        // same for the south edge.
        for (int i = cx0; i <= cx1 + 1; i++) { float sx = px(i * 16.0); Gfx.quad(bb, pose, sx, y, sx + 1, y + h, 0x30FFFFFF); }
        for (int j = cz0; j <= cz1 + 1; j++) { float sy = py(j * 16.0, 0); Gfx.quad(bb, pose, x, sy, x + w, sy + 1, 0x30FFFFFF); }
        Gfx.end(g);
    }

    private boolean inside(float sx, float sy, float pad) {
        return sx >= x - pad && sx <= x + w + pad && sy >= y - pad && sy <= y + h + pad;
    }

    private void renderWaypoints(GuiGraphics g, int mouseX, int mouseY) {
        // Minimap: scaled by its own wpScale; off-screen waypoints are clamped to the edge
        int size = Math.max(4, Math.round((minimap ? 10 : 14)
                * (minimap ? wpScale : RAConfig.CLIENT.mapWaypointScale.get().floatValue())));
        List<Waypoint> all = ClientWaypoints.all();
        Font font = Minecraft.m_91087_().f_91062_;
        for (Waypoint wp : all) {
            if (!wp.dim.equals(dim)) continue;
            float sx = px(wp.x + 0.5), sy = py(wp.z + 0.5, wp.y);
            // A negative pad shrinks the rectangle, so waypoints within 2 px of the edge count as
            // outside.
            boolean in = inside(sx, sy, -2);
            if (!in) {
                if (!minimap) continue;
                // The clamp keeps the whole icon inside the minimap.
                sx = Mth.m_14036_(sx, x + size / 2f, x + w - size / 2f);
                sy = Mth.m_14036_(sy, y + size / 2f, y + h - size / 2f);
            }
            // On the full map the icon stands above its point; on the minimap it is centred on it.
            Icon.of(wp.icon).drawCentered(g, sx, sy - (minimap ? 0 : size / 2f), size, 0xFF000000 | (wp.color));
            if (wp.shared && !minimap) Icon.SHARE.drawCentered(g, sx + size / 2f, sy - size, 7, 0xFFFFFFFF);
            if (!minimap) {
                // The hit box matches the icon, which is centred size/2 above sy.
                boolean hov = Math.abs(mouseX - sx) < size / 2f + 1 && Math.abs(mouseY - (sy - size / 2f)) < size / 2f + 1;
                // From scale 2 upward, every label is shown, not only the hovered one.
                if (hov || scale >= 2.0f) {
                    int tw = font.m_92895_(wp.name);
                    g.m_280509_((int) sx - tw / 2 - 2, (int) (sy - size - 11), (int) sx + tw / 2 + 2, (int) (sy - size - 1), 0x90000000);
                    g.m_280056_(font, wp.name, (int) sx - tw / 2, (int) (sy - size - 10), 0xFFFFFFFF, false);
                }
                if (hov) hoveredWaypoint = wp;
            }
        }
    }

    private void renderEntities(GuiGraphics g, int mouseX, int mouseY) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // Cave layer: cut markers at the viewer's own height
        int cut = layer == MapCache.LAYER_CAVE && me != null ? DioramaSession.caveLayerFor(me.m_20186_()) : Integer.MIN_VALUE;
        EntityMarkers.draw(g, (wx, wy, wz) -> new float[]{px(wx), py(wz, wy)}, x, y, w, h, minimap, avatars,
                0f, 30f, cut, mouseX, mouseY, hover, dim);
    }

    /** Skin of an online player, else the default skin for the UUID. */
    public static ResourceLocation skinOf(UUID id) {
        ClientPacketListener con = Minecraft.m_91087_().m_91403_();
        if (con != null) {
            PlayerInfo pi = con.m_104949_(id);
            if (pi != null) return pi.m_105337_();
        }
        return DefaultPlayerSkin.m_118627_(id);
    }

    public static boolean isBoss(LivingEntity e) {
        if (e.m_6095_().m_204039_(BOSSES)) return true;
        // Entities without the tag count as bosses once their max health reaches the configured
        // threshold.
        return e.m_21233_() >= RAConfig.CLIENT.bossHealthThreshold.get();
    }

    // ============================================================================================
    //  Hover tooltip lines
    // ============================================================================================

    private void collectHover(int mouseX, int mouseY) {
        double wx = worldX(mouseX), wz = worldZ(mouseX, mouseY);
        int bx = Mth.m_14107_(wx), bz = Mth.m_14107_(wz);
        int ccx = bx >> 4, ccz = bz >> 4;
        long key = ChunkPos.m_45589_(ccx, ccz);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237110_("raffmansmap.map.pos", bx, bz, ccx, ccz)
                .m_130938_(s -> s.m_178520_(0xFFFFFF)));

        int hh = height(bx, bz);
        // Height is withheld for fogged chunks so the tooltip reveals nothing under the fog.
        if (hh != MapSampler.UNKNOWN_HEIGHT && !fogged(ccx, ccz))
            lines.add(Component.m_237110_("raffmansmap.map.height", hh).m_130938_(s -> s.m_178520_(0xAAAAAA)));

        if (ClientState.fogActive()) {
            String by = ClientState.explorerOf(dim, key);
            if (by == null) lines.add(Component.m_237115_("raffmansmap.map.unexplored").m_130938_(s -> s.m_178520_(0xB0C4DE)));
            else if (!by.equals(ClientState.myName()))
                lines.add(Component.m_237110_("raffmansmap.map.explored_by", by).m_130938_(s -> s.m_178520_(0x9AD0FF)));
        }
        ClientState.ClaimView c = ClientState.claimAt(dim, key);
        if (c != null) {
            int col = c.color & 0xFFFFFF;
            lines.add(Component.m_237110_("raffmansmap.map.claim", c.ownerName).m_130938_(s -> s.m_178520_(col)));
            if (c.teamId != null) {
                lines.add(Component.m_237110_("raffmansmap.map.team", c.teamName).m_130938_(s -> s.m_178520_(col).m_131136_(true)));
            }
            ClientState.Relation rel = ClientState.relation(c);
            if (rel != ClientState.Relation.OTHER)
                lines.add(Component.m_237115_("raffmansmap.rel." + rel.name().toLowerCase()).m_130938_(s -> s.m_178520_(0xAAAAAA)));
        }
        if (hoveredWaypoint != null) {
            lines.add(Component.m_237113_(hoveredWaypoint.name).m_130938_(s -> s.m_178520_(hoveredWaypoint.color & 0xFFFFFF)));
            if (hoveredWaypoint.shared)
                lines.add(Component.m_237110_("raffmansmap.wp.shared_by", hoveredWaypoint.creator)
                        .m_130938_(s -> s.m_178520_(0xAAAAAA)));
        }
        // Markers gathered during render follow the map lines
        lines.addAll(hover);
        hover.clear();
        hover.addAll(lines);
    }
}
