// Stand-in for Minecraft's LevelChunk: a 16-wide column of sections with heightmaps and block entities.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds every section at construction by asking the level's generator for each position, then
 * fills every heightmap by scanning each column down from the top. The game instead loads or
 * generates chunks through its chunk system.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final int minY;
    private final LevelChunkSection[] sections;
    /** Per heightmap type, per column (z << 4 | x): one above the highest counting block. */
    private final int[][] heights = new int[Heightmap.Types.values().length][256];
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();

    /** Makes the chunk from the level's flat generator. */
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.minY = level.m_141937_();
        this.sections = new LevelChunkSection[(level.m_151558_() - minY) >> 4];
        int bx = pos.m_45604_(), bz = pos.m_45605_();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i] = new LevelChunkSection();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = level.generated(bx + x, minY + (i << 4) + y, bz + z);
                        if (!state.m_60795_()) section.set(x, y, z, state);
                    }
                }
            }
        }
        for (Heightmap.Types type : Heightmap.Types.values()) {
            for (int c = 0; c < 256; c++) heights[type.ordinal()][c] = scan(type, c & 15, c >> 4, level.m_151558_() - 1);
        }
    }

    private int scan(Heightmap.Types type, int x, int z, int fromY) {
        for (int y = fromY; y >= minY; y--) {
            if (type.counts(get(x, y, z))) return y + 1;
        }
        return minY;
    }

    /** The state at local x, z and world y; air outside the build height. */
    public BlockState get(int x, int y, int z) {
        int i = (y - minY) >> 4;
        return i < 0 || i >= sections.length ? Blocks.f_50016_.m_49966_() : sections[i].get(x, y & 15, z);
    }

    public Level m_62953_() { return level; }

    @Override
    public ChunkPos m_7697_() { return pos; }

    public LevelChunkSection[] m_7103_() { return sections; }

    public int m_141937_() { return minY; }

    public int m_151560_() { return minY >> 4; }

    /** False: every chunk of the stand-in holds real blocks. */
    public boolean m_6430_() { return false; }

    public int m_5885_(Heightmap.Types type, int x, int z) { return heights[type.ordinal()][(z & 15) << 4 | (x & 15)]; }

    @Override
    public BlockState m_8055_(BlockPos p) { return get(p.m_123341_() & 15, p.m_123342_(), p.m_123343_() & 15); }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos p) { return blockEntities.get(p.m_121878_()); }

    /** Sets a state, keeping heightmaps and block entities current; returns the old state, or
     *  null when nothing changed. */
    @Nullable
    public BlockState m_6978_(BlockPos p, BlockState state, boolean moved) {
        // The moved flag is ignored here, while the game passes it on to the old and new blocks'
        // removal and placement hooks, and this stub calls neither hook.
        int x = p.m_123341_() & 15, y = p.m_123342_(), z = p.m_123343_() & 15;
        int i = (y - minY) >> 4;
        if (i < 0 || i >= sections.length) return null;
        BlockState old = sections[i].set(x, y & 15, z, state);
        if (old == state) return null;
        for (Heightmap.Types type : Heightmap.Types.values()) {
            int[] h = heights[type.ordinal()];
            int c = z << 4 | x;
            if (y >= h[c] && type.counts(state)) h[c] = y + 1;
            else if (y == h[c] - 1 && !type.counts(state)) h[c] = scan(type, x, z, y - 1);
        }
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(p.m_121878_());
            BlockEntity be = state.m_60734_().newBlockEntity();
            if (be != null) blockEntities.put(p.m_121878_(), be);
        }
        return old;
    }
}
