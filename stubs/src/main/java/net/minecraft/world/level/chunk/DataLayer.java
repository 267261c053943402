// Stand-in for Minecraft's DataLayer: light levels 0-15 of one 16x16x16 section.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] data;

    public DataLayer() { this(new byte[4096]); }

    private DataLayer(byte[] data) { this.data = data; }

    public int m_62560_(int x, int y, int z) { return data[y << 8 | z << 4 | x]; }

    public void set(int x, int y, int z, int value) { data[y << 8 | z << 4 | x] = (byte) value; }

    public DataLayer m_62569_() { return new DataLayer(data.clone()); }
}
