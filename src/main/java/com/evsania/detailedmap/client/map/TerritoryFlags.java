/*
 * Groups the claimed chunks of a dimension into territories and draws a flag for each on the map.
 * A territory is a run of edge-connected chunks claimed by the same group, leaving out server
 * claims. `of` keeps one cached result per dimension and rebuilds it through `compute`, which
 * flood-fills with `visit` and picks an anchor chunk for each region. `draw` renders a pole with a
 * banner showing a team logo, the owner's face or the name's first letter. `crowded` lets callers
 * skip a flag that falls too close to ones already placed.
 */
package com.evsania.detailedmap.client.map;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.ClientState.ClaimView;
import com.evsania.detailedmap.client.TeamArtTextures;
import com.evsania.detailedmap.client.gui.Gfx;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public final class TerritoryFlags {
    /**
     * x and z are block coordinates at the middle of the anchor chunk, center is that chunk's
     * packed key, and chunks is the number of chunks in the region.
     */
    public record Territory(UUID group, @Nullable UUID team, UUID owner, String name, int color, double x, double z, long center, int chunks) {}

    private static final class Cache {
        Long2ObjectOpenHashMap<ClaimView> map;
        /**
         * -1 never matches a real map size, so a fresh cache entry fails the size check.
         */
        int size = -1;
        long at;
        List<Territory> territories = List.of();
    }

    /**
     * Keyed by dimension string; each entry remembers which claim map and size it was built from.
     */
    private static final Map<String, Cache> CACHE = new HashMap<>();
    private static final long RECHECK_MS = 500L;

    private TerritoryFlags() {}

    public static List<Territory> of(String dim) {
        Long2ObjectOpenHashMap<ClaimView> map = ClientState.claims.get(dim);
        if (map == null || map.isEmpty()) return List.of();
        Cache c = CACHE.computeIfAbsent(dim, d -> new Cache());
        long now = System.currentTimeMillis();
        // Rebuilds when the claim map object was replaced, its size changed, or 500 ms have
        // passed. The timed recheck catches edits that keep the size, such as one chunk changing
        // owner.
        if (c.map != map || c.size != map.size() || now - c.at >= RECHECK_MS) {
            c.map = map;
            c.size = map.size();
            c.at = now;
            c.territories = compute(map);
        }
        return c.territories;
    }

    private static List<Territory> compute(Long2ObjectOpenHashMap<ClaimView> map) {
        List<Territory> out = new ArrayList<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayList queue = new LongArrayList();
        for (Long2ObjectMap.Entry<ClaimView> e : map.long2ObjectEntrySet()) {
            long start = e.getLongKey();
            ClaimView first = e.getValue();
            // Skips server claims, claims without a group, and chunks already taken into an
            // earlier region; `seen.add` returns false for those.
            if (first.server || first.group() == null || !seen.add(start)) continue;
            UUID group = first.group();
            // flood-fill the connected chunks claimed by the same group
            queue.clear();
            queue.add(start);
            long sumX = 0;
            long sumZ = 0;
            // The queue grows while it is walked by index, giving a breadth-first fill with no
            // removals. When the loop ends it holds every chunk of the region, and the
            // nearest-chunk search below reuses it.
            for (int i = 0; i < queue.size(); i++) {
                long k = queue.getLong(i);
                int cx = ChunkPos.m_45592_(k);
                int cz = ChunkPos.m_45602_(k);
                sumX += cx;
                sumZ += cz;
                visit(map, seen, queue, group, cx + 1, cz);
                visit(map, seen, queue, group, cx - 1, cz);
                visit(map, seen, queue, group, cx, cz + 1);
                visit(map, seen, queue, group, cx, cz - 1);
            }
            int n = queue.size();
            // n is at least 1 because start is always queued. For chunks (0,0), (1,0) and (2,0)
            // the mean is (1,0), giving block position (24,8).
            double mx = (double) sumX / n;
            double mz = (double) sumZ / n;
            String name = first.teamId != null ? first.teamName : first.ownerName;
            if (name == null) name = "";
            double bx = mx * 16.0 + 8.0;
            double bz = mz * 16.0 + 8.0;
            // floor((m*16+8)/16) equals floor(m+0.5), so this rounds the mean to the nearest
            // chunk. A mean x of 1.5 picks chunk 2.
            long at = ChunkPos.m_45589_((int) Math.floor(bx / 16.0), (int) Math.floor(bz / 16.0));
            ClaimView there = map.get(at);
            // The rounded chunk is kept only if it is claimed by the same group and is not a
            // server claim.
            if (there != null && !there.server && group.equals(there.group())) {
                out.add(new Territory(group, first.teamId, first.owner, name, first.color, bx, bz, at, n));
                continue;
            }
            // centroid lies outside the territory: use the closest claimed chunk instead
            long best = start;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                long k = queue.getLong(i);
                double dx = ChunkPos.m_45592_(k) - mx;
                double dz = ChunkPos.m_45602_(k) - mz;
                double d = dx * dx + dz * dz;
                // Distances within 1e-9 count as equal, and the smaller packed key wins. The
                // choice therefore does not depend on the hash-map order that filled the queue.
                if (d < bestD - 1e-9 || (Math.abs(d - bestD) <= 1e-9 && k < best)) {
                    bestD = d;
                    best = k;
                }
            }
            out.add(new Territory(group, first.teamId, first.owner, name, first.color, ChunkPos.m_45592_(best) * 16 + 8, ChunkPos.m_45602_(best) * 16 + 8, best, n));
        }
        // Largest regions come first; the stable list sort keeps equal-sized regions in their
        // found order.
        out.sort((a, b) -> Integer.compare(b.chunks(), a.chunks()));
        return out;
    }

    private static void visit(Long2ObjectOpenHashMap<ClaimView> map, LongOpenHashSet seen, LongArrayList queue, UUID group, int cx, int cz) {
        long k = ChunkPos.m_45589_(cx, cz);
        ClaimView c = map.get(k);
        // `seen.add` is tested last, so only chunks of the same group get marked. Other groups'
        // chunks stay free to start their own regions.
        if (c != null && !c.server && group.equals(c.group()) && seen.add(k)) queue.add(k);
    }

    /**
     * px,py is the foot of the pole. The pole is size+4 tall and the banner is size+2 wide beside
     * it; for size 8, top = py - 20.
     */
    public static void draw(GuiGraphics g, Territory t, int px, int py, int size) {
        int pole = size + 4;
        int top = py - pole - size;
        // Forces full alpha so the banner is opaque whatever alpha bits the claim color carries.
        int color = t.color() | 0xFF000000;
        g.m_280509_(px - 1, py - 1, px + 2, py, 0x60000000);
        g.m_280509_(px, top - 2, px + 1, py, 0xFFE8E8E8);
        g.m_280509_(px - 1, top - 3, px + 2, top - 1, 0xFFFFD54F);

        int x0 = px + 1, y0 = top - 1;
        int x1 = px + 1 + size + 2, y1 = top + size + 1;
        // Drop shadow offset one pixel down and right, drawn before the banner so the banner
        // covers it.
        g.m_280509_(x0 + 1, y0 + 1, x1 + 1, y1 + 1, 0x50000000);
        g.m_280509_(x0, y0, x1, y1, color);
        int ix = px + 2, iy = top;
        ResourceLocation logo = TeamArtTextures.logo(t.team());
        // Fallback order: team logo, then the owner's face when there is no team, then a shaded
        // square with the name's initial.
        if (logo != null) {
            g.m_280411_(logo, ix, iy, size, size, 0, 0, 16, 16, 16, 16);
        } else if (t.team() == null) {
            PlayerFaceRenderer.m_280354_(g, MapView.skinOf(t.owner()), ix, iy, size);
        } else {
            g.m_280509_(ix, iy, ix + size, iy + size, Gfx.shade(color, 0.78f));
            if (size >= 8 && !t.name().isEmpty()) {
                Font font = Minecraft.m_91087_().f_91062_;
                // Takes the first whole code point so a surrogate pair is not split.
                String letter = t.name().substring(0, t.name().offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
                // Letter scale is 1 at size 10. The push/pop keeps the translate and scale from
                // leaking into later drawing.
                float s = size / 10f;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(ix + size / 2f, iy + size / 2f, 0);
                g.m_280168_().m_85841_(s, s, 1f);
                g.m_280056_(font, letter, -font.m_92895_(letter) / 2, -4, -1, true);
                g.m_280168_().m_85849_();
            }
        }
    }

    /**
     * Compares squared distances to avoid a square root. Each entry holds an x,y pair, and an
     * empty list returns false.
     */
    public static boolean crowded(List<float[]> placed, float sx, float sy, float minDist) {
        for (float[] p : placed) {
            float dx = p[0] - sx;
            float dy = p[1] - sy;
            if (dx * dx + dy * dy < minDist * minDist) return true;
        }
        return false;
    }
}
