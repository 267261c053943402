// Stand-in for Minecraft's IntArrayTag: an NBT array of ints (also the stored form of a UUID).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Unlike Minecraft's IntArrayTag, this stub has no equals, so equal arrays give unequal tags.
 */
public class IntArrayTag implements Tag {
    final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    @Override
    public byte m_7060_() {
        return 11;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (int v : values) out.writeInt(v);
    }

    @Override
    public Tag m_6426_() {
        return new IntArrayTag(values.clone());
    }

    @Override
    public String m_7916_() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) sb.append(i > 0 ? "," : "").append(values[i]);
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
