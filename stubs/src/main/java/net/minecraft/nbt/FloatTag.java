// Stand-in for Minecraft's FloatTag: an immutable float NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Type 5; zero gets a new tag, not the game's shared one.
 */
public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public String m_7916_() {
        return value + "f";
    }
}
