// Stand-in for Forge's ModList: which mods are loaded (only those the host constructed).
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "forge"));

    public static ModList get() { return INSTANCE; }

    public void add(String modId) { loaded.add(modId); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
