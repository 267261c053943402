package com.evsania.detailedmap.client;

import com.evsania.detailedmap.data.ClaimFlag;
import com.evsania.detailedmap.data.ClaimPreset;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.TeamStance;
import com.evsania.detailedmap.data.Waypoint;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

/**
 * Reiner Client-Spiegel der Claim-/Fraktionsdaten.
 */
public final class ClientState {
    /** Server hat dieses Mod. */
    public static boolean serverHasMod;
    /** Fog of War laut Server eingeschaltet. */
    public static boolean fogEnabled = true;
    /** Erkundungsradius. */
    public static int exploreRadius = 4;
    /** Entdeckt-Ansicht aktiv. */
    public static boolean exploreView;
    /**
     * The value -2 cannot clash with -1 (explorer unknown) or with an index of 0 or more into
     * explorerNames.
     */
    private static final int SELF = -2;
    public static boolean bypass;

    /** Eigener Eigentums-Schlüssel der Claims. */
    public static UUID myKey;
    public static int claimsPerPlayer, claimsUsed;
    /** Chunk-Kontingent. */
    public static int claimLimit;
    /** Erzwungene Lade-Chunks: belegt / Kontingent. */
    public static int forceUsed, forceLimit;

    /** Claim-Schablonen. */
    public static final List<ClaimPreset> presets = new ArrayList<>();
    /** Standard-Schablone für neue Claims. */
    public static String defaultPreset = "";
    /** Logos je Team. */
    public static final Map<UUID, int[]> teamLogos = new HashMap<>();
    /** Capes je Team. */
    public static final Map<UUID, int[]> teamCapes = new HashMap<>();
    /** Cape-Träger. */
    public static final Map<UUID, UUID> capeWearers = new HashMap<>();
    /** Trage ich den Fraktionsumhang. */
    public static boolean myWearCape = true;
    /** Eigene Eintrittsnachricht. */
    public static String myEnterMsg = "";
    /** Eintrittsnachricht des Servers. */
    public static String serverEnterMsg = "";
    /** Vertrauensliste des eigenen Kontos. */
    public static final List<PlayerRef> myTrusted = new ArrayList<>();
    /** Server-Schalter: Krieg / Chat / Haltungen. */
    public static boolean warOn = true, chatOn = true, stanceOn = true;
    /** Sperrfrist für Haltungsänderungen (Stunden). */
    public static int stanceCooldownHours = 12;

    // -- Team --
    @Nullable public static TeamView team;
    /** Alle Fraktionen. */
    public static final List<TeamRef> allTeams = new ArrayList<>();
    /** Offene Einladungen des eigenen Spielers. */
    public static final List<TeamRef> invites = new ArrayList<>();

    // -- Karte --
    /** dim → (chunkKey → Sicht). */
    public static final Map<String, Long2ObjectOpenHashMap<ClaimView>> claims = new HashMap<>();
    /** Steigt bei jeder Änderung. */
    public static int claimsVersion;

    // -- Fog of War: entdeckte Chunks inkl. Entdecker, je Dimension --
    // Werte: -2 = von mir entdeckt, -1 = Entdecker unbekannt, >= 0: Index in [explorerNames].
    public static final Map<String, Long2IntOpenHashMap> explored = new HashMap<>();
    /** Namen der Entdecker, indiziert von explored-Werten. */
    public static final List<String> explorerNames = new ArrayList<>();

    /** Wegpunkte des Teams. */
    public static final List<Waypoint> teamWaypoints = new ArrayList<>();
    public static final List<MemberPos> positions = new ArrayList<>();
    public static long positionsTime;

    /** Todesliste: [deathTop] Rangliste, [deathRank] die eigene Platzierung, [deathMine] die
     *  eigenen Tode, [deathKnown] ob schon mindestens ein Resultat eintraf. */
    public static final List<DeathEntry> deathTop = new ArrayList<>();
    public static int deathRank;
    public static int deathMine;
    public static boolean deathKnown;
    /** Ein Eintrag der Todesliste: Name, Tode, ist-ich. */
    public record DeathEntry(String name, int deaths, boolean me) {}

    private ClientState() {}

    /**
     * Restores defaults for the next server. The values here must match the field initialisers:
     * fog on, radius 4, war, chat and stance switches on, cape worn.
     */
    public static void reset() {
        serverHasMod = false;
        fogEnabled = true;
        exploreRadius = 4;
        exploreView = false;
        bypass = false;
        myKey = null;
        claimsPerPlayer = 0; claimsUsed = 0; claimLimit = 0;
        forceLimit = 0; forceUsed = 0;
        presets.clear();
        defaultPreset = "";
        teamLogos.clear();
        teamCapes.clear();
        capeWearers.clear();
        myWearCape = true;
        myEnterMsg = "";
        serverEnterMsg = "";
        myTrusted.clear();
        warOn = true; chatOn = true; stanceOn = true;
        stanceCooldownHours = 12;
        team = null;
        allTeams.clear();
        invites.clear();
        // claimsVersion is bumped, not zeroed, so anything holding the old value sees a change
        // after a reset. For example, a cache at 7 sees 8.
        claims.clear(); claimsVersion++;
        explored.clear(); explorerNames.clear();
        teamWaypoints.clear(); positions.clear();
        deathTop.clear(); deathMine = 0; deathRank = 0; deathKnown = false;
        DeathReturn.clear(); // Todesort-Marker gehört zum alten Server
    }

