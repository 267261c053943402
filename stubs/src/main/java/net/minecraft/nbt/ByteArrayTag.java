// Stand-in for Minecraft's ByteArrayTag: an NBT array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Type 7, written as the length and then the bytes, and printed like [B;1B,2B].
 */
public class ByteArrayTag implements Tag {
    final byte[] values;

    public ByteArrayTag(byte[] values) {
        this.values = values;
    }

    @Override
    public byte m_7060_() {
        return 7;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(values.length);
        out.write(values);
    }

    @Override
    public Tag m_6426_() {
        return new ByteArrayTag(values.clone());
    }

    @Override
    public String m_7916_() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < values.length; i++) sb.append(i > 0 ? "," : "").append(values[i]).append('B');
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
