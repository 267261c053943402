// Stand-in for Minecraft's ChunkPos: a chunk column position, packed into a long as x (low) and z (high) halves.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static long m_45589_(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    public static int m_45592_(long packed) {
        return (int) packed;
    }

    public static int m_45602_(long packed) {
        return (int) (packed >>> 32);
    }

    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    public int m_45604_() {
        return f_45578_ << 4;
    }

    public int m_45605_() {
        return f_45579_ << 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && f_45578_ == c.f_45578_ && f_45579_ == c.f_45579_;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long, not the mixed value that Minecraft's ChunkPos computes from x
        // and z, so iteration order in hash collections differs from the game's.
        return Long.hashCode(m_45588_());
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
