package com.evsania.detailedmap.client.diorama;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Per-column grass / foliage / water tints for a chunk. With biome blending
 * enabled, instead of sampling {@code BiomeColors} for all 256 columns, it
 * samples a coarse 5x5 grid (every 4 blocks, up to the next chunk's edge) and
 * bilinearly interpolates to the full 16x16.
 */
public final class BiomeTints {
    /** Maximum number of cached chunks; the least recently used are evicted first. */
    private static final int MAX = 2048;

    private static final Long2ObjectLinkedOpenHashMap<Entry> CACHE = new Long2ObjectLinkedOpenHashMap<>();

    // Fallback tints used when the biome color lookup fails.
    private static final int GRASS = 0x7CBD6B;
    private static final int FOLIAGE = 0x59AE30;
    private static final int WATER = 0x3F76E4;

    private BiomeTints() {}

    /** idx = z * 16 + x, each a 0x00RRGGBB value. */
    public static final class Entry {
        /** Weak ref used to check that a cached entry still belongs to the same chunk instance. */
        final WeakReference<LevelChunk> chunk;
        public final int[] grass = new int[256];
        public final int[] foliage = new int[256];
        public final int[] water = new int[256];

        Entry(LevelChunk chunk) {
            this.chunk = new WeakReference<>(chunk);
        }
    }

    public static Entry of(LevelChunk chunk, ClientLevel level) {
        long id = chunk.m_7697_().m_45588_();
        Entry e = CACHE.getAndMoveToLast(id);
        // Identity check against the weak reference: a reloaded chunk with the same id, or a
        // collected one, gets recomputed.
        if (e != null && e.chunk.get() == chunk) return e;
        e = compute(chunk, level);
        CACHE.putAndMoveToLast(id, e);
        while (CACHE.size() > MAX) CACHE.removeFirst();
        return e;
    }

    private static Entry compute(LevelChunk chunk, ClientLevel level) {
        Entry entry = new Entry(chunk);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int worldX = chunk.m_7697_().f_45578_ << 4;
        int worldZ = chunk.m_7697_().f_45579_ << 4;
        int radius = Minecraft.m_91087_().f_91066_.m_232121_().m_231551_();
        // Blend=0: sample every column directly.
        if (radius <= 0) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int idx = (z << 4) | x;
                    int topY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                    sample(level, m.m_122178_(worldX + x, topY, worldZ + z), entry.grass, entry.foliage, entry.water, idx);
                }
            }
            return entry;
        }
        // 5x5 corner grid (i, j in 0..4): sample[j*5+i] at world offset (i*4, j*4), height from column (min(15,i*4), min(15,j*4)).
        int[] sg = new int[25], sf = new int[25], sw = new int[25];
        for (int j = 0; j < 5; j++) {
            for (int i = 0; i < 5; i++) {
                int sx = Math.min(15, i * 4);
                int sz = Math.min(15, j * 4);
                int topY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, sx, sz);
                // Columns 0 to 16 are sampled so the last cell blends toward the next chunk, but
                // the height must come from this chunk, so it is clamped to 15; for i=4, tints are
                // taken at offset 16 with the height of column 15.
                sample(level, m.m_122178_(worldX + i * 4, topY, worldZ + j * 4), sg, sf, sw, j * 5 + i);
            }
        }
        // Bilinearly interpolate each column from the four surrounding corner samples.
        for (int z = 0; z < 16; z++) {
            int j = z >> 2;
            // Fractions are only 0, 0.25, 0.5 or 0.75; the next cell's corner covers 1. For
            // example, x=6 gives i=1 and fx=0.5, halfway between offsets 4 and 8.
            float fz = (z & 3) / 4f;
            for (int x = 0; x < 16; x++) {
                int i = x >> 2;
                float fx = (x & 3) / 4f;
                // i and j stay within 0..3, so a+6 is at most 24, inside the 25 samples.
                int a = j * 5 + i;
                int idx = (z << 4) | x;
                entry.grass[idx] = lerp(sg[a], sg[a + 1], sg[a + 5], sg[a + 6], fx, fz);
                entry.foliage[idx] = lerp(sf[a], sf[a + 1], sf[a + 5], sf[a + 6], fx, fz);
                entry.water[idx] = lerp(sw[a], sw[a + 1], sw[a + 5], sw[a + 6], fx, fz);
            }
        }
        return entry;
    }

    private static void sample(ClientLevel level, BlockPos p, int[] grass, int[] foliage, int[] water, int idx) {
        try {
            // The mask drops the top byte so stored values stay 0x00RRGGBB.
            grass[idx] = BiomeColors.m_108793_(level, p) & 0xFFFFFF;
            foliage[idx] = BiomeColors.m_108804_(level, p) & 0xFFFFFF;
            water[idx] = BiomeColors.m_108811_(level, p) & 0xFFFFFF;
        } catch (Throwable t) {
            // Lookup failed: use the fixed fallback tints.
            grass[idx] = GRASS; foliage[idx] = FOLIAGE; water[idx] = WATER;
        }
    }

    private static int lerp(int c00, int c10, int c01, int c11, float fx, float fz) {
        int r = channel(c00 >> 16, c10 >> 16, c01 >> 16, c11 >> 16, fx, fz);
        int g = channel(c00 >> 8, c10 >> 8, c01 >> 8, c11 >> 8, fx, fz);
        int b = channel(c00, c10, c01, c11, fx, fz);
        return (r << 16) | (g << 8) | b;
    }

    private static int channel(int c00, int c10, int c01, int c11, float fx, float fz) {
        float x0 = (c00 & 0xFF) + ((c10 & 0xFF) - (c00 & 0xFF)) * fx;
        float x1 = (c01 & 0xFF) + ((c11 & 0xFF) - (c01 & 0xFF)) * fx;
        // The result is a weighted average of four bytes, so it stays within 0..255 and cannot
        // spill into the neighbouring channel.
        return Math.round(x0 + (x1 - x0) * fz);
    }

    public static void clear() {
        CACHE.clear();
    }
}
