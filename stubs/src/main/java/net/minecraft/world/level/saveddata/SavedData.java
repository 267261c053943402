// Stand-in for Minecraft's SavedData: world data written to an NBT file when marked dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { dirty = true; }

    /** Writes the data as {"data": ...} to a compressed file if it is dirty. */
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
            dirty = false;
        } catch (Exception e) {
            System.err.println("Could not save data " + file + ": " + e);
        }
    }
}
