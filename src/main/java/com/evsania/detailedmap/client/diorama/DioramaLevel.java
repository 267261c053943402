package com.evsania.detailedmap.client.diorama;

import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.map.MapCache;
import com.evsania.detailedmap.client.map.MapRegion;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * All the map data of one dimension: surface chunks, cave chunks, the baked
 * surface tiles, and the tile jobs that produce them.
 */
public final class DioramaLevel implements ChunkSource {
    /**
     * Once there are more real chunks than this, put() trims them to three quarters, 1536,
     * farthest first.
     */
    private static final int MAX_CHUNKS = 2048;
    /** Synthetic covers kept before the farthest ones are trimmed. */
    private static final int MAX_SYNTHETIC = 8192;
    /**
     * Once more tiles with content than this are resident, evict() drops the least recently drawn.
     */
    private static final int MAX_GPU_TILES = 160;
    /**
     * Changed blocks are rebaked once no change came for this long...
     */
    private static final long QUIET_MS = 350;
    /**
     * ...or at the latest this long after the first change. For example, changes every 200 ms wait
     * until 1500 ms after the first one.
     */
    private static final long MAX_WAIT_MS = 1500;
    private static final long REFINE_DELAY_MS = 300;
    /** More changed blocks than this rebake the whole tile. */
    private static final int FULL_BAKE_BLOCKS = 160;

    // blocks per tile row
    private static final int PER_ROW = 16;

    /**
     * Lower values start first in the BAKERS queue, see Job.compareTo.
     */
    private static final int PRIO_URGENT = 0;
    private static final int PRIO_VISIBLE = 1;
    private static final int PRIO_NORMAL = 2;
    /** Idle refreshes of tiles nobody watches -- last in every queue. */
    private static final int PRIO_BACKGROUND = 3;

    private static final AtomicInteger THREAD_ID = new AtomicInteger();
    /** {@link Job} tie-break counter: equal priorities run in queueing order. */
    private static final AtomicLong JOB_ORDER = new AtomicLong();
    // Few enough to leave the client its cores, and not many -- every running
    // bake has to finish before one that just got more important can start.
    private static final int BAKER_COUNT = Math.max(2, Math.min(5, Runtime.getRuntime().availableProcessors() / 2));
    /** Shared by every level. */
    private static final ThreadPoolExecutor BAKERS = new ThreadPoolExecutor(
            BAKER_COUNT, BAKER_COUNT,
            60, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(),
            task -> {
                Thread thread = new Thread(task, "raffmansmap-baker-" + THREAD_ID.incrementAndGet());
                // Daemon threads do not keep the JVM alive at exit.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });

    public final String dim;
    private final int minY;
    private final int maxY;
    private final int roof;

    /**
     * Shared between every level showing the same data (set via the constructor),
     * so opening a second tab has no snapshots left to read again.
     */
    private final ConcurrentHashMap<Long, ChunkSnapshot> chunks;
    /** Synthetic snapshots, one level's own. */
    private final ConcurrentHashMap<Long, ChunkSnapshot> synth = new ConcurrentHashMap<>();

    /** Viewed from straight above instead of from outside. */
    private final boolean top;

    /** Whether {@link #chunks} is owned elsewhere and must not be trimmed here. */
    private final boolean sharedChunks;

    /** One above the highest block seen so far, capped at maxY. */
    private volatile int topY = Integer.MIN_VALUE; // set by the first chunk

    @Nullable
    private final Path folder;
    @Nullable
    private TileStore store;
    /** The background read of the backlog; null once it has been merged, saved or it failed. */
    @Nullable
    private CompletableFuture<TileStore.Backlog> backlog;

    /** When the terrain was last seen by a scan; 0 = unknown. */
    private long scanTime;

    /**
     * Bumped when the look changes (colours, shadows). Results of bakes
     * started before carry an outdated generation and are dropped.
     */
    private int surfaceGeneration;

    private final Map<TileKey, MapTile> tiles = new HashMap<>();

    /** Regions waiting to be rebuilt, as block bits per tile. */
    private final Map<TileKey, Dirty> dirty = new HashMap<>();

    /** Tiles that are wanted this frame, with their lowest priority value. */
    private final Map<TileKey, Double> wanted = new HashMap<>();

    /**
     * What is still being computed per tile. Several parts of a tile can run at
     * the same time; a tile counts as free again once its last part is done.
     */
    private final Object2IntOpenHashMap<TileKey> inFlight = new Object2IntOpenHashMap<>();
    /** Tiles that have an urgent part in flight. */
    private final Set<TileKey> urgentInFlight = new HashSet<>();
    /** Tiles that have a first or regular part in flight. */
    private final Set<TileKey> regularInFlight = new HashSet<>();
    /**
     * Parts begun but not yet accepted, background ones included. update() compares this to its
     * limits.
     */
    private int running;
    /** Of {@link #running}: the background refreshes. */
    private int runningBackground;
    /** Order of writings per block and tile; bakes of the same pixel can overlap. */
    private final Map<TileKey, long[]> written = new HashMap<>();
    private long nextSeq;
    /**
     * Filled by baker threads and drained only by update() and close().
     */
    private final ConcurrentLinkedQueue<Done> finished = new ConcurrentLinkedQueue<>();
    /** Areas baked quickly, to be recalculated properly. */
    private final Map<TileKey, Refine> refine = new HashMap<>();

    /** This frame's end for GPU uploads; see {@link #beginUploads}. */
    private static long uploadDeadline;
    private static final long UPLOAD_BUDGET_NS = 3_000_000; // 3 ms of ~16 per frame
    /** Until this time the map counts as loading: changed tiles are baked
     *  quickly and their refinement waits. */
    public static volatile long loadingUntil;

    /** Opens this frame's time budget for GPU uploads; called once per frame. */
    public static void beginUploads() {
        uploadDeadline = System.nanoTime() + UPLOAD_BUDGET_NS;
    }

    /**
     * Tiles whose stored overview changed, reported by the store off-thread.
     * {@link #update()} drains it on the render thread, lifts the emptiness
     * mark and dirties the tile.
     */
    private final ConcurrentLinkedQueue<TileKey> overviewChanged = new ConcurrentLinkedQueue<>();

    /**
     * Overview tiles a store load proved empty, so they are not read again
     * until their file changes or the look changes.
     */
    private final Set<TileKey> emptyOverviews = new HashSet<>();
    /** Surface tiles whose terrain changed, with the time of the change --
     *  they still need a bake stored to disk. */
    private final Map<TileKey, Long> unsaved = new HashMap<>();
    /** A tile must have been quiet this long before it is refreshed in the background. */
    private static final long BACKGROUND_QUIET_MS = 2000;
    /** Could not be trimmed to its target last time: everything left waits to be saved. */
    private boolean trimStuck;
    private long lastTrimMs;

    /** Chunk position the work queue is measuring itself from. */
    private int playerChunkX;
    private int playerChunkZ;

    /**
     * Counts update() calls. Tile ages in lastDrawn are measured in these frames.
     */
    private long frame;
    private volatile boolean closed;
    /** When each surface tile last had its synthetic covers checked. */
    private final Map<TileKey, Long> synthChecked = new HashMap<>();

    /**
     * Flag bits in changed[6] of chunkChanged.
     */
    public static final int CHANGED_SURFACE = 1;
    public static final int CHANGED_SURFACE_LIGHT = 1 << 1;
    private static final int LIGHT_REACH = 15;

    /**
     * A side view with its own chunk map.
     */
    public DioramaLevel(String dim, int minY, int maxY, int roof, @Nullable Path folder) {
        this(dim, minY, maxY, roof, folder, false, null);
    }

    /** {@code top}: looked at from straight above, not from outside. */
    public DioramaLevel(String dim, int minY, int maxY, int roof, @Nullable Path folder, boolean top,
                        @Nullable DioramaLevel shareChunks) {
        this.top = top;
        this.sharedChunks = shareChunks != null;
        // A shared map is never trimmed or cleared here, see sharedChunks.
        this.chunks = (shareChunks != null) ? shareChunks.chunks : new ConcurrentHashMap<>();
        // field initializers have run by now, so the seed is not overwritten
        if (shareChunks != null) this.topY = shareChunks.topY;
        this.dim = dim;
        this.minY = minY;
        this.maxY = maxY;
        this.roof = roof;
        this.folder = folder;
        // This comes last because openStore reads top, folder, minY and maxY.
        this.store = openStore();
    }

    /** @return the snapshot of a chunk, or null while it is not loaded. */
    @Override
    @Nullable
    public ChunkSnapshot chunk(int chunkX, int chunkZ, boolean allowSynthetic) {
        long key = ChunkSnapshot.key(chunkX, chunkZ);
        ChunkSnapshot real = chunks.get(key);
        if (real != null) return real;
        // Real data always wins over a synthetic cover.
        return allowSynthetic ? synth.get(key) : null;
    }

    private String dimension() {
        return this.dim;
    }

    /** @return only the chunks that were really scanned -- no synthetic covers. */
    @Nullable
    public ChunkSnapshot realChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkSnapshot.key(chunkX, chunkZ));
    }

