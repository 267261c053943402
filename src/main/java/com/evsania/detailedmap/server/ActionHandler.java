/*
 * Routes each client action, named by a string with an NBT tag of arguments, to the team,
 * alliance, claim, war, social, preset, waypoint and terrain logic on the server. handle resolves
 * the sender's level once, then picks a branch by exact action name; an unknown name reaches the
 * empty default and does nothing. Most bulk chunk actions first pass dimOk and cap their chunk
 * arrays through limit. Rectangle claiming and unclaiming go through claimArea, which bounds the
 * area and reports a summary count.
 */
package com.evsania.detailedmap.server;

import com.evsania.detailedmap.data.ClaimPreset;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.Waypoint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** Server-side handler for action packets. */
public final class ActionHandler {

    /**
     * Only static helpers are used, so the class is never instantiated.
     */
    private ActionHandler() {}

    public static void handle(ServerPlayer sp, String action, CompoundTag args) {
        // The level is read once from the sender, and every dimension check below compares against
        // this level's key.
        ServerLevel level = sp.m_284548_();
        switch (action) {
            case "sync" -> Sync.fullSync(sp);

            case "team.create" -> RealmLogic.createTeam(sp, args.m_128461_("name"), args.m_128451_("color"));
            case "team.rename" -> RealmLogic.rename(sp, args.m_128461_("name"));
            case "team.color" -> RealmLogic.setColor(sp, args.m_128451_("color"));
            case "team.invite" -> RealmLogic.invite(sp, args.m_128461_("player"));
            // Branches like this one call through only when the key is present, so a packet
            // without it is silently ignored rather than passing a missing id on.
            case "team.accept" -> { if (args.m_128403_("team")) RealmLogic.acceptInvite(sp, args.m_128342_("team")); }
            case "team.decline" -> { if (args.m_128403_("team")) RealmLogic.declineInvite(sp, args.m_128342_("team")); }
            case "team.leave" -> RealmLogic.leave(sp);
            case "team.disband" -> RealmLogic.disband(sp);
            case "team.kick" -> { if (args.m_128403_("player")) RealmLogic.kick(sp, args.m_128342_("player")); }
            case "team.promote" -> { if (args.m_128403_("player")) RealmLogic.changeRank(sp, args.m_128342_("player"), true); }
            case "team.demote" -> { if (args.m_128403_("player")) RealmLogic.changeRank(sp, args.m_128342_("player"), false); }
            case "team.transfer" -> { if (args.m_128403_("player")) RealmLogic.transferLeader(sp, args.m_128342_("player")); }
            case "team.perm" -> RealmLogic.setPerm(sp, Rank.byName(args.m_128461_("rank")),
                    TeamPerm.byName(args.m_128461_("perm")), args.m_128471_("value"));

            case "ally.request" -> { if (args.m_128403_("team")) RealmLogic.allyRequest(sp, args.m_128342_("team")); }
            case "ally.accept" -> { if (args.m_128403_("team")) RealmLogic.allyAccept(sp, args.m_128342_("team")); }
            case "ally.remove" -> { if (args.m_128403_("team")) RealmLogic.allyRemove(sp, args.m_128342_("team")); }

            case "claim.claim" -> claimArea(sp, level, args, true);
            case "claim.unclaim" -> claimArea(sp, level, args, false);
            // Uses the chunk the player stands in and passes false, the same flag claimArea passes
            // for a single-chunk selection.
            case "claim.here" -> RealmLogic.claim(sp, level, sp.m_146902_().f_45578_, sp.m_146902_().f_45579_, false);
            case "unclaim.here" -> RealmLogic.unclaim(sp, level, sp.m_146902_().f_45578_, sp.m_146902_().f_45579_, false);

            case "claim.settings" -> {
                if (!dimOk(sp, level, args)) return;
                long[] chunks = limit(args.m_128467_("chunks"));
                // Each of ally, other and protect becomes -1 when its key is absent, and that -1
                // is passed on to applySettings for the missing value.
                RealmLogic.applySettings(sp, RealmLogic.dimKey(level), chunks,
                        args.m_128441_("ally") ? args.m_128451_("ally") : -1,
                        args.m_128441_("other") ? args.m_128451_("other") : -1,
                        args.m_128441_("protect") ? args.m_128451_("protect") : -1);
            }
            case "claim.preset" -> {
                if (!dimOk(sp, level, args)) return;
                // Looks up the named preset in the sender's profile, and a null result for an
                // unknown name skips applying anything.
                ClaimPreset pr = RealmData.get(sp.f_8924_)
                        .profile(sp.m_20148_(), sp.m_36316_().getName()).preset(args.m_128461_("name"));
                if (pr != null) {
                    RealmLogic.applySettings(sp, RealmLogic.dimKey(level), limit(args.m_128467_("chunks")),
                            pr.ally, pr.other, pr.protect);
                }
            }
            case "claim.forceload" -> {
                if (!dimOk(sp, level, args)) return;
                RealmLogic.setForceload(sp, RealmLogic.dimKey(level), limit(args.m_128467_("chunks")),
                        args.m_128471_("value"));
            }

            case "claim.unclaimSel" -> {
                if (!dimOk(sp, level, args)) return;
                // Counts only the unclaims that return true, passing true as for a multi-chunk
                // selection, so one summary message appears and only when at least one chunk was
                // freed.
                int n = 0;
                for (long k : limit(args.m_128467_("chunks"))) {
                    if (RealmLogic.unclaim(sp, level, ChunkPos.m_45592_(k), ChunkPos.m_45602_(k), true)) n++;
                }
                if (n > 0) RealmLogic.ok(sp, "raffmansmap.msg.unclaimed_n", n);
            }

            // A missing logo or cape key is passed as null rather than as an empty array.
            case "team.art" -> RealmLogic.setTeamArt(sp,
                    args.m_128441_("logo") ? args.m_128465_("logo") : null,
                    args.m_128441_("cape") ? args.m_128465_("cape") : null);
            case "cape.wear" -> RealmLogic.setWearCape(sp, args.m_128471_("value"));
            case "claim.message" -> RealmLogic.setEnterMessage(sp,
                    args.m_128461_("target"), args.m_128461_("msg"));
            case "war.declare" -> { if (args.m_128403_("team")) Social.declareWar(sp, args.m_128342_("team")); }
            case "war.peace" -> { if (args.m_128403_("team")) Social.offerPeace(sp, args.m_128342_("team")); }
            case "war.peaceAccept" -> { if (args.m_128403_("team")) Social.acceptPeace(sp, args.m_128342_("team")); }
            case "war.peaceDecline" -> { if (args.m_128403_("team")) Social.declinePeace(sp, args.m_128342_("team")); }
            case "team.join" -> { if (args.m_128403_("team")) Social.requestJoin(sp, args.m_128342_("team")); }
            case "team.joinCancel" -> { if (args.m_128403_("team")) Social.cancelJoin(sp, args.m_128342_("team")); }
            case "team.joinAccept" -> { if (args.m_128403_("player")) Social.answerJoin(sp, args.m_128342_("player"), true); }
            case "team.joinDeny" -> { if (args.m_128403_("player")) Social.answerJoin(sp, args.m_128342_("player"), false); }
            case "team.desc" -> Social.setDescription(sp, args.m_128461_("desc"));
            case "team.open" -> Social.setOpen(sp, args.m_128471_("value"));
            case "team.stance" -> Social.setStance(sp,
                    com.evsania.detailedmap.data.TeamStance.byIndex(args.m_128451_("value")));
            // The id is optional and becomes null when absent.
            case "trust.add" -> Social.trust(sp, args.m_128461_("target"), args.m_128461_("name"),
                    args.m_128403_("id") ? args.m_128342_("id") : null, true);
            case "trust.remove" -> Social.trust(sp, args.m_128461_("target"), args.m_128461_("name"),
                    args.m_128403_("id") ? args.m_128342_("id") : null, false);
            case "chat.team" -> Social.teamChat(sp, args.m_128461_("msg"));
            case "ping" -> Social.ping(sp, args);

            case "preset.save" -> RealmLogic.savePreset(sp, args.m_128461_("name"),
                    args.m_128451_("ally"), args.m_128451_("other"), args.m_128451_("protect"),
                    args.m_128471_("default"));
            case "preset.delete" -> RealmLogic.deletePreset(sp, args.m_128461_("name"));
            case "preset.default" -> RealmLogic.setDefaultPreset(sp, args.m_128461_("name"));
            case "claim.toggle" -> {
                com.evsania.detailedmap.data.ClaimFlag f = null;
                // Matches the flag text against the enum constant names regardless of case; if
                // nothing matches, f stays null and no toggle happens.
                for (com.evsania.detailedmap.data.ClaimFlag cf
                        : com.evsania.detailedmap.data.ClaimFlag.values()) {
                    if (cf.name().equalsIgnoreCase(args.m_128461_("flag"))) f = cf;
                }
                if (f != null) RealmLogic.toggleOtherFlag(sp, f);
            }

            case "wp.save" -> RealmLogic.addOrUpdateWaypoint(sp, Waypoint.load(args.m_128469_("wp")));
            case "wp.remove" -> { if (args.m_128403_("id")) RealmLogic.removeWaypoint(sp, args.m_128342_("id")); }
            // The dimension string goes to the explore service as given, without the dimOk check,
            // but the chunk list is still capped.
            case "terrain.request" -> com.evsania.detailedmap.server.ExploreService
                    .request(sp, args.m_128461_("dim"), limit(args.m_128467_("chunks")));

            default -> { }
        }
    }

