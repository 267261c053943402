// Stand-in for Minecraft's NbtUtils: reads a UUID stored as a four-int array tag.
package net.minecraft.nbt;

import java.util.UUID;

public class NbtUtils {
    /** The UUID in tag; throws IllegalArgumentException unless tag is an int array of length 4. */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.values.length != 4)
            throw new IllegalArgumentException("Expected a UUID as an int array of length 4, found " + tag);
        int[] v = a.values;
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
}