    // -------- Datenstrukturen --------

    public record PlayerRef(UUID id, String name) {}

    public static final class TeamRef {
        /**
         * members is the count sent with the ref. memberList carries the untyped [UUID, name,
         * rank] rows and may be shorter or empty.
         */
        public final UUID id; public final String name; public final int color; public final int members;
        public String desc = ""; public String leader = ""; public boolean open;
        /** Beitrittsanfrage gestellt. */
        public boolean requested;
        /** Eingeladen. */
        public boolean invited;
        public int claims; public int online;
        /** Diplomatische Haltung (Standard NEUTRAL). */
        public TeamStance stance = TeamStance.NEUTRAL;
        /** [UUID, Name, Rang] */
        public final List<Object[]> memberList = new ArrayList<>();
        public TeamRef(UUID id, String name, int color, int members) {
            this.id = id; this.name = name; this.color = color; this.members = members;
        }
    }

    public static final class MemberView {
        public final UUID id; public final String name; public final Rank rank; public final boolean online;
        public final int claims; public final int limit;
        public MemberView(UUID id, String name, Rank rank, boolean online, int claims, int limit) {
            this.id = id; this.name = name; this.rank = rank; this.online = online;
            this.claims = claims; this.limit = limit;
        }
    }

    public static final class TeamView {
        public UUID id; public String name; public int color; public Rank myRank = Rank.RECRUIT;
        public final List<MemberView> members = new ArrayList<>();
        public final List<TeamRef> allies = new ArrayList<>();      // eigene Allianz
        public final List<TeamRef> allyRequests = new ArrayList<>(); // eingehende Bitten
        public final EnumMap<Rank, EnumSet<TeamPerm>> perms = new EnumMap<>(Rank.class);
        public int allyFlags = ClaimFlag.DEFAULT_ALLY;
        public int otherFlags;
        public String enterMsg = "";
        /** Öffentliche Beschreibung. */
        public String desc = "";
        /** Beitritt ohne Bestätigung offen. */
        public boolean open;
        /** Haltung der eigenen Fraktion. */
        public TeamStance stance = TeamStance.NEUTRAL;
        /** Zeitpunkt der letzten Haltungsänderung. */
        public long stanceChangedAt;
        /** Fraktionen im Krieg. */
        public final List<TeamRef> enemies = new ArrayList<>();
        /** Eingehende Bitten um Kriegsende. */
        public final List<TeamRef> peaceRequests = new ArrayList<>();
        public final List<PlayerRef> joinRequests = new ArrayList<>(); // Beitrittsanfragen
        /** Vertraute Spieler. */
        public final List<PlayerRef> trusted = new ArrayList<>();

        public boolean isEnemy(UUID teamId) { for (TeamRef r : enemies) if (r.id.equals(teamId)) return true; return false; }
        public boolean hasPeaceRequest(UUID teamId) { for (TeamRef r : peaceRequests) if (r.id.equals(teamId)) return true; return false; }
        /** Liegt eine Bündnisbitte des anderen Teams vor? */
        public boolean hasAllyRequest(UUID teamId) { for (TeamRef r : allyRequests) if (r.id.equals(teamId)) return true; return false; }
        /** Hat mein Rang das Recht [p] (Leiter: immer). */
        public boolean can(TeamPerm p) {
            // The leader skips the perms table entirely. A rank with no entry in perms has no
            // rights at all.
            if (myRank == Rank.LEADER) return true;
            EnumSet<TeamPerm> s = perms.get(myRank);
            return s != null && s.contains(p);
        }
        public boolean isAlly(UUID teamId) { for (TeamRef r : allies) if (r.id.equals(teamId)) return true; return false; }
    }

    /** Client-Sicht eines Claims. */
    public static final class ClaimView {
        public UUID owner; public String ownerName;
        @Nullable public UUID teamId; public String teamName = "";
        public int color;
        public int allyFlags, otherFlags;
        /** Schutzstufe. */
        public int protect;
        /** Chunk wird zwangsgeladen. */
        public boolean forceload;
        /** Server-Claim: angezeigt wird nur der Besitzername. */
        public boolean server;

        /** Gruppe für Konturlinien: Team, sonst Besitzer. */
        public UUID group() { return teamId != null ? teamId : owner; }
        /** Anzeigename ("Besitzer · Team" bei Team-Claims). */
        public String label() {
            if (server) return ownerName;
            return teamId == null ? ownerName : ownerName + " · " + teamName;
        }
    }

