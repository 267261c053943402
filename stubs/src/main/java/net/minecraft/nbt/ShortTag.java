// Stand-in for Minecraft's ShortTag: an immutable short NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Unlike Minecraft's ShortTag, this stub has no equals, so equal values compare unequal.
 */
public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    public static ShortTag m_129258_(short value) {
        return new ShortTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 2;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public String m_7916_() {
        return value + "s";
    }
}
