/*
 * Runs a GameHost and checks, through MapCache, TerrainRequests, DioramaSession, TileStore and
 * BlockLooks, that terrain built with fill commands reaches the map. It covers heights and colours
 * per column, region files written and read back after a restart, and terrain requests to the
 * server sent a few regions at a time. It also covers diorama tiles baked to files and rebaked
 * after a change, and the block colour tables. Most checks poll with tick commands until a value
 * appears, with a loop limit so a test ends instead of hanging.
 */
package com.evsania.detailedmap.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsania.detailedmap.GameHost;
import com.evsania.detailedmap.client.diorama.BlockLooks;
import com.evsania.detailedmap.client.diorama.DioramaSession;
import com.evsania.detailedmap.client.diorama.MapTile;
import com.evsania.detailedmap.client.diorama.Projection;
import com.evsania.detailedmap.client.diorama.TileKey;
import com.evsania.detailedmap.client.diorama.TileStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** From the host: map regions, terrain requests, diorama tiles and block colours. */
class MapDataTest {
    private static final String OW = "minecraft:overworld";
    @TempDir Path dir;

    private Path mapDir() {
        // Per-world, per-dimension folder; terrain regions and diorama tiles are written below it.
        return dir.resolve("raffmansmap/sp_world/minecraft_overworld");
    }

    /** Clicks the open screen's button with this text, where `screen` shows it. */
    private static void click(GameHost h, String text) {
        // Finds the widget with exactly this text in the screen dump and clicks half-way across
        // and down its x, y, w and h.
        Matcher m = Pattern.compile("widget \\w+ \"" + text + "\" x=(\\d+) y=(\\d+) w=(\\d+) h=(\\d+)").matcher(h.run("screen"));
        assertTrue(m.find(), text);
        h.run("click " + (Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2) + " "
                + (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2));
    }

    @Test
    void regionsFollowChunksChangesAndCavesAndLoadAfterARestart() {
        MapCache c = MapCache.INSTANCE;
        try (GameHost h = new GameHost(dir)) {
            // Builds a stone block topped at -52 around 8, 8 and a slab at -56 over -20 to -10;
            // visiting x 130 captures chunk 8 before the return.
            h.run("fill 4 -60 4 12 -52 12 stone", "fill -20 -56 -20 -10 -56 -10 stone",
                    "tp 130 -60 0", "tick 20", "tp 0 -60 0", "tick 20");
            // The second argument 0 is the layer read here; the Caves view below fills layer 1.
            assertEquals(-52, c.heightAt(OW, 0, 8, 8));
            assertEquals(-56, c.heightAt(OW, 0, -15, -15));
            int stone = c.colorAt(OW, 0, 8, 8);
            // No block hook without the mixin: the periodic re-sampling catches the change.
            h.run("fill 4 -52 4 12 -52 12 sand", "tick 70");
            assertNotEquals(stone, c.colorAt(OW, 0, 8, 8));
            h.run("key key.raffmansmap.map");
            click(h, "Caves");
            h.run("tick 80");
            assertEquals(-61, c.heightAt(OW, 1, -15, -15)); // the floor under the roof
        }
        // Region names follow chunk >> 4: block 8 is chunk 0, giving r.0.0, and block -15 is chunk
        // -1, giving r.-1.-1.
        assertTrue(Files.exists(mapDir().resolve("terrain_v2/r.0.0.dat")));
        assertTrue(Files.exists(mapDir().resolve("terrain_v2/r.-1.-1.dat")));
        try (GameHost h = new GameHost(dir)) {
            // Chunk 8 is not loaded in this session: its column comes from the region file.
            for (int i = 0; i < 100 && c.heightAt(OW, 0, 130, 0) == -32768; i++) h.run("tick 1 10");
            assertEquals(-61, c.heightAt(OW, 0, 130, 0));
        }
    }

    @Test
    void chunksATeammateExploredAreAskedForAndFilled() {
        try (GameHost h = new GameHost(dir)) {
            h.run("/rmap team create Red", "login Bob 2000 0", "tick 20", "/rmap team invite Bob");
            // Bob is in no team yet, so his chunk at 2000 is still unknown, reported as colour 0.
            assertEquals(0, MapCache.INSTANCE.colorAt(OW, 0, 2000, 0));
            h.run("as Bob /rmap team accept Red", "tick 60");
            assertNotEquals(0, MapCache.INSTANCE.colorAt(OW, 0, 2000, 0));
        }
        // Block 2000 is chunk 125, and 125 >> 4 = 7.
        assertTrue(Files.exists(mapDir().resolve("terrain_v2/r.7.0.dat")));
    }

    @Test
    void terrainRequestsAskEachUnknownChunkOnceAndFourRegionsAPass() {
        try (GameHost h = new GameHost(dir)) {
            h.run("tick 40");
            Minecraft mc = Minecraft.m_91087_();
            ClientPacketListener old = mc.m_91403_();
            Connection link = old.m_104910_();
            List<Runnable> sent = new ArrayList<>();
            // Wraps the link so each outgoing packet Runnable is recorded in sent before being
            // handed on to the old link's receiver.
            mc.setConnection(new ClientPacketListener(new Connection(r -> {
                sent.add(r);
                link.receiver().execute(r);
            }, NetworkRegistry.CHANNELS, link.sender()), old::m_246623_, old::m_246175_));
            long[] far = new long[6];
            // Chunks 100, 116 … 180 fall in six regions, 100 >> 4 = 6 up to 180 >> 4 = 11; at four
            // a pass, the first pass sends one request and the second sends one more.
            for (int i = 0; i < 6; i++) far[i] = ChunkPos.m_45589_(100 + 16 * i, 0);
            TerrainRequests.explored(OW, far);
            h.run("tick 5");
            assertEquals(1, sent.size());
            h.run("tick 5");
            assertEquals(2, sent.size());
            // Asked already, loaded on the client, or known: nothing more goes out.
            TerrainRequests.explored(OW, far);
            TerrainRequests.explored(OW, new long[]{ChunkPos.m_45589_(0, 0), ChunkPos.m_45589_(5, 5)});
            h.run("tick 20");
            assertEquals(2, sent.size());
            // Puts the original listener back before the host closes.
            mc.setConnection(old);
        }
    }

