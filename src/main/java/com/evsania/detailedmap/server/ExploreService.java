package com.evsania.detailedmap.server;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.data.ExploreSet;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.map.MapSampler;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Server half of the exploration system: discovery, live map sampling, snapshot requests,
 * and synchronization.
 *
 * <p>Discovery and tiles are batched rather than sent per chunk-crossing. Each tick marks
 * the surrounding chunks as explored and samples up to {@link #SAMPLES_PER_PLAYER}
 * colour/height tiles into a pending batch that {@link #flush} sends out. Live sampling
 * needs the chunk to already be loaded on the server; other stored terrain is delivered
 * through the snapshot path below.</p>
 *
 * <p>Only {@link ChunkStatus#f_62326_} chunks are ever touched, so the server can never
 * be made to generate terrain because a minimap looked at it.</p>
 */
public final class ExploreService {
    /** Tiles per packet. */
    private static final int TILES_PER_PACKET = 48;
    /** Tiles sampled per player per tick; bounds the tick cost after a teleport. */
    private static final int SAMPLES_PER_PLAYER = 64;
    /** Snapshot answers per player per tick; bounds the tick cost after joining. */
    private static final int ANSWERS_PER_TICK = 16;
    /** Queue cap per player, so a single request cannot queue without bound. */
    private static final int MAX_QUEUED = 50_000;

    /** Updates accumulated during the current flush interval. */
    private static final class Delta {
        final Map<String, LongArrayList> chunks = new HashMap<>();
        final Map<String, IntArrayList> explorers = new HashMap<>();
        final Map<String, List<Tile>> tiles = new HashMap<>();
    }

    private static final class Tile {
        final long chunk;
        /** Who sampled it; the sampler already has this exact data, so it is not echoed
         *  back to them. */
        final java.util.UUID explorer;
        final int[] colors = new int[256];
        final short[] heights = new short[256];

        Tile(long chunk, java.util.UUID explorer) {
            this.chunk = chunk;
            this.explorer = explorer;
        }
    }

    /** Updates waiting to be sent, keyed by owner key. */
    private static final java.util.Map<java.util.UUID, Delta> PENDING = new HashMap<>();
    /** dimension → queued chunks to serve, per requesting player. */
    private static final java.util.Map<java.util.UUID, java.util.Map<String, it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue>> REQUESTS = new HashMap<>();

    private ExploreService() {
    }

    /** Drops all per-run state. */
    public static void reset() {
        PENDING.clear();
        REQUESTS.clear();
    }

    /** Discovery radius in chunks for the viewer. */
    public static int radiusFor(ServerPlayer p) {
        if (!RAConfig.SERVER.exploreViewDistance.get()) {
            return RAConfig.SERVER.exploreRadius.get();
        }
        // Discovery never uses a radius below 2 chunks, whatever the view distance.
        return Math.max(2, p.f_8924_.m_6846_().m_11312_());
    }

    /** Per-tick work. */
    public static void tick(MinecraftServer server) {
        RealmData realm = RealmData.get(server);
        TerrainStore store = TerrainStore.get();
        boolean viewShape = RAConfig.SERVER.exploreViewDistance.get();
        boolean dirty = false;

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_()) {
                continue;
            }
            net.minecraft.server.level.ServerLevel level = p.m_284548_();
            String dim = RealmLogic.dimKey(level);
            java.util.UUID owner = realm.ownerKeyOf(p.m_20148_());
            ExploreSet set = realm.explored(owner);
            int idx = set.explorerIndex(p.m_20148_(), p.m_36316_().getName());
            ChunkPos center = p.m_146902_();
            int mode = MapSampler.modeFor(level);
            int r = radiusFor(p);
            int samples = 0;

            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (!ExploreSet.inRadius(dx, dz, r, viewShape)) {
                        continue;
                    }
                    int cx = center.f_45578_ + dx;
                    int cz = center.f_45579_ + dz;
                    long key = ChunkPos.m_45589_(cx, cz);
                    // The tile is copied into its own arrays and does not share storage with the
                    // store's.
                    boolean fresh = set.add(dim, key, idx);
                    if (fresh) {
                        dirty = true;
                        Delta delta = PENDING.computeIfAbsent(owner, k -> new Delta());
                        delta.chunks.computeIfAbsent(dim, k -> new it.unimi.dsi.fastutil.longs.LongArrayList()).add(key);
                        delta.explorers.computeIfAbsent(dim, k -> new it.unimi.dsi.fastutil.ints.IntArrayList()).add(idx);
                    }
                    // A tile is sampled only while the store reports ABSENT for the chunk.
                    // Without a store, discovery still runs but no tiles are sampled.
                    if (store != null && samples < SAMPLES_PER_PLAYER && store.status(dim, key) == TerrainStore.ABSENT) {
                        // getChunk(.., create=false) returns the cached chunk without forcing
                        // generation; a chunk that is not loaded yields no LevelChunk.
                        ChunkAccess access = level.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false);
                        // Results that are not an acceptable LevelChunk are skipped and do not
                        // count toward the sampling cap.
                        if (access instanceof net.minecraft.world.level.chunk.LevelChunk chunk && !chunk.m_6430_()) {
                            Tile tile = new Tile(key, p.m_20148_());
                            MapSampler.sample(chunk, mode, SAMPLES_PER_PLAYER, null, tile.colors, tile.heights);
                            store.put(dim, key, tile.colors, tile.heights);
                            PENDING.computeIfAbsent(owner, k -> new Delta()).tiles.computeIfAbsent(dim, k -> new java.util.ArrayList<>()).add(tile);
                            samples++;
                        }
                    }
                }
            }
        }

        // This is called at most once per tick, and only when at least one chunk was newly
        // explored.
        if (dirty) {
            realm.m_77762_();
        }
    }

    /** Sends the updates accumulated since the previous flush. */
    public static void flush(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        RealmData realm = RealmData.get(server);
        for (java.util.Map.Entry<java.util.UUID, Delta> entry : PENDING.entrySet()) {
            java.util.UUID owner = entry.getKey();
            Delta delta = entry.getValue();
            List<ServerPlayer> recipients = Sync.onlineOf(server, owner);
            // Owners with nobody online still have their delta cleared below, so those updates are
            // never sent. The explored set itself was already updated in tick.
            if (recipients.isEmpty()) {
                continue;
            }
            ExploreSet set = realm.explored(owner);
            ListTag names = new ListTag();
            for (String n : set.names) {
                names.add(StringTag.m_129297_(n));
            }
            for (java.util.Map.Entry<String, it.unimi.dsi.fastutil.longs.LongArrayList> chunkEntry : delta.chunks.entrySet()) {
                long[] chunks = chunkEntry.getValue().toLongArray();
                int[] exps = delta.explorers.get(chunkEntry.getKey()).toIntArray();
                for (ServerPlayer rp : recipients) {
                    Sync.sendExplored(rp, false, names, chunkEntry.getKey(), chunks, exps);
                }
            }
            for (java.util.Map.Entry<String, List<Tile>> tileEntry : delta.tiles.entrySet()) {
                for (ServerPlayer rp : recipients) {
                    java.util.List<Tile> forRp = new java.util.ArrayList<>();
                    for (Tile t : tileEntry.getValue()) {
                        // Every other realm member receives the tile. Its sampler is left out.
                        if (!t.explorer.equals(rp.m_20148_())) {
                            forRp.add(t);
                        }
                    }
                    sendTiles(rp, tileEntry.getKey(), forRp);
                }
            }
        }
        // Every delta is cleared here, whether it was sent or not.
        PENDING.clear();
    }

    private static void sendTiles(ServerPlayer rp, String dim, List<Tile> tiles) {
        // Tiles are split into packets of at most 48. For example, 100 tiles go out as 48, 48 and
        // 4.
        for (int off = 0; off < tiles.size(); off += TILES_PER_PACKET) {
            List<Tile> part = tiles.subList(off, Math.min(tiles.size(), off + TILES_PER_PACKET));
            long[] keys = new long[part.size()];
            // Each tile contributes 256 entries, so a full packet carries 48 × 256 = 12,288
            // colours and the same number of heights.
            int[] cols = new int[part.size() * 256];
            int[] hs = new int[part.size() * 256];
            for (int i = 0; i < part.size(); i++) {
                Tile t = part.get(i);
                keys[i] = t.chunk;
                System.arraycopy(t.colors, 0, cols, i * 256, 256);
                for (int j = 0; j < 256; j++) {
                    // Heights widen from short to int one by one, because arraycopy cannot convert
                    // between element types.
                    hs[i * 256 + j] = t.heights[j];
                }
            }
            Sync.sendTiles(rp, dim, keys, cols, hs);
        }
    }

    /**
     * A player asked for older terrain. Nothing is answered here: the queue is filled with
     * the requested chunks the player's realm has explored, and {@link #serveRequests}
     * answers it a few tiles per tick.
     */
    public static void request(ServerPlayer p, String dim, long[] chunks) {
        // Validation runs before any state is touched, so a rejected request never creates a
        // REQUESTS entry.
        if (dim.length() > 128 || ResourceLocation.m_135820_(dim) == null || chunks.length == 0) {
            return;
        }
        RealmData realm = RealmData.get(p.f_8924_);
        ExploreSet set = realm.explored(realm.ownerKeyOf(p.m_20148_()));
        java.util.Map<String, it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue> mine =
                REQUESTS.computeIfAbsent(p.m_20148_(), k -> new HashMap<>());
        // The cap counts everything this player already has queued, across all dimensions. With
        // 49,990 queued and 30 new explored chunks, only 10 are enqueued. The rest are dropped,
        // not deferred.
        int queued = 0;
        for (it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue q : mine.values()) {
            queued += q.size();
        }
        it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue queue =
                mine.computeIfAbsent(dim, k -> new it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue());
        for (long chunk : chunks) {
            if (queued >= MAX_QUEUED) {
                break;
            }
            // Chunks the requester's realm has not explored are silently skipped. A request can
            // only return terrain the realm already knows.
            if (set.contains(dim, chunk)) {
                queue.enqueue(chunk);
                queued++;
            }
        }
    }

    /**
     * Answers queued snapshot requests with at most {@link #ANSWERS_PER_TICK} tiles per
     * player per tick.
     */
    public static void serveRequests(MinecraftServer server) {
        TerrainStore store = TerrainStore.get();
        // Without a store the queues are kept untouched until a later tick.
        if (REQUESTS.isEmpty() || store == null) {
            return;
        }
        java.util.Iterator<java.util.Map.Entry<java.util.UUID, java.util.Map<String, it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue>>> outer =
                REQUESTS.entrySet().iterator();
        while (outer.hasNext()) {
            java.util.Map.Entry<java.util.UUID, java.util.Map<String, it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue>> entry = outer.next();
            ServerPlayer p = server.m_6846_().m_11259_(entry.getKey());
            // Queued requests of a player who is no longer online are discarded.
            if (p == null) {
                outer.remove();
                continue;
            }
            int budget = ANSWERS_PER_TICK;
            java.util.Iterator<java.util.Map.Entry<String, it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue>> dims =
                    entry.getValue().entrySet().iterator();
            while (budget > 0 && dims.hasNext()) {
                java.util.Map.Entry<String, it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue> dimEntry = dims.next();
                String dim = dimEntry.getKey();
                it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue queue = dimEntry.getValue();
                // Answers are gathered so they leave in as few packets as possible.
                java.util.List<Tile> answer = new java.util.ArrayList<>();
                while (budget > 0 && !queue.isEmpty()) {
                    long chunk = queue.firstLong();
                    int status = store.status(dim, chunk);
                    if (status == TerrainStore.LOADING) {
                        // A head still LOADING stays queued and costs no budget. Because of
                        // the break below, it also holds back this player's other dimensions until
                        // it resolves.
                        break; // not ready yet; retry this head next tick
                    }
                    queue.dequeueLong();
                    // Budget is spent on every dequeued chunk, including ones that yield no tile
                    // because the status is not PRESENT or the store returns null.
                    budget--;
                    TerrainStore.Tile t = status == TerrainStore.PRESENT ? store.tile(dim, chunk) : null;
                    if (t == null) {
                        continue;
                    }
                    // The requester gets these tiles directly and no explorer filter runs on this
                    // path, so the explorer id here is only a placeholder owner.
                    Tile tile = new Tile(chunk, RealmData.SERVER);
                    // The tile is copied into its own arrays and does not share storage with the
                    // store's.
                    System.arraycopy(t.colors(), 0, tile.colors, 0, 256);
                    System.arraycopy(t.heights(), 0, tile.heights, 0, 256);
                    answer.add(tile);
                }
                if (!answer.isEmpty()) {
                    sendTiles(p, dim, answer);
                }
                // An unfinished queue is resumed next tick.
                if (!queue.isEmpty()) {
                    break;
                }
                // Finished dimensions are removed so the player's map can empty out and be dropped
                // below.
                dims.remove();
            }
            if (entry.getValue().isEmpty()) {
                outer.remove();
            }
        }
    }
}