    /** Whether the chunk is known at all, real or synthetic. */
    public boolean knows(int chunkX, int chunkZ) {
        long key = ChunkSnapshot.key(chunkX, chunkZ);
        return chunks.containsKey(key) || synth.containsKey(key);
    }

    @Override public int minY() { return this.minY; }
    @Override public int maxY() { return this.maxY; }
    @Override public int topY() { return this.topY; }
    @Override public int roof() { return this.roof; }
    @Override public boolean topDown() { return this.top; }

    /** Whether this level has a roof height set. */
    public boolean roofless() { return this.roof != Integer.MIN_VALUE; }

    /**
     * Opens the disk store for this level's look and starts reading its
     * backlog in the background. {@code null} without a folder.
     */
    @Nullable
    private TileStore openStore() {
        if (this.folder == null) return null;
        // variant in the name: each pitch bakes its own tiles
        long pitch = Math.round(DioramaStyle.get().pitchDegrees());
        // The folder name is kind, then the rounded pitch (90 from above), then the style name,
        // then the technique. For example, pitch 37.4 gives "surface-37-<style>".
        String kind = this.top
                ? (roofless() ? "top-roof-" : "top-")
                : (roofless() ? "roof-" : "surface-");
        // heightfield tiles are kept apart from the others
        String technique = TileBaker.heightfield() && !roofless() ? "-hf" : "";
        var opened = new TileStore(this.folder.resolve(
                kind + (this.top ? 90 : pitch) + "-" + DioramaStyle.get().name() + technique));
        // The callback runs off-thread, so it only queues the key.
        opened.onOverviewChanged(this.overviewChanged::add);
        // off-thread disk read; merged in update() once done
        this.backlog = opened.readBacklog(
                this.folder.getParent() == null ? null : this.folder.getParent().resolve("terrain_v2"),
                this.top, Math.max(this.minY, 0), this.maxY);
        // 0 means unknown until mergeBacklog() takes the scan time of the read.
        this.scanTime = 0;
        return opened;
    }

    /**
     * Persists which surface tiles still miss a stored bake, with the scan
     * time, so a restart resumes them.
     */
    private void saveBacklog() {
        if (this.store == null) return;
        // This is a copy, so adding in-flight and refine keys leaves unsaved untouched.
        var keys = new HashSet<>(this.unsaved.keySet());
        // in-flight bakes are what shutdown kills -- they need to resume too
        for (var key : this.inFlight.keySet()) {
            if (!key.isCave() && key.lod() == 0) keys.add(key);
        }
        for (var key : this.refine.keySet()) {
            if (!key.isCave() && key.lod() == 0) keys.add(key);
        }
        // The backlog read is handed over even if it has not been merged yet.
        this.store.writeBacklog(keys, this.backlog, this.scanTime);
        this.backlog = null;
    }

    /** Folds the finished background read into the state; no-op before it is done. */
    private void mergeBacklog() {
        var pending = this.backlog;
        // join() is reached only after isDone(), so the render thread never blocks here.
        if (pending == null || !pending.isDone()) return;
        // This is cleared before join(), so a failed read is not retried.
        this.backlog = null;
        TileStore.Backlog b;
        try {
            b = pending.join();
        } catch (CompletionException | CancellationException e) {
            RaffmansMap.LOG.warn("Karte: offene Kacheln nicht lesbar: {}", e.toString());
            return;
        }
        // putIfAbsent: tiles marked meanwhile keep their newer time; the
        // restored ones get the oldest mark
        for (var key : b.keys()) {
            this.unsaved.putIfAbsent(key, 0L);
        }
        this.scanTime = b.scanTime();
    }

    /** Marks the surface tiles covering a chunk as still needing a stored bake. */
    public void markChunkUnsaved(int chunkX, int chunkZ) {
        if (this.store == null) return;
        // Before the first chunk, the tile range reaches up to maxY.
        int top = this.topY == Integer.MIN_VALUE ? this.maxY : this.topY;
        // Chunk to block coordinates. For example, chunkX -1 covers x -16 to -1.
        int x0 = chunkX << 4;
        int z0 = chunkZ << 4;
        long now = System.currentTimeMillis();
        for (var key : TileStore.surfaceTiles(this.top, x0, z0, x0 + 15, z0 + 15,
                Math.max(this.minY, 0), top)) {
            this.unsaved.put(key, now);
        }
    }

    /**
     * The look changed: every tile is dropped and the store is reopened
     * under the new look's name, then all known chunks are dirtied again.
     */
    public void colorsChanged() {
        // Bumped first, so bakes already running come back with the old generation and are
        // dropped.
        this.surfaceGeneration++;
        this.caveGeneration++;
        for (var tile : this.tiles.values()) tile.close();
        this.tiles.clear();
        this.claimLayer.closeAll(); // built from surface pixels, recolour with them
        this.lightLayer.closeAll();

        this.dirty.clear();
        this.refine.clear();
        this.emptyOverviews.clear(); // a look change is new evidence for any tile

        // close first (the disk work finishes first too), then open the store
        // for the new look
        if (this.store != null) {
            this.saveBacklog(); // pending work survives the recolouring too
            this.store.close(false);
        }
        // These keys were just written for the old look's store. The new store's backlog refills
        // this map once merged.
        this.unsaved.clear();
        if (this.store != null) this.store = openStore();

        for (var snapshot : this.chunks.values()) {
            int x0 = snapshot.chunkX << 4;
            int z0 = snapshot.chunkZ << 4;
            // While topY is still unset, invalidate returns at once.
            invalidate(x0, Math.min(snapshot.floorY, this.topY), this.minY, z0, x0 + 15, this.topY, z0 + 15, true, true, false);
        }
    }

    /** Caves and roofed levels follow their own generation. */
    private int generation(TileKey key) {
        // Only non-cave keys while roofless() is false follow surfaceGeneration.
        return (!key.isCave() && !roofless())
                ? this.surfaceGeneration : this.caveGeneration;
    }

    public int chunkCount() {
        return this.chunks.size();
    }

    /** Stores a server-scanned chunk. Live data replaces synthetic data. */
    public void put(ChunkSnapshot snapshot, @Nullable int[] changed, int playerChunkX, int playerChunkZ) {
        this.chunks.put(snapshot.key(), snapshot);
        chunkChanged(snapshot, changed, playerChunkX, playerChunkZ);
        // No trim while the last one got stuck (update() retries it) or while the map belongs to
        // another level.
        if (this.chunks.size() > MAX_CHUNKS && !this.trimStuck && !this.sharedChunks) {
            trimChunks();
        }
    }

    /**
     * Dirties the affected tile regions for a chunk. A {@code null} change set
     * means the whole chunk changed or arrived. The regions are only marked
     * dirty -- {@link #update} rebuilds them once they are wanted again.
     */
    public void chunkChanged(ChunkSnapshot snapshot, @Nullable int[] changed, int playerChunkX, int playerChunkZ) {
        this.synth.remove(snapshot.key()); // a synthetic cover is replaced by live data
        raiseTop(snapshot.maxY);
        // Kept for trimming and for urgency().
        this.playerChunkX = playerChunkX;
        this.playerChunkZ = playerChunkZ;

        if (changed == null) {
            arrived(snapshot);
            return;
        }

        // changed: min x, min y, min z, max x, max y, max z, change flags
        boolean terrain = (changed[6] & CHANGED_SURFACE) != 0
                || (roofless() && (changed[6] & CHANGED_SURFACE_LIGHT) != 0);
        // Light-only changes still redraw the surface. They count as terrain, which marks tiles
        // unsaved, only when roofless() is true.
        boolean surface = terrain || (changed[6] & CHANGED_SURFACE_LIGHT) != 0;
        // changed[1] serves both as the surface bottom and as the cave bottom.
        invalidate(changed[0], changed[1], changed[1],
                changed[2], changed[3],
                changed[4], changed[5], surface, terrain, false);
    }