    private static boolean shown(TileKey key) {
        // mapFor may be null before a diorama session exists; peek is used to check the tile, so a
        // null tile simply counts as not shown.
        MapTile tile = DioramaSession.mapFor(OW) == null ? null : DioramaSession.mapFor(OW).peek(key);
        return tile != null && tile.texture() != null;
    }

    @Test
    void dioramaTilesBakeToFilesWithOverviewsAndRebakeAfterAChange() {
        Path tiles = mapDir().resolve("diorama/surface-50-default");
        TileKey key = new TileKey(TileKey.SURFACE, 0, 0);
        // Pixel indices with 512 pixels per row: the row comes from Projection.v for the height
        // scaled by 4; hill is height -51 at column 34 and grass is -60 at column 400.
        int hill = (int) (Projection.v(false, -51, 8.5) * 4) * 512 + 34;
        int grass = (int) (Projection.v(false, -60, 8.5) * 4) * 512 + 400;
        try (GameHost h = new GameHost(dir)) {
            h.run("fill 4 -60 4 12 -52 12 stone", "key key.raffmansmap.map");
            for (int i = 0; i < 300 && !shown(key); i++) h.run("tick 1 50");
        }
        assertTrue(Files.exists(tiles.resolve("lod5/0_0.omt")));
        // Read in a fresh host-free TileStore, so the tile is known to be on disk.
        int[] before = new TileStore(tiles).read(key);
        assertNotNull(before);
        assertNotEquals(before[grass], before[hill]);
        int[] after = before;
        try (GameHost h = new GameHost(dir)) {
            h.run("key key.raffmansmap.map", "tick 20", "fill 4 -52 4 12 -52 12 sand", "tick 200");
            // Rebaked from the re-captured chunks, then written a few seconds later.
            for (int i = 0; i < 300 && after[hill] == before[hill]; i++) {
                h.run("tick 1 50");
                after = new TileStore(tiles).read(key);
            }
        }
        assertNotEquals(before[hill], after[hill]);
        // The grass pixel is unchanged, so only the changed ground looks different.
        assertEquals(before[grass], after[grass]);
    }

    private static int id(String block) {
        return Block.f_49791_.m_7447_(Blocks.parse(block));
    }

    @Test
    void blockColoursFallBackToMapColoursWithBiomeTints() {
        try (GameHost h = new GameHost(dir)) {
            // A 3 × 3 water pool at -61, read below as column 5, 5 and compared with the field at
            // 20, 20.
            h.run("fill 4 -61 4 6 -61 6 water", "tick 20");
            for (int i = 0; i < 100 && BlockLooks.get() == null; i++) h.run("tick 1 10");
            BlockLooks looks = BlockLooks.get();
            assertNotNull(looks);
            int stone = id("stone"), water = id("water");
            // Blank models: the map colour stands in for the textures.
            assertEquals(MapColor.STONE.f_283871_, looks.top[stone]);
            assertEquals(MapColor.STONE.f_283871_, looks.sideColor(stone, 0x123456));
            assertEquals(BlockLooks.SOLID, looks.kind[stone]);
            assertEquals(BlockLooks.AIR, looks.kind[id("air")]);
            assertEquals(BlockLooks.PLANT, looks.kind[id("tall_grass")]);
            assertEquals(BlockLooks.LAVA, looks.kind[id("lava")]);
            assertEquals(BlockLooks.TINT_GRASS, looks.tint[id("grass_block")]);
            assertEquals(15, looks.emission[id("glowstone")]);
            // Water is wholly tinted by the biome, and every water state looks the same.
            assertEquals(BlockLooks.TINT_WATER, looks.tint[water]);
            int w = MapColor.WATER.f_283871_;
            // Tinting scales each channel of the water map colour by 0x80 / 255 and rounds; a
            // channel of 255, for example, becomes 128.
            assertEquals(Math.round((w >> 16 & 255) * 0x80 / 255f) << 16 | Math.round((w >> 8 & 255) * 0x80 / 255f) << 8
                    | Math.round((w & 255) * 0x80 / 255f), looks.topColor(water, 0x808080));
            assertTrue(looks.sameLook(water, id("water[level=1]")));
            assertFalse(looks.sameLook(stone, id("sand")));
            assertEquals(0x8442C6, looks.topColor(looks.pseudo(0xFF8040C0), 0));
            int pool = MapCache.INSTANCE.colorAt(OW, 0, 5, 5), field = MapCache.INSTANCE.colorAt(OW, 0, 20, 20);
            // The pool reads bluer than red and the field greener than blue, so both biome tints
            // reach MapCache.
            assertTrue((pool & 255) > (pool >> 16 & 255) && (field >> 8 & 255) > (field & 255), pool + " " + field);
        }
    }
}
