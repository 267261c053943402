/*
 * Holds one team's state and turns it into a CompoundTag and back. That state covers ranked
 * members, diplomacy sets, per-rank permissions, default claim flags, waypoints, emblem and cape
 * pixels, texts and stance. load rebuilds a Team through the constructor, so the colour alpha and
 * the default permissions are set first and the stored values then overlay them. Every UUID set
 * uses one encoding, a list of compounds each holding the id under "u", through uuidList and
 * readUuids.
 */
package com.evsania.detailedmap.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public class Team {
    public final UUID id;
    public String name;
    /** ARGB, alpha forced to 0xFF. */
    public int color;

    /**
     * Insertion order matters because leader() falls back to the first entry, and save and load
     * write and reread entries in this order, so it survives a round trip.
     */
    public final LinkedHashMap<UUID, Rank> members = new LinkedHashMap<>();
    public final Set<UUID> allies = new HashSet<>();
    /** Pending ally requests. */
    public final Set<UUID> allyRequests = new HashSet<>();
    /** Outstanding invitations not yet accepted. */
    public final Set<UUID> invites = new HashSet<>();

    /** Per-rank permissions. LEADER always has everything; stored entries for it are not loaded. */
    public final EnumMap<Rank, EnumSet<TeamPerm>> perms = new EnumMap<>(Rank.class);

    public int defaultAllyFlags = ClaimFlag.DEFAULT_ALLY;
    public int defaultOtherFlags = ClaimFlag.DEFAULT_OTHER;

    public final List<Waypoint> waypoints = new ArrayList<>();

    /**
     * A stored logo or cape is kept on load only if its length is exactly LOGO_W*LOGO_H = 256 or
     * CAPE_W*CAPE_H = 160; any other array leaves the field null.
     */
    public static final int LOGO_W = 16;
    public static final int LOGO_H = 16;
    public static final int CAPE_W = 10;
    public static final int CAPE_H = 16;
    /** 16x16 ARGB emblem, or null if none is set. */
    @Nullable public int[] logo;
    /** 10x16 ARGB cape banner, or null if none is set. */
    @Nullable public int[] cape;

    /** Empty = no message. */
    public String enterMessage = "";

    public String description = "";

    public boolean open;

    public final Set<UUID> enemies = new HashSet<>();
    /** Pending peace requests. */
    public final Set<UUID> peaceRequests = new HashSet<>();
    /** Pending join requests, in arrival order. */
    public final Set<UUID> joinRequests = new LinkedHashSet<>();
    public final Set<UUID> trusted = new LinkedHashSet<>();

    public TeamStance stance = TeamStance.NEUTRAL;
    /** When the stance was last changed. */
    public long stanceChangedAt;

    public Team(UUID id, String name, int color) {
        this.id = id;
        this.name = name;
        // OR-ing in the alpha byte makes the colour opaque whatever is passed, e.g. 0x336699
        // becomes 0xFF336699; load goes through here too.
        this.color = color | 0xFF000000;
        // Every rank gets its own default set, so has() can read perms without a null check as
        // long as no entry is removed.
        for (Rank r : Rank.values()) {
            perms.put(r, TeamPerm.defaults(r));
        }
    }

    /**
     * Returns the first LEADER in insertion order. With no leader it returns the first member
     * added, and null only for an empty team. E.g. {A:MEMBER, B:LEADER} gives B, and {A:MEMBER,
     * C:OFFICER} gives A.
     */
    public UUID leader() {
        for (Map.Entry<UUID, Rank> e : members.entrySet()) {
            if (e.getValue() == Rank.LEADER) {
                return e.getKey();
            }
        }
        return members.isEmpty() ? null : members.keySet().iterator().next();
    }

    public Rank rankOf(UUID player) {
        return members.get(player);
    }

    /**
     * Non-members get false and LEADER gets true for every permission, whatever perms holds; other
     * ranks are checked against their set.
     */
    public boolean has(UUID player, TeamPerm perm) {
        Rank r = members.get(player);
        if (r == null) {
            return false;
        }
        if (r == Rank.LEADER) {
            return true;
        }
        return perms.get(r).contains(perm);
    }

    /**
     * Ranks, permissions and the stance are stored by constant name, so renaming a constant
     * affects reading older data.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("name", name);
        t.m_128405_("color", color);

        ListTag mem = new ListTag();
        members.forEach((u, r) -> {
            CompoundTag m = new CompoundTag();
            m.m_128362_("u", u);
            m.m_128359_("r", r.name());
            mem.add(m);
        });
        t.m_128365_("members", mem);

        t.m_128365_("allies", uuidList(allies));
        t.m_128365_("allyRequests", uuidList(allyRequests));
        t.m_128365_("invites", uuidList(invites));

        CompoundTag p = new CompoundTag();
        // The LEADER entry is written too, but load skips it.
        perms.forEach((r, set) -> {
            ListTag l = new ListTag();
            for (TeamPerm tp : set) {
                l.add(StringTag.m_129297_(tp.name()));
            }
            p.m_128365_(r.name(), l);
        });
        t.m_128365_("perms", p);

        t.m_128405_("allyFlags", defaultAllyFlags);
        t.m_128405_("otherFlags", defaultOtherFlags);

        ListTag wps = new ListTag();
        for (Waypoint w : waypoints) {
            wps.add(w.save());
        }
        t.m_128365_("waypoints", wps);

        if (logo != null) {
            t.m_128385_("logo", logo);
        }
        if (cape != null) {
            t.m_128385_("cape", cape);
        }
        t.m_128359_("enterMsg", enterMessage);
        t.m_128359_("desc", description);
        t.m_128379_("open", open);
        t.m_128365_("enemies", uuidList(enemies));
        t.m_128365_("peaceRequests", uuidList(peaceRequests));
        t.m_128365_("joinRequests", uuidList(joinRequests));
        t.m_128365_("trusted", uuidList(trusted));
        t.m_128359_("stance", stance.name());
        t.m_128356_("stanceAt", stanceChangedAt);
        return t;
    }

    public static Team load(CompoundTag t) {
        // Going through the constructor forces the alpha and seeds the default permissions before
        // the saved values replace them.
        Team team = new Team(t.m_128342_("id"), t.m_128461_("name"), t.m_128451_("color"));
        for (Tag tag : t.m_128437_("members", 10)) {
            CompoundTag m = (CompoundTag) tag;
            team.members.put(m.m_128342_("u"), Rank.byName(m.m_128461_("r")));
        }
        readUuids(t.m_128437_("allies", 10), team.allies);
        readUuids(t.m_128437_("allyRequests", 10), team.allyRequests);
        readUuids(t.m_128437_("invites", 10), team.invites);

        CompoundTag p = t.m_128469_("perms");
        for (Rank r : Rank.values()) {
            // Ranks missing from the saved perms keep their defaults, and LEADER always keeps the
            // full set.
            if (r == Rank.LEADER || !p.m_128441_(r.name())) {
                continue;
            }
            EnumSet<TeamPerm> set = EnumSet.noneOf(TeamPerm.class);
            for (Tag s : p.m_128437_(r.name(), 8)) {
                // Unknown permission names give null and are dropped, so a grant for a removed
                // constant is lost.
                TeamPerm tp = TeamPerm.byName(s.m_7916_());
                if (tp != null) {
                    set.add(tp);
                }
            }
            team.perms.put(r, set);
        }

        // A missing allyFlags key falls back to ClaimFlag.DEFAULT_ALLY.
        team.defaultAllyFlags = t.m_128441_("allyFlags")
                ? t.m_128451_("allyFlags") : ClaimFlag.DEFAULT_ALLY;
        team.defaultOtherFlags = t.m_128451_("otherFlags");

        for (Tag w : t.m_128437_("waypoints", 10)) {
            team.waypoints.add(Waypoint.load((CompoundTag) w));
        }
        int[] lg = t.m_128465_("logo");
        if (lg.length == LOGO_W * LOGO_H) {
            team.logo = lg;
        }
        int[] cp = t.m_128465_("cape");
        if (cp.length == CAPE_W * CAPE_H) {
            team.cape = cp;
        }
        team.enterMessage = t.m_128461_("enterMsg");
        team.description = t.m_128461_("desc");
        team.open = t.m_128471_("open");
        readUuids(t.m_128437_("enemies", 10), team.enemies);
        readUuids(t.m_128437_("peaceRequests", 10), team.peaceRequests);
        readUuids(t.m_128437_("joinRequests", 10), team.joinRequests);
        readUuids(t.m_128437_("trusted", 10), team.trusted);
        // Unrecognised stance names become NEUTRAL.
        team.stance = TeamStance.byName(t.m_128461_("stance"));
        team.stanceChangedAt = t.m_128454_("stanceAt");
        return team;
    }

    /**
     * Wraps each UUID in its own compound under "u" in iteration order, so the LinkedHashSet
     * fields keep their order.
     */
    private static ListTag uuidList(Set<UUID> set) {
        ListTag l = new ListTag();
        for (UUID u : set) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("u", u);
            l.add(c);
        }
        return l;
    }

    /**
     * Adds to the given set rather than replacing it, and a repeated UUID ends up once.
     */
    private static void readUuids(ListTag l, Set<UUID> out) {
        for (Tag tag : l) {
            out.add(((CompoundTag) tag).m_128342_("u"));
        }
    }
}
