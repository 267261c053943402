/*
 * Records, for each dimension name, which chunks are explored and the index of the explorer who
 * first reached each one, with explorer UUIDs and display names kept in two parallel lists. add
 * and mergeFrom never overwrite an existing chunk entry, so the first recorded explorer wins.
 * mergeFrom remaps the other set's indices through explorerIndex before copying, and copy is built
 * on it. save and load write the explorer lists plus, per dimension, parallel arrays of chunk keys
 * and explorer indices.
 */
package com.evsania.detailedmap.data;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Explored chunks grouped per dimension. Each chunk records which explorer first saw it.
 */
public class ExploreSet {

    /**
     * Maps made by dim() report -1 for absent chunks; a stored -1 means a chunk with no known
     * explorer.
     */
    public final Map<String, Long2IntOpenHashMap> dims = new HashMap<>(); // dim -> chunk -> explorer index
    /**
     * explorers and names share indices: position i in both is the same explorer, and chunk values
     * point into them.
     */
    public final List<UUID> explorers = new ArrayList<>();
    public final List<String> names = new ArrayList<>();

    /** {@code viewShape} selects the "viewed tiles" shape instead of the circle with +r slack. */
    public static boolean inRadius(int dx, int dz, int r, boolean viewShape) {
        // Circle with slack: r=2 gives a limit of 6, so offset (2,1) with 5 is inside and (2,2)
        // with 8 is outside.
        if (!viewShape) return dx * dx + dz * dz <= r * r + r;
        // Each offset is first moved one step toward zero, then compared strictly against r
        // squared in long arithmetic; with r=2, (2,2) becomes (1,1), 2<4, inside, while (3,2)
        // becomes (2,1), 5<4 fails, outside.
        long i = Math.max(0, Math.abs(dx) - 1);
        long j = Math.max(0, Math.abs(dz) - 1);
        long far = Math.max(i, j), near = Math.min(i, j);
        return near * near + far * far < (long) r * r;
    }

    public int explorerIndex(UUID id, String name) {
        // Linear search by UUID; on a hit, a non-empty name replaces the stored one, while null or
        // empty keeps it.
        int i = explorers.indexOf(id);
        if (i >= 0) {
            if (name != null && !name.isEmpty()) names.set(i, name);
            return i;
        }
        explorers.add(id);
        // A new explorer gets "?" only for a null name, and its index is the new list size minus
        // one.
        names.add(name == null ? "?" : name);
        return explorers.size() - 1;
    }

    public Long2IntOpenHashMap dim(String dim) {
        return dims.computeIfAbsent(dim, k -> {
            Long2IntOpenHashMap m = new Long2IntOpenHashMap();
            m.defaultReturnValue(-1);
            return m;
        });
    }

    /** @return true if newly added */
    public boolean add(String dim, long chunk, int explorer) {
        Long2IntOpenHashMap m = dim(dim);
        // Checking first keeps the explorer who saw the chunk earliest; a repeat add returns false
        // and changes nothing.
        if (m.containsKey(chunk)) return false;
        m.put(chunk, explorer);
        return true;
    }

    public boolean contains(String dim, long chunk) {
        Long2IntOpenHashMap m = dims.get(dim);
        return m != null && m.containsKey(chunk);
    }

    /** Union {@code other} in, preserving the original explorer of any chunk seen first. */
    public void mergeFrom(ExploreSet other) {
        // remap[i] is this set's index for the other set's explorer i; explorerIndex adds unknown
        // explorers and may refresh names along the way.
        int[] remap = new int[other.explorers.size()];
        for (int i = 0; i < remap.length; i++) remap[i] = explorerIndex(other.explorers.get(i), other.names.get(i));
        other.dims.forEach((dim, m) -> {
            Long2IntOpenHashMap mine = dim(dim);
            for (Long2IntMap.Entry e : m.long2IntEntrySet()) {
                int idx = e.getIntValue();
                // Indices outside the other set's list, such as -1, stay -1, and putIfAbsent keeps
                // any explorer already recorded here.
                mine.putIfAbsent(e.getLongKey(), (idx >= 0 && idx < remap.length) ? remap[idx] : -1);
            }
        });
    }

    public ExploreSet copy() {
        ExploreSet c = new ExploreSet();
        // Merging into an empty set adds explorers in order, so indices match the source as long
        // as no UUID appears twice in it.
        c.mergeFrom(this);
        return c;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag ex = new ListTag();
        for (int i = 0; i < explorers.size(); i++) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("u", explorers.get(i));
            e.m_128359_("n", names.get(i));
            ex.add(e);
        }
        t.m_128365_("explorers", ex);

        CompoundTag d = new CompoundTag();
        dims.forEach((dim, m) -> {
            // Keys and values are filled in the same iteration order, so position i in both arrays
            // describes one chunk.
            long[] keys = new long[m.size()];
            int[] vals = new int[m.size()];
            int i = 0;
            for (Long2IntMap.Entry e : m.long2IntEntrySet()) {
                keys[i] = e.getLongKey();
                vals[i] = e.getIntValue();
                i++;
            }
            CompoundTag dt = new CompoundTag();
            dt.m_128388_("c", keys);
            dt.m_128385_("e", vals);
            d.m_128365_(dim, dt);
        });
        t.m_128365_("dims", d);
        return t;
    }

    public static ExploreSet load(CompoundTag t) {
        ExploreSet s = new ExploreSet();
        // Type id 10 selects compound entries in the list.
        for (Tag tag : t.m_128437_("explorers", 10)) {
            CompoundTag e = (CompoundTag) tag;
            s.explorers.add(e.m_128342_("u"));
            s.names.add(e.m_128461_("n"));
        }
        CompoundTag d = t.m_128469_("dims");
        for (String dim : d.m_128431_()) {
            CompoundTag dt = d.m_128469_(dim);
            long[] keys = dt.m_128467_("c");
            int[] vals = dt.m_128465_("e");
            Long2IntOpenHashMap m = s.dim(dim);
            // If the value array is shorter than the key array, chunks without a value get -1.
            for (int i = 0; i < keys.length; i++) m.put(keys[i], i < vals.length ? vals[i] : -1);
        }
        return s;
    }
}
