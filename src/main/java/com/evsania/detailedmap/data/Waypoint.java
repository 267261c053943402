/*
 * Describes one map waypoint (position, dimension, icon, colour, sharing and creator) and converts
 * it to and from a CompoundTag; copy reuses that round trip.
 */
package com.evsania.detailedmap.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class Waypoint {
    /**
     * A fresh random id stays in place when a loaded tag carries no id.
     */
    public UUID id = UUID.randomUUID();
    public String name = "Waypoint";
    public int x, y, z;
    public String dim = "minecraft:overworld";
    public WaypointIcon icon = WaypointIcon.GENERIC;
    /** ARGB; alpha forced to 0xFF on load. */
    public int color = WaypointIcon.GENERIC.defaultColor;
    public boolean shared;
    public String creator = "";

    /** Runtime-only flag. Never persisted. */
    public transient boolean external;

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("name", name);
        t.m_128405_("x", x);
        t.m_128405_("y", y);
        t.m_128405_("z", z);
        t.m_128359_("dim", dim);
        t.m_128359_("icon", icon.name());
        t.m_128405_("color", color);
        t.m_128379_("shared", shared);
        t.m_128359_("creator", creator);
        return t;
    }

    public static Waypoint load(CompoundTag t) {
        Waypoint w = new Waypoint();
        if (t.m_128403_("id")) {
            w.id = t.m_128342_("id");
        }
        w.name = t.m_128461_("name");
        // names are cut off at 32 characters
        if (w.name.length() > 32) {
            w.name = w.name.substring(0, 32);
        }
        w.x = t.m_128451_("x");
        w.y = t.m_128451_("y");
        w.z = t.m_128451_("z");
        w.dim = t.m_128461_("dim");
        // Unknown icon names become GENERIC.
        w.icon = WaypointIcon.byName(t.m_128461_("icon"));
        // Forces alpha like the Team constructor, so a stored colour without it loads opaque.
        w.color = t.m_128451_("color") | 0xFF000000;
        w.shared = t.m_128471_("shared");
        w.creator = t.m_128461_("creator");
        return w;
    }

    /** Independent copy, for editing a value without mutating a shared original. */
    public Waypoint copy() {
        // The copy has the same id, a name cut to 32 characters, an opaque colour, and external
        // reset to false because save does not write it.
        return load(save());
    }
}
