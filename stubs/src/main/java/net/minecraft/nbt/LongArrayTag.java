// Stand-in for Minecraft's LongArrayTag: an NBT array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Unlike Minecraft's LongArrayTag, this stub has no equals, so equal arrays give unequal tags.
 */
public class LongArrayTag implements Tag {
    final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    @Override
    public byte m_7060_() {
        return 12;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) out.writeLong(v);
    }

    @Override
    public Tag m_6426_() {
        return new LongArrayTag(values.clone());
    }

    @Override
    public String m_7916_() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) sb.append(i > 0 ? "," : "").append(values[i]).append('L');
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
