// Stand-in for Minecraft's PalettedContainer: 16x16x16 values stored as a palette plus indices.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.IdMapper;

public class PalettedContainer<T> {
    private final IdMapper<T> ids;
    private final List<T> palette;
    /** Palette index per cell (y << 8 | z << 4 | x); null while the palette holds one value. */
    private short[] data;

    public PalettedContainer(IdMapper<T> ids, T value) {
        this.ids = ids;
        this.palette = new ArrayList<>(List.of(value));
    }

    private PalettedContainer(PalettedContainer<T> from) {
        this.ids = from.ids;
        this.palette = new ArrayList<>(from.palette);
        this.data = from.data == null ? null : from.data.clone();
    }

    public T m_63087_(int x, int y, int z) {
        return palette.get(data == null ? 0 : data[y << 8 | z << 4 | x]);
    }

    /** Sets one cell and returns the value it had. */
    public T set(int x, int y, int z, T value) {
        T old = m_63087_(x, y, z);
        if (old == value) return old;
        int index = palette.indexOf(value);
        if (index < 0) {
            index = palette.size();
            palette.add(value);
        }
        if (data == null) data = new short[4096];
        data[y << 8 | z << 4 | x] = (short) index;
        return old;
    }

    /** Bytes this container takes on the network: a single value is a few bytes, indices 2 KiB or more. */
    public int m_63137_() {
        int bits = palette.size() == 1 ? 0 : Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        int longs = bits == 0 ? 0 : (4096 + 64 / bits - 1) / (64 / bits);
        int size = 1 + varIntSize(longs) + longs * 8 + (bits == 0 ? 0 : varIntSize(palette.size()));
        for (T value : palette) size += varIntSize(ids.m_7447_(value));
        return size;
    }

    private static int varIntSize(int value) { return 1 + (31 - Integer.numberOfLeadingZeros(value | 1)) / 7; }

    public PalettedContainer<T> m_199931_() { return new PalettedContainer<>(this); }
}
