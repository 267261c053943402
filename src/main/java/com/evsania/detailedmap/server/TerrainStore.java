package com.evsania.detailedmap.server;

import com.evsania.detailedmap.RaffmansMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-side store for explored terrain tiles, one tile per chunk.
 *
 * <p>Storage: one file per 16×16-chunk region under {@code <world>/data/raffmansmap_terrain/
 * <dimension>/}, gzipped, with file access serialized on a single IO thread. Regions load lazily on
 * first touch (async, off the server thread), stay in a bounded cache, and are written back only
 * when dirty. A missing file means nothing has been stored for that area.
 */
public final class TerrainStore {

    /** Results of {@link #status}; LOADING while the chunk's region is still being read from disk. */
    public static final int ABSENT = 0, PRESENT = 1, LOADING = -1;

    private static final int MAGIC = 0x524D5431; // "RMT1"
    private static final int SHIFT = 4;          // 16 chunks per region edge
    private static final int MAX_REGIONS = 96;
    private static final int SAVE_INTERVAL_TICKS = 20 * 60 * 5;

    /** Single low-priority thread that performs all region file reads and writes. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "raffmansmap-terrain-io");
        // Daemon so a stuck write cannot keep the JVM alive.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY + 1);
        return t;
    });

    @Nullable
    private static TerrainStore current;

    @Nullable
    public static TerrainStore get() {
        return current;
    }

    public static void open(MinecraftServer server) {
        close();
        current = new TerrainStore(server);
    }

    public static void close() {
        TerrainStore s = current;
        current = null;
        if (s == null) return;
        // Set before the final saves so that failed writes do not queue retries on a dropped
        // store.
        s.closed = true;
        s.saveAll();
        // Let the save queue drain before returning.
        try {
            // The IO executor is a single FIFO thread, so once this empty task runs every earlier
            // write has finished.
            IO.submit(() -> {}).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            RaffmansMap.LOG.warn("Erkundetes Gelaende nicht rechtzeitig gespeichert: {}", e.toString());
        }
        // Only cleared after the wait, since the queued writes already hold their own copies.
        s.regions.clear();
    }

    private static final class Region {
        final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
        boolean loading;
        /** Its file could not be read, so each save reads the file again and keeps its tiles. */
        boolean readFailed;
        boolean dirty;
        long lastUsed;
    }

    private final MinecraftServer server;
    private final Path folder;
    private final Map<String, Long2ObjectOpenHashMap<Region>> regions = new HashMap<>();
    private int ticks;
    private boolean closed;

    private TerrainStore(MinecraftServer server) {
        this.server = server;
        this.folder = server.m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve("raffmansmap_terrain");
    }

    // -- keys ----------------------------------------------------------------------------------

    private static long regionKey(long chunkPos) {
        // Arithmetic shift floors negatives, so chunk coordinate 37 lands in region 2 and chunks
        // -16..-1 all land in region -1.
        return ChunkPos.m_45589_(ChunkPos.m_45592_(chunkPos) >> SHIFT, ChunkPos.m_45602_(chunkPos) >> SHIFT);
    }

    private Path file(String dim, long regionKey) {
        // Turns a namespaced dimension id into one directory name, e.g. "minecraft:overworld"
        // becomes "minecraft_overworld".
        String safe = dim.replace(':', '_').replace('/', '_');
        return folder.resolve(safe)
                .resolve("r." + ChunkPos.m_45592_(regionKey) + "." + ChunkPos.m_45602_(regionKey) + ".dat");
    }

    private Region region(String dim, long chunkPos) {
        Long2ObjectOpenHashMap<Region> m = regions.computeIfAbsent(dim, k -> new Long2ObjectOpenHashMap<>());
        long rk = regionKey(chunkPos);
        Region r = m.get(rk);
        if (r == null) {
            r = new Region();
            r.loading = true;
            m.put(rk, r);
            Region region = r;
            Path file = file(dim, rk);
            // The completion runs on the server executor, so Region fields are only ever changed
            // on the server thread and need no locking.
            CompletableFuture.supplyAsync(() -> read(file), IO).whenCompleteAsync((loaded, error) -> {
                region.loading = false;
                if (error != null) {
                    RaffmansMap.LOG.warn("Erkundetes Gelaende {} nicht lesbar: {}", file, error.toString());
                    region.readFailed = true;
                    return;
                }
                // Tiles put while we were loading win over the disk data.
                addMissing(region.tiles, loaded);
            }, server);
        }
        // Every access refreshes this, which drives eviction order.
        r.lastUsed = System.currentTimeMillis();
        return r;
    }

    // -- access --------------------------------------------------------------------------------

    public int status(String dim, long chunkPos) {
        Region r = region(dim, chunkPos);
        // A tile put during loading already counts as present.
        if (r.tiles.containsKey(chunkPos)) {
            return PRESENT;
        }
        return r.loading ? LOADING : ABSENT;
    }

    @Nullable
    public Tile tile(String dim, long chunkPos) {
        return region(dim, chunkPos).tiles.get(chunkPos);
    }

    public void put(String dim, long chunkPos, int[] colors, short[] heights) {
        Region r = region(dim, chunkPos);
        // Copied so the caller may reuse its buffers.
        r.tiles.put(chunkPos, new Tile(colors.clone(), heights.clone()));
        r.dirty = true;
    }

    // -- persistence ---------------------------------------------------------------------------

    public void tick() {
        // 20 × 60 × 5 = 6000 ticks, five minutes at 20 ticks per second.
        if (++ticks % SAVE_INTERVAL_TICKS == 0) {
            saveAll();
        }
        int total = 0;
        for (Long2ObjectOpenHashMap<Region> m : regions.values()) {
            total += m.size();
        }
        if (total > MAX_REGIONS) {
            evict(total - MAX_REGIONS);
        }
    }

    private void evict(int count) {
        List<Object[]> all = new ArrayList<>();
        for (var e : regions.entrySet()) {
            for (var re : e.getValue().long2ObjectEntrySet()) {
                // Loading regions are kept: dropping one would discard the tiles its pending read
                // delivers.
                if (!re.getValue().loading) {
                    all.add(new Object[]{e.getKey(), re.getLongKey(), re.getValue()});
                }
            }
        }
        // Least recently used first; fewer than count may go if the rest are still loading.
        all.sort(Comparator.comparingLong(o -> ((Region) o[2]).lastUsed));
        for (int i = 0; i < Math.min(count, all.size()); i++) {
            String dim = (String) all.get(i)[0];
            long rk = (Long) all.get(i)[1];
            Region r = (Region) all.get(i)[2];
            if (r.dirty) {
                save(dim, rk, r);
            }
            regions.get(dim).remove(rk);
        }
    }

    public void saveAll() {
        for (var e : regions.entrySet()) {
            for (var re : e.getValue().long2ObjectEntrySet()) {
                // Saving a region still loading would write a file without its disk tiles and
                // overwrite them.
                if (re.getValue().dirty && !re.getValue().loading) {
                    save(e.getKey(), re.getLongKey(), re.getValue());
                }
            }
        }
    }

    private void save(String dim, long rk, Region r) {
        // The IO thread serializes this snapshot while the server thread keeps changing the live
        // map.
        Long2ObjectOpenHashMap<Tile> copy = new Long2ObjectOpenHashMap<>(r.tiles);
        boolean merge = r.readFailed;
        // Cleared before the write finishes; a failed write sets it again on the server thread.
        r.dirty = false;
        Path file = file(dim, rk);
        IO.execute(() -> {
            try {
                if (merge) {
                    // A file that is still unreadable fails this save and stays as it is; the
                    // tiles put since win over the ones it holds.
                    addMissing(copy, read(file));
                }
                write(file, copy);
            } catch (IOException | RuntimeException e) {
                RaffmansMap.LOG.warn("Erkundetes Gelaende {} nicht gespeichert: {}", file, e.toString());
                // After close the store is discarded, so there is nothing left to retry on.
                if (!closed) {
                    server.execute(() -> r.dirty = true); // retry later
                }
            }
        });
    }

    /** Adds the disk tiles whose chunks {@code tiles} doesn't hold yet; null adds nothing. */
    private static void addMissing(Long2ObjectOpenHashMap<Tile> tiles, @Nullable Long2ObjectOpenHashMap<Tile> disk) {
        if (disk == null) return;
        for (var e : disk.long2ObjectEntrySet()) {
            tiles.putIfAbsent(e.getLongKey(), e.getValue());
        }
    }

    private static void write(Path file, Long2ObjectOpenHashMap<Tile> tiles) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(tmp)), 65536))) {
            out.writeInt(MAGIC);
            out.writeInt(tiles.size());
            for (var e : tiles.long2ObjectEntrySet()) {
                out.writeLong(e.getLongKey());
                for (int c : e.getValue().colors()) out.writeInt(c);
                for (short h : e.getValue().heights()) out.writeShort(h);
            }
        }
        // Write to a temp file and swap it in, so a crash mid-write leaves the previous file intact.
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) { // some filesystems lack atomic move
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Nullable
    private static Long2ObjectOpenHashMap<Tile> read(Path file) {
        if (!Files.isRegularFile(file)) {
            return null; // nothing stored for this region yet
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file)), 65536))) {
            if (in.readInt() != MAGIC) {
                return null;
            }
            int n = in.readInt();
            // At most 16 × 16 = 256 chunks fit in a region; larger or negative counts are rejected
            // before allocating.
            if (n < 0 || n > 16 * 16) {
                return null;
            }
            Long2ObjectOpenHashMap<Tile> out = new Long2ObjectOpenHashMap<>(n);
            for (int i = 0; i < n; i++) {
                long chunk = in.readLong();
                // Each tile is fixed at 256 colors and 256 heights; write emits the arrays as
                // given, so any other length misaligns every later record. Each record is 8 + 1024
                // + 512 = 1544 bytes before compression.
                int[] colors = new int[256];
                short[] heights = new short[256];
                for (int j = 0; j < 256; j++) colors[j] = in.readInt();
                for (int j = 0; j < 256; j++) heights[j] = in.readShort();
                out.put(chunk, new Tile(colors, heights));
            }
            return out;
        } catch (IOException e) {
            RaffmansMap.LOG.warn("Erkundetes Gelaende {} nicht lesbar: {}", file, e.toString());
            throw new UncheckedIOException(e);
        }
    }

    public record Tile(int[] colors, short[] heights) {
    }
}
