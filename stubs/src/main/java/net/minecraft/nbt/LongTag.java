// Stand-in for Minecraft's LongTag: an immutable long NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Unlike Minecraft's LongTag, this stub has no equals, so equal values compare unequal.
 */
public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static LongTag m_128882_(long value) {
        return new LongTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public String m_7916_() {
        return value + "L";
    }
}