    /** A chunk showed up: shadows may cross into its neighbour from either side. */
    private void arrived(ChunkSnapshot snapshot) {
        int x0 = snapshot.chunkX << 4;
        int z0 = snapshot.chunkZ << 4;
        // prefer the larger extent of this chunk and its northern neighbour, so
        // shadows still reach the band between two differently tall chunks
        var north = chunk(snapshot.chunkX, snapshot.chunkZ - 1, true);
        // Integer.MIN_VALUE means a chunk without blocks.
        int hi = Math.max(snapshot.maxY, north == null ? Integer.MIN_VALUE : north.maxY);
        // If neither chunk has blocks, the range is at least one block above floorY.
        if (hi == Integer.MIN_VALUE) hi = Math.max(this.minY + 1, snapshot.floorY + 1);
        if (this.topY != Integer.MIN_VALUE) hi = Math.min(hi, this.topY);
        // This keeps lo at or below hi.
        int lo = Math.min(snapshot.floorY, hi);
        // a quick urgent pass over the chunk itself, then the regular one
        // including everything its shadows and light reach
        invalidate(x0, lo, this.minY, z0, x0 + 15, hi, z0 + 15, true, true, true);
        invalidate(x0, lo, this.minY, z0, x0 + 15, hi, z0 + 15, true, true, false);
    }

    /** Raises topY to one above the chunk's highest block, capped at maxY. */
    private void raiseTop(int maxYOfChunk) {
        // A chunk without blocks leaves topY alone. topY only ever rises here.
        if (maxYOfChunk != Integer.MIN_VALUE && maxYOfChunk + 1 > this.topY) {
            this.topY = Math.min(this.maxY, maxYOfChunk + 1);
        }
    }