    public static final class MemberPos {
        public UUID id; public String name; public String dim;
        public double x, y, z; public float yaw; public boolean ally;
    }

    // -------- Lookups / Ableitungen --------

    /** Beziehung der Anzeige zu einem Claim. */
    public enum Relation { OWN, TEAM, ALLY, ENEMY, OTHER }

    /** Diplomatische Haltung der Fraktion [teamId] (null/unbekannt → NEUTRAL). */
    public static TeamStance stanceOf(@Nullable UUID teamId) {
        if (teamId == null) return TeamStance.NEUTRAL;
        // The own team's stance comes from team, not from its entry in allTeams, so the two may
        // differ.
        if (team != null && team.id.equals(teamId)) return team.stance;
        for (TeamRef r : allTeams) if (r.id.equals(teamId)) return r.stance;
        return TeamStance.NEUTRAL;
    }

    public static Relation relation(ClaimView c) {
        // Null and server claims are always OTHER, even when the owner equals myKey.
        if (c == null || c.server) return Relation.OTHER;
        // Non-server claims need a non-null owner. A null myKey just makes equals false.
        if (c.owner.equals(myKey)) return Relation.OWN;
        // Without an own team or a team on the claim, only OWN or OTHER is possible. The checks
        // run TEAM, ALLY, ENEMY, so a team listed as both ally and enemy reads as ALLY.
        if (team != null && c.teamId != null) {
            if (c.teamId.equals(team.id)) return Relation.TEAM;
            if (team.isAlly(c.teamId)) return Relation.ALLY;
            if (team.isEnemy(c.teamId)) return Relation.ENEMY;
        }
        return Relation.OTHER;
    }

    /** Darf ich diesen Claim verwalten? */
    public static boolean canManage(ClaimView c) {
        // bypass is checked before the server flag, so it also allows managing server claims.
        if (bypass) return true;
        if (c.server) return false;
        Relation r = relation(c);
        if (r == Relation.OWN) return true;
        // Team claims need CLAIM_SETTINGS. Allied, enemy and other claims are never manageable
        // without bypass.
        return r == Relation.TEAM && team != null && team.can(TeamPerm.CLAIM_SETTINGS);
    }

    @Nullable
    public static ClaimView claimAt(String dim, long chunk) {
        Long2ObjectOpenHashMap<ClaimView> m = claims.get(dim);
        return m == null ? null : m.get(chunk);
    }

    // -- Fog of War --

    /** Wurde dieser Chunk schon einmal entdeckt? */
    public static boolean isExplored(String dim, long chunk) {
        Long2IntOpenHashMap m = explored.get(dim);
        // containsKey is used instead of get() because a missing key and a real entry of -1 both
        // return -1.
        return m != null && m.containsKey(chunk);
    }

    private static Long2IntOpenHashMap exploredIn(String dim) {
        // defaultReturnValue(-1) makes get() on a missing chunk read as "explorer unknown". So
        // only containsKey can tell an unexplored chunk apart from a stored -1.
        return explored.computeIfAbsent(dim, k -> { Long2IntOpenHashMap mm = new Long2IntOpenHashMap(); mm.defaultReturnValue(-1); return mm; });
    }

    /** Trage einen Chunk als von MIR gesehen ein - falls noch nicht entdeckt. */
    public static void noteVisited(String dim, int chunkX, int chunkZ) {
        Long2IntOpenHashMap m = exploredIn(dim);
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        if (!m.containsKey(chunk)) m.put(chunk, SELF);
    }

    /** Chunk von jemand ANDEREM aufgedeckt - Entdecker unbekannt; vorhandene Einträge bleiben. */
    public static void reveal(String dim, long chunk) {
        Long2IntOpenHashMap m = exploredIn(dim);
        // This never overwrites, so my own SELF entry or a known explorer index survives a later
        // reveal.
        if (!m.containsKey(chunk)) m.put(chunk, -1);
    }

    /** Entdecker eines Chunks: Name, "?" wenn unbekannt, oder {@code null} wenn unentdeckt. */
    @Nullable
    public static String explorerOf(String dim, long chunk) {
        Long2IntOpenHashMap m = explored.get(dim);
        if (m == null || !m.containsKey(chunk)) return null;
        int i = m.get(chunk);
        if (i == SELF) return myName();
        // An index past the end of explorerNames, or any other negative value, shows "?" instead
        // of throwing.
        return i >= 0 && i < explorerNames.size() ? explorerNames.get(i) : "?";
    }

    /** Fog tatsächlich aktiv: Server hat die Mod UND Fog-Regel an. */
    public static boolean fogActive() { return serverHasMod && fogEnabled; }

    public static String myName() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns "" when there is no local player. For SELF entries explorerOf then yields "",
        // not null.
        return mc.f_91074_ == null ? "" : mc.f_91074_.m_36316_().getName();
    }

    public static boolean isTeammate(UUID player) {
        if (team == null) return false;
        for (MemberView m : team.members) if (m.id.equals(player)) return true;
        return false;
    }
}
