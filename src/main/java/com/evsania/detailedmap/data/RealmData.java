/*
 * Holds server-wide state as one saved-data entry: teams, each player's team, player profiles,
 * per-dimension chunk claims, explored chunks per player or team, and import bookkeeping. Lookups
 * go from a player to a team id through playerTeam, then to a Team through teams. Access checks
 * combine claim ownership, shared team membership, and trust sets from the owner's profile or
 * team. save writes each section under its own key, and load rebuilds playerTeam from team member
 * lists instead of reading it back.
 */
package com.evsania.detailedmap.data;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide world data: teams, players, territories and discoveries. */
public class RealmData extends SavedData {

    /**
     * Key under which get fetches or creates this data.
     */
    public static final String NAME = "raffmansmap";
    /** Sentinel owner of server land. */
    public static final UUID SERVER = new UUID(0L, 1L);

    /**
     * Insertion order is kept, so teamByName finds the earliest matching team and save writes
     * teams in a stable order.
     */
    public final Map<UUID, Team> teams = new LinkedHashMap<>();
    /**
     * Player id to team id; it is not saved, so it must agree with each Team's members, from which
     * load rebuilds it.
     */
    public final Map<UUID, UUID> playerTeam = new HashMap<>();
    public final Map<UUID, PlayerProfile> profiles = new HashMap<>();
    /** dim -> chunk long -> claim */
    public final Map<String, Long2ObjectOpenHashMap<Claim>> claims = new HashMap<>();
    /** explorer (player uuid or team uuid) -> explored chunks */
    public final Map<UUID, ExploreSet> explored = new HashMap<>();
    // Import state.
    public final Map<String, Long> importStamps = new HashMap<>();
    public final Map<String, LongOpenHashSet> importedChunks = new HashMap<>();
    public final Set<String> importedTeams = new HashSet<>();

    public static RealmData get(MinecraftServer server) {
        // load is used when saved data exists and the no-argument constructor otherwise.
        return server.m_129783_().m_8895_().m_164861_(RealmData::load, RealmData::new, NAME);
    }

    @Nullable
    public Team teamOf(UUID player) {
        // Null when the player has no team or the stored team id is missing from teams.
        UUID t = playerTeam.get(player);
        return t == null ? null : teams.get(t);
    }

    /** The team for a team member, else the player themselves. */
    public UUID ownerKeyOf(UUID player) {
        // All members of a team share the team id as key; players without a team use their own id.
        UUID t = playerTeam.get(player);
        return t != null ? t : player;
    }

    @Nullable
    public Team teamByName(String name) {
        // Linear, case-insensitive scan; the first match in team order wins.
        for (Team t : teams.values()) if (t.name.equalsIgnoreCase(name)) return t;
        return null;
    }

    public PlayerProfile profile(UUID id, @Nullable String name) {
        PlayerProfile p = profiles.get(id);
        // A new profile gets "?" for a null name; an existing profile's name changes only for a
        // non-null, different name.
        if (p == null) {
            p = new PlayerProfile(id, name == null ? "?" : name);
            profiles.put(id, p);
            m_77762_();
        } else if (name != null && !name.equals(p.name)) {
            p.name = name;
            m_77762_();
        }
        return p;
    }

    public String nameOf(UUID player) {
        if (SERVER.equals(player)) return "Server";
        PlayerProfile p = profiles.get(player);
        return p == null ? "?" : p.name;
    }

    public boolean allied(@Nullable UUID teamA, @Nullable UUID teamB) {
        // One-directional: only A's ally set is checked, so if A lists B but B does not list A,
        // allied(A,B) is true and allied(B,A) is false.
        if (teamA == null || teamB == null) return false;
        Team a = teams.get(teamA);
        return a != null && a.allies.contains(teamB);
    }

    public Long2ObjectOpenHashMap<Claim> claims(String dim) {
        // Creates an empty map for an unseen dimension, whereas claimAt returns null and creates
        // nothing.
        return claims.computeIfAbsent(dim, k -> new Long2ObjectOpenHashMap<>());
    }

    @Nullable
    public Claim claimAt(String dim, long chunk) {
        Long2ObjectOpenHashMap<Claim> m = claims.get(dim);
        return m == null ? null : m.get(chunk);
    }

    public int countClaims(UUID player) {
        int n = 0;
        for (Long2ObjectOpenHashMap<Claim> m : claims.values()) {
            // Counts only claims whose owner is this exact id, across every dimension; claims of
            // the player's teammates are not included.
            for (Claim c : m.values()) if (c.owner.equals(player)) n++;
        }
        return n;
    }

    public int countForceloaded(UUID player) {
        int n = 0;
        for (Long2ObjectOpenHashMap<Claim> m : claims.values()) {
            for (Claim c : m.values()) if (c.forceload && c.owner.equals(player)) n++;
        }
        return n;
    }

    @Nullable
    public UUID teamOfClaim(Claim c) {
        // Null when the owner has no team entry.
        return playerTeam.get(c.owner);
    }

    /** Team id of the claim's owner, else the owner itself. */
    public UUID territoryKey(Claim c) {
        UUID t = playerTeam.get(c.owner);
        return t != null ? t : c.owner;
    }

    public TeamStance stanceOf(@Nullable UUID teamId) {
        Team t = teamId == null ? null : teams.get(teamId);
        // A null id or an id missing from teams both give NEUTRAL.
        return t == null ? TeamStance.NEUTRAL : t.stance;
    }

