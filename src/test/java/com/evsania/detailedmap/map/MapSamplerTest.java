/*
 * Builds a few blocks in a hosted world and samples overworld chunk 0, 0 in surface and cave mode
 * and nether chunk 0, 0 in ceiling mode. It checks the height and colour recorded per column,
 * where column (a, b) is stored at index a * 16 + b. It also checks which mode each dimension
 * gets.
 */
package com.evsania.detailedmap.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.evsania.detailedmap.GameHost;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MapSampler: one colour and height per column of a chunk, by surface, cave slice or ceiling. */
class MapSamplerTest {
    @TempDir Path dir;

    @Test
    void surfaceCaveAndCeilingColumns() {
        try (GameHost h = new GameHost(dir)) {
            // The scene is a stone pillar at column 2, 2 rising to -55, water at 3, 3, snow at 4,
            // 4, and a 3 by 3 stone roof at y -55 over columns 8 to 10.
            h.run("fill 2 -60 2 2 -55 2 stone", "setblock 3 -60 3 water", "setblock 4 -60 4 snow",
                    "fill 8 -55 8 10 -55 10 stone");
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            // Chunk 0, 0 is loaded at full generation status so that the placed blocks are
            // present.
            LevelChunk chunk = (LevelChunk) s.m_129783_().m_7726_().m_7587_(0, 0, ChunkStatus.f_62326_, true);
            int[] colors = new int[256];
            short[] heights = new short[256];
            MapSampler.sample(chunk, MapSampler.MODE_SURFACE, 0, null, colors, heights);
            // The pillar's top block at -55 becomes that column's height.
            assertEquals(-55, heights[2 * 16 + 2]);
            // Column 0, 0 is untouched, so its height is the ground at -61.
            assertEquals(-61, heights[0]);
            // The water column reports the water block itself at -60, not the ground beneath it.
            assertEquals(-60, heights[3 * 16 + 3]);
            assertNotEquals(colors[0], colors[2 * 16 + 2]);
            assertNotEquals(colors[0], colors[3 * 16 + 3]);
            // Snow maps to one exact colour.
            assertEquals(0xFFF8FBFF, colors[4 * 16 + 4]);

            // Under the stone roof at y -55 the cave slice sees the grass floor at -61.
            MapSampler.sample(chunk, MapSampler.MODE_CAVE, -57, null, colors, heights);
            // Column 9, 9 is the middle of the roof.
            assertEquals(-61, heights[9 * 16 + 9]);

            ServerLevel nether = s.m_129880_(Level.f_46429_);
            // The nether is sampled from below its ceiling, while the overworld is sampled from
            // its surface.
            assertEquals(MapSampler.MODE_CEILING, MapSampler.modeFor(nether));
            assertEquals(MapSampler.MODE_SURFACE, MapSampler.modeFor(s.m_129783_()));
            MapSampler.sample((LevelChunk) nether.m_7726_().m_7587_(0, 0, ChunkStatus.f_62326_, true), MapSampler.MODE_CEILING, 0, null, colors, heights);
            // Below the bedrock ceiling the first floor is the lava sea.
            assertEquals(31, heights[0]);
        }
    }
}