    /**
     * Fills synthetic covers for the missing chunks a surface tile needs, from
     * the region cache; checked at most every few seconds per tile.
     * {@code true} when a cover was added or replaced.
     */
    private boolean ensureSynthetic(TileKey key) {
        // Only lod-0 surface tiles get covers.
        if (key.isCave() || key.lod() > 0) return false;
        long now = System.currentTimeMillis();
        var last = this.synthChecked.get(key);
        // Each tile is checked at most once per 4000 ms.
        if (last != null && now - last < 4000) return false;
        this.synthChecked.put(key, now);
        // This is cleared wholesale, which only makes some tiles check again earlier.
        if (this.synthChecked.size() > 4096) this.synthChecked.clear();

        int top = this.topY == Integer.MIN_VALUE ? 192 : this.topY;
        double minU = key.minU();
        double minV = key.minV();
        // floorDiv rounds toward negative infinity. For example, block -1 gives chunk -1, where /
        // would give 0.
        int x0 = Math.floorDiv((int) Math.floor(minU) - 2 - 12, 16);
        int x1 = Math.floorDiv((int) Math.ceil(minU + 128.0) + TileBaker.SHADOW_REACH_X + 12, 16);
        int z0 = Math.floorDiv((int) Math.floor(Projection.zAt(this.top, minV, Math.max(this.minY, 0)))
                - 2 - 12 - 32, 16);
        int z1 = Math.floorDiv((int) Math.ceil(Projection.zAt(this.top, minV + 128.0, top))
                + TileBaker.SHADOW_REACH_Z + 12, 16);
        // a tile that is already shown gets the new covers dirtied right away
        boolean baked = this.tiles.containsKey(key);
        boolean added = false;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                long ck = ChunkSnapshot.key(cx, cz);
                // Only chunks without real data get a cover.
                if (!this.chunks.containsKey(ck)) added |= refreshSynthetic(cx, cz, baked);
            }
        }
        return added;
    }

    /** Scratch for synthesizing one chunk; reused across calls. */
    private final int[] tmpColors = new int[256];
    private final short[] tmpHeights = new short[256];
    private final int[] tmpSides = new int[256];

    /**
     * Synthesizes one chunk from the region cache. A real chunk is never
     * covered; an existing cover is only replaced when its source version
     * changed. {@code true} when something new entered.
     */
    public boolean refreshSynthetic(int cx, int cz, boolean invalidate) {
        long ck = ChunkSnapshot.key(cx, cz);
        if (this.chunks.containsKey(ck)) return false;
        // Region of a chunk by arithmetic shift. For example, cx -1 lies in region -1 at slot 15.
        MapRegion r = MapCache.INSTANCE.peek(this.dim, 0, cx >> 4, cz >> 4);
        if (r == null || r.loading || !r.isKnown(cx & 15, cz & 15)) return false;
        // Slot index is row z times 16 plus column x within the region.
        int version = r.chunkVersion[(cz & 15) * 16 + (cx & 15)];
        var old = this.synth.get(ck);
        // An unchanged source version means the existing cover stays.
        if (old != null && old.sourceVersion == version) return false;
        // Block offset inside the region. For example, slot 15 starts at 240.
        int lx0 = (cx & 15) * 16;
        int lz0 = (cz & 15) * 16;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = (z << 4) | x;
                this.tmpColors[i] = r.color(lx0 + x, lz0 + z);
                this.tmpHeights[i] = (short) r.height(lx0 + x, lz0 + z);
                this.tmpSides[i] = r.side(lx0 + x, lz0 + z);
            }
        }
        var s = ChunkSnapshot.synthetic(cx, cz, this.minY, this.maxY,
                this.tmpColors, this.tmpHeights, this.tmpSides, version);
        this.synth.put(ck, s);
        // Covers can raise topY like real chunks.
        raiseTop(s.maxY);
        if (this.synth.size() > MAX_SYNTHETIC) trimSynthetic();
        // Only a replaced cover or one for an already shown tile dirties tiles.
        if (old != null || invalidate) arrived(s);
        return true;
    }

    /** Drops the synthetic covers farthest from the player. */
    private void trimSynthetic() {
        int pcx = this.playerChunkX;
        int pcz = this.playerChunkZ;
        var all = new ArrayList<>(this.synth.values());
        // Negated distance sorts the farthest chunks first.
        all.sort(Comparator.comparingLong(s -> -(sq(s.chunkX - pcx) + sq(s.chunkZ - pcz))));
        // The target is 6144 of 8192, which leaves headroom before the next trim.
        int excess = all.size() - MAX_SYNTHETIC * 3 / 4;
        for (int i = 0; i < all.size() && excess > 0; i++, excess--) {
            this.synth.remove(all.get(i).key());
        }
        // Trimmed covers are refilled at the tile's next check instead of waiting out the 4000 ms.
        this.synthChecked.clear();
    }

    /**
     * Bounds are inclusive block coordinates. caveY0 is the bottom used for cave layers, and
     * urgent drops all shadow, light and sky reach.
     */
    private void invalidate(int x0, int y0, int caveY0, int z0, int x1, int y1, int z1, boolean visibleFromSky, boolean terrain, boolean urgent) {
        // nothing to do without a known height range
        if (y0 == Integer.MIN_VALUE || y1 == Integer.MIN_VALUE) return;
        var layers = new HashSet<Integer>();
        // every layer that has tiles or work in flight
        for (var key : this.tiles.keySet()) layers.add(key.layer());
        for (var key : this.inFlight.keySet()) layers.add(key.layer());
        // with a store the surface is tracked even without tiles, for the backlog
        if (this.store != null) layers.add(Integer.MIN_VALUE);

        long now = System.currentTimeMillis();
        for (int layer : layers) {
            // Layer Integer.MIN_VALUE is the surface. Any other layer, or any layer while
            // roofless() is true, is handled as a cave.
            boolean cave = layer != Integer.MIN_VALUE || this.roofless();
            // changes hidden from the sky leave the surface alone
            if (!cave && !visibleFromSky) continue;

            // dirtying is over-inclusive by design: a one-eighth-block edge
            // is detection imprecision, not a reason to leave a tile stale
            int reachX = urgent ? 0 : cave ? 15 : TileBaker.SHADOW_REACH_X;
            int reachZ = urgent ? 0 : cave ? 15 : TileBaker.SHADOW_REACH_Z;
            int reachY = urgent ? 0 : cave ? 15 : TileBaker.SHADOW_REACH_Y;
            // An urgent pass covers only the changed blocks themselves.
            int light = urgent ? 0 : LIGHT_REACH;
            int sky = urgent ? 0 : 12;
            double top = y1 + 2 + (cave ? light : 0);
            double bottom = (cave ? caveY0 : y0) - 1 - reachY;
            if (layer != Integer.MIN_VALUE) {
                // A layer key only takes changes in its 49-block band. For example, layer 64 takes
                // y from 15 up to 64.
                top = Math.min(top, layer);
                bottom = Math.max(bottom, layer - 48 - 1);
                if (top < bottom) continue;
            } else if (cave) {
                // Roofed surface changes stop at the roof height.
                top = Math.min(top, this.roof);
            }
            // caves reach as far as light, the surface as far as the sky shading
            int around = cave ? light : sky;
            // The surface also reaches down by the sky shading.
            if (!cave) bottom = Math.min(bottom, y0 - 1 - sky);

            double u0 = x0 - 1 - around;
            double u1 = x1 + 2 + Math.max(reachX, cave ? 0 : sky);
            // The v range runs from the highest point at the near z edge to the lowest point at
            // the far z edge.
            double v0 = Projection.v(this.top, top, z0 - 1 - Math.max(reachZ, cave ? 0 : sky));
            double v1 = Projection.v(this.top, bottom, z1 + 2 + around);
            markDirty(layer, u0, v0, u1, v1, now, terrain, urgent);
        }
    }

    /** Generation of cave and roofed tiles. */
    private int caveGeneration;

    /**
     * Changed blocks of one tile, as two masks of 16x16 bits (y*16+x):
     * {@link #blocks} for regular rebuilds, {@link #urgent} for the quick ones.
     *
     * <p>The quiet window and maximum wait track {@link #blocks} only.
     */
    private static final class Dirty {
        /**
         * Bit index is row * 16 + column, 256 bits per tile.
         */
        final BitSet blocks = new BitSet();
        final BitSet urgent = new BitSet();
        /**
         * Reset when blocks goes from empty to dirty, so the maximum wait counts from the first
         * change since the last bake.
         */
        long first;
        long last;
        Dirty(long now) { this.first = now; this.last = now; }
        boolean isEmpty() { return this.blocks.isEmpty() && this.urgent.isEmpty(); }
    }

    /** Marks the blocks of every existing or in-flight tile the range touches as dirty. */
    private void markDirty(int layer, double u0, double v0, double u1, double v1, long now, boolean terrain, boolean urgent) {
        // a tile spans 128 units, a block 8
        double units = 128.0;
        double blockUnits = 8.0;
        // floor keeps negative coordinates in the right tile. For example, u -1 lies in tile -1.
        int tu0 = (int) Math.floor(u0 / units);
        int tu1 = (int) Math.floor(u1 / units);
        int tv0 = (int) Math.floor(v0 / units);
        int tv1 = (int) Math.floor(v1 / units);
        // one change must not dirty thousands of tiles
        if ((long) (tu1 - tu0 + 1) * (tv1 - tv0 + 1) > 64 * 64) return;
        for (int tu = tu0; tu <= tu1; tu++) {
            for (int tv = tv0; tv <= tv1; tv++) {
                var key = new TileKey(layer, tu, tv);
                // Surface tiles are marked unsaved even when they are not loaded, so a background
                // refresh picks them up.
                if (layer == Integer.MIN_VALUE && this.store != null && terrain) this.unsaved.put(key, now);
                // only tiles that exist or are being baked keep dirty state
                if (!this.tiles.containsKey(key) && !this.inFlight.containsKey(key)) continue;
                // which blocks of the tile the bounding range touches (clamped)
                int bx0 = Math.max(0, (int) Math.floor((u0 - tu * units) / blockUnits));
                int bx1 = Math.min(PER_ROW - 1, (int) Math.floor((u1 - tu * units) / blockUnits));
                int by0 = Math.max(0, (int) Math.floor((v0 - tv * units) / blockUnits));
                int by1 = Math.min(PER_ROW - 1, (int) Math.floor((v1 - tv * units) / blockUnits));
                if (bx0 > bx1 || by0 > by1) continue;

                var d = this.dirty.get(key);
                if (d == null) {
                    d = new Dirty(now);
                    this.dirty.put(key, d);
                }
                var bits = urgent ? d.urgent : d.blocks;
                if (!urgent) {
                    if (d.blocks.isEmpty()) d.first = now;
                    d.last = now;
                }
                for (int by = by0; by <= by1; by++) {
                    // The end index of BitSet.set is exclusive, hence the +1.
                    bits.set(by * PER_ROW + bx0, by * PER_ROW + bx1 + 1);
                }
            }
        }
    }

    /** A quickly baked area of a tile, waiting for its full-quality bake. */
    private static final class Refine {
        long since;
        /** The whole tile needs the full bake. */
        boolean whole;
        final BitSet blocks = new BitSet();
    }

    // trimming must leave headroom; otherwise the next chunk trims the very
    // surroundings the first trim just freed
    private void trimChunks() {
        int pcx = this.playerChunkX;
        int pcz = this.playerChunkZ;
        var all = new ArrayList<>(this.chunks.values());
        // Farthest from the player first.
        all.sort(Comparator.comparingLong(s -> -(sq(s.chunkX - pcx) + sq(s.chunkZ - pcz))));
        // For example, 2049 chunks against a limit of 1536 leave 513 to remove.
        int limit = MAX_CHUNKS * 3 / 4;
        int excess = all.size() - limit;
        // farthest first; chunks still needed by a tile waiting to be baked or
        // saved are kept
        for (int i = 0; i < all.size() && excess > 0; i++) {
            if (waitingToSave(all.get(i))) continue;
            this.chunks.remove(all.get(i).key());
            excess--;
        }
        // everything left is pinned by unfinished work: update() retries
        // after a pause instead of on every new chunk
        this.trimStuck = excess > 0;
        this.lastTrimMs = System.currentTimeMillis();
    }

    /** Whether a chunk covers a surface tile that still waits to be baked or saved. */
    private boolean waitingToSave(ChunkSnapshot snapshot) {
        // Shortcut: without pending work, nothing pins a chunk.
        if (this.unsaved.isEmpty() && this.inFlight.isEmpty()) return false;
        if (snapshot.maxY == Integer.MIN_VALUE) return false;
        double units = 128.0;
        int x0 = snapshot.chunkX << 4;
        int z0 = snapshot.chunkZ << 4;
        int tu0 = (int) Math.floor(x0 / units);
        // x0 + 16 may fall in the next tile. For example, chunkX 7 also checks tile 1, which errs
        // toward keeping the chunk.
        int tu1 = (int) Math.floor((x0 + 16) / units);
        int tv0 = (int) Math.floor(Projection.v(this.top, snapshot.maxY + 1, z0) / units);
        int tv1 = (int) Math.floor(Projection.v(this.top, snapshot.floorY, z0 + 16) / units);
        for (int tu = tu0; tu <= tu1; tu++) {
            for (int tv = tv0; tv <= tv1; tv++) {
                var key = new TileKey(Integer.MIN_VALUE, tu, tv);
                if (this.unsaved.containsKey(key) || this.inFlight.containsKey(key)) return true;
            }
        }
        return false;
    }

    /**
     * Squares in long, so large chunk distances do not overflow int.
     */
    private static long sq(long v) { return v * v; }

    /** Returns the wanted tile while recording its urgency. */
    @Nullable
    public MapTile want(TileKey key, double pixelRadius) {
        // The smallest value requested this frame wins.
        this.wanted.merge(key, pixelRadius, Math::min);
        var tile = this.tiles.get(key);
        if (tile != null) tile.lastDrawn = this.frame;
        return tile;
    }

    /** Returns the tile for drawing only: it must not keep itself alive. */
    @Nullable
    public MapTile peek(TileKey key) {
        // This does not touch lastDrawn, so drawing through peek does not prevent eviction.
        return this.tiles.get(key);
    }

    /** Keeps a tile alive without requesting it. */
    public void retain(TileKey key) {
        var tile = this.tiles.get(key);
        if (tile != null) tile.lastDrawn = this.frame;
    }

    /** Whether an overviews store is open. */
    public boolean hasOverviews() {
        return this.store != null;
    }

    /** The claim overlay of a surface tile, or null while there is none. */
    @Nullable
    public MapTile claimOverlay(TileKey key) {
        // Overlays exist only for lod-0 surface tiles.
        return !key.isCave() && key.lod() <= 0 ? this.claimLayer.get(key) : null;
    }

    /** The night light overlay of a surface tile, or null while there is none. */
    @Nullable
    public MapTile lightOverlay(TileKey key) {
        return !key.isCave() && key.lod() <= 0 ? this.lightLayer.get(key) : null;
    }

    // ---- overlay sets ----

    private final OverlaySet claimLayer = new OverlaySet("Claim",
            () -> ClientState.claimsVersion,
            (key, looks) -> {
                // A null input means nothing to draw yet.
                var input = ClaimOverlay.collect(key, this, dimension());
                return input == null ? null : () -> ClaimOverlay.compute(key, this, looks, input);
            });
    /**
     * The constant version means the light overlay is recomputed only when the base tile's version
     * changes.
     */
    private final OverlaySet lightLayer = new OverlaySet("Licht", () -> 0,
            (key, looks) -> () -> NightLights.compute(key, this, looks));

    private static final int MAX_OVERLAY_JOBS = 2; // real bakes keep the larger share
    private static final long OVERLAY_MIN_INTERVAL_MS = 400;

    /** One visible overlay: the tile plus the inputs it was computed from. */
    private static final class Overlay {
        final MapTile tile = new MapTile();
        /**
         * The overlay version goes in the high 32 bits and the base tile version in the low 32.
         */
        long stamp = Long.MIN_VALUE;   // inputs of the finished content
        long wanted = Long.MIN_VALUE;  // inputs of the one in flight
        boolean pending;
        long computedAt;
    }

    /** One overlay's render-thread state; jobs run on the bakers. */
    private final class OverlaySet {
        private final String name;
        private final IntSupplier version;
        private final BiFunction<TileKey, BlockLooks, Supplier<TileImage>> prepare;
        private final Map<TileKey, Overlay> map = new HashMap<>();
        private final ConcurrentLinkedQueue<TileImage> done = new ConcurrentLinkedQueue<>();
        private int running;

        OverlaySet(String name, IntSupplier version,
                   BiFunction<TileKey, BlockLooks, Supplier<TileImage>> prepare) {
            this.name = name;
            this.version = version;
            this.prepare = prepare;
        }

        /** The overlay tile to draw, or null while there is nothing to show. */
        @Nullable
        MapTile get(TileKey key) {
            var base = DioramaLevel.this.tiles.get(key);
            var ov = this.map.get(key);
            // Without a base texture nothing new is scheduled, and an already computed overlay
            // keeps showing.
            if (base == null || base.texture() == null) return ov != null && ov.tile.texture() != null ? ov.tile : null;

            // The mask stops a negative base version from spilling into the high half. For
            // example, version 3 with base -1 gives 0x00000003FFFFFFFF.
            long stamp = ((long) this.version.getAsInt() << 32) | (base.version & 0xFFFFFFFFL);
            if (ov == null) {
                ov = new Overlay();
                this.map.put(key, ov);
            }
            // Drawn overlays stay off the idle list.
            ov.tile.lastDrawn = DioramaLevel.this.frame;
            long now = System.currentTimeMillis();
            // a change that came in during the cooldown is picked up once the
            // cooldown ends (stamp no longer matches)
            if (ov.stamp != stamp && !ov.pending
                    && this.running < MAX_OVERLAY_JOBS
                    && now - ov.computedAt >= OVERLAY_MIN_INTERVAL_MS) {
                var looks = BlockLooks.get();
                var job = looks == null ? null : this.prepare.apply(key, looks);
                // Set on both paths, so the 400 ms cooldown also follows an empty result.
                ov.computedAt = now;
                // null = nothing to show (yet): record the inputs and clear the tile
                if (job == null) {
                    ov.stamp = stamp;
                    ov.tile.close();
                } else {
                    ov.pending = true;
                    ov.wanted = stamp;
                    // Decremented once per polled image in accept(), even if the overlay is gone
                    // by then.
                    this.running++;
                    BAKERS.execute(new Job(PRIO_NORMAL, () -> {
                        TileImage img = null;
                        try {
                            img = job.get();
                        } catch (Throwable t) {
                            RaffmansMap.LOG.warn("{}-Bild fuer {} nicht moeglich: {}", this.name, key, t.toString());
                        }
                        // a blank image counts like no overlay at all
                        this.done.add(img != null ? img : TileImage.partial(key, List.of()));
                    }));
                }
            }
            return ov.tile.texture() == null ? null : ov.tile;
        }

        /** Uploads finished jobs and drops overlays nobody draws anymore. */
        void accept() {
            // uploads share the frame budget, but the first one runs regardless
            int accepted = 0;
            TileImage img;
            // accepted++ == 0 lets the first result through even past the deadline.
            while ((accepted++ == 0 || System.nanoTime() < uploadDeadline) && (img = this.done.poll()) != null) {
                // This counts down for every finished job, including ones whose overlay was
                // dropped.
                this.running--;
                var ov = this.map.get(img.key());
                if (ov == null || DioramaLevel.this.closed) continue;
                ov.pending = false;
                // If the inputs changed while the job ran, stamp differs again and the next get()
                // recomputes.
                ov.stamp = ov.wanted;
                // nothing to show: the tile is clear right now
                if (!img.isFull()) {
                    ov.tile.close();
                    continue;
                }
                try {
                    ov.tile.upload(img);
                } catch (Throwable t) {
                    RaffmansMap.LOG.warn("{}-Bild-Upload fehlgeschlagen: {}", this.name, t.toString());
                }
            }
            // idle overlays, or those whose base tile is gone, leave the GPU
            if (DioramaLevel.this.frame % 200 != 0) return;
            for (var it = this.map.entrySet().iterator(); it.hasNext(); ) {
                var e = it.next();
                var ov = e.getValue();
                // Pending overlays stay, because their result still has to pass through accept().
                if (!ov.pending && (DioramaLevel.this.frame - ov.tile.lastDrawn >= 600
                        || !DioramaLevel.this.tiles.containsKey(e.getKey()))) {
                    ov.tile.close();
                    it.remove();
                }
            }
        }

        void closeAll() {
            for (var ov : this.map.values()) ov.tile.close();
            this.map.clear();
        }
    }

    private void acceptOverlays() {
        this.claimLayer.accept();
        this.lightLayer.accept();
    }

    // ---- tile pipeline ----

    public void update() {
        // frame goes up first, so tiles wanted this frame carry the new value.
        this.frame++;
        mergeBacklog();

        // overviews the store reports as changed lose their empty mark and get
        // dirtied, so a shown or loading tile reads them again
        TileKey changedOverview;
        while ((changedOverview = this.overviewChanged.poll()) != null) {
            this.emptyOverviews.remove(changedOverview);
            if (!this.tiles.containsKey(changedOverview) && !this.inFlight.containsKey(changedOverview)) continue;
            // Dirty(0L) puts first and last in the past, so neither the quiet window nor the
            // maximum wait holds it back.
            this.dirty.computeIfAbsent(changedOverview, k -> new Dirty(0L)).blocks.set(0);
        }

        long now = System.currentTimeMillis();
        // the first result is taken regardless, the rest only within this
        // frame's upload budget
        Done done;
        for (int accepted = 0; (accepted == 0 || System.nanoTime() < uploadDeadline)
                && (done = this.finished.poll()) != null; accepted++) {
            accept(done, now, false);
        }
        acceptOverlays();
        // a trim that ran out of work retries -- but not every frame
        if (this.trimStuck && now - this.lastTrimMs >= 1000) trimChunks();

        var looks = BlockLooks.get();
        // Without looks nothing can bake, so only eviction runs.
        if (looks == null) {
            this.wanted.clear();
            evict();
            return;
        }
        if (this.topY == Integer.MIN_VALUE && this.synth.isEmpty() && this.store == null) {
            this.wanted.clear();
            evict();
            return;
        }
        // Up to two more parts than bakers can be outstanding. The extras wait in the priority
        // queue.
        int limit = BAKER_COUNT + 2;
        // regular work leaves one baker free
        int regularLimit = Math.max(1, BAKER_COUNT - 1);
        // while loading, changed tiles are baked quickly and refined later
        boolean loading = now < loadingUntil;
        boolean fast = TileBaker.fast();

        var order = new ArrayList<>(this.wanted.entrySet());
        // Ascending by wanted value, so the most urgent come first.
        order.sort(Map.Entry.comparingByValue());

        // missing visible tiles first
        for (var entry : order) {
            if (this.running >= limit) break;
            // only what is already visible goes first: prefetched tiles must
            // not steal bake threads from it
            if (entry.getValue() >= 100_000) break;
            var key = entry.getKey();
            if (this.tiles.containsKey(key) || this.regularInFlight.contains(key)) continue;

            if (key.lod() > 0) {
                // overview levels only come from the store
                if (this.store != null && !emptyOverviews.contains(key)) {
                    // The read takes the file as it is now, so pending dirt for the overview is
                    // dropped.
                    this.dirty.remove(key);
                    loadOverview(key, this.store, PRIO_VISIBLE);
                }
                continue;
            }

            // synthetic covers only for tiles close enough to matter
            boolean synthAdded = entry.getValue() < 50_000 && ensureSynthetic(key);

            var d = this.dirty.get(key);
            // A stale stored record is shown first and refined later, through bakeFirst's refine
            // flag.
            boolean stale = synthAdded || this.unsaved.containsKey(key)
                    || (d != null && !d.blocks.isEmpty());
            bakeFirst(key, looks, stale, PRIO_VISIBLE);
        }

        // Urgent parts start after missing visible tiles have had their chance.
        bakeUrgent(looks, now, limit);

        for (var entry : order) {
            if (this.running >= limit) break;
            var key = entry.getKey();
            if (this.regularInFlight.contains(key)) continue;
            // Values below 100_000 run at PRIO_VISIBLE, the rest at PRIO_NORMAL.
            int priority = entry.getValue() < 100_000 ? PRIO_VISIBLE : PRIO_NORMAL;
            boolean missing = !this.tiles.containsKey(key);

            if (key.lod() > 0) {
                // missing or dirty overviews are read again from the store
                if ((missing || this.dirty.containsKey(key)) && this.store != null && !this.emptyOverviews.contains(key)) {
                    this.dirty.remove(key);
                    loadOverview(key, this.store, priority);
                }
                continue;
            }

            boolean synthAdded = entry.getValue() < 50_000 && ensureSynthetic(key);

            // a tile appearing for the first time is baked whole and at once
            var d = this.dirty.get(key);
            if (missing) {
                boolean stale = synthAdded || this.unsaved.containsKey(key)
                        || (d != null && !d.blocks.isEmpty());
                bakeFirst(key, looks, stale, priority);
                continue;
            }

            // changed blocks wait for a quiet moment, but never longer than
            // the maximum wait
            if (d == null || d.blocks.isEmpty() || regularCount() >= regularLimit) continue;
            // Within 350 ms of the last change, and under 1500 ms since the first, the tile keeps
            // waiting.
            if (now - d.last <= QUIET_MS && now - d.first <= MAX_WAIT_MS) continue;

            // with many changed blocks the whole tile is rebaked
            var blocks = (d.blocks.cardinality() > FULL_BAKE_BLOCKS) ? null : (BitSet) d.blocks.clone();
            // Cleared before the bake, so changes during it dirty the tile again.
            d.blocks.clear();
            if (d.isEmpty()) this.dirty.remove(key);
            // while loading, the quick bake lands at once; the full one follows
            boolean quick = loading && !fast;
            bake(key, looks, blocks, quick, Kind.REGULAR, priority);
            if (quick) refineLater(key, blocks, now);
        }

        // after everything dirty: recalculates blocks that were first baked quickly
        if (!loading) for (var entry : order) {
            if (this.running >= limit || regularCount() >= regularLimit) break;
            var key = entry.getKey();
            var r = this.refine.get(key);
            if (r == null || now - r.since < REFINE_DELAY_MS || this.regularInFlight.contains(key)) continue;
            // a freshly changed block goes before the refinement
            var dd = this.dirty.get(key);
            if (dd != null && !dd.blocks.isEmpty()) continue;
            // The entry goes even for an evicted tile; evict() has already moved its work to
            // unsaved.
            this.refine.remove(key);
            if (!this.tiles.containsKey(key)) continue; // evicted in the meantime
            // More than 160 blocks, or a whole-tile mark, rebakes the whole tile.
            var blocks = (r.whole || r.blocks.cardinality() > FULL_BAKE_BLOCKS) ? null : r.blocks;
            bake(key, looks, blocks, false, Kind.REGULAR, entry.getValue() < 100_000 ? PRIO_VISIBLE : PRIO_NORMAL);
        }

        // background refreshes of tiles nobody watches, at the lowest priority
        bakeUnsaved(looks, now);

        // wanted holds one frame only, so callers must call want() every frame.
        this.wanted.clear();
        evict();
    }

    /**
     * Starts the urgent parts of dirty tiles, most urgent first, while bakers
     * are free. Whatever does not fit stays dirty for the next frame.
     */
    private void bakeUrgent(BlockLooks looks, long now, int limit) {
        if (this.running >= limit) return;

        List<TileKey> keys = null;
        for (var e : this.dirty.entrySet()) {
            if (e.getValue().urgent.isEmpty()) continue;
            if (keys == null) keys = new ArrayList<>();
            keys.add(e.getKey());
        }
        if (keys == null) return;
        // Most urgent first, so a full queue starts the nearest tiles.
        if (keys.size() > 1) keys.sort(Comparator.comparingDouble(this::urgency));
        boolean quick = !TileBaker.fast();
        for (var key : keys) {
            if (this.running >= limit) break;
            // At most one urgent part per tile runs. The bits already taken are left for the next
            // frame.
            if (this.urgentInFlight.contains(key)) continue;
            var d = this.dirty.get(key);
            if (d == null) continue;
            var blocks = (BitSet) d.urgent.clone();
            d.urgent.clear();
            if (d.isEmpty()) this.dirty.remove(key);
            // Urgent bits of tiles neither shown nor in flight are discarded, not kept.
            if (!this.tiles.containsKey(key) && !this.inFlight.containsKey(key)) continue;
            var region = blocks.cardinality() > FULL_BAKE_BLOCKS ? null : blocks;
            bake(key, looks, region, quick, Kind.URGENT, PRIO_URGENT);
            if (quick) refineLater(key, region, now);
        }
    }

    /** Lower = more urgent: the tile's or an ancestor's wanted priority, then
     *  plain distance from the player. */
    private double urgency(TileKey key) {
        var w = this.wanted.get(key);
        if (w != null) return w;
        // Ancestors are checked while their lod stays at most 5.
        for (var up = key.parent(); up.lod() <= 5; up = up.parent()) {
            w = this.wanted.get(up);
            if (w != null) return w;
        }
        // Distance from the tile centre to the player's chunk centre, with v taken at height 64.
        double du = key.minU() + key.units() * 0.5 - ((this.playerChunkX * 16) + 8);
        double dv = key.minV() + key.units() * 0.5
                - Projection.v(this.top, 64, (this.playerChunkZ * 16) + 8);
        // Offset by 1_000_000 so this ranks behind wanted values below it.
        return 1_000_000 + Math.sqrt(du * du + dv * dv);
    }

    /** Collects bits for a later full-quality pass at idle moments. */
    private void refineLater(TileKey key, @Nullable BitSet blocks, long now) {
        // In fast mode every bake is final, so nothing is collected.
        if (TileBaker.fast()) return;
        var r = this.refine.computeIfAbsent(key, k -> new Refine());
        // each new feed restarts the delay
        r.since = now;
        if (blocks == null) {
            // A whole-tile mark absorbs all later block bits.
            r.whole = true;
        } else if (!r.whole) {
            r.blocks.or(blocks);
        }
    }

    private int regularCount() {
        return this.regularInFlight.size();
    }

    /** What kind of work a bake is; decides which in-flight set it counts in. */
    private enum Kind { URGENT, FIRST, REGULAR, BACKGROUND }

    /** A finished job's result, handed back to the render thread. */
    private record Done(TileImage image, long seq, Kind kind,
                        boolean show, boolean store, boolean refine) {}

    /** Queue item: the best priority starts first, and within one the oldest
     *  queueing wins. */
    private static final class Job implements Runnable, Comparable<Job> {
        /**
         * Everything handed to BAKERS.execute must be a Job, because the pool's
         * PriorityBlockingQueue compares its entries. submit() would wrap the task in a FutureTask
         * that is not Comparable. The ordering only matters once every baker is busy: while fewer
         * than BAKER_COUNT threads exist, execute starts a new thread and gives it the task
         * directly.
         */
        final int priority;
        /**
         * Drawn at construction, so it reflects queueing order.
         */
        final long order = JOB_ORDER.incrementAndGet();
        final Runnable body;

        Job(int priority, Runnable body) {
            this.priority = priority;
            this.body = body;
        }

        @Override
        public void run() {
            this.body.run();
        }

        @Override
        public int compareTo(Job o) {
            // Lower priority values run first. Within one priority, the smaller order runs first,
            // so a PRIO_URGENT job queued late still overtakes every PRIO_VISIBLE one.
            return this.priority != o.priority
                    ? Integer.compare(this.priority, o.priority)
                    : Long.compare(this.order, o.order);
        }
    }

    // ---- internal work bookkeeping ----

    /** Registers one running part of a tile. Call before handing it to the pool. */
    private long begin(TileKey key, Kind kind) {
        // Every begin must be matched by exactly one Done in finished, which accept() turns into
        // finish(). Otherwise inFlight, running and the in-flight sets drift and the tile never
        // counts as free again.
        this.inFlight.addTo(key, 1);
        this.running++;
        switch (kind) {
            case URGENT -> this.urgentInFlight.add(key);
            case BACKGROUND -> this.runningBackground++;
            default -> this.regularInFlight.add(key);
        }
        // This stays allocated while any part of the tile is in flight. The last accepted part
        // removes it.
        this.written.computeIfAbsent(key, k -> new long[PER_ROW * PER_ROW]);
        // Sequence numbers grow with every begun part, so a larger one means queued later.
        // ordered() uses this to keep the newest pixels per block.
        return ++this.nextSeq;
    }

    /** Undoes {@link #begin} once a part is done. */
    private void finish(TileKey key, Kind kind) {
        // addTo returns the previous count. For example, previous 1 gives left 0, so the key is
        // removed and the tile is free again.
        int left = this.inFlight.addTo(key, -1) - 1;
        if (left <= 0) this.inFlight.removeInt(key);
        this.running--;
        switch (kind) {
            case URGENT -> this.urgentInFlight.remove(key);
            case BACKGROUND -> this.runningBackground--;
            default -> this.regularInFlight.remove(key);
        }
    }

    /**
     * Runs on the render thread for each Done. With closing set, only the disk write happens.
     */
    private void accept(Done done, long now, boolean closing) {
        var key = done.image().key();
        // This is released before the generation check, so a dropped result still frees its slot.
        finish(key, done.kind());
        // This must be read after finish(). written may only go once no other part of the tile can
        // still report back.
        boolean last = !this.inFlight.containsKey(key);
        // results of an older generation are dropped
        if (done.image().generation() != generation(key)) {
            if (last) this.written.remove(key);
            return;
        }
        // blocks already written by a newer part are discarded, so the order
        // cannot flip colours or shadows
        var image = ordered(key, done.image(), done.seq());
        if (last) this.written.remove(key);

        // disk first: a tile panning off-screen while calculating must not lose
        // its calculation
        if (done.store() && this.store != null && !key.isCave() && key.lod() == 0) {
            this.store.baked(image);
        }
        if (closing || this.closed) return;

        var tile = this.tiles.get(key);
        // a background bake of a tile that is not shown only goes to disk
        if (tile == null && !done.show()) return;
        if (tile == null) {
            // An image with neither full pixels nor patches creates no texture.
            if (!image.isFull() && image.patches().isEmpty()) {
                // an empty overview is remembered, so it is not read again
                if (key.lod() > 0 && !this.dirty.containsKey(key)) {
                    this.emptyOverviews.add(key);
                }
                // An empty surface tile still gets a placeholder. This stops the next frame from
                // treating it as missing and baking it again.
                if (key.lod() == 0) this.tiles.put(key, new MapTile());
                if (done.refine()) refineLater(key, null, now);
                return;
            }
            tile = new MapTile();
            this.tiles.put(key, tile);
        }
        try {
            tile.upload(image);
        } catch (Throwable t) {
            RaffmansMap.LOG.warn("Kachel-Upload fehlgeschlagen: {}", t.toString());
        }
        if (done.refine()) refineLater(key, null, now);
    }

    /** Drops pixels that an already displayed, newer calculation replaced. */
    private TileImage ordered(TileKey key, TileImage image, long seq) {
        var w = this.written.get(key);
        if (w == null) return image;
        if (image.isFull()) {
            boolean newest = true;
            // A full image is the newest only if no block was written by a later part.
            for (long s : w) if (s > seq) { newest = false; break; }
            if (newest) {
                // Every block now carries this part's sequence, so any older part still running
                // loses all its blocks.
                Arrays.fill(w, seq); // the whole tile is the new state
                return image;
            }
            // an older full bake only keeps the blocks nothing newer wrote
            var out = new ArrayList<TileImage.Patch>();
            for (int i = 0; i < w.length; i++) {
                // A block written by a later part keeps that part's pixels. For example, w[i] = 9
                // drops this block for a seq 7 image.
                if (w[i] > seq) continue;
                w[i] = seq;
                // Block index i maps to column i % 16 and row i / 16. For example, i = 35 gives
                // block (3, 2).
                out.add(new TileImage.Patch(i % PER_ROW, i / PER_ROW,
                        cut(image.mips(), i % PER_ROW, i / PER_ROW)));
            }
            return TileImage.partial(key, out).withGeneration(image.generation());
        }
        var out = new ArrayList<TileImage.Patch>(image.patches().size());
        for (var p : image.patches()) {
            int i = p.blockY() * PER_ROW + p.blockX();
            if (w[i] > seq) continue; // outdated pixels
            w[i] = seq;
            out.add(p);
        }
        // If nothing was dropped, the original image is passed on unchanged.
        return out.size() == image.patches().size() ? image
                : TileImage.partial(key, out).withGeneration(image.generation());
    }

    /** Pixels of one block cut out of a finished bake. */
    private static int[][] cut(int[][] mips, int bx, int by) {
        var out = new int[mips.length][];
        for (int level = 0; level < mips.length; level++) {
            // Each mip level halves the size. Level 0 is 512 px per side and 32 px per block;
            // level 1 is 256 and 16.
            int size = 512 >> level;
            int edge = 32 >> level;
            var src = mips[level];
            var dst = new int[edge * edge];
            for (int y = 0; y < edge; y++) {
                // This copies one block row per line. For example, block (2, 1) at level 0 starts
                // at row 1 * 32 + y, column 64.
                System.arraycopy(src, (by * edge + y) * size + bx * edge, dst, y * edge, edge);
            }
            out[level] = dst;
        }
        return out;
    }

    private void bake(TileKey key, BlockLooks looks, @Nullable BitSet changed, boolean quick, Kind kind, int priority) {
        bake(key, looks, changed, quick, kind, priority, this);
    }

    private void bake(TileKey key, BlockLooks looks, @Nullable BitSet changed, boolean quick, Kind kind, int priority,
            ChunkSource source) {
        // Registered before execute, so the counters include the part even if it finishes before
        // this method returns.
        long seq = begin(key, kind);
        int gen = generation(key);
        // Cave tiles neither read nor write a stored record.
        var store = key.isCave() ? null : this.store;
        // show is fixed at queue time. A background bake of a tile that appears later only goes to
        // disk.
        boolean show = kind != Kind.BACKGROUND || this.tiles.containsKey(key);
        // only a full-quality whole-tile bake settles the tile's unsaved mark
        if (changed == null && !quick) this.unsaved.remove(key);

        BAKERS.execute(new Job(priority, () -> {
            TileImage img;
            try {
                // cave tiles have no stored record
                var stored = store == null ? null : store.read(key);
                img = TileBaker.bake(key, source, looks, changed, stored, quick);
            } catch (Throwable t) {
                RaffmansMap.LOG.error("Kachel {} konnte nicht gerechnet werden", key, t);
                img = TileImage.partial(key, List.of()); // part failed, the rest may still land
            }
            // Each part reports exactly once, failed ones as an empty partial image, so the
            // bookkeeping in accept() always balances.
            this.finished.add(new Done(img.withGeneration(gen), seq, kind, show, true, false));
        }));
    }

    /**
     * The first bake of a tile shows the stored record when one exists
     * instead of recalculating from scratch; a stale record gets refined later.
     */
    private void bakeFirst(TileKey key, BlockLooks looks, boolean unsavedExists, int priority) {
        long seq = begin(key, Kind.FIRST);
        int gen = generation(key);
        var store = key.isCave() ? null : this.store;
        boolean quick = !TileBaker.fast();
        // a quick bake is a provisional result: its mark stays alive
        if (!quick) this.unsaved.remove(key);
        var source = this;

        // a failure still reports exactly one finished part, so the in-flight
        // numbers cannot drift
        BAKERS.execute(new Job(priority, () -> {
            Done result;
            try {
                var stored = store == null ? null : store.read(key);
                // A stored record is shown as it is. Its Done asks for a refinement only when the
                // tile was stale.
                if (stored != null) {
                    result = new Done(TileBaker.image(key, stored)
                            .withGeneration(gen), seq, Kind.FIRST, true, false, unsavedExists);
                } else {
                    var img = TileBaker.bake(key, source, looks, null, null, quick)
                            .withGeneration(gen);
                    // A freshly calculated first bake is written to disk.
                    result = new Done(img, seq, Kind.FIRST, true, true, quick);
                }
            } catch (Throwable t) {
                RaffmansMap.LOG.error("Kachel {} konnte nicht gerechnet werden", key, t);
                result = new Done(TileImage.partial(key, List.of()).withGeneration(gen), seq, Kind.FIRST, true, false, false);
            }
            this.finished.add(result);
        }));
    }

    /** Loads an overview tile from its stored image -- one cheap read instead of a bake. */
    private void loadOverview(TileKey key, TileStore store, int priority) {
        // Overview reads count as FIRST parts, so they occupy regularInFlight like first bakes.
        long seq = begin(key, Kind.FIRST);
        int gen = generation(key);
        BAKERS.execute(new Job(priority, () -> {
            int[] mips = null;
            try {
                mips = store.read(key);
            } catch (Throwable t) {
                RaffmansMap.LOG.error("Uebersichts-Kachel {} konnte nicht geladen werden", key, t);
            }
            // a missing or unreadable file still finishes the part, as an empty image
            var img = (mips == null) ? TileImage.partial(key, List.of()) : TileBaker.image(key, mips);
            this.finished.add(new Done(img.withGeneration(gen), seq, Kind.FIRST, true, false, false));
        }));
    }

    /** Tiles still missing a stored bake are refreshed while no other work
     *  runs, on up to all but one baker. */
    private void bakeUnsaved(BlockLooks looks, long now) {
        if (this.running > this.runningBackground) return; // real work first
        // Background refreshes never take every baker.
        int maxBackground = Math.max(1, BAKER_COUNT - 1);
        // This ends once startUnsaved finds nothing ready or the background slots are full.
        while (!this.unsaved.isEmpty() && this.runningBackground < maxBackground
                && startUnsaved(looks, now)) { /* keep filling the free slots */ }
    }

    /** Starts the most urgent quiet refresh; {@code false} when none is ready. */
    private boolean startUnsaved(BlockLooks looks, long now) {
        TileKey best = null;
        double bestUrgency = Double.MAX_VALUE;
        for (var e : this.unsaved.entrySet()) {
            var key = e.getKey();
            // A tile must have been quiet for 2000 ms and have no part in flight.
            if (now - e.getValue() < BACKGROUND_QUIET_MS
                    || this.inFlight.containsKey(key)) continue;
            // an urgent part is still waiting for this tile
            var d = this.dirty.get(key);
            if (d != null && !d.urgent.isEmpty()) continue;
            double urgency = urgency(key);
            if (urgency < bestUrgency) {
                bestUrgency = urgency;
                best = key;
            }
        }
        if (best == null) return false;

        // while a needed region still loads, the refresh waits another quiet period
        var extra = backgroundSynthetic(best);
        if (extra == null) {
            // A fresh time postpones this tile by another quiet period instead of retrying every
            // frame.
            this.unsaved.put(best, now);
            return false;
        }
        // The mark is settled before the bake; a change meanwhile marks it again in markDirty.
        this.unsaved.remove(best);
        var d = this.dirty.get(best);
        if (d != null) {
            d.blocks.clear(); // this pass calculates the whole tile in any case
            if (d.isEmpty()) this.dirty.remove(best);
        }
        // The full bake supersedes any quick areas still waiting for refinement.
        this.refine.remove(best);
        bake(best, looks, null, false, Kind.BACKGROUND, PRIO_BACKGROUND,
                extra.isEmpty() ? (ChunkSource) this : new WithSynthetic(this, extra));
        return true;
    }

    /** Synthetic covers for the missing chunks a tile needs, read from the
     *  loaded region cache; {@code null} while a needed region still loads. */
    @Nullable
    private Map<Long, ChunkSnapshot> backgroundSynthetic(TileKey key) {
        var out = new HashMap<Long, ChunkSnapshot>();
        // Caves and overviews return an empty map, so the bake uses the level alone.
        if (key.isCave() || key.lod() > 0) return out;

        int top = this.topY == Integer.MIN_VALUE ? this.maxY : this.topY;
        double minU = key.minU();
        double minV = key.minV();
        int x0 = Math.floorDiv((int) Math.floor(minU) - 2 - 12, 16);
        int x1 = Math.floorDiv((int) Math.ceil(minU + 128.0) + TileBaker.SHADOW_REACH_X + 12, 16);
        int z0 = Math.floorDiv((int) Math.floor(Projection.zAt(this.top, minV, Math.max(this.minY, 0)))
                - 2 - 12 - 32, 16);
        int z1 = Math.floorDiv((int) Math.ceil(Projection.zAt(this.top, minV + 128.0, top))
                + TileBaker.SHADOW_REACH_Z + 12, 16);
        // The projection may return the edges in either order.
        if (z1 < z0) { int t = z0; z0 = z1; z1 = t; }

        // first pass: any region still loading turns the refresh into a wait
        boolean loading = false;
        // Region coordinates use an arithmetic shift, which rounds negative chunks down.
        for (int rx = x0 >> 4; rx <= x1 >> 4; rx++) {
            for (int rz = z0 >> 4; rz <= z1 >> 4; rz++) {
                var r = MapCache.INSTANCE.peek(this.dim, 0, rx, rz);
                if (r != null && r.loading) loading = true;
            }
        }
        // null here tells startUnsaved to wait.
        if (loading) return null;

        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                long ck = ChunkSnapshot.key(cx, cz);
                if (this.chunks.containsKey(ck)) continue;
                var r = MapCache.INSTANCE.peekLoaded(this.dim, 0, cx >> 4, cz >> 4);
                if (r == null || r.loading || !r.isKnown(cx & 15, cz & 15)) continue;
                int[] colors = new int[256];
                int[] sides = new int[256];
                short[] heights = new short[256];
                int lx0 = (cx & 15) * 16;
                int lz0 = (cz & 15) * 16;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int i = (z << 4) | x;
                        colors[i] = r.color(lx0 + x, lz0 + z);
                        heights[i] = (short) r.height(lx0 + x, lz0 + z);
                        sides[i] = r.side(lx0 + x, lz0 + z);
                    }
                }
                out.put(ck, ChunkSnapshot.synthetic(cx, cz, this.minY, this.maxY,
                        colors, heights, sides, r.chunkVersion[(cz & 15) * 16 + (cx & 15)]));
            }
        }
        return out;
    }

    /** The level as seen with the covers {@link #backgroundSynthetic} collected. */
    private static final class WithSynthetic implements ChunkSource {
        private final DioramaLevel base;
        private final Map<Long, ChunkSnapshot> extra;
        private final int topY;
        WithSynthetic(DioramaLevel base, Map<Long, ChunkSnapshot> extra) {
            this.base = base;
            this.extra = extra;
            // the extra covers may raise the top
            int top = base.topY();
            for (var v : extra.values()) {
                // Raised like raiseTop, capped at maxY.
                if (v.maxY != Integer.MIN_VALUE) top = Math.max(top, Math.min(base.maxY(), v.maxY + 1));
            }
            this.topY = top;
        }
        @Override public @Nullable ChunkSnapshot chunk(int cx, int cz, boolean allowSynthetic) {
            // Real chunks always win over any cover.
            var real = this.base.chunk(cx, cz, false);
            if (real != null || !allowSynthetic) return real;
            // the own cover goes before the base's synthetic one
            var own = this.extra.get(ChunkSnapshot.key(cx, cz));
            return own != null ? own : this.base.chunk(cx, cz, true);
        }
        @Override public int minY() { return this.base.minY(); }
        @Override public int maxY() { return this.base.maxY(); }
        @Override public int topY() { return this.topY; }
        @Override public int roof() { return this.base.roof(); }
        @Override public boolean topDown() { return this.base.topDown(); }
    }

    /** Frees the least recently drawn tiles once too many are resident. */
    private void evict() {
        // cheap while the tile set stays small -- sorting runs occasionally
        int resident = 0;
        // Empty placeholder tiles do not count toward the cap.
        for (var tile : this.tiles.values()) if (!tile.isEmpty()) resident++;
        // A full pass runs when over the cap, and otherwise every 600 frames to clear out stale
        // tiles.
        if (resident <= MAX_GPU_TILES && this.frame % 600 != 0) return;

        var entries = new ArrayList<>(this.tiles.entrySet());
        // Least recently drawn first.
        entries.sort(Comparator.comparingLong(e -> e.getValue().lastDrawn));

        for (var e : entries) {
            long age = this.frame - e.getValue().lastDrawn;
            boolean stale = age > 60 * 60;
            // Stop when the oldest left was drawn within 8 frames and at most 320 are resident.
            // Also stop when at most 120 are resident and none is older than 3600 frames.
            if ((age < 8 && resident <= MAX_GPU_TILES * 2) || (resident <= 120 && !stale)) break;
            if (!e.getValue().isEmpty()) resident--;
            e.getValue().close();
            var key = e.getKey();
            this.tiles.remove(key);
            // pending work on an evicted surface tile is kept as an unsaved mark
            boolean surface = this.store != null && !key.isCave() && key.lod() == 0;
            boolean pending = this.refine.remove(key) != null;
            var d = this.dirty.remove(key);
            if (d != null && !d.isEmpty()) pending = true;
            // 0L is the oldest mark, so the background refresh picks it up without a quiet wait.
            if (pending && surface) this.unsaved.put(key, 0L);
        }
    }

    /** Frees all cave tiles together with their pending work. */
    public void dropCaves() {
        var it = this.tiles.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getKey().isCave()) {
                e.getValue().close();
                it.remove();
                this.dirty.remove(e.getKey());
                this.refine.remove(e.getKey());
            }
        }
    }

    /** Closes the level, waiting for pending disk work. */
    public void close() {
        close(true);
    }

    /**
     * Stores finished results and the backlog, then releases the store and
     * the GPU objects. Jobs still queued keep running; their results are ignored.
     *
     * @param waitForDisk whether to wait for pending disk work of the store
     */
    public void close(boolean waitForDisk) {
        // A second call does nothing.
        if (this.closed) return;
        if (this.store != null) {
            // finished bakes still go to disk
            Done done;
            // closing makes accept() only write to disk.
            while ((done = this.finished.poll()) != null) {
                accept(done, System.currentTimeMillis(), true);
            }
            saveBacklog();
        }

        // This is set only after draining, because accept() skips storing once closed is set.
        this.closed = true;
        if (this.store != null) this.store.close(waitForDisk);
        for (var tile : this.tiles.values()) tile.close();
        this.tiles.clear();
        this.claimLayer.closeAll();
        this.lightLayer.closeAll();
        // a second tab's copy of the map must not empty the first one
        if (!this.sharedChunks) this.chunks.clear();
        this.synth.clear();
    }

    /** @return how many bake parts are still running. */
    public int bakingCount() {
        // Counts background refreshes as well as shown work.
        return this.running;
    }
}
