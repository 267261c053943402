// Stand-in for Minecraft's BiomeColors: grass, foliage and water tint of the biome at a position.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

public class BiomeColors {
    private static BiomeSpecialEffects at(Level level, BlockPos pos) { return level.m_204166_(pos).m_203334_().m_47557_(); }

    public static int m_108793_(Level level, BlockPos pos) { return at(level, pos).grassColor(); }

    public static int m_108804_(Level level, BlockPos pos) { return at(level, pos).foliageColor(); }

    public static int m_108811_(Level level, BlockPos pos) { return at(level, pos).m_47972_(); }
}
