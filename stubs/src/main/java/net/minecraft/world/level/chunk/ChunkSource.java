// Stand-in for Minecraft's ChunkSource: a level's chunks, made on first use, and which are loaded.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final LongOpenHashSet loaded = new LongOpenHashSet();

    public ChunkSource(Level level) { this.level = level; }

    /** The chunk if it is loaded; with load true (the host's way to load chunks) it is loaded first. */
    @Nullable
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.m_45589_(x, z);
        if (!loaded.contains(key)) {
            if (!load) return null;
            loaded.add(key);
        }
        return chunk(x, z);
    }

    @Nullable
    public LevelChunk m_62227_(int x, int z, boolean load) { return m_7587_(x, z, ChunkStatus.f_62326_, load); }

    /** The chunk whether loaded or not; generated on first use. */
    public LevelChunk chunk(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) chunks.put(key, chunk = new LevelChunk(level, new ChunkPos(x, z)));
        return chunk;
    }
}