    /**
     * Claims or unclaims the rectangle between corner x,z and optional corner x2,z2; a missing
     * second corner defaults to the first, which gives a single chunk.
     */
    private static void claimArea(ServerPlayer sp, ServerLevel level, CompoundTag args, boolean claim) {
        // An empty dim is taken as the current dimension, and only a differing non-empty key is
        // rejected with an error.
        if (!args.m_128461_("dim").isEmpty() && !args.m_128461_("dim").equals(RealmLogic.dimKey(level))) {
            RealmLogic.err(sp, "raffmansmap.msg.wrong_dim");
            return;
        }
        int x1 = args.m_128451_("x"), z1 = args.m_128451_("z");
        int x2 = args.m_128441_("x2") ? args.m_128451_("x2") : x1;
        int z2 = args.m_128441_("z2") ? args.m_128451_("z2") : z1;
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        // The differences are computed in long so extreme corners cannot overflow int; a span over
        // 8 means more than 9 chunks on a side, so at most 81 chunks are processed, and a larger
        // area returns without any message.
        if ((long) maxX - minX > 8 || (long) maxZ - minZ > 8) return; // safety cap

        boolean single = (minX == maxX && minZ == maxZ);
        boolean server = args.m_128471_("server");
        int n = 0;
        // The counters are long so that x++ past a bound equal to Integer.MAX_VALUE cannot wrap
        // around and loop forever; the int casts are safe because every value lies within the int
        // corners.
        for (long x = minX; x <= maxX; x++) {
            for (long z = minZ; z <= maxZ; z++) {
                if (claim ? RealmLogic.claim(sp, level, (int) x, (int) z, !single, server)
                          : RealmLogic.unclaim(sp, level, (int) x, (int) z, !single)) {
                    n++;
                }
            }
        }
        // A summary appears only for multi-chunk areas with at least one success; for example, a 3
        // by 2 area where 4 chunks succeed sends the count 4.
        if (!single && n > 0) {
            RealmLogic.ok(sp, claim ? "raffmansmap.msg.claimed_n" : "raffmansmap.msg.unclaimed_n", n);
        }
    }

    /** Bulk actions may only take effect in the player's current dimension. */
    private static boolean dimOk(ServerPlayer sp, ServerLevel level, CompoundTag args) {
        // Like claimArea, this treats an empty dim as the current dimension, so only a mismatched
        // explicit key fails.
        if (args.m_128461_("dim").isEmpty() || args.m_128461_("dim").equals(RealmLogic.dimKey(level))) {
            return true;
        }
        RealmLogic.err(sp, "raffmansmap.msg.wrong_dim");
        return false;
    }

    /** Accept at most 1024 chunks; longer selections are truncated. */
    private static long[] limit(long[] chunks) {
        // Keeps the first 1024 entries in their original order; for example, 1500 chunks become
        // 1024, dropping the last 476, while shorter arrays are returned as is without copying.
        return chunks.length > 1024 ? java.util.Arrays.copyOf(chunks, 1024) : chunks;
    }
}
