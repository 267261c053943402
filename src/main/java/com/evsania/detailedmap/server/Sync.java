/*
 * Turns the server's realm data into NBT packets for clients and batches claim and team changes
 * between flushes. broadcastClaim, broadcastClaimsFull and sendTeam only record work in static
 * queues; flush later reads the current RealmData, builds the packets and empties the queues, so
 * queued changes reach clients only once flush runs. The per-player senders for art, full claims,
 * explored chunks, waypoints and tiles hand their packet to RANetwork within the call. Shared
 * helpers such as ownerInfo, claimTag and onlineOf supply the owner data and recipient lists that
 * both paths use.
 */
package com.evsania.detailedmap.server;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.data.Claim;
import com.evsania.detailedmap.data.ClaimPreset;
import com.evsania.detailedmap.data.ExploreSet;
import com.evsania.detailedmap.data.PlayerProfile;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.Team;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.network.RANetwork;
import com.evsania.detailedmap.network.SyncPacket;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Builds sync packets for clients and queues claim/team changes until the next flush. */
public final class Sync {

    /** Max chunks per explore packet. */
    private static final int EXPLORE_BATCH = 30_000;

    /** Per-dimension changed chunks since the last flush. */
    private static final Map<String, LongOpenHashSet> CLAIM_CHANGES = new LinkedHashMap<>();
    /**
     * When set, the next flush sends every online player the whole claim list and discards the
     * per-chunk queue, since the full list already covers those chunks.
     */
    private static boolean claimsFullPending; // full resend queued for the next flush
    /**
     * Insertion-ordered set of player ids, so a player queued several times before a flush gets a
     * single snapshot.
     */
    private static final Set<UUID> TEAM_PENDING = new LinkedHashSet<>();

    private Sync() {}

