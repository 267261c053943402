// Stand-in for Minecraft's BlockPos: an integer block position, packable into a long like the game's.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps x, y and z in its own fields instead of extending Vec3i; MutableBlockPos changes them in
 * place, and m_7949_ copies one out.
 */
public class BlockPos {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    // Packed layout: x in the top 26 bits, then z in 26 bits, y in the low 12 bits.
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    public static BlockPos m_274446_(Vec3 v) {
        return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> (64 - XZ_BITS)), (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)),
                (int) (packed << XZ_BITS >> (64 - XZ_BITS)));
    }

    public long m_121878_() {
        return (x & XZ_MASK) << (64 - XZ_BITS) | (z & XZ_MASK) << Y_BITS | y & Y_MASK;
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

    public BlockPos m_121945_(Direction d) {
        return new BlockPos(x + d.x, y + d.y, z + d.z);
    }

    public BlockPos m_7494_() {
        return new BlockPos(x, y + 1, z);
    }

    /** This position as an unchanging value (a copy for a mutable one). */
    public BlockPos m_7949_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Matches only other BlockPos values, whereas the game's Vec3i equality accepts any Vec3i.
        return o instanceof BlockPos p && x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos m_122159_(BlockPos pos, Direction d) {
            return m_122178_(pos.x + d.x, pos.y + d.y, pos.z + d.z);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
