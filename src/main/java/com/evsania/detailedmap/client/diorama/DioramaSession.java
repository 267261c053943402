package com.evsania.detailedmap.client.diorama;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.map.ClientMapUpdater;
import com.evsania.detailedmap.client.map.MapCache;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Client-side lifecycle glue for the diorama layer. Everything lives statically behind one
 * nullable session that belongs to the current client level and is replaced when the level
 * changes, so the entry points don't need to hand references around.
 *
 * <p>Chunk capture is debounced ({@link #schedule}): repeated load/change events for a column
 * coalesce into one pending capture. A block change also re-captures neighbour columns when
 * its light emission changed or it lies on their border.
 */
public final class DioramaSession {
    /** Delay before capturing newly loaded chunks. */
    private static final long LOAD_DELAY_MS = 0L;
    /** Coalesce delay for block changes. */
    private static final long CHANGE_DELAY_MS = 250L;
    /** Queue size above which the loading indicator is shown; the normal budget is three times this. */
    private static final int SNAPSHOTS_PER_TICK = 12;
    /** Cached for the block-change hot path (values() allocates per call). */
    private static final Direction[] DIRECTIONS = Direction.values();

    @Nullable
    private static DioramaSession current;

    /**
     * Set once the block-change hook has fired. While unset, the columns around the player are
     * re-captured periodically as a fallback.
     */
    public static volatile boolean blockHookWorks;

    private final ClientLevel level;
    private final DioramaLevel map;
    /** Above-floor variant of the map, built on first use; closed after a minute without use
     *  ({@link #topUsed}). */
    @Nullable
    private DioramaLevel topMap;
    private long topUsed;
    @Nullable
    private final Path folder;
    private final int roof;

    /** column key -> pending re-capture. */
    private final Map<Long, Pending> pending = new LinkedHashMap<>();
    /** Whether the player is currently considered underground. */
    private boolean underground;
    private DioramaStyle style = DioramaStyle.get();
    private boolean heightfield = TileBaker.heightfield();
    private int looksGen = -1;

    private DioramaSession(ClientLevel level) {
        this.level = level;
        String dim = level.m_46472_().m_135782_().toString();
        // Integer.MIN_VALUE marks no roof, as for the other-dimension views.
        int roof = level.m_6042_().f_63856_() ? level.m_141937_() + level.m_6042_().f_63865_() : Integer.MIN_VALUE;
        Path world = MapCache.INSTANCE.worldDir();
        // The folder name replaces ':' and '/' with '_', e.g. "minecraft:the_nether" becomes
        // "minecraft_the_nether". It is null without a world directory.
        this.folder = world == null ? null
            : world.resolve(dim.replace(':', '_').replace('/', '_')).resolve("diorama");
        this.roof = roof;
        this.map = new DioramaLevel(dim, level.m_141937_(), level.m_151558_(), roof, folder);
    }

    /** The above-floor map of the session's level, built lazily. Null if the dimension is not
     *  the session's level. */
    @Nullable
    public static DioramaLevel topFor(String dim) {
        DioramaSession s = current;
        if (s == null || !s.map.dim.equals(dim)) {
            return null;
        }
        s.topUsed = System.currentTimeMillis();
        if (s.topMap == null) {
            s.topMap = new DioramaLevel(dim, s.level.m_141937_(), s.level.m_151558_(), s.roof, s.folder, true, s.map);
        }
        return s.topMap;
    }

    @Nullable
    public static DioramaSession get() {
        return current;
    }

    /** The diorama map for a dimension — only the session's own level has live chunk data. */
    @Nullable
    public static DioramaLevel mapFor(String dim) {
        DioramaSession s = current;
        return s != null && s.map.dim.equals(dim) ? s.map : null;
    }

    /**
     * Dioramas of other dimensions for browsing, created lazily by {@link #viewFor} and backed by
     * what earlier sessions stored on disk.
     */
    private static final Map<String, DioramaLevel> OTHERS = new HashMap<>();
    private static final Map<String, Long> OTHERS_USED = new HashMap<>();

    @Nullable
    public static DioramaLevel viewFor(String dim) {
        DioramaLevel own = mapFor(dim);
        if (own != null) return own;
        if (current == null || !MapCache.INSTANCE.isOpen()) return null;
        // The timestamp is refreshed on every request, whether or not the view exists. closeOthers
        // drops views idle for more than 30 s.
        OTHERS_USED.put(dim, System.currentTimeMillis());
        return OTHERS.computeIfAbsent(dim, d -> {
            // No live world access for other dimensions: use the vanilla Y ranges; the Nether
            // gets its roof at 128.
            boolean nether = d.equals("minecraft:the_nether");
            boolean end = d.equals("minecraft:the_end");
            int minY = nether || end ? 0 : -64;
            int maxY = nether || end ? 256 : 320;
            Path world = MapCache.INSTANCE.worldDir();
            Path folder = world == null ? null
                : world.resolve(d.replace(':', '_').replace('/', '_')).resolve("diorama");
            return new DioramaLevel(d, minY, maxY, nether ? 128 : Integer.MIN_VALUE, folder);
        });
    }

    /** Closes other-dimension views: all of them, or only those idle for more than 30 s, never
     *  used, or matching the session's own dimension. */
    private static void closeOthers(boolean all, boolean waitForDisk) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, DioramaLevel>> it = OTHERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DioramaLevel> e = it.next();
            Long used = OTHERS_USED.get(e.getKey());
            // A view of the session's own dimension is closed, since mapFor now returns the live
            // map for it.
            boolean own = current != null && current.map.dim.equals(e.getKey());
            if (all || own || used == null || now - used > 30_000L) {
                e.getValue().close(waitForDisk);
                it.remove();
                OTHERS_USED.remove(e.getKey());
            }
        }
    }

    public static void close() {
        closeOthers(true, true);
        if (current != null) {
            if (current.topMap != null) current.topMap.close(true);
            current.map.close(true);
            current = null;
        }
    }

    /** Sync the config to the live style and capture quality. */
    public static void applyStyleFromConfig() {
        DioramaStyle wanted = RAConfig.CLIENT.mapDepthShading.get() ? DioramaStyle.DEFAULT : DioramaStyle.FLAT;
        if (DioramaStyle.get() != wanted) {
            DioramaStyle.set(wanted);
        }
        // Capture quality from one slider: 0 uses the heightfield, 1 and below the fast path.
        // Applies to the next capture only; nothing already taken is touched.
        int quality = RAConfig.CLIENT.mapQuality.get();
        // Quality 0 enables both heightfield and fast, 1 only fast, 2 and above neither.
        TileBaker.setHeightfield(quality <= 0);
        TileBaker.setFast(quality <= 1);
    }

    /** Called once per client tick. */
    public static void tick(Minecraft mc) {
        if (!MapCache.INSTANCE.isOpen()) return;
        applyStyleFromConfig();
        DioramaSession session = forLevel(mc.f_91073_);
        if (session == null) return;

        // Block looks are built asynchronously; nothing is captured until they are ready.
        BlockLooks.ensureAsync();
        if (BlockLooks.get() == null) return;

        // A style or heightfield switch recolours both own maps. Other views are closed without
        // waiting for disk and rebuilt on next use.
        if (session.style != DioramaStyle.get() || session.heightfield != TileBaker.heightfield()) {
            session.style = DioramaStyle.get();
            session.heightfield = TileBaker.heightfield();
            session.map.colorsChanged();
            if (session.topMap != null) session.topMap.colorsChanged();
            closeOthers(true, false); // other views are rebuilt on next use
        }
        // Block looks changed: recolour and re-capture every loaded chunk once (not on the
        // first generation).
        int gen = BlockLooks.generation();
        if (gen != session.looksGen) {
            // looksGen starts at -1, so the first generation is only recorded and triggers no
            // re-capture.
            if (session.looksGen >= 0) {
                session.map.colorsChanged();
                if (session.topMap != null) session.topMap.colorsChanged();
                session.resnapshotLoaded();
            }
            session.looksGen = gen;
        }

        session.tickSession(mc);
        // One shared upload budget across every open map this tick.
        DioramaLevel.beginUploads();
        session.map.update();
        if (session.topMap != null) {
            session.topMap.update();
            // Closed when idle > 60 s — unless selected again meanwhile.
            if (System.currentTimeMillis() - session.topUsed > 60_000L) {
                session.topMap.close(false);
                session.topMap = null;
            }
        }
        if (!OTHERS.isEmpty()) {
            for (DioramaLevel l : OTHERS.values()) {
                l.update();
            }
            // Idle views are closed every 100 ticks.
            if (session.ticks % 100 == 0) {
                closeOthers(false, false);
            }
        }
    }

    @Nullable
    private static DioramaSession forLevel(@Nullable ClientLevel level) {
        // A level switch closes the maps without waiting for disk, unlike close().
        if (current != null && current.level != level) {
            // Dimension/world switch: close the old session's maps.
            closeOthers(true, false);
            if (current.topMap != null) current.topMap.close(false);
            current.map.close(false);
            current = null;
        }
        // A session exists only while the map cache is open; a null level leaves current null.
        if (level != null && current == null && MapCache.INSTANCE.isOpen()) {
            current = new DioramaSession(level);
        }
        return current;
    }

    /** Called when the client receives chunk data for a column. */
    public static void chunkLoaded(ClientLevel level, int cx, int cz) {
        DioramaSession session = forLevel(level);
        if (session == null) return;
        session.schedule(cx, cz, LOAD_DELAY_MS, null);
    }

    /** The server delivered data for a column: refresh the synthetic column, or mark the stored
     *  chunk unsaved if that fails. */
    public static void serverColumns(String dim, int cx, int cz) {
        DioramaLevel map = mapFor(dim);
        if (map == null) map = OTHERS.get(dim);
        // The chunk is marked unsaved only when the refresh fails.
        if (map != null && !map.refreshSynthetic(cx, cz, true)) {
            map.markChunkUnsaved(cx, cz);
        }
        // Same for the above-floor map of the session's level.
        DioramaSession s = current;
        // The above-floor map exists only for the session's own dimension.
        if (s != null && s.topMap != null && s.map.dim.equals(dim)
                && !s.topMap.refreshSynthetic(cx, cz, true)) {
            s.topMap.markChunkUnsaved(cx, cz);
        }
    }

    /** Called when the client applies a single block change. */
    public static void blockChanged(ClientLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        // Set before the session check, so the periodic fallback stops even while no session
        // matches this level.
        blockHookWorks = true;
        DioramaSession s = current;
        if (s == null || s.level != level) return;
        BlockLooks looks = BlockLooks.get();
        // A change between two states that look the same cannot change the map.
        int oldId = Block.f_49791_.m_7447_(oldState);
        int newId = Block.f_49791_.m_7447_(newState);
        // Ids that are negative or outside the looks table skip this shortcut and are captured.
        if (looks != null && oldId >= 0 && newId >= 0
                && oldId < looks.stateCount && newId < looks.stateCount
                && looks.sameLook(oldId, newId)) {
            return;
        }
        // The shift floors negatives: x=-1 gives column -1, and x & 15 gives local 15.
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        ClientMapUpdater.onBlockChanged(cx, cz);
        // Change box of the edited block, flagged when it counts as visible from the sky.
        boolean surface = s.visibleFromSky(pos);
        int[] box = {pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
            pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), surface ? 1 : 0};
        s.schedule(cx, cz, CHANGE_DELAY_MS, box);
        // Neighbour columns are re-captured when light emission changed or the block lies on
        // their border.
        boolean light = oldState.getLightEmission(level, pos) != newState.getLightEmission(level, pos);
        int lx = pos.m_123341_() & 15, lz = pos.m_123343_() & 15;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // A neighbour counts as touched only when the block lies on the shared edge, and a
                // diagonal needs a corner. E.g. lx=0, lz=7 touches only dx=-1, dz=0.
                boolean touches = (dx == 0 || (dx == -1 && lx == 0) || (dx == 1 && lx == 15))
                    && (dz == 0 || (dz == -1 && lz == 0) || (dz == 1 && lz == 15));
                if ((dx != 0 || dz != 0) && (light || touches)) {
                    s.schedule(cx + dx, cz + dz, CHANGE_DELAY_MS, box);
                }
            }
        }
    }

    /** Whether the edit counts as visible from the sky: always unless the dimension type flag
     *  is set, otherwise when sky light reaches the block or a neighbour. */
    private boolean visibleFromSky(BlockPos pos) {
        if (!level.m_6042_().f_223549_()) return true;
        if (level.m_45517_(LightLayer.SKY, pos) > 0) return true;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // One mutable position is reused over all directions to avoid allocating on this hot path.
        for (Direction d : DIRECTIONS) {
            if (level.m_45517_(LightLayer.SKY, p.m_122159_(pos, d)) > 0) return true;
        }
        return false;
    }

    /** @param box null = whole column; else a change box {x0,y0,z0,x1,y1,z1,sky}, merged with a
     *  pending one. */
    private void schedule(int chunkX, int chunkZ, long delayMs, @Nullable int[] box) {
        long key = ChunkSnapshot.key(chunkX, chunkZ);
        long due = System.currentTimeMillis() + delayMs;
        Pending p = pending.get(key);
        if (p == null) {
            // Clone on insert. The pending box is widened in place when requests merge, and
            // blockChanged passes one array to up to nine columns. A shared array would leak one
            // column's merge into another.
            pending.put(key, new Pending(due, box == null ? null : box.clone()));
        } else {
            // The earliest due time wins, so a zero-delay load pulls a pending change forward. A
            // whole-column request absorbs any box. Otherwise boxes unite per axis and the sky
            // flag is OR'd, e.g. {0,64,0,0,64,0,0} with {3,70,-2,3,70,-2,1} gives
            // {0,64,-2,3,70,0,1}.
            p.due = Math.min(p.due, due);
            if (p.box == null || box == null) {
                p.box = null;
            } else {
                for (int i = 0; i < 3; i++) {
                    p.box[i] = Math.min(p.box[i], box[i]);
                    p.box[i + 3] = Math.max(p.box[i + 3], box[i + 3]);
                }
                p.box[6] |= box[6];
            }
        }
    }

    private static final class Pending {
        long due;
        int tries;
        /** null = whole column (fresh chunks / rebuild); else minimal change box. */
        @Nullable
        int[] box;

        Pending(long due, @Nullable int[] box) {
            this.due = due;
            this.box = box;
        }
    }

    /**
     * Safety net, run every 10 ticks: schedule any loaded chunk in view range that the map
     * neither has nor already has pending.
     */
    private void sweepLoadedChunks(LocalPlayer player) {
        int radius = Minecraft.m_91087_().f_91066_.m_193772_() + 2;
        int pcx = player.m_20183_().m_123341_() >> 4, pcz = player.m_20183_().m_123343_() >> 4;
        for (int cx = pcx - radius; cx <= pcx + radius; cx++) {
            for (int cz = pcz - radius; cz <= pcz + radius; cz++) {
                // Pending columns are skipped so the sweep neither widens their change box to the
                // whole column nor pulls their due time forward.
                if (map.realChunk(cx, cz) != null || pending.containsKey(ChunkSnapshot.key(cx, cz))) continue;
                if (level.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false) != null) {
                    schedule(cx, cz, 0, null);
                }
            }
        }
    }

    /**
     * Schedules every loaded chunk in view range for a whole-column re-capture without delay;
     * the per-tick budgets drain the queue.
     */
    private void resnapshotLoaded() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        int radius = Minecraft.m_91087_().f_91066_.m_193772_() + 2;
        int pcx = player.m_20183_().m_123341_() >> 4, pcz = player.m_20183_().m_123343_() >> 4;
        for (int cx = pcx - radius; cx <= pcx + radius; cx++) {
            for (int cz = pcz - radius; cz <= pcz + radius; cz++) {
                if (level.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false) != null) {
                    schedule(cx, cz, 0, null);
                }
            }
        }
    }

    private int snapshotFailures;
    private int ticks;

    private void tickSession(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        // ticks only advances while a player exists, so the 200-tick fallback and the 100-tick
        // view cleanup in tick pause without one. The sweep sees the value before the increment;
        // the later checks see the value after.
        if (player != null && ticks++ % 10 == 0) {
            sweepLoadedChunks(player);
        }
        // Fallback while the block hook has never fired: every 200 ticks re-capture the 3x3
        // columns around the player.
        if (player != null && !blockHookWorks && ticks % 200 == 0) {
            int pcx = player.m_20183_().m_123341_() >> 4;
            int pcz = player.m_20183_().m_123343_() >> 4;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x0 = (pcx + dx) << 4;
                    int z0 = (pcz + dz) << 4;
                    // The fallback box spans the full column height and is flagged as visible from
                    // the sky.
                    schedule(pcx + dx, pcz + dz, 0, new int[]{
                        x0, level.m_141937_(), z0, x0 + 15, level.m_151558_(), z0 + 15, 1});
                }
            }
        }
        // Without a player, nearest-first ordering and the map's put measure from column 0,0.
        int playerChunkX = player == null ? 0 : player.m_20183_().m_123341_() >> 4;
        int playerChunkZ = player == null ? 0 : player.m_20183_().m_123343_() >> 4;

        long now = System.currentTimeMillis();
        List<Long> due = new ArrayList<>();
        for (Map.Entry<Long, Pending> e : pending.entrySet()) {
            if (e.getValue().due <= now) {
                due.add(e.getKey());
            }
        }
        // Nearest chunks first.
        if (due.size() > 1) {
            int px = playerChunkX;
            int pz = playerChunkZ;
            due.sort(Comparator.comparingLong(k -> {
                // Decoding takes x from the high 32 bits and z from the low 32; the cast to int
                // restores a negative z. Deltas are long, so the squared sum cannot overflow.
                long dx = (int) (k >> 32) - px, dz = (int) (long) k - pz;
                return dx * dx + dz * dz;
            }));
        }
        // Large bursts get a bigger budget and a longer deadline; while the queue is long, the
        // loading indicator stays up.
        boolean burst = due.size() > 160;
        // Refreshed every tick while the backlog lasts, so the indicator stays up for 1.5 s after
        // it drains.
        if (due.size() > SNAPSHOTS_PER_TICK || pending.size() > 40) {
            DioramaLevel.loadingUntil = now + 1500;
        }
        // Time limits are 6 ms for a burst and 1.5 ms otherwise.
        long deadline = System.nanoTime() + (burst ? 6_000_000L : 1_500_000L);
        int budget = burst ? 160 : SNAPSHOTS_PER_TICK * 3;
        for (Long boxed : due) {
            // Stop when the budget is spent, or when past the deadline once a minimum is done. The
            // normal budget of 36 may break only below 34, so after 3 captures; a burst of 160
            // after 11. A slow tick still makes progress.
            if (budget <= 0 || (System.nanoTime() > deadline && budget < (burst ? 150 : SNAPSHOTS_PER_TICK * 3 - 2))) {
                break;
            }
            // The due list is a snapshot of keys. Removing first means a reschedule inside this
            // loop creates a fresh entry rather than editing this one.
            Pending p = pending.remove(boxed);
            if (p == null) continue;
            long key = boxed;
            int cx = (int) (key >> 32), cz = (int) key;
            // Peek only: chunks still loading return null and get retried.
            LevelChunk chunk = level.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false);
            if (chunk != null && !chunk.m_6430_()) {
                // Change boxes only apply to columns the map already has; new columns are
                // captured whole.
                boolean known = map.realChunk(cx, cz) != null;
                try {
                    ChunkSnapshot snap = ChunkSnapshot.take(chunk, level);
                    map.put(snap, known ? p.box : null, playerChunkX, playerChunkZ);
                    if (topMap != null) {
                        topMap.chunkChanged(snap, known ? p.box : null, playerChunkX, playerChunkZ);
                    }
                } catch (Throwable t) { // a failed capture must not kill the tick; retry later
                    if (snapshotFailures++ < 5) {
                        RaffmansMap.LOG.warn("Karte: Chunk {} {} konnte nicht aufgenommen werden: {}", cx, cz, t.toString());
                    }
                    // A failed capture is retried as a whole column after 1 s, with no retry
                    // limit. Only the first five failures of a session are logged.
                    schedule(cx, cz, 1000, null);
                }
                budget--;
            } else if (p.tries < 12) {
                p.tries++;
                p.due = now + 50;
                pending.put(boxed, p);
            }
        }
        if (player != null) {
            updateUnderground(player);
        }
    }

    private void updateUnderground(LocalPlayer player) {
        if (level.m_6042_().f_63856_()) {
            underground = true;
            return;
        }
        // Underground when the sky is not visible from the eyes and sky light is low.
        BlockPos eye = BlockPos.m_274446_(player.m_146892_());
        int sky = level.m_45517_(LightLayer.SKY, eye);
        boolean covered = !level.m_45527_(eye);
        // Hysteresis: enter below sky light 5, leave at 10 or more.
        if (underground) {
            // Between the two thresholds the state is kept: covered with sky light 7 stays as it
            // was, so the flag does not flicker.
            underground = covered && sky < 10;
        } else {
            underground = covered && sky < 5;
        }
    }

    public DioramaLevel map() {
        return map;
    }

    public boolean isUnderground() {
        // Never underground in dimensions with a ceiling.
        return underground && !level.m_6042_().f_63856_();
    }

    /** Cave layer for a feet height, in steps of 4 blocks. */
    public static int caveLayerFor(double feetY) {
        // floorDiv rounds down, so a sum of -1 lands on layer -4, not 0; a sum of 68 gives 68.
        return Math.floorDiv(Mth.m_14107_(feetY) + 5, 4) * 4;
    }
}