    /** Flushes queued per-chunk claim updates + team snapshots. */
    public static void flush(MinecraftServer server) {
        // A pending full resend wins over the per-chunk deltas; both are never sent in the same
        // flush.
        if (claimsFullPending) {
            claimsFullPending = false;
            CLAIM_CHANGES.clear();
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                sendClaimsFull(p);
            }
        } else if (!CLAIM_CHANGES.isEmpty()) {
            // The changed chunks are re-read here rather than at queue time, so several edits to
            // one chunk before a flush collapse into its final state: a chunk still claimed goes
            // into "set", one no longer claimed goes into "rm".
            RealmData d = RealmData.get(server);
            CompoundTag t = new CompoundTag();
            ListTag set = new ListTag();  // claims to add/update
            ListTag rm = new ListTag();   // removed chunks (dim, long)
            for (Map.Entry<String, LongOpenHashSet> e : CLAIM_CHANGES.entrySet()) {
                String dim = e.getKey();
                for (LongIterator it = e.getValue().iterator(); it.hasNext(); ) {
                    long chunk = it.next();
                    Claim claim = d.claimAt(dim, chunk);
                    if (claim != null) set.add(claimTag(d, dim, chunk, claim));
                    else {
                        CompoundTag r = new CompoundTag();
                        r.m_128359_("d", dim);
                        r.m_128356_("c", chunk);
                        rm.add(r);
                    }
                }
            }
            // Cleared after the loop and before sending, so the same delta tag goes to every
            // online player and the queue starts empty for the next flush.
            CLAIM_CHANGES.clear();
            t.m_128365_("set", set);
            t.m_128365_("rm", rm);
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                RANetwork.send(p, SyncPacket.CLAIMS_DELTA, t);
            }
        }
        if (!TEAM_PENDING.isEmpty()) {
            // The queue is copied and emptied before any snapshot is built, so an id added while
            // sending waits for the next flush; ids whose lookup returns null are dropped, not
            // kept for later.
            List<UUID> players = new ArrayList<>(TEAM_PENDING);
            TEAM_PENDING.clear();
            for (UUID id : players) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null) sendTeamNow(p);
            }
        }
    }

    /** Clears all queues. */
    public static void reset() {
        // Static queues outlive any one server instance, so this drops work that must not carry
        // over to another one.
        CLAIM_CHANGES.clear();
        claimsFullPending = false;
        TEAM_PENDING.clear();
    }

    /** All snapshots for one player. */
    public static void fullSync(ServerPlayer p) {
        // sendTeam only queues, so the team snapshot is built at the next flush rather than during
        // this call, while the other four are built here.
        sendArt(p);
        sendTeam(p);
        sendClaimsFull(p);
        sendExploredFull(p);
        sendWaypoints(p);
    }

    /** Marks a full settings/team snapshot for delivery on the next flush. */
    public static void sendTeam(ServerPlayer p) {
        TEAM_PENDING.add(p.m_20148_());
    }

    /**
     * Builds one large per-player tag: server settings and this player's quotas and profile, then
     * their own team in detail if they have one, then a catalog of all teams and a list of teams
     * that invited them.
     */
    private static void sendTeamNow(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        RealmData d = RealmData.get(server);
        CompoundTag t = new CompoundTag();
        UUID me = p.m_20148_();
        t.m_128379_("fog", RAConfig.SERVER.fogOfWar.get());
        t.m_128405_("exploreR", RAConfig.SERVER.exploreRadius.get());
        t.m_128379_("exploreView", RAConfig.SERVER.exploreViewDistance.get());
        t.m_128362_("myKey", me);
        PlayerProfile prof = d.profile(me, p.m_36316_().getName());
        t.m_128405_("perPlayer", RAConfig.SERVER.claimsPerPlayer.get());
        t.m_128405_("limit", RealmLogic.claimLimit(d, me));
        t.m_128405_("used", d.countClaims(me));
        t.m_128379_("bypass", Protection.BYPASS.contains(me));
        t.m_128405_("fUsed", d.countForceloaded(me));
        t.m_128405_("fLimit", RAConfig.SERVER.forceloadLimit.get());
        ListTag presets = new ListTag();
        for (ClaimPreset cp : prof.presets) presets.add(cp.save());
        t.m_128365_("presets", presets);
        t.m_128359_("defaultPreset", prof.defaultPreset);
        t.m_128379_("wearCape", prof.wearCape);
        t.m_128359_("enterMsg", prof.enterMessage);
        t.m_128365_("trusted", playerRefs(d, prof.trusted));
        t.m_128379_("warOn", RAConfig.SERVER.warEnabled.get());
        t.m_128379_("chatOn", RAConfig.SERVER.teamChat.get());
        t.m_128379_("stanceOn", RAConfig.SERVER.stanceEnabled.get());
        t.m_128405_("stanceCd", RAConfig.SERVER.stanceCooldownHours.get());
        // Only players in the bypass set also receive the enter message of the profile stored
        // under RealmData.SERVER; an absent profile gives an empty string.
        if (Protection.BYPASS.contains(me)) {
            PlayerProfile srv = d.profiles.get(RealmData.SERVER);
            t.m_128359_("serverEnterMsg", srv == null ? "" : srv.enterMessage);
        }
        Team team = d.teamOf(me);
        if (team != null) {
            CompoundTag tt = new CompoundTag();
            tt.m_128362_("id", team.id);
            tt.m_128359_("name", team.name);
            tt.m_128405_("color", team.color);
            // Enum values travel by name here and in the member and permission lists, so renaming
            // a Rank or TeamPerm constant changes what clients receive.
            tt.m_128359_("myRank", team.rankOf(me).name());
            ListTag mem = new ListTag();
            team.members.forEach((u, r) -> {
                CompoundTag m = new CompoundTag();
                m.m_128362_("u", u);
                m.m_128359_("n", d.nameOf(u));
                m.m_128359_("r", r.name());
                // A null lookup for the member's id is treated as offline.
                m.m_128379_("on", server.m_6846_().m_11259_(u) != null);
                m.m_128405_("cl", d.countClaims(u));
                m.m_128405_("lim", RealmLogic.claimLimit(d, u));
                mem.add(m);
            });
            tt.m_128365_("members", mem);
            tt.m_128365_("allies", teamRefs(d, team.allies));
            tt.m_128365_("allyRequests", teamRefs(d, team.allyRequests));
            CompoundTag perms = new CompoundTag();
            team.perms.forEach((r, set) -> {
                ListTag l = new ListTag();
                for (TeamPerm tp : set) l.add(StringTag.m_129297_(tp.name()));
                perms.m_128365_(r.name(), l);
            });
            tt.m_128365_("perms", perms);
            tt.m_128405_("allyFlags", team.defaultAllyFlags);
            tt.m_128405_("otherFlags", team.defaultOtherFlags);
            tt.m_128359_("enterMsg", team.enterMessage);
            tt.m_128359_("desc", team.description);
            tt.m_128379_("open", team.open);
            // Stance travels as its ordinal, so reordering the stance enum constants changes its
            // meaning on the client.
            tt.m_128405_("stance", team.stance.ordinal());
            tt.m_128356_("stanceAt", team.stanceChangedAt);
            tt.m_128365_("enemies", teamRefs(d, team.enemies));
            tt.m_128365_("peaceRequests", teamRefs(d, team.peaceRequests));
            tt.m_128365_("joinRequests", playerRefs(d, team.joinRequests));
            tt.m_128365_("trusted", playerRefs(d, team.trusted));
            t.m_128365_("team", tt);
        }
        // Team catalog with members, claim totals and online counts.
        ListTag all = new ListTag();
        // Counted once for all teams instead of per member; a member with no claims is absent from
        // the map and counts as 0, so a team whose members own 3 and 0 claims reports 3.
        Map<UUID, Integer> perOwner = claimsPerOwner(d);
        for (Team o : d.teams.values()) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("id", o.id);
            c.m_128359_("name", o.name);
            c.m_128405_("color", o.color);
            c.m_128405_("n", o.members.size());
            c.m_128359_("desc", o.description);
            c.m_128379_("open", o.open);
            c.m_128405_("stance", o.stance.ordinal());
            UUID leader = o.leader();
            c.m_128359_("leader", leader == null ? "" : d.nameOf(leader));
            int cl = 0;
            int on = 0;
            ListTag mem = new ListTag();
            for (Map.Entry<UUID, Rank> e : o.members.entrySet()) {
                cl += perOwner.getOrDefault(e.getKey(), 0);
                boolean online = server.m_6846_().m_11259_(e.getKey()) != null;
                if (online) on++;
                CompoundTag m = new CompoundTag();
                m.m_128359_("n", d.nameOf(e.getKey()));
                m.m_128359_("r", e.getValue().name());
                m.m_128379_("on", online);
                mem.add(m);
            }
            c.m_128365_("members", mem);
            c.m_128405_("claims", cl);
            c.m_128405_("online", on);
            // Marks whether the receiving player has a pending join request at, or an invite from,
            // this team.
            c.m_128379_("req", o.joinRequests.contains(me));
            c.m_128379_("inv", o.invites.contains(me));
            all.add(c);
        }
        t.m_128365_("teams", all);
        // Pending invites as a quick notification list.
        ListTag inv = new ListTag();
        // Repeats the invite check from the catalog loop to give the client a short list of only
        // the inviting teams.
        for (Team o : d.teams.values()) {
            if (o.invites.contains(me)) {
                CompoundTag c = new CompoundTag();
                c.m_128362_("id", o.id);
                c.m_128359_("name", o.name);
                c.m_128405_("color", o.color);
                inv.add(c);
            }
        }
        t.m_128365_("invites", inv);
        RANetwork.send(p, SyncPacket.TEAM, t);
    }

    /**
     * One pass over every dimension's claims, adding 1 per claim to its owner's total.
     */
    private static Map<UUID, Integer> claimsPerOwner(RealmData d) {
        Map<UUID, Integer> m = new HashMap<>();
        for (Long2ObjectOpenHashMap<Claim> dim : d.claims.values()) {
            for (Claim c : dim.values()) m.merge(c.owner, 1, Integer::sum);
        }
        return m;
    }

    /**
     * Every id is listed, with whatever name RealmData resolves for it.
     */
    private static ListTag playerRefs(RealmData d, Set<UUID> ids) {
        ListTag l = new ListTag();
        for (UUID id : ids) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("id", id);
            c.m_128359_("name", d.nameOf(id));
            l.add(c);
        }
        return l;
    }

    private static ListTag teamRefs(RealmData d, Set<UUID> ids) {
        ListTag l = new ListTag();
        for (UUID id : ids) {
            Team o = d.teams.get(id);
            // Ids with no matching team in RealmData are skipped silently, so the list can be
            // shorter than the set.
            if (o == null) continue;
            CompoundTag c = new CompoundTag();
            c.m_128362_("id", o.id);
            c.m_128359_("name", o.name);
            c.m_128405_("color", o.color);
            l.add(c);
        }
        return l;
    }

    /** Queues a team snapshot for every online member of an ownership context. */
    public static void sendTeamToOwner(MinecraftServer server, UUID ownerKey) {
        for (ServerPlayer p : onlineOf(server, ownerKey)) sendTeam(p);
    }

    /** Art and team snapshot for everyone. */
    public static void sendTeamToAll(MinecraftServer server) {
        // The art tag is built once and shared by all players; the team snapshot is only queued
        // for the next flush.
        CompoundTag art = artTag(server);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            RANetwork.send(p, SyncPacket.TEAM_ART, art);
            sendTeam(p);
        }
    }

    /** All team art + who wears a cape, in one packet. */
    public static CompoundTag artTag(MinecraftServer server) {
        RealmData d = RealmData.get(server);
        CompoundTag t = new CompoundTag();
        ListTag teams = new ListTag();
        for (Team team : d.teams.values()) {
            // Teams with neither a logo nor a cape are left out of the tag entirely.
            if (team.logo == null && team.cape == null) continue;
            CompoundTag c = new CompoundTag();
            c.m_128362_("id", team.id);
            if (team.logo != null) c.m_128385_("logo", team.logo);
            if (team.cape != null) c.m_128385_("cape", team.cape);
            teams.add(c);
        }
        t.m_128365_("teams", teams);
        ListTag wearers = new ListTag();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Team team = d.teamOf(p.m_20148_());
            PlayerProfile pp = d.profiles.get(p.m_20148_());
            // A player is listed as wearing a cape only when their team has a cape, they have a
            // stored profile and that profile has wearCape on; a missing profile excludes them.
            if (team != null && team.cape != null && pp != null && pp.wearCape) {
                CompoundTag w = new CompoundTag();
                w.m_128362_("u", p.m_20148_());
                w.m_128362_("t", team.id);
                wearers.add(w);
            }
        }
        t.m_128365_("wearers", wearers);
        return t;
    }

    /** Art snapshot for a single player. */
    public static void sendArt(ServerPlayer p) {
        RANetwork.send(p, SyncPacket.TEAM_ART, artTag(p.f_8924_));
    }

    public static void broadcastArt(MinecraftServer server) {
        CompoundTag art = artTag(server);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            RANetwork.send(p, SyncPacket.TEAM_ART, art);
        }
    }

    /**
     * A key that matches a team id yields that team's online members; any other key is looked up
     * as a single player id. The list is empty when nobody matching is online.
     */
    public static List<ServerPlayer> onlineOf(MinecraftServer server, UUID ownerKey) {
        RealmData d = RealmData.get(server);
        List<ServerPlayer> out = new ArrayList<>();
        Team team = d.teams.get(ownerKey);
        if (team != null) {
            for (UUID u : team.members.keySet()) {
                ServerPlayer sp = server.m_6846_().m_11259_(u);
                if (sp != null) out.add(sp);
            }
        } else {
            ServerPlayer sp = server.m_6846_().m_11259_(ownerKey);
            if (sp != null) out.add(sp);
        }
        return out;
    }

    /** Stable color for private ownership contexts (players without a team). */
    public static int playerColor(UUID player) {
        // Seeding Random with the two UUID halves XORed gives the same first float, and so the
        // same hue, for the same UUID on every call and restart.
        java.util.Random r = new java.util.Random(player.getMostSignificantBits() ^ player.getLeastSignificantBits());
        float hue = r.nextFloat();
        // Saturation and brightness are fixed, so only the hue varies between players; the high
        // byte is forced to full alpha.
        return 0xFF000000 | (java.awt.Color.HSBtoRGB(hue, 0.55f, 0.95f) & 0xFFFFFF);
    }

    /** Owner info (name + color). */
    public static CompoundTag ownerInfo(RealmData d, UUID player) {
        CompoundTag o = new CompoundTag();
        o.m_128362_("k", player);
        o.m_128359_("n", d.nameOf(player));
        // The server key returns early with its fixed color and no team lookup.
        if (RealmData.SERVER.equals(player)) {
            o.m_128379_("srv", true);
            o.m_128405_("col", 0xFFFFC107);
            return o;
        }
        Team t = d.teamOf(player);
        if (t != null) {
            o.m_128362_("tid", t.id);
            o.m_128359_("tn", t.name);
            o.m_128405_("col", t.color);
        } else {
            o.m_128405_("col", playerColor(player));
        }
        return o;
    }

    /** Display name of a claim owner (for tooltips/messages). */
    public static String displayName(RealmData d, UUID player) {
        Team t = d.teamOf(player);
        // With a team this joins player name and team name with " · ", for example "Alex ·
        // Northwatch"; without one it is the name alone.
        return t == null ? d.nameOf(player) : d.nameOf(player) + " · " + t.name;
    }

    /** NBT tag of a single claim. */
    private static CompoundTag claimTag(RealmData d, String dim, long chunk, Claim c) {
        // Starts from the owner tag so each claim carries its owner's key, name and color; the
        // claim fields use keys that do not clash with the owner keys.
        CompoundTag ct = Sync.ownerInfo(d, c.owner);
        ct.m_128359_("d", dim);
        ct.m_128356_("c", chunk);
        ct.m_128405_("a", c.allyFlags);
        ct.m_128405_("o", c.otherFlags);
        ct.m_128405_("s", c.protect);
        ct.m_128379_("f", c.forceload);
        return ct;
    }

    /** Full claim snapshot for one player. */
    public static void sendClaimsFull(ServerPlayer p) {
        RealmData d = RealmData.get(p.f_8924_);
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        // The whole claim set of every dimension goes into one packet, with no batching.
        for (Map.Entry<String, Long2ObjectOpenHashMap<Claim>> e : d.claims.entrySet()) {
            for (Long2ObjectMap.Entry<Claim> ce : e.getValue().long2ObjectEntrySet()) {
                l.add(claimTag(d, e.getKey(), ce.getLongKey(), ce.getValue()));
            }
        }
        t.m_128365_("list", l);
        RANetwork.send(p, SyncPacket.CLAIMS_FULL, t);
    }

    /** Full claim snapshot for everyone, bundled into the next flush. */
    public static void broadcastClaimsFull(MinecraftServer server) {
        // Only sets a flag; the snapshot is built from the data as it stands at the next flush.
        claimsFullPending = true;
    }

    /** Incremental update for a single chunk (null claim = removed). Coalesced until the next flush. */
    public static void broadcastClaim(MinecraftServer server, String dim, long chunk, @Nullable Claim claim) {
        // Records only the dimension and chunk; the claim is read back from RealmData at flush
        // time, so the chunk's state then decides between update and removal.
        CLAIM_CHANGES.computeIfAbsent(dim, k -> new LongOpenHashSet()).add(chunk);
    }

    /** Explored chunks of the player's team/private context, sent in batches. */
    public static void sendExploredFull(ServerPlayer p) {
        RealmData d = RealmData.get(p.f_8924_);
        // Reads the set for the player's ownership key, so players sharing that key receive the
        // same explored data.
        ExploreSet set = d.explored(d.ownerKeyOf(p.m_20148_()));
        boolean first = true;
        ListTag names = new ListTag();
        for (String n : set.names) names.add(StringTag.m_129297_(n));
        for (Map.Entry<String, Long2IntOpenHashMap> e : set.dims.entrySet()) {
            Long2IntOpenHashMap map = e.getValue();
            long[] keys = new long[map.size()];
            int[] vals = new int[map.size()];
            int i = 0;
            for (Long2IntMap.Entry en : map.long2IntEntrySet()) {
                keys[i] = en.getLongKey();
                vals[i] = en.getIntValue();
                i++;
            }
            // Each dimension is cut into slices of at most EXPLORE_BATCH: 70,000 chunks go out as
            // 30,000, 30,000 and 10,000. Only the very first packet across all dimensions has
            // replace set, so the client clears once and then appends.
            for (int off = 0; off < keys.length; off += EXPLORE_BATCH) {
                int end = Math.min(keys.length, off + EXPLORE_BATCH);
                sendExplored(p, first, names, e.getKey(),
                        java.util.Arrays.copyOfRange(keys, off, end),
                        java.util.Arrays.copyOfRange(vals, off, end));
                first = false;
            }
        }
        // When no dimension has any entry, one empty packet with replace set still goes out so the
        // client drops explored data it held before.
        if (first) sendExplored(p, true, names, "minecraft:overworld", new long[0], new int[0]);
    }

    /**
     * Chunks and explorers are parallel arrays: explorers[i] belongs to chunks[i], so both must
     * have the same length.
     */
    public static void sendExplored(ServerPlayer p, boolean replace, ListTag names,
                                     String dim, long[] chunks, int[] explorers) {
        CompoundTag t = new CompoundTag();
        t.m_128379_("replace", replace);
        t.m_128365_("names", names.m_6426_());
        t.m_128359_("dim", dim);
        t.m_128388_("c", chunks);
        t.m_128385_("e", explorers);
        RANetwork.send(p, SyncPacket.EXPLORED, t);
    }

    /** Sends color+height tiles to a client. */
    public static void sendTiles(ServerPlayer p, String dim, long[] chunks, int[] colors, int[] heights) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("dim", dim);
        t.m_128388_("c", chunks);
        t.m_128385_("col", colors);
        t.m_128385_("h", heights);
        RANetwork.send(p, SyncPacket.TILES, t);
    }

    /** Full waypoint snapshot of the player's team. */
    public static void sendWaypoints(ServerPlayer p) {
        RealmData d = RealmData.get(p.f_8924_);
        Team team = d.teamOf(p.m_20148_());
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        // A player without a team gets an empty list, which still replaces whatever waypoints the
        // client held.
        if (team != null) for (Waypoint w : team.waypoints) l.add(w.save());
        t.m_128365_("list", l);
        RANetwork.send(p, SyncPacket.WAYPOINTS, t);
    }

    public static void sendWaypointsToTeam(MinecraftServer server, UUID teamId) {
        // Goes through onlineOf, so an id that is not a team falls back to a single online player
        // with that id.
        for (ServerPlayer p : onlineOf(server, teamId)) sendWaypoints(p);
    }
}
