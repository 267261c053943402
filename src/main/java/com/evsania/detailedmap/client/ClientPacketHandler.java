/*
 * Copies the server's sync messages, which arrive as a type code and an NBT compound, into
 * ClientState's static fields, lists and maps, and into the map cache, pings, overlays and terrain
 * requests. handle dispatches on the type. Most list types replace their contents completely,
 * while CLAIMS_DELTA and non-replacing EXPLORED messages merge into what is there. Team, claim and
 * team-waypoint messages end with a refresh of the open screen when it implements Refreshable.
 */
package com.evsania.detailedmap.client;

import com.evsania.detailedmap.client.gui.Refreshable;
import com.evsania.detailedmap.client.hud.TerritoryIntroOverlay;
import com.evsania.detailedmap.client.map.MapCache;
import com.evsania.detailedmap.client.map.TerrainRequests;
import com.evsania.detailedmap.data.ClaimPreset;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.Team;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.TeamStance;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.network.SyncPacket;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Uebertraegt Server-Listen-Nachrichten in den Client-State. */
public final class ClientPacketHandler {
    private ClientPacketHandler() {
    }

    public static void handle(int type, CompoundTag t) {
        // Any message at all marks the server as having the mod, even when the login probe said
        // otherwise.
        ClientState.serverHasMod = true;
        // TEAM and both claim messages raise claimsVersion before the data is changed.
        if (type == SyncPacket.TEAM || type == SyncPacket.CLAIMS_FULL || type == SyncPacket.CLAIMS_DELTA)
            ClientState.claimsVersion++;
        switch (type) {
            case SyncPacket.TEAM -> team(t);
            case SyncPacket.CLAIMS_FULL -> {
                ClientState.claims.clear();
                // The 10 passed to list reads is the NBT compound tag id; elements of any other
                // type are not returned.
                for (Tag tag : t.m_128437_("list", 10)) putClaim((CompoundTag) tag);
            }
            case SyncPacket.CLAIMS_DELTA -> {
                // Sets are applied before removals, so a chunk listed in both ends up removed.
                for (Tag tag : t.m_128437_("set", 10)) putClaim((CompoundTag) tag);
                for (Tag tag : t.m_128437_("rm", 10)) {
                    CompoundTag r = (CompoundTag) tag;
                    Long2ObjectOpenHashMap<ClientState.ClaimView> m = ClientState.claims.get(r.m_128461_("d"));
                    // A removal for a dimension that has no claims map is ignored.
                    if (m != null) m.remove(r.m_128454_("c"));
                }
            }
            case SyncPacket.EXPLORED -> explored(t);
            case SyncPacket.TILES -> tiles(t);
            case SyncPacket.WAYPOINTS -> {
                ClientState.teamWaypoints.clear();
                for (Tag tag : t.m_128437_("list", 10))
                    ClientState.teamWaypoints.add(Waypoint.load((CompoundTag) tag));
            }
            case SyncPacket.POSITIONS -> {
                ClientState.positions.clear();
                for (Tag tag : t.m_128437_("list", 10)) {
                    CompoundTag c = (CompoundTag) tag;
                    ClientState.MemberPos mp = new ClientState.MemberPos();
                    mp.id = c.m_128342_("u");
                    mp.name = c.m_128461_("n");
                    mp.dim = c.m_128461_("d");
                    mp.x = c.m_128459_("x");
                    mp.y = c.m_128459_("y");
                    mp.z = c.m_128459_("z");
                    mp.yaw = c.m_128457_("yaw");
                    mp.ally = c.m_128471_("ally");
                    ClientState.positions.add(mp);
                }
                // Records when the positions were last replaced.
                ClientState.positionsTime = System.currentTimeMillis();
            }
            case SyncPacket.INTRO -> TerritoryIntroOverlay.show(
                    t.m_128461_("title"), t.m_128461_("sub"), t.m_128471_("team"), t.m_128451_("col"),
                    t.m_128451_("rel"), t.m_128403_("tid") ? t.m_128342_("tid") : null,
                    t.m_128403_("owner") ? t.m_128342_("owner") : null, t.m_128471_("srv"),
                    t.m_128461_("msg"));
            case SyncPacket.TEAM_ART -> {
                ClientState.teamLogos.clear();
                ClientState.teamCapes.clear();
                for (Tag tag : t.m_128437_("teams", 10)) {
                    CompoundTag c = (CompoundTag) tag;
                    UUID id = c.m_128342_("id");
                    int[] lg = c.m_128465_("logo");
                    int[] cp = c.m_128465_("cape");
                    // Art arrays whose length is not exactly width × height are dropped without an
                    // error, so that team keeps no logo or cape.
                    if (lg.length == Team.LOGO_W * Team.LOGO_H) ClientState.teamLogos.put(id, lg);
                    if (cp.length == Team.CAPE_W * Team.CAPE_H) ClientState.teamCapes.put(id, cp);
                }
                ClientState.capeWearers.clear();
                for (Tag tag : t.m_128437_("wearers", 10)) {
                    CompoundTag w = (CompoundTag) tag;
                    ClientState.capeWearers.put(w.m_128342_("u"), w.m_128342_("t"));
                }
                // Cached art textures are invalidated after logos, capes and wearers have all been
                // replaced.
                TeamArtTextures.invalidate();
            }
            case SyncPacket.PING -> Pings.received(t);
            case SyncPacket.ALERT -> Pings.alert(t);
            case SyncPacket.DEATHS -> {
                ClientState.deathTop.clear();
                for (Tag tag : t.m_128437_("top", 10)) {
                    CompoundTag e = (CompoundTag) tag;
                    ClientState.deathTop.add(new ClientState.DeathEntry(
                            e.m_128461_("n"), e.m_128451_("c"), e.m_128471_("me")));
                }
                ClientState.deathRank = t.m_128451_("rank");
                ClientState.deathMine = t.m_128451_("mine");
                // Marks that death stats have arrived at least once.
                ClientState.deathKnown = true;
            }
            default -> {}
        }
        // Offenen Bildschirm nach Claim- oder Team-Wegpunkt-Aenderungen aktualisieren.
        if ((type == SyncPacket.CLAIMS_FULL || type == SyncPacket.CLAIMS_DELTA || type == SyncPacket.WAYPOINTS)
                && Minecraft.m_91087_().f_91080_ instanceof Refreshable r)
            r.refresh();
    }

