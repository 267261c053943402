// Stand-in for Minecraft's IdMapper: numbers objects in the order they are added.
package net.minecraft.core;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An id is the object's list position, and one never added gives -1.
 */
public class IdMapper<T> implements Iterable<T> {
    private final List<T> byId = new ArrayList<>();
    private final Reference2IntOpenHashMap<T> ids = new Reference2IntOpenHashMap<>();

    public IdMapper() { ids.defaultReturnValue(-1); }

    public void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    public int m_7447_(T value) { return ids.getInt(value); }

    public int m_13562_() { return byId.size(); }

    @Override
    public Iterator<T> iterator() { return byId.iterator(); }
}
