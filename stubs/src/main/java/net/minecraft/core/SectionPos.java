// Stand-in for Minecraft's SectionPos: the position of a 16x16x16 chunk section in section coordinates.
package net.minecraft.core;

public class SectionPos {
    private final int x, y, z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos m_123173_(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }
}