    private static void team(CompoundTag t) {
        ClientState.fogEnabled = t.m_128471_("fog");
        // Defaults to 4 when the key is absent; a present value below 1 becomes 1, so a sent 0
        // gives a radius of 1.
        ClientState.exploreRadius = t.m_128441_("exploreR") ? Math.max(1, t.m_128451_("exploreR")) : 4;
        ClientState.exploreView = t.m_128471_("exploreView");
        ClientState.myKey = t.m_128403_("myKey") ? t.m_128342_("myKey") : null;
        ClientState.claimsPerPlayer = t.m_128451_("perPlayer");
        ClientState.claimLimit = t.m_128451_("limit");
        ClientState.claimsUsed = t.m_128451_("used");
        ClientState.bypass = t.m_128471_("bypass");
        ClientState.forceUsed = t.m_128451_("fUsed");
        ClientState.forceLimit = t.m_128451_("fLimit");
        ClientState.presets.clear();
        for (Tag tag : t.m_128437_("presets", 10))
            ClientState.presets.add(ClaimPreset.load((CompoundTag) tag));
        ClientState.defaultPreset = t.m_128461_("defaultPreset");
        // These booleans default to true when their key is absent, since only an explicit false
        // turns them off.
        ClientState.myWearCape = !t.m_128441_("wearCape") || t.m_128471_("wearCape");
        ClientState.myEnterMsg = t.m_128461_("enterMsg");
        ClientState.serverEnterMsg = t.m_128461_("serverEnterMsg");
        // Cleared first because readPlayers only appends.
        ClientState.myTrusted.clear();
        readPlayers(t.m_128437_("trusted", 10), ClientState.myTrusted);
        ClientState.warOn = !t.m_128441_("warOn") || t.m_128471_("warOn");
        ClientState.chatOn = !t.m_128441_("chatOn") || t.m_128471_("chatOn");
        ClientState.stanceOn = !t.m_128441_("stanceOn") || t.m_128471_("stanceOn");
        ClientState.stanceCooldownHours = t.m_128451_("stanceCd");
        if (t.m_128441_("team")) {
            CompoundTag tt = t.m_128469_("team");
            ClientState.TeamView v = new ClientState.TeamView();
            v.id = tt.m_128342_("id");
            v.name = tt.m_128461_("name");
            v.color = tt.m_128451_("color");
            v.enterMsg = tt.m_128461_("enterMsg");
            v.desc = tt.m_128461_("desc");
            v.open = tt.m_128471_("open");
            v.stance = TeamStance
                    .byIndex(tt.m_128441_("stance") ? tt.m_128451_("stance") : 1);
            v.stanceChangedAt = tt.m_128454_("stanceAt");
            readRefs(tt.m_128437_("enemies", 10), v.enemies);
            readRefs(tt.m_128437_("peaceRequests", 10), v.peaceRequests);
            readPlayers(tt.m_128437_("joinRequests", 10), v.joinRequests);
            readPlayers(tt.m_128437_("trusted", 10), v.trusted);
            v.myRank = Rank.byName(tt.m_128461_("myRank"));
            for (Tag tag : tt.m_128437_("members", 10)) {
                CompoundTag m = (CompoundTag) tag;
                v.members.add(new ClientState.MemberView(m.m_128342_("u"), m.m_128461_("n"),
                        Rank.byName(m.m_128461_("r")), m.m_128471_("on"), m.m_128451_("cl"), m.m_128451_("lim")));
            }
            // Members are sorted by Rank declaration order, then by name regardless of case.
            v.members.sort((a, b) -> a.rank != b.rank ? a.rank.compareTo(b.rank)
                    : a.name.compareToIgnoreCase(b.name));
            readRefs(tt.m_128437_("allies", 10), v.allies);
            readRefs(tt.m_128437_("allyRequests", 10), v.allyRequests);
            CompoundTag perms = tt.m_128469_("perms");
            for (Rank r : Rank.values()) {
                EnumSet<TeamPerm> set = EnumSet.noneOf(TeamPerm.class);
                // LEADER always gets every permission, whatever the message lists; other ranks
                // read a string list (tag id 8).
                if (r == Rank.LEADER) set = EnumSet.allOf(TeamPerm.class);
                else for (Tag s : perms.m_128437_(r.name(), 8)) {
                    TeamPerm tp = TeamPerm.byName(s.m_7916_());
                    // Unknown permission names are skipped.
                    if (tp != null) set.add(tp);
                }
                v.perms.put(r, set);
            }
            v.allyFlags = tt.m_128451_("allyFlags");
            v.otherFlags = tt.m_128451_("otherFlags");
            ClientState.team = v;
        } else ClientState.team = null;

        ClientState.allTeams.clear();
        for (Tag tag : t.m_128437_("teams", 10)) {
            CompoundTag c = (CompoundTag) tag;
            ClientState.TeamRef r = new ClientState.TeamRef(c.m_128342_("id"), c.m_128461_("name"),
                    c.m_128451_("color"), c.m_128451_("n"));
            r.desc = c.m_128461_("desc");
            r.open = c.m_128471_("open");
            r.stance = TeamStance
                    .byIndex(c.m_128441_("stance") ? c.m_128451_("stance") : 1);
            r.leader = c.m_128461_("leader");
            r.claims = c.m_128451_("claims");
            r.online = c.m_128451_("online");
            r.requested = c.m_128471_("req");
            r.invited = c.m_128471_("inv");
            for (Tag mt : c.m_128437_("members", 10)) {
                CompoundTag m = (CompoundTag) mt;
                // Each entry is a name, a Rank and an online flag, in that order.
                r.memberList.add(new Object[]{m.m_128461_("n"), Rank.byName(m.m_128461_("r")), m.m_128471_("on")});
            }
            ClientState.allTeams.add(r);
        }
        ClientState.invites.clear();
        readRefs(t.m_128437_("invites", 10), ClientState.invites);

        // team() refreshes the open screen itself, since handle's refresh check does not include
        // TEAM.
        if (Minecraft.m_91087_().f_91080_ instanceof Refreshable r)
            r.refresh();
    }

