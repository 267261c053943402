// Stand-in for Minecraft's LevelChunkSection: the block states of a 16x16x16 part of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_());
    private int nonAir;
    /** Number of light-emitting blocks, so light need only look at sections that have some. */
    private int emitters;

    public boolean m_188008_() { return nonAir == 0; }

    public PalettedContainer<BlockState> m_63019_() { return states; }

    public BlockState get(int x, int y, int z) { return states.m_63087_(x, y, z); }

    /** Sets a state (local coordinates) and returns the old one. */
    public BlockState set(int x, int y, int z, BlockState state) {
        BlockState old = states.set(x, y, z, state);
        nonAir += (state.m_60795_() ? 0 : 1) - (old.m_60795_() ? 0 : 1);
        emitters += (state.m_60734_().light > 0 ? 1 : 0) - (old.m_60734_().light > 0 ? 1 : 0);
        return old;
    }

    public boolean hasEmitters() { return emitters > 0; }
}
