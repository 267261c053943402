// Stand-in for Minecraft's Tag: one NBT value that knows its type id, binary form, copy and text.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** NBT type id (1 byte ... 12 long array). */
    byte m_7060_();

    /** Writes the payload (without id or name) in the game's binary NBT format. */
    void m_6434_(DataOutput out) throws IOException;

    Tag m_6426_();

    String m_7916_();
}