    /** Whether team A lists team B as an enemy. */
    public boolean atWar(@Nullable UUID teamA, @Nullable UUID teamB) {
        // A team is never at war with itself, and like allied only A's enemy set is consulted.
        if (teamA == null || teamB == null || teamA.equals(teamB)) return false;
        Team a = teams.get(teamA);
        return a != null && a.enemies.contains(teamB);
    }

    /** Trusted by this claim's owner (personal trust, or trust of the owner's team). */
    public boolean isTrusted(UUID player, Claim c) {
        // Server land has no trust lists; otherwise the owner's personal trust is checked first,
        // then the trust set of the owner's team.
        if (c.isServer()) return false;
        PlayerProfile pp = profiles.get(c.owner);
        if (pp != null && pp.trusted.contains(player)) return true;
        Team t = teamOf(c.owner);
        return t != null && t.trusted.contains(player);
    }

    /** Team access or trust by the owner. */
    public boolean hasAccess(UUID player, Claim c) {
        return isTeamAccess(player, c) || isTrusted(player, c);
    }

    /** Whether the player owns this claim or shares the owner's team. */
    public boolean isTeamAccess(UUID player, Claim c) {
        if (c.isServer()) return false; // server land is never theirs
        if (c.owner.equals(player)) return true;
        UUID team = playerTeam.get(player);
        // Both players must be in the same team, and a player with no team only gets access to
        // claims they own.
        return team != null && team.equals(playerTeam.get(c.owner));
    }

    public ExploreSet explored(UUID ownerKey) {
        // Created on first request, so callers always get a set to add to.
        return explored.computeIfAbsent(ownerKey, k -> new ExploreSet());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag t = new ListTag();
        for (Team team : teams.values()) t.add(team.save());
        tag.m_128365_("teams", t);

        ListTag p = new ListTag();
        for (PlayerProfile pp : profiles.values()) p.add(pp.save());
        tag.m_128365_("profiles", p);

        CompoundTag c = new CompoundTag();
        claims.forEach((dim, m) -> {
            ListTag l = new ListTag();
            for (Long2ObjectMap.Entry<Claim> e : m.long2ObjectEntrySet()) l.add(e.getValue().save(e.getLongKey()));
            c.m_128365_(dim, l);
        });
        tag.m_128365_("claims", c);

        ListTag e = new ListTag();
        explored.forEach((key, set) -> {
            CompoundTag et = set.save();
            // The owner id is added into the set's own compound next to its "explorers" and "dims"
            // keys.
            et.m_128362_("owner", key);
            e.add(et);
        });
        tag.m_128365_("explored", e);

        CompoundTag imp = new CompoundTag();
        CompoundTag stamps = new CompoundTag();
        // Each stamp is written as a long under its string key.
        importStamps.forEach(stamps::m_128356_);
        imp.m_128365_("stamps", stamps);
        CompoundTag chunks = new CompoundTag();
        importedChunks.forEach((dim, set) -> chunks.m_128388_(dim, set.toLongArray()));
        imp.m_128365_("chunks", chunks);
        ListTag teamsDone = new ListTag();
        // Strings are wrapped as string tags so they fit in a list.
        for (String s : importedTeams) teamsDone.add(StringTag.m_129297_(s));
        imp.m_128365_("teams", teamsDone);
        tag.m_128365_("import", imp);
        return tag;
    }

    public static RealmData load(CompoundTag tag) {
        RealmData d = new RealmData();
        for (Tag t : tag.m_128437_("teams", 10)) {
            Team team = Team.load((CompoundTag) t);
            d.teams.put(team.id, team);
            // If a player appears in two teams' member lists, the team loaded later wins.
            for (UUID m : team.members.keySet()) d.playerTeam.put(m, team.id);
        }
        for (Tag t : tag.m_128437_("profiles", 10)) {
            PlayerProfile pp = PlayerProfile.load((CompoundTag) t);
            d.profiles.put(pp.id, pp);
        }
        CompoundTag c = tag.m_128469_("claims");
        for (String dim : c.m_128431_()) {
            Long2ObjectOpenHashMap<Claim> m = d.claims(dim);
            for (Tag t : c.m_128437_(dim, 10)) {
                CompoundTag ct = (CompoundTag) t;
                // The chunk key comes from the "c" entry that Claim.save wrote into the same
                // compound.
                m.put(ct.m_128454_("c"), Claim.load(ct));
            }
        }
        for (Tag t : tag.m_128437_("explored", 10)) {
            CompoundTag et = (CompoundTag) t;
            d.explored.put(et.m_128342_("owner"), ExploreSet.load(et));
        }
        CompoundTag imp = tag.m_128469_("import");
        CompoundTag stamps = imp.m_128469_("stamps");
        for (String k : stamps.m_128431_()) d.importStamps.put(k, stamps.m_128454_(k));
        CompoundTag chunks = imp.m_128469_("chunks");
        for (String dim : chunks.m_128431_()) d.importedChunks.put(dim, new LongOpenHashSet(chunks.m_128467_(dim)));
        // Type id 8 selects string entries, matching the string tags written by save.
        for (Tag t : imp.m_128437_("teams", 8)) d.importedTeams.add(t.m_7916_());
        return d;
    }
}