    private static void readPlayers(ListTag l, List<ClientState.PlayerRef> out) {
        for (Tag tag : l) {
            CompoundTag c = (CompoundTag) tag;
            // Entries without an id are skipped instead of being added with a missing UUID.
            if (c.m_128403_("id"))
                out.add(new ClientState.PlayerRef(c.m_128342_("id"), c.m_128461_("name")));
        }
    }

    private static void readRefs(ListTag l, List<ClientState.TeamRef> out) {
        for (Tag tag : l) {
            CompoundTag c = (CompoundTag) tag;
            // References read here have their member count fixed at 0.
            out.add(new ClientState.TeamRef(c.m_128342_("id"), c.m_128461_("name"), c.m_128451_("color"), 0));
        }
    }

    private static void putClaim(CompoundTag c) {
        ClientState.ClaimView v = new ClientState.ClaimView();
        v.owner = c.m_128342_("k");
        v.ownerName = c.m_128461_("n");
        // The color is forced opaque by setting the alpha byte to 0xFF.
        v.color = c.m_128451_("col") | 0xFF000000;
        if (c.m_128403_("tid")) {
            v.teamId = c.m_128342_("tid");
            v.teamName = c.m_128461_("tn");
        }
        v.allyFlags = c.m_128451_("a");
        v.otherFlags = c.m_128451_("o");
        v.protect = c.m_128451_("s");
        v.forceload = c.m_128471_("f");
        v.server = c.m_128471_("srv");
        // Claims are kept per dimension name and keyed by the chunk long, so a later claim for the
        // same chunk replaces the earlier one.
        ClientState.claims.computeIfAbsent(c.m_128461_("d"), k -> new Long2ObjectOpenHashMap<>())
                .put(c.m_128454_("c"), v);
    }

