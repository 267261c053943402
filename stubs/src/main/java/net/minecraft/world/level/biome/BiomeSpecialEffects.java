// Stand-in for Minecraft's BiomeSpecialEffects: a biome's grass, foliage and water colours.
package net.minecraft.world.level.biome;

public class BiomeSpecialEffects {
    private final int grass, foliage, water;

    BiomeSpecialEffects(int grass, int foliage, int water) {
        this.grass = grass;
        this.foliage = foliage;
        this.water = water;
    }

    public int grassColor() { return grass; }

    public int foliageColor() { return foliage; }

    public int m_47972_() { return water; }
}
