/*
 * Keeps a player's data apart from any team: name, bonus claim count, last-seen time, territories
 * seen, named claim presets with the one new claims use, cape and enter-message settings, and a
 * personal trust set. newClaimSettings resolves the default preset name through preset() and falls
 * back to ClaimPreset.defaults. save and load round-trip every field through one NBT compound,
 * writing UUID sets as lists of compounds with a single "u" entry.
 */
package com.evsania.detailedmap.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Persistent per-player data that outlives a team membership. */
public class PlayerProfile {

    public static final int MAX_PRESETS = 12;

    public final UUID id;
    public String name;
    public int bonusClaims;
    /**
     * Set to the current time at construction; load overwrites it only when the tag has
     * "lastSeen".
     */
    public long lastSeen = System.currentTimeMillis();
    public final Set<UUID> seenTerritories = new HashSet<>();
    public final List<ClaimPreset> presets = new ArrayList<>();
    /** Preset applied to newly claimed chunks; empty = built-in defaults. */
    public String defaultPreset = "";
    public boolean wearCape = true;
    public String enterMessage = "";
    /** People this player trusts on ALL their claims. */
    public final Set<UUID> trusted = new LinkedHashSet<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Nullable
    public ClaimPreset preset(String name) {
        // Matching ignores case, so of two presets differing only in case the earlier one in the
        // list wins.
        for (ClaimPreset p : presets) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Settings for a fresh claim: the default preset if it exists, else built-in defaults. */
    public ClaimPreset newClaimSettings() {
        // An empty name skips the lookup, and a name with no matching preset also falls back to
        // the defaults; a found preset is the stored object itself, so changing it changes the
        // profile.
        ClaimPreset p = defaultPreset.isEmpty() ? null : preset(defaultPreset);
        return p != null ? p : ClaimPreset.defaults();
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("name", name);
        t.m_128405_("bonus", bonusClaims);
        t.m_128356_("lastSeen", lastSeen);
        ListTag seen = new ListTag();
        for (UUID u : seenTerritories) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("u", u);
            seen.add(c);
        }
        t.m_128365_("seen", seen);
        ListTag pl = new ListTag();
        for (ClaimPreset p : presets) pl.add(p.save());
        t.m_128365_("presets", pl);
        t.m_128359_("defaultPreset", defaultPreset);
        t.m_128379_("wearCape", wearCape);
        t.m_128359_("enterMsg", enterMessage);
        ListTag tr = new ListTag();
        for (UUID u : trusted) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("u", u);
            tr.add(c);
        }
        t.m_128365_("trusted", tr);
        return t;
    }

    public static PlayerProfile load(CompoundTag t) {
        PlayerProfile p = new PlayerProfile(t.m_128342_("id"), t.m_128461_("name"));
        p.bonusClaims = t.m_128451_("bonus");
        if (t.m_128441_("lastSeen")) p.lastSeen = t.m_128454_("lastSeen");
        for (Tag tag : t.m_128437_("seen", 10)) p.seenTerritories.add(((CompoundTag) tag).m_128342_("u"));
        for (Tag tag : t.m_128437_("presets", 10)) p.presets.add(ClaimPreset.load((CompoundTag) tag));
        p.defaultPreset = t.m_128461_("defaultPreset");
        // A missing key gives true, matching the field's initial value; otherwise the stored flag
        // is used.
        p.wearCape = !t.m_128441_("wearCape") || t.m_128471_("wearCape");
        p.enterMessage = t.m_128461_("enterMsg");
        // Reading into the LinkedHashSet restores the saved order and drops duplicate ids.
        for (Tag tag : t.m_128437_("trusted", 10)) p.trusted.add(((CompoundTag) tag).m_128342_("u"));
        return p;
    }
}
