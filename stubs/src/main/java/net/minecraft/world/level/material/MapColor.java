// Stand-in for Minecraft's MapColor: the colour a block shows on maps.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0);
    public static final MapColor f_283824_ = new MapColor(0x7DB03A);
    public static final MapColor f_283915_ = new MapColor(0x1E7A1E);
    public static final MapColor STONE = new MapColor(0x747474);
    public static final MapColor DIRT = new MapColor(0x94704E);
    public static final MapColor SAND = new MapColor(0xF0E2A0);
    public static final MapColor WOOD = new MapColor(0x8C7350);
    public static final MapColor WATER = new MapColor(0x3F5FE0);
    public static final MapColor FIRE = new MapColor(0xE03A10);
    public static final MapColor SNOW = new MapColor(0xFAFAFA);
    public static final MapColor ICE = new MapColor(0x9EB4F0);
    public static final MapColor METAL = new MapColor(0xA5A5A5);
    public static final MapColor NETHER = new MapColor(0x6E1A16);
    public static final MapColor PINK = new MapColor(0xE88AA8);
    public static final MapColor BLACK = new MapColor(0x161620);

    /** RGB colour. */
    public final int f_283871_;

    private MapColor(int rgb) { this.f_283871_ = rgb; }
}
