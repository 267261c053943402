package com.evsania.detailedmap.client.map;

import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.map.MapSampler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

/**
 * Map store on the client, split into regions of 16x16 chunks per (dimension, layer).
 * Only the surface layer is persisted, one file per region; an LRU cap bounds memory.
 * Layer 0 = surface, layer 1 = cave floors.
 */
public final class MapCache {
    public static final MapCache INSTANCE = new MapCache();

    public static final int LAYER_SURFACE = 0;
    public static final int LAYER_CAVE = 1;

    /**
     * Counts regions across all dimensions and layers together; tick() evicts the least recently
     * used ones once the total goes above this.
     */
    private static final int MAX_REGIONS = 160;

    private final Map<String, Map<Long, MapRegion>> layers = new HashMap<>(); // key: dim#layer
    /**
     * Per layer key, region keys confirmed to have no file on disk. Only the surface layer fills
     * it, and creating a region there removes its key again.
     */
    private final Map<String, Set<Long>> missing = new HashMap<>();
    @Nullable
    private Path worldDir;
    private long lastSave;
    @Nullable
    public static ChunkListener serverListener;

    private MapCache() {
    }

    public interface ChunkListener {
        void changed(String dim, int cx, int cz);
    }

    /**
     * Opens the on-disk store in the given world folder, closing any store opened before.
     */
    public void open(Path worldDir) {
        // Closing first writes the previous world's dirty regions into the previous folder and
        // frees their textures before worldDir is replaced.
        close();
        this.worldDir = worldDir;
        RaffmansMap.LOG.info("Tallowmere's Detailed Map map cache: {}", worldDir);
    }

    public void close() {
        // saveAll() returns early without worldDir, so it must run before worldDir is set to null
        // below.
        saveAll();
        flushSaves(); // wait for pending region writes before the folder is dropped
        for (Map<Long, MapRegion> m : layers.values()) {
            for (MapRegion r : m.values()) {
                r.release();
            }
        }
        layers.clear();
        missing.clear();
        worldDir = null;
    }

    public boolean isOpen() {
        return worldDir != null;
    }

    @Nullable
    public Path worldDir() {
        return worldDir;
    }

    private static String layerKey(String dim, int layer) {
        return dim + '#' + layer;
    }

    private Path regionFile(String dim, int rx, int rz) {
        // Turns the dimension id into one folder name, e.g. "a:b/c" becomes "a_b_c".
        String safe = dim.replace(':', '_').replace('/', '_');
        return worldDir.resolve(safe).resolve("terrain_v2").resolve("r." + rx + "." + rz + ".dat");
    }

    /** Gets or lazily loads a region. {@code create} makes one even if nothing was on disk. */
    @Nullable
    public MapRegion region(String dim, int layer, int rx, int rz, boolean create) {
        // Before open() or after close(), nothing is created or loaded, even with create set.
        if (worldDir == null) {
            return null;
        }
        Map<Long, MapRegion> m = layers.computeIfAbsent(layerKey(dim, layer), k -> new HashMap<>());
        long key = MapRegion.key(rx, rz);
        MapRegion r = m.get(key);
        if (r == null) {
            // Only the surface layer comes from disk; other layers live in RAM only, so a
            // missed lookup never hits the filesystem.
            if (layer == LAYER_SURFACE) {
                Set<Long> miss = missing.computeIfAbsent(layerKey(dim, layer), k -> new HashSet<>());
                // create ignores the miss cache, so the first write into a region with no file
                // still creates it.
                if (create || !miss.contains(key)) {
                    Path file = regionFile(dim, rx, rz);
                    if (create || file.toFile().exists()) {
                        miss.remove(key);
                        r = new MapRegion(rx, rz);
                        // The region is put in the map before its load starts, so chunks written
                        // while the load runs are kept; mergeLoaded only fills chunks still
                        // unknown.
                        m.put(key, r);
                        startLoad(r, file);
                    } else {
                        miss.add(key); // confirmed absent; don't re-stat every frame
                    }
                }
            } else if (create) {
                r = new MapRegion(rx, rz);
                m.put(key, r);
            }
        }
        if (r != null) {
            // Lookups with create false also count as use, so the regions the renderer reads stay
            // off the eviction list.
            r.lastUsed = System.currentTimeMillis();
        }
        return r;
    }

    /** Reads a region file off the render thread and merges it in when ready. */
    private void startLoad(MapRegion r, Path file) {
        // A region created with no file on disk never gets loading set.
        if (!file.toFile().exists()) {
            return;
        }
        // Set before the read starts so evict() and saveAll() leave the region alone. It is
        // cleared even when read() returns null, so a missing or corrupt file does not pin the
        // region.
        r.loading = true;
        CompletableFuture.supplyAsync(() -> MapRegion.read(file), Util.m_183991_())
                .thenAcceptAsync(loaded -> {
                    r.loading = false;
                    if (loaded != null) {
                        r.mergeLoaded(loaded);
                    }
                }, Minecraft.m_91087_());
    }

    public void putChunk(String dim, int layer, long chunk, int[] colors, short[] heights, boolean fromServer) {
        putChunk(dim, layer, chunk, colors, heights, null, fromServer);
    }

    public void putChunk(String dim, int layer, long chunk, int[] colors, short[] heights, @Nullable int[] sides,
                         boolean fromServer) {
        int cx = ChunkPos.m_45592_(chunk);
        int cz = ChunkPos.m_45602_(chunk);
        // An arithmetic shift rounds down for negative chunks: chunk -1 lies in region -1 at local
        // 15.
        MapRegion r = region(dim, layer, cx >> 4, cz >> 4, true);
        if (r == null) {
            return;
        }
        int lcx = cx & 15;
        int lcz = cz & 15;
        // Server data yields to anything already known — server terrain only fills gaps.
        if (fromServer && r.isKnown(lcx, lcz)) {
            return;
        }
        r.setChunk(lcx, lcz, colors, heights, sides);
        // Notify the listener of surface terrain delivered by the server.
        if (fromServer && layer == LAYER_SURFACE && serverListener != null) {
            serverListener.changed(dim, cx, cz);
        }
    }

