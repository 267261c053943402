package com.evsania.detailedmap.server;

import com.mojang.authlib.GameProfile;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.data.Claim;
import com.evsania.detailedmap.data.PlayerProfile;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.Team;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.TeamStance;
import com.evsania.detailedmap.network.RANetwork;
import com.evsania.detailedmap.network.SyncPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server side of team social features: wars and peace, stances, join requests, trust,
 * team chat, pings and intruder alerts.
 */
public final class Social {

    /**
     * Counted in Java chars, i.e. String.length().
     */
    public static final int DESC_MAX = 160;

    private Social() {
    }

    /** teamPairKey -> millis of the last peace, for the war cooldown. Kept in memory only. */
    private static final Map<String, Long> PEACE_AT = new HashMap<>();

    /** Clears the peace cooldowns and rate limits held in this class. */
    public static void reset() {
        // Every map here is in-memory only, so this clears all cooldown and rate-limit state at
        // once.
        PEACE_AT.clear();
        LAST_PING.clear();
        LAST_ALERT.clear();
    }

    private static String pairKey(UUID a, UUID b) {
        // Ordering the two ids makes the key independent of argument order, so pairKey(a, b)
        // equals pairKey(b, a) and the cooldown after peace binds both teams whichever side
        // declares next.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** Team name rendered in the team's own colour — the readable way to point at a team. */
    private static MutableComponent teamName(Team t) {
        // The mask keeps only the low 24 RGB bits of the stored colour.
        return Component.m_237113_(t.name).m_130938_(
                s -> s.m_178520_(t.color & 0xFFFFFF).m_131136_(true));
    }

    /** How many members of a team are online right now — the raidability gate compares this to
     *  {@code warMinDefenders}. */
    public static int onlineCount(MinecraftServer server, UUID teamId) {
        // Counts members online now, not total membership.
        return Sync.onlineOf(server, teamId).size();
    }

    // --- war ---

    /** Declare war on another team. Reciprocal: both teams become enemies. Refused against allies,
     *  against passive teams when configured, and during the cooldown after a peace. */
    public static void declareWar(ServerPlayer who, UUID otherId) {
        RealmData d = RealmData.get(who.f_8924_);
        Team mine = d.teamOf(who.m_20148_());
        Team other = d.teams.get(otherId);
        if (!RAConfig.SERVER.warEnabled.get()) {
            RealmLogic.err(who, "raffmansmap.msg.war_disabled");
            return;
        }
        if (mine == null || other == null || other == mine) {
            RealmLogic.err(who, "raffmansmap.msg.no_team");
            return;
        }
        if (!mine.has(who.m_20148_(), TeamPerm.ALLIANCES)) {
            RealmLogic.err(who, "raffmansmap.msg.no_perm");
            return;
        }
        if (mine.allies.contains(other.id)) {
            RealmLogic.err(who, "raffmansmap.msg.war_allied", other.name);
            return;
        }
        if (RAConfig.SERVER.stanceEnabled.get() && RAConfig.SERVER.passiveNoWar.get()) {
            if (mine.stance == TeamStance.PASSIVE) {
                RealmLogic.err(who, "raffmansmap.msg.war_own_passive");
                return;
            }
            if (other.stance == TeamStance.PASSIVE) {
                RealmLogic.err(who, "raffmansmap.msg.war_target_passive", other.name);
                return;
            }
        }
        // Already at war is a silent no-op. It is checked before the cooldown so a repeat
        // declaration neither errors nor re-announces.
        if (mine.enemies.contains(other.id)) return;
        Long peace = PEACE_AT.get(pairKey(mine.id, other.id));
        // The L suffix makes the product a long before it is compared with millisecond
        // differences.
        long cd = RAConfig.SERVER.warCooldownMinutes.get() * 60_000L;
        if (peace != null && System.currentTimeMillis() - peace < cd) {
            // Remaining time is rounded up so the message never says 0. With a 30 minute cooldown
            // and peace 10.5 minutes ago, 1,170,000 ms remain, giving 19 + 1 = 20 minutes.
            long minutes = (cd - (System.currentTimeMillis() - peace)) / 60_000L + 1;
            RealmLogic.err(who, "raffmansmap.msg.war_cooldown", minutes);
            return;
        }
        // War is always set on both teams. Pending ally and peace requests in both directions are
        // dropped so none can be accepted after war starts.
        mine.enemies.add(other.id);
        other.enemies.add(mine.id);
        mine.allyRequests.remove(other.id);
        other.allyRequests.remove(mine.id);
        mine.peaceRequests.remove(other.id);
        other.peaceRequests.remove(mine.id);
        d.m_77762_();
        who.f_8924_.m_6846_().m_240416_(
                RealmLogic.prefix().m_7220_(Component.m_237110_(
                        "raffmansmap.msg.war_declared", new Object[]{teamName(mine), teamName(other)})
                        .m_130940_(ChatFormatting.RED)), false);
        Sync.sendTeamToOwner(who.f_8924_, mine.id);
        Sync.sendTeamToOwner(who.f_8924_, other.id);
    }

    /** Offer peace to a foe. If the foe already offered peace, this accepts it instead. */
    public static void offerPeace(ServerPlayer who, UUID otherId) {
        RealmData d = RealmData.get(who.f_8924_);
        Team mine = d.teamOf(who.m_20148_());
        Team other = d.teams.get(otherId);
        if (mine == null || other == null) return;
        if (!mine.has(who.m_20148_(), TeamPerm.ALLIANCES)) {
            RealmLogic.err(who, "raffmansmap.msg.no_perm");
            return;
        }
        if (!mine.enemies.contains(other.id)) return;
        // If both sides offer, the second offer accepts the first instead of queuing a
        // counter-offer that would never be matched.
        if (mine.peaceRequests.contains(other.id)) {
            acceptPeace(who, other.id);
            return;
        }
        // An offer is stored on the receiving team: other.peaceRequests holds the ids of teams
        // offering it peace, which is why acceptPeace looks in mine.peaceRequests.
        other.peaceRequests.add(mine.id);
        d.m_77762_();
        RealmLogic.ok(who, "raffmansmap.msg.peace_offered", other.name);
        for (ServerPlayer op : Sync.onlineOf(who.f_8924_, other.id))
            RealmLogic.info(op, "raffmansmap.msg.peace_incoming", mine.name);
        Sync.sendTeamToOwner(who.f_8924_, mine.id);
        Sync.sendTeamToOwner(who.f_8924_, other.id);
    }

    /** Accept a pending peace offer: the war markers are removed and the cooldown is set. */
    public static void acceptPeace(ServerPlayer who, UUID otherId) {
        RealmData d = RealmData.get(who.f_8924_);
        Team mine = d.teamOf(who.m_20148_());
        Team other = d.teams.get(otherId);
        if (mine == null || other == null) return;
        if (!mine.has(who.m_20148_(), TeamPerm.ALLIANCES)) {
            RealmLogic.err(who, "raffmansmap.msg.no_perm");
            return;
        }
        // The removal doubles as the guard: if the offer was already consumed, a second accept
        // returns without touching the war state or broadcasting again.
        if (!mine.peaceRequests.remove(other.id)) return; // the offer is gone
        other.peaceRequests.remove(mine.id);
        mine.enemies.remove(other.id);
        other.enemies.remove(mine.id);
        // The cooldown starts at acceptance. PEACE_AT lives only in memory, so it is empty after a
        // restart or reset() and war can then be declared at once.
        PEACE_AT.put(pairKey(mine.id, other.id), System.currentTimeMillis());
        d.m_77762_();
        who.f_8924_.m_6846_().m_240416_(
                RealmLogic.prefix().m_7220_(Component.m_237110_(
                        "raffmansmap.msg.peace_made", new Object[]{teamName(mine), teamName(other)})
                        .m_130940_(ChatFormatting.GREEN)), false);
        Sync.sendTeamToOwner(who.f_8924_, mine.id);
        Sync.sendTeamToOwner(who.f_8924_, other.id);
    }

    /** Reject an incoming peace offer and tell the offering team. */
    public static void declinePeace(ServerPlayer who, UUID otherId) {
        RealmData d = RealmData.get(who.f_8924_);
        Team mine = d.teamOf(who.m_20148_());
        if (mine == null || !mine.has(who.m_20148_(), TeamPerm.ALLIANCES)) return;
        if (mine.peaceRequests.remove(otherId)) {
            d.m_77762_();
            Team other = d.teams.get(otherId);
            if (other != null)
                for (ServerPlayer op : Sync.onlineOf(who.f_8924_, other.id))
                    RealmLogic.info(op, "raffmansmap.msg.peace_declined", mine.name);
        }
        // The owner is synced even when no offer was removed, so the client view is refreshed
        // either way.
        Sync.sendTeamToOwner(who.f_8924_, mine.id);
    }

    // --- war effects ---

    /** An enemy may raid through claim protections when raiding is enabled, the claim is not a
     *  server zone, the teams are at war, and enough defenders are online. */
    public static boolean raidAllowed(RealmData d, UUID actor, Claim claim) {
        if (claim.isServer()
                || !RAConfig.SERVER.warEnabled.get()
                || !RAConfig.SERVER.warRaiding.get()) return false;
        UUID defended = d.teamOfClaim(claim);
        if (!d.atWar(d.playerTeam.get(actor), defended)) return false;
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // With no running server, raiding is refused. With warMinDefenders at 2 and one defender
        // online, the claim stays protected.
        return s != null && Social.onlineCount(s, defended) >= RAConfig.SERVER.warMinDefenders.get();
    }

    // --- stance ---

    /** Switch the team's stance. Leader-only; passive is refused while at war, and changes are
     *  limited by a cooldown unless the player bypasses protection. */
    public static void setStance(ServerPlayer who, TeamStance stance) {
        RealmData d = RealmData.get(who.f_8924_);
        Team mine = d.teamOf(who.m_20148_());
        if (!RAConfig.SERVER.stanceEnabled.get()) {
            RealmLogic.err(who, "raffmansmap.msg.stance_disabled");
            return;
        }
        if (mine == null || mine.rankOf(who.m_20148_()) != Rank.LEADER) {
            RealmLogic.err(who, "raffmansmap.msg.no_perm");
            return;
        }
        // Choosing the current stance returns early, so it neither resets the cooldown nor
        // announces anything.
        if (mine.stance == stance) return;
        if (stance == TeamStance.PASSIVE && !mine.enemies.isEmpty()) {
            RealmLogic.err(who, "raffmansmap.msg.stance_at_war");
            return;
        }
        long cd = RAConfig.SERVER.stanceCooldownHours.get() * 3_600_000L;
        long since = System.currentTimeMillis() - mine.stanceChangedAt;
        // stanceChangedAt of 0 means the stance was never changed, so the first change is free.
        // Players in Protection.BYPASS skip the cooldown.
        if (mine.stanceChangedAt > 0 && since < cd && !Protection.BYPASS.contains(who.m_20148_())) {
            // Rounded up, then split into hours and minutes. For example, 5,399,000 ms left gives
            // 89 + 1 = 90 minutes, shown as 1 h 30 min.
            long minutes = (cd - since) / 60_000L + 1;
            RealmLogic.err(who, "raffmansmap.msg.stance_cooldown", minutes / 60, minutes % 60);
            return;
        }
        mine.stance = stance;
        mine.stanceChangedAt = System.currentTimeMillis();
        d.m_77762_();
        ChatFormatting col = stance == TeamStance.PASSIVE ? ChatFormatting.GREEN
                : stance == TeamStance.AGGRESSIVE ? ChatFormatting.RED : ChatFormatting.GRAY;
        who.f_8924_.m_6846_().m_240416_(RealmLogic.prefix().m_7220_(Component
                .m_237110_("raffmansmap.msg.stance_changed", new Object[]{teamName(mine),
                        Component.m_237115_(stance.langKey()).m_130944_(new ChatFormatting[]{col, ChatFormatting.BOLD})})
                .m_130940_(ChatFormatting.GRAY)), false);
        // All clients are synced because other teams see the stance too.
        Sync.sendTeamToAll(who.f_8924_);
    }

    // --- join requests ---

    /** Ask to join a team. Open teams and invited players join at once; otherwise a request is
     *  queued for members with invite rights. */
    public static void requestJoin(ServerPlayer who, UUID teamId) {
        RealmData d = RealmData.get(who.f_8924_);
        Team team = d.teams.get(teamId);
        if (team == null) return;
        if (d.teamOf(who.m_20148_()) != null) {
            RealmLogic.err(who, "raffmansmap.msg.already_in_team");
            return;
        }
        // A full team refuses requests before anything is queued.
        if (team.members.size() >= RAConfig.SERVER.maxTeamMembers.get()) {
            RealmLogic.err(who, "raffmansmap.msg.team_full");
            return;
        }
        // A pending invite lets the player bypass a closed team and join at once.
        if (!team.open && !team.invites.contains(who.m_20148_())) {
            // add returns false for a duplicate, so repeating a request neither saves again nor
            // re-notifies the team.
            if (!team.joinRequests.add(who.m_20148_())) return;
            d.m_77762_();
            RealmLogic.ok(who, "raffmansmap.msg.join_requested", team.name);
            for (ServerPlayer op : Sync.onlineOf(who.f_8924_, team.id))
                if (team.has(op.m_20148_(), TeamPerm.INVITE))
                    RealmLogic.info(op, "raffmansmap.msg.join_incoming",
                            who.m_36316_().getName());
            Sync.sendTeamToOwner(who.f_8924_, team.id);
            // The requester is synced too, so their client shows the pending request.
            Sync.sendTeam(who);
        } else {
            addMember(who.f_8924_, d, team, who.m_20148_());
        }
    }

    /** Withdraw a pending join request. */
    public static void cancelJoin(ServerPlayer who, UUID teamId) {
        RealmData d = RealmData.get(who.f_8924_);
        Team team = d.teams.get(teamId);
        if (team != null && team.joinRequests.remove(who.m_20148_())) {
            d.m_77762_();
            Sync.sendTeamToOwner(who.f_8924_, team.id);
        }
        Sync.sendTeam(who); // always answer the requester
    }

    /** Inviter side of the request queue: accept adds the applicant as a member, deny tells the
     *  applicant if online. Either way the request leaves the queue. */
    public static void answerJoin(ServerPlayer who, UUID applicant, boolean accept) {
        RealmData d = RealmData.get(who.f_8924_);
        Team team = d.teamOf(who.m_20148_());
        if (team == null || !team.has(who.m_20148_(), TeamPerm.INVITE)) {
            RealmLogic.err(who, "raffmansmap.msg.no_perm");
            return;
        }
        // Removal is the guard: when two members with invite rights answer the same applicant,
        // only the first one acts.
        if (!team.joinRequests.remove(applicant)) return; // already answered somewhere else
        d.m_77762_();
        ServerPlayer target = who.f_8924_.m_6846_().m_11259_(applicant);
        if (!accept) {
            if (target != null) RealmLogic.info(target, "raffmansmap.msg.join_denied", team.name);
            Sync.sendTeamToOwner(who.f_8924_, team.id);
            if (target != null) Sync.sendTeam(target);
            return;
        }
        // The applicant may have joined another team since asking. The request is already gone
        // from the queue at this point.
        if (d.teamOf(applicant) != null) {
            RealmLogic.err(who, "raffmansmap.msg.target_in_team", d.nameOf(applicant));
            Sync.sendTeamToOwner(who.f_8924_, team.id);
            return;
        }
        // The size limit is checked again because the team may have filled between the request and
        // the answer.
        if (team.members.size() >= RAConfig.SERVER.maxTeamMembers.get()) {
            RealmLogic.err(who, "raffmansmap.msg.team_full");
            Sync.sendTeamToOwner(who.f_8924_, team.id);
            if (target != null) {
                RealmLogic.err(target, "raffmansmap.msg.team_full");
                Sync.sendTeam(target);
            }
            return;
        }
        addMember(who.f_8924_, d, team, applicant);
    }

    /** Shared path for gaining membership: adds the player as recruit, announces it to the team
     *  and syncs everyone. */
    private static void addMember(MinecraftServer s, RealmData d, Team team, UUID target) {
        // New members always start at RECRUIT, whether they joined directly or through an accepted
        // request.
        team.members.put(target, Rank.RECRUIT);
        RealmLogic.joinBookkeeping(s, d, target, team);
        d.m_77762_();
        String name = d.nameOf(target);
        for (ServerPlayer op : Sync.onlineOf(s, team.id))
            RealmLogic.info(op, "raffmansmap.msg.joined", name, team.name);
        ServerPlayer joined = s.m_6846_().m_11259_(target);
        RealmLogic.afterMembershipChange(s, team.id, joined);
        // All clients are synced, not just the team, since membership is visible to others.
        Sync.sendTeamToAll(s);
    }

    /** Set the team's short leader-written description. Length-capped server-side. */
    public static void setDescription(ServerPlayer who, String desc) {
        RealmData d = RealmData.get(who.f_8924_);
        Team mine = d.teamOf(who.m_20148_());
        if (mine == null || mine.rankOf(who.m_20148_()) != Rank.LEADER) {
            RealmLogic.err(who, "raffmansmap.msg.no_perm");
            return;
        }
        String clean = RealmLogic.cleanMessage(desc);
        // The cap applies to the cleaned text, so the stored description is at most DESC_MAX
        // characters.
        if (clean.length() > DESC_MAX) clean = clean.substring(0, DESC_MAX);
        mine.description = clean;
        d.m_77762_();
        Sync.sendTeamToAll(who.f_8924_);
    }

    /** Open the team for instant joins, or close it again. Leader-only. */
    public static void setOpen(ServerPlayer who, boolean open) {
        RealmData d = RealmData.get(who.f_8924_);
        Team mine = d.teamOf(who.m_20148_());
        if (mine == null || mine.rankOf(who.m_20148_()) != Rank.LEADER) {
            RealmLogic.err(who, "raffmansmap.msg.no_perm");
            return;
        }
        mine.open = open;
        d.m_77762_();
        Sync.sendTeamToAll(who.f_8924_);
    }

    // --- friend trust without a team ---

    /** Resolve a target for trust management: online players by name first, then the known-player
     *  table, then the server's profile cache. */
    @Nullable
    private static UUID resolve(MinecraftServer s, RealmData d, String name) {
        // A null or blank name resolves to null, which trust reports as player not found.
        if (name == null || name.isBlank()) return null;
        String n = name.trim();
        ServerPlayer online = s.m_6846_().m_11255_(n);
        if (online != null) return online.m_20148_();
        // Names match case-insensitively, and the first match in iteration order is returned.
        for (PlayerProfile pp : d.profiles.values())
            if (pp.name.equalsIgnoreCase(n)) return pp.id;
        // Player not known to this world yet: ask the server's profile cache.
        try {
            // When the profile cache is absent, the name is treated as unknown.
            if (s.m_129927_() == null) return null;
            Optional<GameProfile> gp = s.m_129927_().m_10996_(n);
            if (gp.isPresent() && gp.get().getId() != null) return gp.get().getId();
        } catch (Exception ignored) {
            // any failure means "unknown player"
        }
        return null;
    }

    /** Add or remove a trust entry, either on the player's own claims or (scope "team") on the
     *  team's. An online player who gets trusted is told by whom. */
    public static void trust(ServerPlayer who, String scope, String name, @Nullable UUID fixedId, boolean add) {
        RealmData d = RealmData.get(who.f_8924_);
        UUID target = fixedId != null ? fixedId : resolve(who.f_8924_, d, name);
        if (target == null) {
            RealmLogic.err(who, "raffmansmap.msg.player_not_found", name);
            return;
        }
        // Trusting yourself is a silent no-op.
        if (target.equals(who.m_20148_())) return;
        Set<UUID> set;
        UUID talkTo = null;
        if ("team".equals(scope)) {
            Team mine = d.teamOf(who.m_20148_());
            if (mine == null) {
                RealmLogic.err(who, "raffmansmap.msg.no_team");
                return;
            }
            if (!mine.has(who.m_20148_(), TeamPerm.CLAIM_SETTINGS)) {
                RealmLogic.err(who, "raffmansmap.msg.no_perm");
                return;
            }
            // Members are refused only on add, so a stale trust entry for someone who joined later
            // can still be removed.
            if (add && mine.members.containsKey(target)) {
                RealmLogic.err(who, "raffmansmap.msg.trust_member");
                return;
            }
            set = mine.trusted;
            talkTo = mine.id;
        } else {
            set = d.profile(who.m_20148_(), who.m_36316_().getName()).trusted;
        }
        // A target unknown to this world gets a profile with the typed name, so nameOf can show it
        // later. Existing profiles keep their name.
        if (name != null && !name.isBlank() && d.profiles.get(target) == null)
            d.profile(target, name.trim()); // remember the name
        // An unchanged set, such as adding twice or removing an absent player, saves nothing and
        // sends no message.
        boolean changed = add ? set.add(target) : set.remove(target);
        if (!changed) return;
        d.m_77762_();
        RealmLogic.ok(who, add ? "raffmansmap.msg.trusted" : "raffmansmap.msg.untrusted", d.nameOf(target));
        ServerPlayer tp = who.f_8924_.m_6846_().m_11259_(target);
        // Only newly trusted players are told; removals are silent for the target.
        if (tp != null && add) {
            if (talkTo != null) {
                RealmLogic.info(tp, "raffmansmap.msg.you_trusted_team", d.teams.get(talkTo).name);
            } else {
                RealmLogic.info(tp, "raffmansmap.msg.you_trusted", who.m_36316_().getName());
            }
        }
        if (talkTo != null) Sync.sendTeamToOwner(who.f_8924_, talkTo);
        else Sync.sendTeam(who);
    }

    // --- team chat ---

    /** Plain text in team colour to the team's online members. Colour and name come from the
     *  server. */
    public static void teamChat(ServerPlayer who, String msg) {
        if (!RAConfig.SERVER.teamChat.get()) {
            RealmLogic.err(who, "raffmansmap.msg.chat_disabled");
            return;
        }
        RealmData d = RealmData.get(who.f_8924_);
        Team mine = d.teamOf(who.m_20148_());
        if (mine == null) {
            RealmLogic.err(who, "raffmansmap.msg.no_team");
            return;
        }
        // Null counts as empty, and empty or whitespace-only messages are dropped silently.
        String text = msg == null ? "" : msg.trim();
        if (text.isEmpty()) return;
        // The 256-character cap applies after trimming.
        if (text.length() > 256) text = text.substring(0, 256);
        Component line = Component.m_237113_("[" + mine.name + "] ")
                .m_130938_(s -> s.m_178520_(mine.color & 0xFFFFFF).m_131136_(true))
                .m_7220_(Component.m_237113_(who.m_36316_().getName())
                        .m_130938_(s -> s.m_178520_(0xFFFFFF).m_131136_(false)))
                .m_7220_(Component.m_237113_(": ").m_130938_(s -> s.m_178520_(0xAAAAAA).m_131136_(false)))
                .m_7220_(Component.m_237113_(text).m_130938_(s -> s.m_178520_(0xE8F5E9).m_131136_(false)));
        // The sender is a member too and gets their own line.
        for (ServerPlayer op : Sync.onlineOf(who.f_8924_, mine.id)) op.m_213846_(line);
        // The console gets a copy too.
        who.f_8924_.m_213846_(Component.m_237113_("[Team-Chat] ").m_7220_(line));
    }

    // --- danger pings ---

    // Per-player rate limit for pings.
    private static final Map<UUID, Long> LAST_PING = new HashMap<>();

    /** Validate a ping request and fan it out; the server sets the sender's name and colour. */
    public static void ping(ServerPlayer who, CompoundTag req) {
        if (!RAConfig.SERVER.pings.get()) return;
        long now = System.currentTimeMillis();
        Long last = LAST_PING.get(who.m_20148_());
        // A 700 ms window per player. Dropped pings do not move the timestamp, so pings at 0, 500
        // and 800 ms send the first and the third.
        if (last != null && now - last < 700) return;
        LAST_PING.put(who.m_20148_(), now);
        RealmData d = RealmData.get(who.f_8924_);
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("u", who.m_20148_());
        tag.m_128359_("n", who.m_36316_().getName());
        // Dimension and position come from the client; the dimension falls back to the player's own.
        String rd = req.m_128461_("dim");
        // An empty dim falls back to the sender's current dimension. Coordinates are passed
        // through from the request unchanged.
        tag.m_128359_("dim", rd.isEmpty() ? RealmLogic.dimKey(who.m_9236_()) : rd);
        tag.m_128405_("x", req.m_128451_("x"));
        tag.m_128405_("y", req.m_128451_("y"));
        tag.m_128405_("z", req.m_128451_("z"));
        tag.m_128379_("danger", req.m_128471_("danger"));
        Team mine = d.teamOf(who.m_20148_());
        // Teamless senders are coloured by their per-player colour.
        tag.m_128405_("col", mine != null ? mine.color : Sync.playerColor(who.m_20148_()));
        // Without a team the ping goes only to the sender.
        if (mine == null) {
            RANetwork.send(who, SyncPacket.PING, tag);
            return;
        }
        for (ServerPlayer op : Sync.onlineOf(who.f_8924_, mine.id))
            RANetwork.send(op, SyncPacket.PING, tag);
    }

    // --- intruder alerts ---

    private static final Map<String, Long> LAST_ALERT = new HashMap<>();

    /** A player has entered claimed ground. Alerts go to the online members of the owning
     *  territory. Suppressed for server zones, protection-bypass, spectators, creative players,
     *  players with access, allies, and repeats within two minutes. */
    public static void intruder(MinecraftServer s, RealmData d, ServerPlayer who,
                                Claim claim, String dim) {
        if (!RAConfig.SERVER.intruderAlerts.get() || claim.isServer()) return;
        if (Protection.BYPASS.contains(who.m_20148_()) || who.m_5833_() || who.m_7500_())
            return;
        if (d.hasAccess(who.m_20148_(), claim)) return;
        UUID ownerTeam = d.teamOfClaim(claim);
        UUID whoTeam = d.playerTeam.get(who.m_20148_());
        // Allies are skipped; enemies are still alerted, with the enemy flag set below.
        if (d.allied(ownerTeam, whoTeam)) return;
        UUID area = d.territoryKey(claim);
        // The key is per territory and per player, so the same player entering a different
        // territory is alerted separately.
        String key = area + "|" + who.m_20148_();
        long now = System.currentTimeMillis();
        Long last = LAST_ALERT.get(key);
        // 120,000 ms is the two-minute repeat window.
        if (last != null && now - last < 120_000) return;
        LAST_ALERT.put(key, now);
        boolean enemy = d.atWar(ownerTeam, whoTeam);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("n", who.m_36316_().getName());
        tag.m_128362_("u", who.m_20148_());
        tag.m_128379_("enemy", enemy);
        // The intruder's team name, if any.
        Team them = whoTeam == null ? null : d.teams.get(whoTeam);
        if (them != null) tag.m_128359_("tn", them.name);
        tag.m_128359_("dim", dim);
        tag.m_128405_("x", who.m_146903_());
        tag.m_128405_("z", who.m_146907_());
        tag.m_128359_("owner", d.nameOf(claim.owner));
        // Everyone online in the owning territory except the intruder.
        for (ServerPlayer op : Sync.onlineOf(s, area))
            if (op != who) RANetwork.send(op, SyncPacket.ALERT, tag);
    }

}