    private static void explored(CompoundTag t) {
        // With replace set, every dimension is cleared, not only the one named in this message.
        if (t.m_128471_("replace")) ClientState.explored.clear();
        // Explorer names are replaced on every message, including those with no chunks.
        ClientState.explorerNames.clear();
        for (Tag n : t.m_128437_("names", 8))
            ClientState.explorerNames.add(n.m_7916_());
        long[] c = t.m_128467_("c");
        int[] e = t.m_128465_("e");
        // An empty chunk array stops here, so a replacing message without chunks just clears the
        // data.
        if (c.length == 0) return;
        Long2IntOpenHashMap m = ClientState.explored.computeIfAbsent(t.m_128461_("dim"), k -> {
            Long2IntOpenHashMap mm = new Long2IntOpenHashMap();
            // Chunks missing from the map read as -1.
            mm.defaultReturnValue(-1);
            return mm;
        });
        // A chunk past the end of e is stored as -1: with 3 chunks and 2 entries, the third gets
        // -1.
        for (int i = 0; i < c.length; i++) m.put(c[i], i < e.length ? e[i] : -1);
        TerrainRequests.explored(t.m_128461_("dim"), c);
    }

    /** Ganze erkundete Chunks → Karten-Cache + sofort erkundet markieren. */
    private static void tiles(CompoundTag t) {
        String dim = t.m_128461_("dim");
        long[] chunks = t.m_128467_("c");
        int[] cols = t.m_128465_("col");
        int[] hs = t.m_128465_("h");
        // Each chunk carries 256 entries, one per column of a 16 × 16 chunk, and these buffers are
        // reused for every chunk.
        int[] c = new int[256];
        short[] h = new short[256];
        // Stops at the first chunk whose 256-entry slice would run past either array: with 3
        // chunks and 640 colors, only 2 are stored.
        for (int i = 0; i < chunks.length && (i + 1) * 256 <= cols.length && (i + 1) * 256 <= hs.length; i++) {
            System.arraycopy(cols, i * 256, c, 0, 256);
            // Heights come as ints and are narrowed to short.
            for (int j = 0; j < 256; j++) h[j] = (short) hs[i * 256 + j];
            MapCache.INSTANCE.putChunk(dim, MapCache.LAYER_SURFACE, chunks[i], c, h, true);
            // Each stored chunk is also marked explored right away, without waiting for an
            // EXPLORED message.
            ClientState.reveal(dim, chunks[i]);
        }
    }
}