    /** Drops a whole layer for a dimension. */
    public void clearLayer(String dim, int layer) {
        Map<Long, MapRegion> m = layers.remove(layerKey(dim, layer));
        if (m != null) {
            for (MapRegion r : m.values()) {
                r.release();
            }
        }
    }

    public int colorAt(String dim, int layer, int x, int z) {
        // Region is 256 blocks wide: x = -1 gives region -1, column 255. The 0 result has alpha 0,
        // which means unknown.
        MapRegion r = peek(dim, layer, x >> 8, z >> 8);
        return r == null ? 0 : r.color(x & 255, z & 255);
    }

    public int heightAt(String dim, int layer, int x, int z) {
        MapRegion r = peek(dim, layer, x >> 8, z >> 8);
        // UNKNOWN_HEIGHT is the same "no height known" value MapRegion fills its heights with.
        return r == null ? MapSampler.UNKNOWN_HEIGHT : r.height(x & 255, z & 255);
    }

    /** Lookup without creating empty regions. */
    @Nullable
    public MapRegion peek(String dim, int layer, int rx, int rz) {
        // Unlike peekLoaded, this can still start a disk load for a surface region whose file
        // exists.
        return region(dim, layer, rx, rz, false);
    }

    /**
     * Peek for the render path: only regions already in memory. Never triggers a disk
     * lookup, so a full screen of empty regions costs nothing. Touches lastUsed so the
     * LRU sees the view.
     */
    @Nullable
    public MapRegion peekLoaded(String dim, int layer, int rx, int rz) {
        if (worldDir == null) {
            return null;
        }
        Map<Long, MapRegion> m = layers.get(layerKey(dim, layer));
        MapRegion r = m == null ? null : m.get(MapRegion.key(rx, rz));
        if (r != null) {
            r.lastUsed = System.currentTimeMillis();
        }
        return r;
    }

    public static int maxRegions() {
        return MAX_REGIONS;
    }

    /** Periodic maintenance: autosave dirty regions, enforce the in-memory region cap. */
    public void tick() {
        if (worldDir == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // At most one autosave every 30 s; lastSave starts at 0, so the first tick after open
        // saves.
        if (now - lastSave > 30_000) {
            lastSave = now;
            saveAll();
        }
        int total = 0;
        for (Map<Long, MapRegion> m : layers.values()) {
            total += m.size();
        }
        if (total > MAX_REGIONS) {
            // e.g. 170 regions in memory evicts the 10 least recently used.
            evict(total - MAX_REGIONS);
        }
    }

    private void evict(int count) {
        List<Map.Entry<String, MapRegion>> all = new ArrayList<>();
        for (Map.Entry<String, Map<Long, MapRegion>> e : layers.entrySet()) {
            for (MapRegion r : e.getValue().values()) {
                // Regions still loading are skipped, so fewer than count may go and the total can
                // stay above the cap until their loads finish.
                if (!r.loading) {
                    all.add(Map.entry(e.getKey(), r));
                }
            }
        }
        all.sort(Comparator.comparingLong(e -> e.getValue().lastUsed));
        for (int i = 0; i < Math.min(count, all.size()); i++) {
            String lk = all.get(i).getKey();
            MapRegion r = all.get(i).getValue();
            // "#0" is the surface layer; only it is written before the region is dropped.
            // lastIndexOf recovers the dimension even if it contains '#'.
            if (r.dirtySave && lk.endsWith("#0")) {
                saveRegion(lk.substring(0, lk.lastIndexOf('#')), r);
            }
            r.release();
            // The key is not added to missing, so a later lookup reads the region back from its
            // file.
            layers.get(lk).remove(MapRegion.key(r.rx, r.rz));
        }
    }

    public void saveAll() {
        if (worldDir == null) {
            return;
        }
        for (Map.Entry<String, Map<Long, MapRegion>> e : layers.entrySet()) {
            if (!e.getKey().endsWith("#0")) {
                continue; // only the surface layer is persisted
            }
            String dim = e.getKey().substring(0, e.getKey().lastIndexOf('#'));
            for (MapRegion r : e.getValue().values()) {
                // A region still loading holds only in-memory chunks; writing it now would replace
                // the file's chunks with that partial set.
                if (r.dirtySave && !r.loading) {
                    saveRegion(dim, r);
                }
            }
        }
    }

    /** Region writes go to one background thread: compression never hitches the game,
     *  and writes for the same file can never overlap. */
    private static final ExecutorService SAVER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tallowmeresmap-saver");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY + 1);
        return t;
    });

    private void saveRegion(String dim, MapRegion r) {
        // The snapshot is taken on the calling thread and clears dirtySave; changes after this
        // call mark the region dirty for a later save.
        MapRegion.IORunnable task = r.saveLater(regionFile(dim, r.rx, r.rz));
        SAVER.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                RaffmansMap.LOG.warn("Konnte Kartenregion nicht speichern: {}", e.toString());
            }
        });
    }

    /** Waits (briefly) for all queued region writes — call before the world folder goes away. */
    private static void flushSaves() {
        try {
            // An empty task queued behind all earlier writes; with one worker thread, its
            // completion means they have finished. On timeout or interrupt this only logs and
            // returns.
            SAVER.submit(() -> {
            }).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            RaffmansMap.LOG.warn("Kartenregionen nicht rechtzeitig gespeichert: {}", e.toString());
        }
    }
}
