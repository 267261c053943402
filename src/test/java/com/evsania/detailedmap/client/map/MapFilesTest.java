/*
 * Tests the client-side map storage: MapRegion's save and read round trip, its merge of loaded
 * data, and its refusal of broken files; TileStore's tile files and the coarser overview tiles it
 * builds from them; and MapCache's ranking of chunks. In MapCache, chunks the player sampled
 * outrank server-sent ones, and the least recently used regions are evicted. Each test works
 * inside its own JUnit temporary folder, so files written early in a test are read back later in
 * the same test and vanish afterwards.
 */
package com.evsania.detailedmap.client.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsania.detailedmap.client.diorama.TileBaker;
import com.evsania.detailedmap.client.diorama.TileImage;
import com.evsania.detailedmap.client.diorama.TileKey;
import com.evsania.detailedmap.client.diorama.TileStore;
import com.evsania.detailedmap.map.MapSampler;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The files and caches under the map: region files, diorama tile files, the region cache. */
class MapFilesTest {
    /**
     * JUnit injects a fresh empty folder for each test method.
     */
    @TempDir Path dir;

    /**
     * Returns n copies of v; 256 fills one 16 by 16 chunk of columns, 512 * 512 fills one tile.
     */
    private static int[] ints(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    /**
     * One height per column of a 16 by 16 chunk, all equal.
     */
    private static short[] heights(int v) {
        short[] a = new short[256];
        Arrays.fill(a, (short) v);
        return a;
    }

    @Test
    void regionFilesRoundTripReadTheOlderLayoutAndRefuseBrokenOnes() throws Exception {
        MapRegion r = new MapRegion(0, 0);
        // Chunk 2, 3 gets explicit sides; chunk 0, 0 gets null sides, so its sides must come from
        // somewhere other than the caller.
        r.setChunk(2, 3, ints(256, 0xFF336699), heights(70), ints(256, 0xFF112233));
        r.setChunk(0, 0, ints(256, 0xFF445566), heights(12), null);
        Path file = dir.resolve("r.0.0.dat");
        r.save(file);
        // A successful save clears the flag that marks the region as needing one.
        assertFalse(r.dirtySave);
        MapRegion.Loaded l = MapRegion.read(file);
        assertNotNull(l);
        // Comparing all four arrays shows the file keeps known flags, colours, heights and sides
        // exactly.
        assertArrayEquals(r.known, l.known);
        assertArrayEquals(r.colors, l.colors);
        assertArrayEquals(r.heights, l.heights);
        assertArrayEquals(r.sides, l.sides);
        // A chunk set in memory while the file loaded keeps its newer data.
        MapRegion m = new MapRegion(0, 0);
        m.setChunk(2, 3, ints(256, 0xFF00FF00), heights(80), null);
        // Chunk 2, 3 already holds data in m, so the merge must keep it and fill only chunk 0, 0
        // from the file. Block 32, 48 is the first block of chunk 2, 3 (2 * 16, 3 * 16).
        m.mergeLoaded(l);
        assertEquals(0xFF00FF00, m.color(32, 48));
        assertEquals(12, m.height(0, 0));
        // Chunk 0, 0 was set with null sides, and its side is expected to equal the side guessed
        // from its colour.
        assertEquals(MapSampler.guessSide(0xFF445566), m.side(0, 0));

        Path old = dir.resolve("r.1.0.dat");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(old)))) {
            out.writeInt(0x52414D31); // RAM1: colours and heights only
            // One known flag per chunk of the 16 by 16 chunk region; only the first chunk is
            // marked known.
            for (int i = 0; i < 256; i++) out.writeBoolean(i == 0);
            // 65536 = 256 * 256 blocks in a region; the first 16 entries hold the grey colour,
            // which block 5, 0 falls within.
            for (int i = 0; i < 65536; i++) out.writeInt(i < 16 ? 0xFF808080 : 0);
            // Entries after the first 16 hold the smallest short value.
            for (int i = 0; i < 65536; i++) out.writeShort(i < 16 ? 64 : -32768);
        }
        MapRegion v1 = new MapRegion(1, 0);
        v1.mergeLoaded(MapRegion.read(old));
        assertTrue(v1.isKnown(0, 0));
        assertEquals(64, v1.height(5, 0));
        // The older layout stores no sides, so the merge derives them from the colour.
        assertEquals(MapSampler.guessSide(0xFF808080), v1.side(5, 0));

        byte[] whole = Files.readAllBytes(file);
        // A file cut to half its length, a three-byte file and a missing file must each make read
        // return null rather than throw.
        Files.write(old, Arrays.copyOf(whole, whole.length / 2));
        assertNull(MapRegion.read(old));
        Files.write(old, new byte[]{1, 2, 3});
        assertNull(MapRegion.read(old));
        assertNull(MapRegion.read(dir.resolve("r.9.9.dat")));
    }

    @Test
    void tileStoreKeepsBakesPatchesAndBuildsOverviews() {
        Path folder = dir.resolve("tiles");
        TileStore store = new TileStore(folder);
        TileKey k = new TileKey(TileKey.SURFACE, 0, 0);
        int red = 0xFF0000FF, green = 0xFF00FF00;
        // Tile 1, 0 is baked all zero, which counts as nothing known, so no file should be written
        // for it.
        store.baked(TileBaker.image(k, ints(512 * 512, red)));
        store.baked(TileBaker.image(new TileKey(TileKey.SURFACE, 1, 0), new int[512 * 512])); // nothing known
        assertEquals(red, store.read(k)[1000]);
        int[] block = ints(32 * 32, green);
        // A 32 by 32 patch at block position 1, 2 covers tile columns 32 to 63 and rows 64 to 95
        // (1 * 32 and 2 * 32).
        store.baked(TileImage.partial(k, List.of(new TileImage.Patch(1, 2, new int[][]{block}))));
        // Closing with true writes the tiles to disk, named by tile x and z.
        store.close(true);
        assertTrue(Files.exists(folder.resolve("0_0.omt")));
        assertFalse(Files.exists(folder.resolve("1_0.omt")));

        TileStore again = new TileStore(folder);
        int[] back = again.read(k);
        assertEquals(red, back[0]);
        // Row 64, column 32 is the patch's first pixel; column 64 on the same row lies just past
        // it and stays red.
        assertEquals(green, back[64 * 512 + 32]);
        assertEquals(red, back[64 * 512 + 64]);
        // The parent tile covers four child tiles at half scale. Child 0, 0 fills its top-left 256
        // by 256 quarter, so the patch's first pixel moves to row 32, column 16.
        int[] lod1 = again.read(k.parent());
        assertEquals(red, lod1[0]);
        assertEquals(green, lod1[32 * 512 + 16]);
        // Index 300 is row 0, column 300, in the top-right quarter that child tile 1, 0 would
        // fill.
        assertEquals(0, lod1[300]); // the quadrant of the tile that has no file
        // A tile several levels up is still expected to yield an image rather than null.
        assertNotNull(again.read(new TileKey(TileKey.SURFACE, 0, 0, 5)));
        again.close(true);
    }

    @Test
    void closingAStoreLetsAReadThatIsDueFinish() throws Exception {
        TileStore store = new TileStore(dir.resolve("tiles"));
        TileKey k = new TileKey(TileKey.SURFACE, 0, 0);
        store.baked(TileBaker.image(k, ints(512 * 512, 0xFF0000FF)));
        // Waiting on the backlog future ensures the bake is merged before the lock is taken below.
        store.readBacklog(null, true, 0, 0).join(); // the writer has merged the bake; it is not on disk yet
        Thread reader = new Thread(() -> store.read(k.parent()));
        // As a daemon thread, a reader that never finishes cannot keep the test JVM alive.
        reader.setDaemon(true);
        // While the test holds the store's lock, the final flush waits at its start and the read
        // waits inside, holding the store's io, which the flush needs for the overviews.
        synchronized (store) {
            store.close(false);
            reader.start();
            while (reader.getState() != Thread.State.BLOCKED) Thread.onSpinWait();
        }
        // The bounded join turns a deadlock into a failing assertion instead of a hung test.
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    void cacheLetsServerDataOnlyFillGapsAndEvictsTheLeastUsedRegions() throws Exception {
        Minecraft mc = new Minecraft(dir.toFile());
        MapCache c = MapCache.INSTANCE;
        c.open(dir);
        List<String> heard = new ArrayList<>();
        // The listener records the dimension and chunk coordinates it is told about.
        MapCache.serverListener = (d, x, z) -> heard.add(d + " " + x + "," + z);
        int mine = 0xFF112233, server = 0xFF445566;
        c.putChunk("t:a", 0, ChunkPos.m_45589_(1, 1), ints(256, mine), heights(64), false);
        // Chunk 1, 1 already holds the player's own colours, so this server copy must not replace
        // them.
        c.putChunk("t:a", 0, ChunkPos.m_45589_(1, 1), ints(256, server), heights(64), true);
        c.putChunk("t:a", 0, ChunkPos.m_45589_(2, 1), ints(256, server), heights(64), true);
        c.putChunk("t:a", 1, ChunkPos.m_45589_(3, 1), ints(256, server), heights(64), true);
        assertEquals(mine, c.colorAt("t:a", 0, 16, 16));
        assertEquals(server, c.colorAt("t:a", 0, 32, 16));
        // Only server data that filled an empty chunk at layer 0 is reported: the chunk at layer 1
        // is not heard, and the refused copy is not either.
        assertEquals(List.of("t:a 2,1"), heard);
        // The player's own data does replace server data already stored.
        c.putChunk("t:a", 0, ChunkPos.m_45589_(2, 1), ints(256, mine), heights(64), false);
        assertEquals(mine, c.colorAt("t:a", 0, 32, 16));
        MapCache.serverListener = null;

        int over = 11;
        // Regions 0 to maxRegions + 8 of t:b plus the two t:a regions make maxRegions + 11 loaded
        // regions. Chunk x i * 16 lands in region i because a region spans 16 chunks.
        for (int i = 0; i < MapCache.maxRegions() + over - 2; i++) {
            c.putChunk("t:b", 0, ChunkPos.m_45589_(i * 16, 0), ints(256, mine + i), heights(64), false);
            // Giving region i a lastUsed of i makes regions 0 to 10 the least recently used.
            c.peekLoaded("t:b", 0, i, 0).lastUsed = i; // older first
        }
        // The tick is expected to drop the 11 least used regions, bringing the count back to
        // maxRegions.
        c.tick();
        for (int i = 0; i < over; i++) assertNull(c.peekLoaded("t:b", 0, i, 0), "region " + i);
        assertNotNull(c.peekLoaded("t:b", 0, over, 0));
        assertNotNull(c.peekLoaded("t:a", 1, 0, 0));
        c.close();
        // Region 0 was evicted, yet its file exists under a folder named from the dimension with
        // the colon replaced by an underscore.
        assertTrue(Files.exists(dir.resolve("t_b/terrain_v2/r.0.0.dat")));

        c.open(dir);
        // peek returns the region at once and fills it in the background while loading is true.
        MapRegion back = c.peek("t:b", 0, 0, 0);
        // Up to 200 rounds of 5 ms give the load about a second, running queued client tasks each
        // round so that the loaded data can be applied.
        for (int i = 0; i < 200 && back.loading; i++) {
            Thread.sleep(5);
            mc.runTasks();
        }
        assertEquals(mine, back.color(0, 0));
        c.close();
    }
}
