package com.evsania.detailedmap.client.map;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.diorama.BiomeTints;
import com.evsania.detailedmap.client.diorama.BlockLooks;
import com.evsania.detailedmap.client.diorama.DioramaSession;
import com.evsania.detailedmap.data.ExploreSet;
import com.evsania.detailedmap.map.MapSampler;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;

/**
 * Keeps the client-side map cache up to date by sampling loaded chunks each tick and storing
 * their colors in {@link MapCache}.
 *
 * <p>Loaded chunks and chunks with block changes are queued and sampled with {@link MapSampler}
 * under a per-tick budget. While the cave layer is wanted, chunks around the player are also
 * sampled at the player's height into layer 1.
 */
public final class ClientMapUpdater {
    private ClientMapUpdater() {}

    /**
     * QUEUED mirrors the keys in QUEUE so a chunk is never queued twice; any code that enqueues or
     * dequeues must update both together.
     */
    private static final LongArrayFIFOQueue QUEUE = new LongArrayFIFOQueue();
    private static final LongOpenHashSet QUEUED = new LongOpenHashSet();
    private static final LongOpenHashSet CHANGED = new LongOpenHashSet();
    /**
     * Shared scratch buffers with one entry per column of a 16x16 chunk; each sample() result is
     * handed to putChunk before the next sample overwrites them.
     */
    private static final int[] COLORS = new int[256];
    private static final short[] HEIGHTS = new short[256];
    private static final int[] SIDES = new int[256];

    private static String lastDim = "";
    private static int tick;
    private static int caveSlice = Integer.MIN_VALUE;
    /** The cave layer is maintained while System.currentTimeMillis() is below this. */
    public static long caveWantedUntil;

    public static void reset() {
        QUEUE.clear();
        QUEUED.clear();
        CHANGED.clear();
        BiomeTints.clear();
        lastDim = "";
        caveSlice = Integer.MIN_VALUE;
    }

    /** Queue a chunk for sampling unless it is already queued. */
    public static void onChunkLoad(int cx, int cz) {
        long k = ChunkPos.m_45589_(cx, cz);
        if (QUEUED.add(k)) {
            QUEUE.enqueue(k);
        }
    }

    public static void onBlockChanged(int cx, int cz) {
        CHANGED.add(ChunkPos.m_45589_(cx, cz));
    }

