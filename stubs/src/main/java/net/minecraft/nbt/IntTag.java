// Stand-in for Minecraft's IntTag: an immutable int NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Unlike Minecraft's IntTag, this stub has no equals, so equal values compare unequal.
 */
public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    public static IntTag m_128679_(int value) {
        return new IntTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public String m_7916_() {
        return String.valueOf(value);
    }
}
