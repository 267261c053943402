package com.evsania.detailedmap.client.diorama;

import com.evsania.detailedmap.RaffmansMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

/**
 * Saves finished map tiles to disk: one zlib-compressed file per tile, half-resolution overview
 * levels built from them, and a backlog of tiles still to bake.
 *
 * <p>Handed-over bakes are merged on a single background writer thread; results identical to the
 * saved content are dropped. Writes are debounced and atomic (tmp file + move), and content stays
 * in memory until it is on disk.
 */
public final class TileStore {

    private static final int MAGIC = 0x4F4D5431;   // "OMT1"
    /**
     * A soft bound: entries still in unwritten are never evicted, so the cache can grow past it.
     */
    private static final int CACHED_TILES = 24;
    private static final long WRITE_DELAY_SECONDS = 3;
    private static final long RETRY_DELAY_SECONDS = 30;   // a failed save is tried again this much later
    private static final long OVERVIEW_DELAY_SECONDS = 2;

    /** The writer's thread, so waits can be skipped on it. */
    private static volatile Thread writerThread;
    /** One low-priority daemon thread, shared by all stores. */
    private static final ScheduledThreadPoolExecutor WRITER = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "raffmansmap-tile-writer");
        thread.setDaemon(true);
        // Daemon, so it never holds the JVM open; pending writes then depend on close(true).
        thread.setPriority(2);
        writerThread = thread;
        return thread;
    });

    /** Each folder's final flush, so later loads from that folder wait for it. */
    private static final Map<Path, Future<?>> FLUSHING = new ConcurrentHashMap<>();

    private static final String BACKLOG_FILE = "pending.dat";

    /** When the region files were last scanned into the backlog. */
    private static final String SCANNED_FILE = "scanned.dat";

    private final Path folder;
    private volatile boolean closed;

    /** Serializes merges with reads. */
    private final Object io = new Object();
    /** Handed-over bakes per tile, in arrival order, waiting to be merged. */
    private final Map<TileKey, ArrayDeque<TileImage>> handedOver = new HashMap<>();
    /** Tiles with a merge task queued on the writer. */
    private final Set<TileKey> mergeQueued = new HashSet<>();
    /** Recently read or saved content per tile, LRU-bounded; content not on disk yet is kept. */
    private final LinkedHashMap<TileKey, int[]> cache = new LinkedHashMap<TileKey, int[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<TileKey, int[]> eldest) {
            // Only the eldest entry is looked at; if it is unwritten nothing is removed, and
            // trimCache later drops older entries behind it.
            return size() > CACHED_TILES && !unwritten.containsKey(eldest.getKey());
        }
    };
    /** Content that has not reached disk yet. */
    private final Map<TileKey, int[]> unwritten = new HashMap<>();
    /** Overview tiles whose children were saved since they were last rebuilt. */
    private final Set<TileKey> staleOverviews = new HashSet<>();
    private boolean rebuildScheduled;

    /** Told after an overview tile was rebuilt. */
    private volatile Consumer<TileKey> overviewChanged = key -> {};

    public TileStore(Path folder) { this.folder = folder; }

    public void onOverviewChanged(Consumer<TileKey> listener) {
        overviewChanged = listener;
    }

    /** An overview tile shrunk from its four children; null when none of them is saved. */
    @Nullable
    private int[] shrinkChildren(TileKey key) {
        int size = 512;
        int half = size / 2;
        int[] out = null;
        for (int dy = 0; dy < 2; dy++) for (int dx = 0; dx < 2; dx++) {
            // Children sit one level down at doubled coordinates: overview (3, 5) reads (6..7,
            // 10..11).
            int[] c = read(new TileKey(key.layer(), key.tileU() * 2 + dx, key.tileV() * 2 + dy, key.lod() - 1));
            if (c == null) continue;
            // Quadrants of missing children stay 0, which has no alpha.
            if (out == null) out = new int[size * size];
            for (int y = 0; y < half; y++) {
                int row = (2 * y) * size;
                for (int x = 0; x < half; x++) {
                    int i = row + 2 * x;
                    // A 2×2 box average: child pixels (2x, 2y) to (2x + 1, 2y + 1) become pixel
                    // (dx × 256 + x, dy × 256 + y).
                    out[(dy * half + y) * size + dx * half + x] = Mipmaps.average(c[i], c[i + 1], c[i + size], c[i + size + 1]);
                }
            }
        }
        return out;
    }

    /** A tile was saved: its parent overview is stale, and a rebuild gets scheduled. */
    private synchronized void overviewsStale(TileKey key) {
        // Level 5 has no parent overview.
        if (key.lod() >= 5) return;
        staleOverviews.add(key.parent());
        // After close nothing more is scheduled; the final flush rebuilds the overviews itself.
        if (!rebuildScheduled && !closed) {
            rebuildScheduled = true;
            WRITER.schedule(this::rebuildOverviews, OVERVIEW_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    /** Rebuilds the stale overviews level by level, up to the top level. */
    private void rebuildOverviews() {
        Set<TileKey> level;
        // Taken and cleared under the lock, with the flag reset, so tiles marked stale during this
        // rebuild schedule a fresh one.
        synchronized (this) {
            level = new HashSet<>(staleOverviews);
            staleOverviews.clear();
            rebuildScheduled = false;
        }
        while (!level.isEmpty()) {
            Set<TileKey> above = new HashSet<>();
            for (TileKey key : level) {
                int[] pixels = shrinkChildren(key);
                if (pixels == null) continue;
                // Lock order is io, then this. Nothing takes io while holding this, which keeps
                // the two from deadlocking.
                synchronized (io) {
                    synchronized (this) {
                        // Put into unwritten before the save, so reads see the new pixels and the
                        // cache can't evict them mid-save.
                        cache.put(key, pixels);
                        unwritten.put(key, pixels);
                    }
                }
                boolean saved = store(key, pixels);
                synchronized (this) {
                    if (unwritten.get(key) == pixels) {   // only when no newer content replaced it meanwhile
                        if (saved) unwritten.remove(key);
                        else if (!closed) WRITER.schedule(() -> write(key), RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
                    }
                }
                // Called on the writer thread, even when the save failed, since the pixels are
                // already readable.
                overviewChanged.accept(key);
                if (key.lod() < 5) above.add(key.parent());
                synchronized (this) {
                    trimCache();
                }
            }
            level = above;
        }
    }

    /** The tile's saved pixels including handed-over bakes, or null if nothing is saved. */
    @Nullable
    public int[] read(TileKey key) {
        synchronized (io) {
            // Pending handovers are merged first, so a read never returns pixels older than a bake
            // already handed over.
            merge(key);
            return saved(key);
        }
    }

    /** The saved pixels without merging: unwritten, cached or loaded from disk. */
    @Nullable
    private int[] saved(TileKey key) {
        synchronized (this) {
            int[] pending = unwritten.get(key);
            if (pending != null) return pending;   // not on disk yet
            // A cached null means the file is known to be absent; containsKey tells that apart
            // from not cached.
            if (cache.containsKey(key)) return cache.get(key);
        }
        // Loaded outside the lock, since it touches the disk and may wait for a flush.
        int[] pixels = load(key);
        synchronized (this) {
            cache.put(key, pixels);
        }
        return pixels;
    }

    /** Hands over a finished bake; it is merged on the writer thread. */
    public void baked(TileImage image) {
        TileKey key = image.key();
        synchronized (this) {
            handedOver.computeIfAbsent(key, k -> new ArrayDeque<>()).add(image);
            if (!mergeQueued.add(key)) return;   // the merge already queued takes this one too
        }
        WRITER.execute(() -> {
            synchronized (this) {
                mergeQueued.remove(key);   // before the merge: a handover right behind it queues another
            }
            merge(key);
        });
    }

    /**
     * Merges a tile's handed-over bakes into its saved pixels: full images replace them, patches are
     * copied in. Results identical to the saved content are dropped, changed ones are written debounced.
     */
    private void merge(TileKey key) {
        synchronized (io) {
        List<TileImage> images;
        synchronized (this) {
            ArrayDeque<TileImage> queue = handedOver.get(key);
            if (queue == null) return;
            // A copy, so bakes arriving during the merge stay queued for the next one.
            images = List.copyOf(queue);
        }
        int size = 512;
        int[] saved = saved(key);   // earlier iterations' results count: one merge may take in several bakes
        boolean changed = false;
        for (TileImage image : images) {
            int[] pixels;
            if (image.isFull()) {
                // Cloned so that later patches in this batch can't change the image's own pixels.
                pixels = image.mips()[0].clone();
            } else {
                // Patches go over the saved pixels, or over a blank tile.
                pixels = saved == null ? new int[size * size] : saved.clone();
                for (TileImage.Patch patch : image.patches()) {
                    int[] block = patch.mips()[0];
                    // 32×32 blocks, 16 per side: blockX = 3, blockY = 2 puts row y = 0 at index 64
                    // × 512 + 96.
                    int edge = 32;
                    for (int y = 0; y < edge; y++)
                        System.arraycopy(block, y * edge, pixels, (patch.blockY() * edge + y) * size + patch.blockX() * edge, edge);
                }
            }
            // With nothing saved, a result without any alpha creates no file.
            if (saved != null ? Arrays.equals(saved, pixels) : nothingKnown(pixels)) {
                count(true);
                continue;   // nothing new
            }
            count(false);
            // Later images in this batch patch over this result.
            saved = pixels;
            changed = true;
        }
        synchronized (this) {
            ArrayDeque<TileImage> queue = handedOver.get(key);
            // Exactly the images taken are removed; merges are serialized by io, so these are
            // still the head of the queue.
            for (int i = 0; i < images.size(); i++) queue.poll();
            if (queue.isEmpty()) handedOver.remove(key);
            if (changed) {
                cache.put(key, saved);
                boolean scheduled = unwritten.containsKey(key);   // a write is already pending: it lands this content too
                unwritten.put(key, saved);
                if (!scheduled) WRITER.schedule(() -> write(key), WRITE_DELAY_SECONDS, TimeUnit.SECONDS);
            }
        }
        }
    }

    /**
     * Closes the store: the writer merges and saves everything pending, then rebuilds the stale
     * overviews. With {@code wait}, blocks until that is done.
     */
    public void close(boolean wait) {
        if (closed) return;
        closed = true;
        // Delayed write() tasks do nothing once closed is set, so this task saves whatever is
        // unwritten itself.
        Future<?> flush = WRITER.submit(() -> {
            Set<TileKey> handed;
            synchronized (this) {
                handed = new HashSet<>(handedOver.keySet());
            }
            for (TileKey key : handed) merge(key);

            Map<TileKey, int[]> pending;
            synchronized (this) {
                pending = new HashMap<>(unwritten);
            }
            for (Map.Entry<TileKey, int[]> entry : pending.entrySet()) {
                // Only level-0 saves mark parents stale; rebuildOverviews climbs the levels above.
                if (store(entry.getKey(), entry.getValue()) && entry.getKey().lod() == 0) {
                    synchronized (this) {
                        staleOverviews.add(entry.getKey().parent());
                    }
                }
            }
            rebuildOverviews();
            synchronized (this) {
                // Cleared even for tiles whose save failed; nothing is tried again after close.
                unwritten.clear();
                cache.clear();
            }
        });
        // Keyed by folder, so a new store on the same folder waits in load() until this flush is
        // done.
        FLUSHING.put(folder, flush);
        if (!wait) return;
        try {
            flush.get();
        } catch (ExecutionException e) {
            RaffmansMap.LOG.error("Couldn't save map tiles", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for this folder's final flush, unless called on the writer thread itself. */
    private void awaitFlush() {
        Future<?> flush = FLUSHING.get(folder);
        // The flush itself runs on the writer and reads tiles through load(); waiting there on its
        // own future would never return. Neither would a baker's read on this closing store: it
        // holds io, which the flush needs.
        if (flush != null && !flush.isDone() && Thread.currentThread() != writerThread && !closed) {
            try {
                flush.get();
            } catch (ExecutionException e) {
                RaffmansMap.LOG.error("Couldn't save map tiles", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Writes a tile's unwritten content; tried again later when it changed meanwhile or the save failed. */
    private void write(TileKey key) {
        if (closed) return;   // close() saves what is still unwritten
        int[] pixels;
        synchronized (this) {
            pixels = unwritten.get(key);
        }
        if (pixels == null) {
            return;
        }
        boolean saved = store(key, pixels);
        if (saved && key.lod() == 0) {
            overviewsStale(key);
        }
        synchronized (this) {
            // The newer content stays in unwritten, which keeps it in the cache until its own
            // write lands.
            if (unwritten.get(key) != pixels) WRITER.schedule(() -> write(key), WRITE_DELAY_SECONDS, TimeUnit.SECONDS);   // merged again mid-save
            else if (saved) unwritten.remove(key);
            else WRITER.schedule(() -> write(key), RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
            // Runs after the unwritten entry is removed, so the tile just saved can be evicted
            // now.
            trimCache();
        }
    }

    private static final AtomicInteger CHANGED = new AtomicInteger();
    private static final AtomicInteger UNCHANGED = new AtomicInteger();

    private static void count(boolean unchanged) {}

    /** True when no pixel has any alpha. */
    private static boolean nothingKnown(int[] pixels) {
        for (int pixel : pixels) {
            // Alpha is the top byte; a pixel of 0 counts as unknown.
            if (pixel >>> 24 != 0) return false;
        }
        return true;
    }

    /** Keeps the cache to size, never dropping content that is not on disk yet. */
    private void trimCache() {
        Iterator<TileKey> it = cache.keySet().iterator();
        while (cache.size() > CACHED_TILES && it.hasNext()) {
            if (!unwritten.containsKey(it.next())) it.remove();
        }
    }

    /** Layer-0 tiles lie in the folder itself, overview levels in a subfolder each. */
    private Path file(TileKey key) {
        // Lod 2 tile (3, -1) is stored as lod2/3_-1.omt.
        Path dir = key.lod() == 0 ? folder : folder.resolve("lod" + key.lod());
        return dir.resolve(key.tileU() + "_" + key.tileV() + ".omt");
    }

    @Nullable
    private int[] load(TileKey key) {
        awaitFlush();
        Path file = file(key);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            DataInputStream data = new DataInputStream(in);
            int size = 512;
            // A wrong header is treated like a missing file.
            if (data.readInt() != MAGIC || data.readInt() != size) return null;
            // DataInputStream does not buffer, so the inflater starts right after the two header
            // ints.
            byte[] bytes;
            try (InflaterInputStream inflate = new InflaterInputStream(in)) {
                bytes = inflate.readNBytes(size * size * 4);
            }
            if (bytes.length != size * size * 4) return null;
            int[] pixels = new int[size * size];
            // Little-endian, matching store().
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels);
            return pixels;
        } catch (IOException e) {
            RaffmansMap.LOG.warn("Couldn't read saved tile {}", file, e);
            return null;
        }
    }

    private boolean store(TileKey key, int[] pixels) {
        Path file = file(key);
        try {
            Files.createDirectories(file.getParent());
            ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            buffer.asIntBuffer().put(pixels);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(pixels.length);
            try (DataOutputStream data = new DataOutputStream(bytes)) {
                data.writeInt(MAGIC);
                data.writeInt(512);
                try (OutputStream deflate = new DeflaterOutputStream(data)) {
                    deflate.write(buffer.array());
                }
            }
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(temp, bytes.toByteArray());
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException | RuntimeException e) {
            RaffmansMap.LOG.error("Couldn't save tile {}", file, e);
            return false;
        }
    }

    public record Backlog(List<TileKey> keys, long scanTime) {}

    /**
     * Reads the saved backlog and adds the tiles of every region file changed since the last scan,
     * on the writer thread.
     */
    public CompletableFuture<Backlog> readBacklog(@Nullable Path terrainDir, boolean top, int minY, int maxY) {
        return CompletableFuture.supplyAsync(() -> {
            Set<TileKey> keys = new LinkedHashSet<>();
            Path pending = folder.resolve(BACKLOG_FILE);
            if (Files.isRegularFile(pending)) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(pending)))) {
                    int n = in.readInt();
                    // Each entry is tileU then tileV as written by writeBacklog; if the file is
                    // cut short, the keys read so far are kept.
                    for (int i = 0; i < n; i++) keys.add(new TileKey(Integer.MIN_VALUE, in.readInt(), in.readInt()));
                } catch (IOException e) {
                    RaffmansMap.LOG.warn("Couldn't read the map's tile backlog {}", pending, e);
                }
            }
            long scanned = 0;
            Path marker = folder.resolve(SCANNED_FILE);
            if (Files.isRegularFile(marker)) {
                try (DataInputStream in = new DataInputStream(Files.newInputStream(marker))) {
                    // Left at 0, every region file counts as changed.
                    scanned = in.readLong();
                } catch (IOException ignored) {
                    // An unreadable marker means every region is scanned again.
                }
            }
            // A region modified while the scan runs is newer than this time and is taken in again
            // next scan.
            long scanTime = System.currentTimeMillis();   // taken before the regions are read
            if (terrainDir != null && Files.isDirectory(terrainDir)) {
                // Only regions modified since the last scan add their tiles.
                try (Stream<Path> files = Files.list(terrainDir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = file.getFileName().toString();
                        String[] parts = name.split("\\.");
                        // Region names split into four parts: r.-1.2.dat gives rx = -1, rz = 2,
                        // blocks x -256..-1 and z 512..767.
                        if (parts.length != 4 || !parts[0].equals("r") || !parts[3].equals("dat")) continue;
                        try {
                            if (Files.getLastModifiedTime(file).toMillis() <= scanned) continue;
                            int rx = Integer.parseInt(parts[1]), rz = Integer.parseInt(parts[2]);
                            keys.addAll(surfaceTiles(top, rx * 256, rz * 256, rx * 256 + 255, rz * 256 + 255, minY, maxY));
                        } catch (NumberFormatException | IOException ignored) {
                            // Files that don't name a region or can't be read are skipped.
                        }
                    }
                } catch (IOException e) {
                    RaffmansMap.LOG.warn("Couldn't list map regions in {}", terrainDir, e);
                    // If listing fails, the old scan time is kept so no region is skipped next
                    // time.
                    scanTime = scanned;
                }
            }
            return new Backlog(new ArrayList<>(keys), scanTime);
        }, WRITER);
    }

    /**
     * Saves the backlog and the scan time on the writer thread, together with a read backlog that
     * has not been taken in yet.
     */
    public void writeBacklog(Collection<TileKey> keys, @Nullable CompletableFuture<Backlog> unmerged, long scanTime) {
        // Copied on the caller's thread, so later changes to keys don't reach the save.
        List<TileKey> copy = new ArrayList<>(keys);
        WRITER.execute(() -> {
            Set<TileKey> all = new LinkedHashSet<>(copy);
            long scanned = scanTime;
            if (unmerged != null) {
                // getNow returns null when the read has not finished; that backlog is then not
                // added.
                Backlog b = unmerged.getNow(null);
                if (b != null) { all.addAll(b.keys()); scanned = Math.max(scanned, b.scanTime()); }
            }
            try {
                Files.createDirectories(folder);
                Path pending = folder.resolve(BACKLOG_FILE);
                // An empty backlog removes the file rather than writing a count of 0.
                if (all.isEmpty()) {
                    Files.deleteIfExists(pending);
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(all.size() * 8 + 4);
                    try (DataOutputStream out = new DataOutputStream(bytes)) {
                        out.writeInt(all.size());
                        for (TileKey key : all) {
                            out.writeInt(key.tileU());
                            out.writeInt(key.tileV());
                        }
                    }
                    writeAtomically(pending, bytes.toByteArray());
                }
                // 0 means no scan has ever completed, so no marker is written.
                if (scanned > 0) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
                    try (DataOutputStream out = new DataOutputStream(bytes)) {
                        out.writeLong(scanned);
                    }
                    writeAtomically(folder.resolve(SCANNED_FILE), bytes.toByteArray());
                }
            } catch (IOException e) {
                RaffmansMap.LOG.error("Couldn't save the map's tile backlog in {}", folder, e);
            }
        });
    }

    /** Writes through a tmp file and an atomic move, so no half-written file is left behind. */
    private static void writeAtomically(Path file, byte[] data) throws IOException {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, data);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The layer-0 tiles that can show a block box, for surfaces between {@code minY} and {@code maxY}. */
    public static List<TileKey> surfaceTiles(boolean top, int x0, int z0, int x1, int z1, int minY, int maxY) {
        double units = 128.0;
        int tu0 = (int) Math.floor(x0 / units);
        // x1 + 1 is the edge just past the box, so x0 = 0, x1 = 255 gives tiles 0 to 2.
        int tu1 = (int) Math.floor((x1 + 1) / units);
        int tv0 = (int) Math.floor(Projection.v(top, maxY, z0) / units);
        // The v range is projected at maxY along the north edge and at minY just past the south
        // edge.
        int tv1 = (int) Math.floor(Projection.v(top, minY, z1 + 1) / units);
        List<TileKey> out = new ArrayList<>();
        for (int tu = tu0; tu <= tu1; tu++) {
            for (int tv = tv0; tv <= tv1; tv++) {
                out.add(new TileKey(Integer.MIN_VALUE, tu, tv));
            }
        }
        return out;
    }
}
