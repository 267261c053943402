// Stand-in for Minecraft's Biome: a biome with its colours.
package net.minecraft.world.level.biome;

public class Biome {
    private final BiomeSpecialEffects effects;

    public Biome(int grass, int foliage, int water) { effects = new BiomeSpecialEffects(grass, foliage, water); }

    public BiomeSpecialEffects m_47557_() { return effects; }
}
