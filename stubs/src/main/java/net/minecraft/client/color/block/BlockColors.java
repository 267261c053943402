// Stand-in for Minecraft's BlockColors: the biome tint of tinted blocks.
package net.minecraft.client.color.block;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private static final Set<Block> GRASS = Set.of(Blocks.f_50440_, Blocks.f_50034_, Blocks.f_50359_, Blocks.f_50035_,
            Blocks.f_50360_, Blocks.f_50231_, Blocks.f_50130_, Blocks.f_271445_);
    private static final Set<Block> FOLIAGE = Set.of(Blocks.f_50050_, Blocks.f_50053_, Blocks.f_50054_, Blocks.f_50055_,
            Blocks.f_220838_, Blocks.f_50191_);
    private static final Set<Block> WATER = Set.of(Blocks.f_49990_, Blocks.f_50628_, Blocks.f_152476_);

    /** The tint (RGB) of a block at a position, or -1 for an untinted block or without a position. */
    public int m_92577_(BlockState state, @Nullable Level level, @Nullable BlockPos pos, int tintIndex) {
        Block b = state.m_60734_();
        if (level == null || pos == null) return -1;
        if (GRASS.contains(b)) return BiomeColors.m_108793_(level, pos);
        if (FOLIAGE.contains(b)) return BiomeColors.m_108804_(level, pos);
        return WATER.contains(b) ? BiomeColors.m_108811_(level, pos) : -1;
    }
}
