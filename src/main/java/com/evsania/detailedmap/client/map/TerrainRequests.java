package com.evsania.detailedmap.client.map;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.network.RANetwork;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Requests server map data for explored chunks where nothing is known yet — so a server
 * with the mod installed fills the map gradually as you walk. Batches per region,
 * spreads requests over ticks so exploration is never flooded, and never asks the same
 * chunk twice.
 */
public final class TerrainRequests {

    private static final int MAX_PER_REQUEST = 1024; // chunks per request packet
    private static final int REGIONS_PER_PASS = 4;   // regions processed per throttled pass

    /** dim → region key → unknown-chunk candidates (added when "explored" arrives). */
    private static final Map<String, Long2ObjectOpenHashMap<LongArrayList>> PENDING = new LinkedHashMap<>();
    /** Chunks already requested this session, per dimension. */
    private static final Map<String, LongOpenHashSet> ASKED = new HashMap<>();
    private static int tick;

    private TerrainRequests() {
    }

    public static void reset() {
        PENDING.clear();
        ASKED.clear();
        tick = 0;
    }

    /** Called when the server reports newly explored chunks — buffer, don't flood. */
    public static void explored(String dim, long[] chunks) {
        if (chunks.length == 0) {
            return;
        }
        Long2ObjectOpenHashMap<LongArrayList> regions = PENDING.computeIfAbsent(dim, k -> new Long2ObjectOpenHashMap<>());
        for (long chunk : chunks) {
            // Chunks are grouped by region key, so one pass handles all candidates of a region
            // with a single peek.
            long rk = MapRegion.key(ChunkPos.m_45592_(chunk) >> 4, ChunkPos.m_45602_(chunk) >> 4);
            regions.computeIfAbsent(rk, k -> new LongArrayList()).add(chunk);
        }
    }

    public static void tick(Minecraft mc) {
        // No map request before the server declares it can answer.
        if (PENDING.isEmpty() || !ClientState.serverHasMod
                || !MapCache.INSTANCE.isOpen() || mc.f_91073_ == null) {
            return;
        }
        if (++tick % 5 != 0) {
            return; // ~4 evaluations per second is plenty
        }
        String here = mc.f_91073_.m_46472_().m_135782_().toString();
        // The budget is shared across all dimensions: at most 4 regions per pass in total.
        int budget = REGIONS_PER_PASS;
        Iterator<Map.Entry<String, Long2ObjectOpenHashMap<LongArrayList>>> dims = PENDING.entrySet().iterator();
        while (budget > 0 && dims.hasNext()) {
            var de = dims.next();
            String dim = de.getKey();
            LongOpenHashSet asked = ASKED.computeIfAbsent(dim, k -> new LongOpenHashSet());
            LongArrayList missing = new LongArrayList();
            var regions = de.getValue().long2ObjectEntrySet().iterator();
            while (budget > 0 && regions.hasNext()) {
                var re = regions.next();
                // A region still loading uses up budget too.
                budget--;
                long rk = re.getLongKey();
                // Peek without creating empty regions for probes.
                MapRegion region = MapCache.INSTANCE.peek(dim, MapCache.LAYER_SURFACE,
                        (int) (rk >> 32), (int) rk);
                if (region != null && region.loading) {
                    // Skipping regions.remove() keeps the region queued for a later pass.
                    continue; // disk state decides after the load lands
                }
                for (long chunk : re.getValue()) {
                    int cx = ChunkPos.m_45592_(chunk);
                    int cz = ChunkPos.m_45602_(chunk);
                    if (region != null && region.isKnown(cx & 15, cz & 15)) {
                        continue; // already have it
                    }
                    // Loaded on the client in the current dimension → don't ask for it.
                    if (dim.equals(here) && mc.f_91073_.m_7726_().m_62227_(cx, cz, false) != null) {
                        continue;
                    }
                    // Chunks skipped above as known or client-loaded are not marked as asked, so a
                    // later report can still request them.
                    if (asked.add(chunk)) {
                        missing.add(chunk);
                    }
                }
                regions.remove();
            }
            if (de.getValue().isEmpty()) {
                dims.remove();
            }
            // Splits large batches: 2500 chunks go out as 1024, 1024 and 452.
            for (int off = 0; off < missing.size(); off += MAX_PER_REQUEST) {
                CompoundTag args = new CompoundTag();
                args.m_128359_("dim", dim);
                args.m_128388_("chunks",
                        missing.subList(off, Math.min(missing.size(), off + MAX_PER_REQUEST)).toLongArray());
                RANetwork.action("terrain.request", args);
            }
        }
    }
}