    /**
     * Block tints for {@link MapSampler}, in the order: custom block looks (with biome tint) →
     * biome water → vanilla block color for matching blocks. Returns 0xRRGGBB or -1 for "no tint".
     */
    private static final MapSampler.Tinter TINTER = (chunk, state, pos) -> {
        Level w = chunk.m_62953_();
        if (w instanceof ClientLevel level) {
            BlockLooks looks = BlockLooks.get();
            if (looks != null) {
                int id = Block.f_49791_.m_7447_(state);
                if (id >= 0 && id < looks.stateCount && looks.kind[id] != 0) {
                    // Column index within the chunk: for local x=3, z=2 this gives (2 << 4) | 3 =
                    // 35.
                    int col = ((pos.m_123343_() & 15) << 4) | (pos.m_123341_() & 15);
                    int tint = switch (looks.tint[id]) {
                        case 1 -> BiomeTints.of(chunk, level).grass[col];
                        case 2 -> BiomeTints.of(chunk, level).foliage[col];
                        case 3 -> BiomeTints.of(chunk, level).water[col];
                        default -> 0xFFFFFF;
                    };
                    // The default tint is plain white, and the alpha byte is masked off so
                    // topColor only receives RGB.
                    return looks.topColor(id, tint & 0xFFFFFF);
                }
            }
            if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
                return BiomeTints.of(chunk, level).water[((pos.m_123343_() & 15) << 4) | (pos.m_123341_() & 15)];
            }
            // Only blocks with these two map colors or in the block tag use the vanilla
            // block color; everything else gets no tint.
            MapColor mapColor = state.m_284242_(chunk, pos);
            if (mapColor != MapColor.f_283824_
                    && mapColor != MapColor.f_283915_
                    && !state.m_204336_(BlockTags.f_13035_)) {
                return -1;
            }
            int avg = Minecraft.m_91087_().m_91298_().m_92577_(state, level, pos, 0);
            // Keeps -1 as "no tint"; any other value loses its alpha byte.
            return avg == -1 ? -1 : (avg & 0xFFFFFF);
        }
        return -1;
    };

    /** Dimension id used as the map cache key. */
    public static String dimKey(ClientLevel level) {
        return level.m_46472_().m_135782_().toString();
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null || !MapCache.INSTANCE.isOpen()) {
            return;
        }
        String dim = dimKey(level);
        if (!dim.equals(lastDim)) {
            // Dimension change: drop the pending queue and rescan the surroundings.
            QUEUE.clear();
            // Cleared together with QUEUE so that no key from the old dimension blocks a new
            // enqueue.
            QUEUED.clear();
            lastDim = dim;
            // Forces the next cave pass to clear layer 1 and take a fresh slice height.
            caveSlice = Integer.MIN_VALUE;
            requeueAround(mc.f_91074_.m_146902_(), mc.f_91066_.m_193772_());
        }
        tick++;
        ChunkPos pc = mc.f_91074_.m_146902_();

        // Mark loaded chunks around the player as visited (fog of war).
        if (tick % 5 == 0) {
            markLoaded(level, dim, pc, mc.f_91074_.m_5833_());
        }

        // Drain the scan queue. With a backlog the budget grows, while the time cap keeps
        // the tick responsive (at least two chunks are always sampled).
        int n = QUEUE.size();
        int mode = MapSampler.modeFor(level);
        // For example, a backlog of 50 allows 24 chunks within about 1.2 ms, and 130 allows 48
        // within about 4 ms.
        int budget = n > 120 ? 48 : n > 40 ? 24 : 10;
        long deadline = System.nanoTime() + (n > 120 ? 4_000_000L : 1_200_000L);
        int done = 0;
        // The first two chunks ignore the deadline; after that, a chunk is only started while time
        // remains.
        while (budget-- > 0 && !QUEUE.isEmpty() && (done < 2 || System.nanoTime() < deadline)) {
            done++;
            long k = QUEUE.dequeueLong();
            // Removed on dequeue so the chunk can be queued again on a later change.
            QUEUED.remove(k);
            int cx = ChunkPos.m_45592_(k), cz = ChunkPos.m_45602_(k);
            LevelChunk chunk = level.m_7726_().m_62227_(cx, cz, false);
            if (chunk == null || chunk.m_6430_()) {
                // A skipped chunk still uses part of the budget.
                continue; // not loaded (anymore)
            }
            MapSampler.sample(chunk, mode, 64, TINTER, COLORS, HEIGHTS, SIDES);
            MapCache.INSTANCE.putChunk(dim, MapCache.LAYER_SURFACE, k, COLORS, HEIGHTS, SIDES, false);
        }

        // Block changes (mining, building): re-queue so the map catches up.
        if (tick % 40 == 0 && !CHANGED.isEmpty()) {
            // onChunkLoad never touches CHANGED, so iterating here and clearing afterwards is
            // consistent. Up to 40 ticks of changes are batched, and repeated changes to one chunk
            // collapse into one entry.
            for (long k : CHANGED) {
                onChunkLoad(ChunkPos.m_45592_(k), ChunkPos.m_45602_(k));
            }
            CHANGED.clear();
        }

        // Keep-up: queue loaded chunks that the cache doesn't know yet.
        if (tick % 20 == 0) {
            queueUnknownLoaded(level, dim, pc, mc.f_91066_.m_193772_());
        }

        // If block change notifications don't work, periodically re-queue the surroundings
        // so the map still catches up.
        if (!DioramaSession.blockHookWorks && tick % 60 == 0) {
            requeueAround(pc, 2);
        }

        // Cave mode: every 10 ticks sample one ring of chunks around the player.
        if (System.currentTimeMillis() < caveWantedUntil && tick % 10 == 0) {
            int slice = (int) Math.floor(mc.f_91074_.m_20186_());
            // Small vertical movement keeps the old slice. With a slice of 64, the layer only
            // switches once the floored height reaches 68 or 60.
            if (caveSlice == Integer.MIN_VALUE || Math.abs(slice - caveSlice) > 3) {
                // Layer switch: the old layer must not stay visible somewhere.
                MapCache.INSTANCE.clearLayer(dim, MapCache.LAYER_CAVE);
                caveSlice = slice;
            }
            ChunkPos c = mc.f_91074_.m_146902_();
            // Grow outward from the player ring by ring; the radius is capped at 6.
            int r = Math.min(6, mc.f_91066_.m_193772_());
            // One ring per pass: with r = 6, a full sweep of rings 0 to 6 takes 7 passes, which is
            // 70 ticks.
            int ring = (tick / 10) % (r + 1);
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only the perimeter of the square, so each chunk is sampled once per
                    // sweep.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    LevelChunk chunk = level.m_7726_().m_62227_(c.f_45578_ + dx, c.f_45579_ + dz, false);
                    if (chunk == null || chunk.m_6430_()) {
                        continue;
                    }
                    MapSampler.sample(chunk, 1, caveSlice,
                            TINTER, COLORS, HEIGHTS, SIDES);
                    MapCache.INSTANCE.putChunk(dim, MapCache.LAYER_CAVE,
                            ChunkPos.m_45589_(c.f_45578_ + dx, c.f_45579_ + dz), COLORS, HEIGHTS, SIDES, false);
                }
            }
        }

        MapCache.INSTANCE.tick();
    }

    /**
     * With fog active, marks the loaded chunks within the exploration radius around the player
     * as visited.
     */
    private static void markLoaded(ClientLevel level, String dim, ChunkPos pc, boolean spectator) {
        // Spectators and worlds without fog mark nothing.
        if (spectator || !ClientState.fogActive()) {
            return;
        }
        boolean circle = ClientState.exploreView; // render distance as radius, else the explore radius
        int r = circle ? Minecraft.m_91087_().f_91066_.m_193772_()
                : ClientState.exploreRadius;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!ExploreSet.inRadius(dx, dz, r, circle)) {
                    continue;
                }
                LevelChunk chunk = level.m_7726_().m_62227_(pc.f_45578_ + dx, pc.f_45579_ + dz, false);
                if (chunk != null && !chunk.m_6430_()) {
                    ClientState.noteVisited(dim, pc.f_45578_ + dx, pc.f_45579_ + dz);
                }
            }
        }
    }

    /**
     * Queue loaded chunks without any cached knowledge (keep-up, see tick()).
     * Chunks in regions that are still loading are skipped for this pass.
     */
    private static void queueUnknownLoaded(ClientLevel level, String dim, ChunkPos pc, int r) {
        // One ring beyond the view distance.
        r++;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int cx = pc.f_45578_ + dx, cz = pc.f_45579_ + dz;
                // The shift floors negative coordinates, so cx = -1 falls in region -1 with local
                // index 15.
                MapRegion reg = MapCache.INSTANCE.peek(dim, MapCache.LAYER_SURFACE, cx >> 4, cz >> 4);
                // A null region has no knowledge at all, so its chunks are queued. A region that
                // is still loading is retried on a later pass rather than queued now.
                if (reg != null && (reg.loading || reg.isKnown(cx & 15, cz & 15))) {
                    continue; // known or still loading
                }
                LevelChunk chunk = level.m_7726_().m_62227_(cx, cz, false);
                if (chunk != null && !chunk.m_6430_()) {
                    onChunkLoad(cx, cz);
                }
            }
        }
    }

    /** Queue every chunk in the square of radius r around c. */
    private static void requeueAround(ChunkPos c, int r) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                onChunkLoad(c.f_45578_ + dx, c.f_45579_ + dz);
            }
        }
    }

    /** Height of the current cave slice; Integer.MIN_VALUE = not set. */
    public static int caveSlice() {
        return caveSlice;
    }

    /** Unused; always false. */
    private static boolean isTinted(BlockState s, BlockPos p) {
        return false;
    }
}
