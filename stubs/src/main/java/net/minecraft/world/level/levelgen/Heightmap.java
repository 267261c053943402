// Stand-in for Minecraft's Heightmap: the kinds of per-column heights a chunk keeps.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        /** Any block that is not air. */
        WORLD_SURFACE,
        /** Blocks that stop movement, and fluids. */
        MOTION_BLOCKING;

        /** Whether a block of this state counts for this height. */
        public boolean counts(BlockState state) {
            return this == WORLD_SURFACE ? !state.m_60795_() : state.m_280555_() || !state.m_60819_().m_76178_();
        }
    }
}
