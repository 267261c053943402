// Stand-in for Minecraft's ByteTag: an immutable byte NBT value, also used for booleans.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Type 1; m_128266_ makes a new tag on every call, where the game reuses cached ones.
 */
public class ByteTag extends NumericTag {
    public static final ByteTag f_128256_ = new ByteTag((byte) 0);
    public static final ByteTag f_128257_ = new ByteTag((byte) 1);
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag m_128266_(byte value) {
        return new ByteTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public String m_7916_() {
        return value + "b";
    }
}
