// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, kept in <dir>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dir;

    public DimensionDataStorage(File dir) { this.dir = dir; }

    /** The cached data, else the data read from its file, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File file = new File(dir, name + ".dat");
            if (file.exists()) {
                try {
                    data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
                } catch (Exception e) {
                    System.err.println("Could not load data " + file + ": " + e);
                }
            }
            if (data == null) data = create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty entry. */
    public void m_78151_() {
        cache.forEach((name, data) -> data.m_77757_(new File(dir, name + ".dat")));
    }
}
