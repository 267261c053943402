/*
 * Applies player-issued team, alliance, claim, preset, enter-message, cape and waypoint actions to
 * the shared RealmData of the player's server. It checks membership, rank and team permissions
 * before each change. A typical mutator reads RealmData, validates the request, changes the
 * in-memory maps and marks the data dirty with m_77762_. It then replies through ok, info or err
 * and calls Sync to push the affected team, claim, exploration or waypoint state to clients.
 * Joining and leaving move exploration between a player and a team through the two bookkeeping
 * helpers, and claim removal goes through removeClaim so forceloading and client updates stay
 * consistent.
 */
package com.evsania.detailedmap.server;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.data.Claim;
import com.evsania.detailedmap.data.ClaimFlag;
import com.evsania.detailedmap.data.ClaimPreset;
import com.evsania.detailedmap.data.ClaimProtect;
import com.evsania.detailedmap.data.ExploreSet;
import com.evsania.detailedmap.data.PlayerProfile;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.Team;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.Waypoint;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Serverseitige Logik fuer Teams, Allianzen, Claims und Wegpunkte. Jede Methode
 * arbeitet auf einem ServerPlayer-Kontext und aendert RealmData direkt (setDirty).
 * Rueckmeldungen an den Spieler gehen per Chat-Nachricht.
 */
public final class RealmLogic
{
    /**
     * Team names must be 2 to 20 characters from ASCII letters, digits, space, underscore, hyphen
     * and the extra letters given as Unicode escapes. For example, "Red Fox" passes, while "A" or
     * a 21-character name fails.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9 _\\-\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00DF]{2,20}");

    private RealmLogic() {}

    // ============ Chat ============

    public static MutableComponent prefix()
    {
        // Gold "[Map] " literal that ok, info and err put in front of each reply.
        return Component.m_237113_("[Map] ").m_130940_(ChatFormatting.GOLD);
    }

    /**
     * Sends a green translated message: key is a translation key and a holds its format arguments,
     * so the wording comes from language files.
     */
    public static void ok(ServerPlayer p, String key, Object... a)
    {
        p.m_213846_(prefix().m_7220_(Component.m_237110_(key, a).m_130940_(ChatFormatting.GREEN)));
    }

    /**
     * Same as ok but gray, used for neutral notices such as invites, joins or rank changes sent to
     * other members.
     */
    public static void info(ServerPlayer p, String key, Object... a)
    {
        p.m_213846_(prefix().m_7220_(Component.m_237110_(key, a).m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * Red variant for refusals; most failed checks below report through it and then return.
     */
    public static void err(ServerPlayer p, String key, Object... a)
    {
        p.m_213846_(prefix().m_7220_(Component.m_237110_(key, a).m_130940_(ChatFormatting.RED)));
    }

    public static String dimKey(Level level)
    {
        // Returns the level's dimension id as text, e.g. minecraft:overworld. This string is the
        // outer key of the per-dimension claim maps and is what setForced parses back into a
        // level.
        return level.m_46472_().m_135782_().toString();
    }

    public static boolean validName(String name)
    {
        // Null counts as invalid and the match runs on the trimmed text, so createTeam and rename
        // trim the name themselves before storing it.
        return name != null && NAME.matcher(name.trim()).matches();
    }

    // ============ Teams ============

    public static void createTeam(ServerPlayer p, String name, int color)
    {
        RealmData d = RealmData.get(p.f_8924_);
        // Null becomes empty so validName rejects it, and the trimmed text is what gets stored and
        // checked for uniqueness.
        name = name == null ? "" : name.trim();
        // A player belongs to at most one team, so an existing membership stops creation before
        // the name is looked at.
        if (d.teamOf(p.m_20148_()) != null)
        {
            err(p, "raffmansmap.msg.already_in_team");
            return;
        }
        if (!validName(name))
        {
            err(p, "raffmansmap.msg.bad_name");
            return;
        }
        if (d.teamByName(name) != null)
        {
            err(p, "raffmansmap.msg.name_taken");
            return;
        }
        Team t = new Team(UUID.randomUUID(), name, color);
        // The creator is the only member and holds LEADER, the rank that the leader-only actions
        // below check for.
        t.members.put(p.m_20148_(), Rank.LEADER);
        d.teams.put(t.id, t);
        // Links the player to the team, moves personal exploration into the team map and resends
        // claims.
        joinBookkeeping(p.f_8924_, d, p.m_20148_(), t);
        d.m_77762_();
        ok(p, "raffmansmap.msg.team_created", name);
        // Passing p as the changed player resends the creator's own team, exploration and waypoint
        // views, which now come from the team instead of the personal set.
        afterMembershipChange(p.f_8924_, t.id, p);
        Sync.sendTeamToAll(p.f_8924_);
    }

    /** Gemeinsames Beitritts-Bookkeeping fuer create/accept. */
    static void joinBookkeeping(MinecraftServer server, RealmData d, UUID player, Team team)
    {
        // Records the membership in the player-to-team index; callers have already put the player
        // into team.members.
        d.playerTeam.put(player, team.id);
        // Clears the accepted invite and, in the loop below, any join requests the player had open
        // with other teams.
        team.invites.remove(player);
        for (Team other : d.teams.values())
        {
            other.joinRequests.remove(player);
        }
        // Persoenliche Exploration geht ans Team ueber - ab jetzt gilt die Team-Karte.
        ExploreSet personal = d.explored.remove(player);
        if (personal != null)
        {
            d.explored(team.id).mergeFrom(personal);
        }
        // Eigene Einzel-Claims stehen dem Team (ab jetzt) zur Verfuegung.
        int own = d.countClaims(player);
        if (own > 0)
        {
            ServerPlayer sp = server.m_6846_().m_11259_(player);
            if (sp != null)
            {
                info(sp, "raffmansmap.msg.claims_moved", own);
            }
        }
        // Claims are resent in full to all clients because the player's team affiliation changed.
        Sync.broadcastClaimsFull(server);
    }

    /**
     * Undoes a membership: removes the player from the team and from the index, then gives the
     * player a copy of the team's exploration. The team set itself stays in place for the
     * remaining members.
     */
    private static void leaveBookkeeping(RealmData d, UUID player, Team team)
    {
        team.members.remove(player);
        d.playerTeam.remove(player);
        // Team-Karte war die bisherige Exploration -> bleibt dem Spieler erhalten.
        ExploreSet teamSet = d.explored.get(team.id);
        if (teamSet != null)
        {
            d.explored(player).mergeFrom(teamSet);
        }
        // No server is passed in, so it is fetched from the lifecycle hooks; with none running,
        // the claim resend is skipped while the data changes still stand.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null)
        {
            Sync.broadcastClaimsFull(server);
        }
    }

    /**
     * Resends team data and waypoints to the team, then refreshes the player whose membership
     * changed. changed is null when that player is offline, as after kicking an absent member.
     */
    static void afterMembershipChange(MinecraftServer server, UUID teamId,
                                      @Nullable ServerPlayer changed)
    {
        Sync.sendTeamToOwner(server, teamId);
        Sync.sendWaypointsToTeam(server, teamId);
        if (changed != null)
        {
            Sync.sendTeam(changed);
            Sync.sendExploredFull(changed);
            Sync.sendWaypoints(changed);
        }
        // Team-Karte hat sich aufgeteilt.
        for (ServerPlayer sp : Sync.onlineOf(server, teamId))
        {
            Sync.sendExploredFull(sp);
        }
    }

    /**
     * Invites an online player by name. This needs INVITE permission, a target without a team and
     * room under the configured member limit. The invite stays on the team until it is accepted or
     * declined, or until joinBookkeeping clears it.
     */
    public static void invite(ServerPlayer p, String targetName)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null)
        {
            err(p, "raffmansmap.msg.no_team");
            return;
        }
        if (!t.has(p.m_20148_(), TeamPerm.INVITE))
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        ServerPlayer target = p.f_8924_.m_6846_().m_11255_(targetName);
        if (target == null)
        {
            err(p, "raffmansmap.msg.player_not_found", targetName);
            return;
        }
        if (d.teamOf(target.m_20148_()) != null)
        {
            err(p, "raffmansmap.msg.target_in_team", target.m_36316_().getName());
            return;
        }
        // Capacity counts members only, not pending invites. With a limit of 5 and 4 members,
        // several invites can be open at once; acceptInvite checks the limit again.
        if (t.members.size() >= RAConfig.SERVER.maxTeamMembers.get())
        {
            err(p, "raffmansmap.msg.team_full");
            return;
        }
        t.invites.add(target.m_20148_());
        d.m_77762_();
        ok(p, "raffmansmap.msg.invited", target.m_36316_().getName());
        info(target, "raffmansmap.msg.got_invite", t.name, p.m_36316_().getName());
        // The target's team view is refreshed so the pending invite reaches them.
        Sync.sendTeam(target);
    }

    /**
     * Joins the team that invited p; a missing team and a missing invite give the same error.
     */
    public static void acceptInvite(ServerPlayer p, UUID teamId)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teams.get(teamId);
        if (t == null || !t.invites.contains(p.m_20148_()))
        {
            err(p, "raffmansmap.msg.no_invite");
            return;
        }
        if (d.teamOf(p.m_20148_()) != null)
        {
            err(p, "raffmansmap.msg.already_in_team");
            return;
        }
        // Checked again because the team may have filled since the invite. With a limit of 5 and 5
        // members, the accept fails and the invite remains.
        if (t.members.size() >= RAConfig.SERVER.maxTeamMembers.get())
        {
            err(p, "raffmansmap.msg.team_full");
            return;
        }
        // New members start at the RECRUIT rank.
        t.members.put(p.m_20148_(), Rank.RECRUIT);
        joinBookkeeping(p.f_8924_, d, p.m_20148_(), t);
        d.m_77762_();
        for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, t.id))
        {
            info(sp, "raffmansmap.msg.joined", p.m_36316_().getName(), t.name);
        }
        afterMembershipChange(p.f_8924_, t.id, p);
        Sync.sendTeamToAll(p.f_8924_);
    }

    /**
     * Drops the invite if present and marks the data dirty only in that case; the team view is
     * resent either way so a stale invite disappears from the client.
     */
    public static void declineInvite(ServerPlayer p, UUID teamId)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teams.get(teamId);
        if (t != null && t.invites.remove(p.m_20148_()))
        {
            d.m_77762_();
        }
        Sync.sendTeam(p);
    }

    /**
     * A LEADER may only leave when alone, which disbands the team; with other members present, the
     * leader must first hand over via transferLeader.
     */
    public static void leave(ServerPlayer p)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null)
        {
            err(p, "raffmansmap.msg.no_team");
            return;
        }
        if (t.rankOf(p.m_20148_()) == Rank.LEADER)
        {
            if (t.members.size() > 1)
            {
                err(p, "raffmansmap.msg.leader_must_transfer");
                return;
            }
            disband(p); // Leader allein -> Team loest sich auf
            return;
        }
        // Bookkeeping runs before the notices, so the leaver is already out of the team when
        // online members are listed.
        leaveBookkeeping(d, p.m_20148_(), t);
        d.m_77762_();
        ok(p, "raffmansmap.msg.left", t.name);
        for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, t.id))
        {
            info(sp, "raffmansmap.msg.member_left", p.m_36316_().getName());
        }
        afterMembershipChange(p.f_8924_, t.id, p);
        Sync.sendTeamToAll(p.f_8924_);
    }

    /**
     * Removes another member. The kicker needs KICK and must rank above the target according to
     * Rank.above.
     */
    public static void kick(ServerPlayer p, UUID target)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null)
        {
            err(p, "raffmansmap.msg.no_team");
            return;
        }
        Rank mine = t.rankOf(p.m_20148_());
        Rank theirs = t.rankOf(target);
        // A target outside this team is reported before permissions are checked.
        if (theirs == null)
        {
            err(p, "raffmansmap.msg.not_member");
            return;
        }
        if (!t.has(p.m_20148_(), TeamPerm.KICK) || !mine.above(theirs))
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        leaveBookkeeping(d, target, t);
        d.m_77762_();
        // The name is looked up in RealmData by UUID rather than from an online player, so it also
        // covers offline targets.
        String name = d.nameOf(target);
        for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, t.id))
        {
            info(sp, "raffmansmap.msg.kicked", name);
        }
        ServerPlayer tp = p.f_8924_.m_6846_().m_11259_(target);
        if (tp != null)
        {
            err(tp, "raffmansmap.msg.you_were_kicked", t.name);
        }
        // tp is null for an offline target, in which case afterMembershipChange only refreshes the
        // remaining team.
        afterMembershipChange(p.f_8924_, t.id, tp);
        Sync.sendTeamToAll(p.f_8924_);
    }

    /**
     * Moves a member one rank up or down. The actor needs PROMOTE and must rank above both the
     * member's current rank and the resulting rank.
     */
    public static void changeRank(ServerPlayer p, UUID target, boolean promote)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null)
        {
            err(p, "raffmansmap.msg.no_team");
            return;
        }
        Rank mine = t.rankOf(p.m_20148_());
        Rank theirs = t.rankOf(target);
        if (theirs == null)
        {
            err(p, "raffmansmap.msg.not_member");
            return;
        }
        Rank next = promote ? theirs.promoted() : theirs.demoted();
        // An unchanged result ends the call silently, before any permission check or message.
        if (next == theirs)
        {
            return;
        }
        if (!t.has(p.m_20148_(), TeamPerm.PROMOTE) || !mine.above(theirs) || !mine.above(next))
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        t.members.put(target, next);
        d.m_77762_();
        for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, t.id))
        {
            info(sp, "raffmansmap.msg.rank_changed", d.nameOf(target), Component.m_237115_(next.langKey()));
        }
        // Only this team's data changed, so only its view is resent instead of the team list to
        // everyone.
        Sync.sendTeamToOwner(p.f_8924_, t.id);
    }

    /**
     * Hands leadership to another member: the target becomes LEADER and the old leader drops to
     * OFFICER, leaving exactly one leader.
     */
    public static void transferLeader(ServerPlayer p, UUID target)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null || t.rankOf(p.m_20148_()) != Rank.LEADER)
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        // Transferring to oneself is refused; otherwise the second put would overwrite the new
        // LEADER entry with OFFICER and leave the team without a leader.
        if (!t.members.containsKey(target) || target.equals(p.m_20148_()))
        {
            err(p, "raffmansmap.msg.not_member");
            return;
        }
        t.members.put(target, Rank.LEADER);
        t.members.put(p.m_20148_(), Rank.OFFICER);
        d.m_77762_();
        for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, t.id))
        {
            info(sp, "raffmansmap.msg.new_leader", d.nameOf(target));
        }
        Sync.sendTeamToOwner(p.f_8924_, t.id);
    }

    /**
     * Dissolves the leader's team. Every member gets a copy of the team exploration, and the team
     * id is removed from every other team's ally, request, enemy and peace lists.
     */
    public static void disband(ServerPlayer p)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null || t.rankOf(p.m_20148_()) != Rank.LEADER)
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        // Member ids are taken as a list up front and reused for the cleanup loop and for the
        // notification loop after the team is gone.
        List<UUID> members = new ArrayList<>(t.members.keySet());
        // The team set is removed once and merged into each member's personal set, so with three
        // members each one receives the same chunks.
        ExploreSet teamSet = d.explored.remove(t.id);
        for (UUID m : members)
        {
            d.playerTeam.remove(m);
            if (teamSet != null)
            {
                d.explored(m).mergeFrom(teamSet); // Karte bleibt allen erhalten
            }
        }
        // Allianzen/Friedensangebote mit aufloesen
        for (Team o : d.teams.values())
        {
            o.allies.remove(t.id);
            o.allyRequests.remove(t.id);
            o.enemies.remove(t.id);
            o.peaceRequests.remove(t.id);
        }
        // The team is removed only after every other team's references to its id have been
        // scrubbed.
        d.teams.remove(t.id);
        d.m_77762_();
        for (UUID m : members)
        {
            ServerPlayer sp = p.f_8924_.m_6846_().m_11259_(m);
            if (sp != null)
            {
                info(sp, "raffmansmap.msg.disbanded", t.name);
                Sync.sendExploredFull(sp);
                Sync.sendWaypoints(sp);
            }
        }
        Sync.sendTeamToAll(p.f_8924_);
        // Claims are resent in full because former members' claims no longer belong to a team.
        Sync.broadcastClaimsFull(p.f_8924_);
    }

    public static void rename(ServerPlayer p, String name)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        name = name == null ? "" : name.trim();
        if (t == null || t.rankOf(p.m_20148_()) != Rank.LEADER)
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        if (!validName(name))
        {
            err(p, "raffmansmap.msg.bad_name");
            return;
        }
        Team other = d.teamByName(name);
        // Finding this same team under the name is allowed, so resubmitting the current name
        // succeeds.
        if (other != null && other != t)
        {
            err(p, "raffmansmap.msg.name_taken");
            return;
        }
        t.name = name;
        d.m_77762_();
        Sync.sendTeamToAll(p.f_8924_);
        Sync.broadcastClaimsFull(p.f_8924_);
    }

    public static void setColor(ServerPlayer p, int color)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null || t.rankOf(p.m_20148_()) != Rank.LEADER)
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        // The top byte is forced to 0xFF so the color is opaque; for example, 0x3366CC becomes
        // 0xFF3366CC.
        t.color = color | 0xFF000000;
        d.m_77762_();
        Sync.sendTeamToAll(p.f_8924_);
        Sync.broadcastClaimsFull(p.f_8924_);
    }

    /** Leader-Privileg: Rechte einzelner Raenge umschalten. */
    public static void setPerm(ServerPlayer p, Rank rank, TeamPerm perm, boolean value)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        // Only the leader may edit. The LEADER rank's own permissions cannot be toggled, and a
        // null perm is refused as well.
        if (t == null || t.rankOf(p.m_20148_()) != Rank.LEADER || rank == Rank.LEADER || perm == null)
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        // Edits the stored EnumSet for that rank in place, so the change lands directly in
        // t.perms.
        EnumSet<TeamPerm> set = t.perms.get(rank);
        if (value)
        {
            set.add(perm);
        }
        else
        {
            set.remove(perm);
        }
        d.m_77762_();
        Sync.sendTeamToOwner(p.f_8924_, t.id);
    }

    /** Leader: Kleidungs-Bilder setzen; leeres Array loescht; null laesst das alte. */
    public static void setTeamArt(ServerPlayer p, @Nullable int[] logo, @Nullable int[] cape)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null || t.rankOf(p.m_20148_()) != Rank.LEADER)
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        // null leaves the logo as is, an empty array clears it, and an array of exactly
        // LOGO_W*LOGO_H pixels replaces it; any other length leaves it unchanged.
        if (logo != null)
        {
            if (logo.length == 0)
            {
                t.logo = null;
            }
            else if (logo.length == Team.LOGO_W * Team.LOGO_H)
            {
                // Cloned so the stored logo does not share the caller's array.
                t.logo = logo.clone();
            }
        }
        if (cape != null)
        {
            if (cape.length == 0)
            {
                t.cape = null;
            }
            else if (cape.length == Team.CAPE_W * Team.CAPE_H)
            {
                // Alpha erzwingen
                int[] c = cape.clone();
                // Each cape pixel gets alpha 0xFF, e.g. 0x00AABBCC becomes 0xFFAABBCC, so the
                // stored cape is fully opaque.
                for (int i = 0; i < c.length; i++)
                {
                    c[i] |= 0xFF000000;
                }
                t.cape = c;
            }
        }
        d.m_77762_();
        ok(p, "raffmansmap.msg.art_saved");
        // Art changes are broadcast to all connected clients, not only to the team.
        Sync.broadcastArt(p.f_8924_);
    }

    // ============ Allianzen ============

    public static void allyRequest(ServerPlayer p, UUID otherId)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        Team o = d.teams.get(otherId);
        // The same error covers having no team, an unknown target and targeting one's own team.
        if (t == null || o == null || o == t)
        {
            err(p, "raffmansmap.msg.no_team");
            return;
        }
        if (!t.has(p.m_20148_(), TeamPerm.ALLIANCES))
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        if (t.allies.contains(o.id))
        {
            return;
        }
        // t.allyRequests holds requests other teams sent to t. If o already asked, this request is
        // treated as acceptance.
        if (t.allyRequests.contains(o.id))
        {
            allyAccept(p, o.id); // gegenseitig pendent -> direkt besiegeln
            return;
        }
        // The request is stored on the receiving team, which is why allyAccept looks in the
        // accepter's own allyRequests.
        o.allyRequests.add(t.id);
        d.m_77762_();
        ok(p, "raffmansmap.msg.ally_requested", o.name);
        for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, o.id))
        {
            info(sp, "raffmansmap.msg.ally_incoming", t.name);
        }
        // Only the target team's data changed; the requester's team is not modified.
        Sync.sendTeamToOwner(p.f_8924_, o.id);
    }

    /**
     * Seals an alliance only when o has a pending request to t; without one it returns silently,
     * as it also does for an unknown team.
     */
    public static void allyAccept(ServerPlayer p, UUID otherId)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        Team o = d.teams.get(otherId);
        if (t == null || o == null)
        {
            return;
        }
        if (!t.has(p.m_20148_(), TeamPerm.ALLIANCES))
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        if (!t.allyRequests.remove(o.id))
        {
            return;
        }
        // Any counter-request from t to o is cleared too, then each side lists the other, keeping
        // the alliance symmetric.
        o.allyRequests.remove(t.id);
        t.allies.add(o.id);
        o.allies.add(t.id);
        d.m_77762_();
        for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, t.id))
        {
            ok(sp, "raffmansmap.msg.ally_formed", o.name);
        }
        for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, o.id))
        {
            ok(sp, "raffmansmap.msg.ally_formed", t.name);
        }
        Sync.sendTeamToOwner(p.f_8924_, t.id);
        Sync.sendTeamToOwner(p.f_8924_, o.id);
    }

    /**
     * Breaks an alliance and clears pending requests in both directions, so it also withdraws or
     * refuses a request. Notices go out only when an alliance actually existed.
     */
    public static void allyRemove(ServerPlayer p, UUID otherId)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        Team o = d.teams.get(otherId);
        if (t == null || o == null)
        {
            return;
        }
        if (!t.has(p.m_20148_(), TeamPerm.ALLIANCES))
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        boolean was = t.allies.remove(o.id);
        o.allies.remove(t.id);
        t.allyRequests.remove(o.id);
        o.allyRequests.remove(t.id);
        d.m_77762_();
        if (was)
        {
            for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, t.id))
            {
                info(sp, "raffmansmap.msg.ally_broken", o.name);
            }
            for (ServerPlayer sp : Sync.onlineOf(p.f_8924_, o.id))
            {
                info(sp, "raffmansmap.msg.ally_broken", t.name);
            }
        }
        Sync.sendTeamToOwner(p.f_8924_, t.id);
        Sync.sendTeamToOwner(p.f_8924_, o.id);
    }

    // ============ Claims ============

    public static boolean claim(ServerPlayer p, ServerLevel level, int cx, int cz, boolean quiet)
    {
        // Ordinary claim for p, never as the server.
        return claim(p, level, cx, cz, quiet, false);
    }

    /** Claimen: eigener Claim (Team-CLAIM-Recht), mit asServer=true ein Server-Claim
     *  (braucht Bypass-Recht, zaehlt nie gegen Limits). */
    public static boolean claim(ServerPlayer p, ServerLevel level, int cx, int cz,
                                boolean quiet, boolean asServer)
    {
        RealmData d = RealmData.get(p.f_8924_);
        UUID me = p.m_20148_();
        // Server claims need the bypass set; this check precedes the team check, so a bypass
        // player can claim for the server without CLAIM.
        if (asServer && !Protection.BYPASS.contains(me))
        {
            err(p, "raffmansmap.msg.no_perm");
            return false;
        }
        Team t = d.teamOf(me);
        // Solo players need no permission; team members need CLAIM unless claiming for the server.
        if (!asServer && t != null && !t.has(me, TeamPerm.CLAIM))
        {
            err(p, "raffmansmap.msg.no_perm");
            return false;
        }
        String dim = dimKey(level);
        // Claims are stored per dimension and keyed by the packed chunk coordinates.
        long key = ChunkPos.m_45589_(cx, cz);
        Claim existing = d.claimAt(dim, key);
        if (existing != null)
        {
            // An existing claim is never overwritten. The message only tells whether it already
            // belongs to p (or to the server when asServer), to a teammate, or to someone else,
            // and false is returned in each case.
            if (existing.owner.equals(asServer ? RealmData.SERVER : me))
            {
                if (!quiet)
                {
                    info(p, "raffmansmap.msg.already_yours");
                }
            }
            else if (d.isTeamAccess(me, existing))
            {
                if (!quiet)
                {
                    info(p, "raffmansmap.msg.teammate_owns", d.nameOf(existing.owner));
                }
            }
            else if (!quiet)
            {
                err(p, "raffmansmap.msg.claimed_by", d.nameOf(existing.owner));
            }
            return false;
        }
        PlayerProfile pp = d.profile(me, p.m_36316_().getName());
        // Usage counts claims owned by p's UUID. With a limit of 16 and 16 used, a seventeenth
        // claim is refused unless p is in the bypass set.
        int used = d.countClaims(me);
        int limit = claimLimit(d, me);
        if (!asServer && used >= limit && !Protection.BYPASS.contains(me))
        {
            err(p, "raffmansmap.msg.limit", used, limit);
            return false;
        }
        // New player claims take their ally, other and protect values from the profile's current
        // claim settings. Server claims get zero ally and other flags and the default protection
        // plus PVP.
        ClaimPreset s = pp.newClaimSettings();
        Claim c = asServer
                ? new Claim(RealmData.SERVER, 0, 0, ClaimProtect.DEFAULT | ClaimProtect.PVP.bit)
                : new Claim(me, s.ally, s.other, s.protect);
        d.claims(dim).put(key, c);
        d.m_77762_();
        if (!quiet)
        {
            if (asServer)
            {
                ok(p, "raffmansmap.msg.server_claimed", cx, cz);
            }
            else
            {
                // used + 1 shows the count including the new claim; for example, 4 of 16 is
                // reported as 5 of 16.
                ok(p, "raffmansmap.msg.claimed", cx, cz, used + 1, limit);
            }
        }
        Sync.broadcastClaim(p.f_8924_, dim, key, c);
        // The claimer's team view is resent so their shown claim usage updates.
        Sync.sendTeam(p); // Verbrauch aktualisiert
        return true;
    }

    /**
     * Removes the claim at the chunk if canManage allows it. quiet suppresses all messages for
     * bulk use, while the return value still reports success.
     */
    public static boolean unclaim(ServerPlayer p, ServerLevel level, int cx, int cz, boolean quiet)
    {
        RealmData d = RealmData.get(p.f_8924_);
        String dim = dimKey(level);
        long key = ChunkPos.m_45589_(cx, cz);
        Claim c = d.claimAt(dim, key);
        if (c == null)
        {
            if (!quiet)
            {
                err(p, "raffmansmap.msg.not_claimed");
            }
            return false;
        }
        if (!canManage(d, p.m_20148_(), c))
        {
            if (!quiet)
            {
                err(p, "raffmansmap.msg.not_yours");
            }
            return false;
        }
        removeClaim(p.f_8924_, d, dim, key);
        if (!quiet)
        {
            ok(p, "raffmansmap.msg.unclaimed", cx, cz);
        }
        return true;
    }

    /**
     * Shared removal path for unclaim, adminUnclaim and expiry. It drops the claim, releases
     * forceloading if set, marks the data dirty and broadcasts the chunk with no claim.
     */
    public static void removeClaim(MinecraftServer server, RealmData d, String dim, long key)
    {
        Claim c = d.claims(dim).remove(key);
        if (c == null)
        {
            return;
        }
        if (c.forceload)
        {
            // Forceloading is released here, so a removed claim does not leave its chunk forced.
            setForced(server, dim, key, false);
        }
        d.m_77762_();
        Sync.broadcastClaim(server, dim, key, null);
        // Server claims have no player usage to refresh.
        if (!c.isServer())
        {
            Sync.sendTeamToOwner(server, c.owner); // Verbrauch aktualisiert
        }
    }

    /** Setzt Rechte/Schutz-Bits fuer eine Auswahl von Claims (-1 = nicht aendern).
     *  Nur Claims, die der Spieler verwalten darf, werden geaendert. */
    public static void applySettings(ServerPlayer p, String dim, long[] chunks,
                                     int ally, int other, int protect)
    {
        RealmData d = RealmData.get(p.f_8924_);
        // changed counts updated claims and denied counts claims p may not manage; unclaimed keys
        // are skipped without being counted.
        int changed = 0, denied = 0;
        for (long key : chunks)
        {
            Claim c = d.claimAt(dim, key);
            if (c == null)
            {
                continue;
            }
            if (!canManage(d, p.m_20148_(), c))
            {
                denied++;
                continue;
            }
            // Any negative value keeps a field unchanged; other values are masked, so stray high
            // bits never reach the claim.
            if (ally >= 0)
            {
                c.allyFlags = ally & ClaimFlag.MASK;
            }
            if (other >= 0)
            {
                c.otherFlags = other & ClaimFlag.MASK;
            }
            if (protect >= 0)
            {
                c.protect = protect & ClaimProtect.MASK;
            }
            // Each updated claim is broadcast on its own, but the data is marked dirty once after
            // the loop.
            Sync.broadcastClaim(p.f_8924_, dim, key, c);
            changed++;
        }
        if (changed > 0)
        {
            d.m_77762_();
        }
        // A single successful change produces no summary here; toggleOtherFlag reports its own
        // result instead. Batches, or any denial, report the count.
        if (chunks.length > 1 || denied > 0)
        {
            ok(p, "raffmansmap.msg.settings_applied", changed);
        }
        if (denied > 0)
        {
            err(p, "raffmansmap.msg.settings_denied", denied);
        }
    }

    /**
     * Turns forceloading on or off for the given chunks that p can manage and that are not already
     * in the requested state.
     */
    public static void setForceload(ServerPlayer p, String dim, long[] chunks, boolean on)
    {
        RealmData d = RealmData.get(p.f_8924_);
        UUID me = p.m_20148_();
        int limit = RAConfig.SERVER.forceloadLimit.get();
        int changed = 0;
        for (long key : chunks)
        {
            Claim c = d.claimAt(dim, key);
            if (c == null || c.forceload == on || !canManage(d, me, c))
            {
                continue;
            }
            // The per-owner limit applies only when enabling player claims without bypass.
            // Reaching it stops the loop, and chunks handled earlier keep their new state.
            if (on && !c.isServer() && !Protection.BYPASS.contains(me)
                    && d.countForceloaded(c.owner) >= limit)
            {
                err(p, "raffmansmap.msg.forceload_limit", limit);
                break;
            }
            c.forceload = on;
            setForced(p.f_8924_, dim, key, on);
            Sync.broadcastClaim(p.f_8924_, dim, key, c);
            changed++;
        }
        if (changed > 0)
        {
            d.m_77762_();
            ok(p, on ? "raffmansmap.msg.forceload_on" : "raffmansmap.msg.forceload_off", changed);
            Sync.sendTeam(p);
        }
    }

    /**
     * Turns the stored dimension string back into a level and passes the unpacked chunk
     * coordinates and the flag to it. An unparsable id, or a dimension with no level on this
     * server, makes the call a no-op.
     */
    public static void setForced(MinecraftServer server, String dim, long key, boolean on)
    {
        ResourceLocation rl = ResourceLocation.m_135820_(dim);
        if (rl == null)
        {
            return;
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
        if (level != null)
        {
            level.m_8602_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), on);
        }
    }

    /**
     * Saves or overwrites a named claim preset on p's profile; names are trimmed and must be 1 to
     * 24 characters long.
     */
    public static void savePreset(ServerPlayer p, String name, int ally, int other,
                                  int protect, boolean makeDefault)
    {
        RealmData d = RealmData.get(p.f_8924_);
        name = name == null ? "" : name.trim();
        if (name.isEmpty() || name.length() > 24)
        {
            err(p, "raffmansmap.msg.bad_preset");
            return;
        }
        PlayerProfile pp = d.profile(p.m_20148_(), p.m_36316_().getName());
        // An existing preset is updated in place with masked values, so it does not count against
        // MAX_PRESETS.
        ClaimPreset existing = pp.preset(name);
        if (existing != null)
        {
            existing.ally = ally & ClaimFlag.MASK;
            existing.other = other & ClaimFlag.MASK;
            existing.protect = protect & ClaimProtect.MASK;
        }
        else if (pp.presets.size() >= PlayerProfile.MAX_PRESETS)
        {
            err(p, "raffmansmap.msg.too_many_presets", PlayerProfile.MAX_PRESETS);
            return;
        }
        else
        {
            pp.presets.add(new ClaimPreset(name, ally, other, protect));
        }
        if (makeDefault)
        {
            pp.defaultPreset = name;
        }
        d.m_77762_();
        ok(p, "raffmansmap.msg.preset_saved", name);
        Sync.sendTeam(p);
    }

    /**
     * Deletes presets matching the name regardless of case, and clears the default when it named
     * the deleted preset.
     */
    public static void deletePreset(ServerPlayer p, String name)
    {
        RealmData d = RealmData.get(p.f_8924_);
        PlayerProfile pp = d.profile(p.m_20148_(), p.m_36316_().getName());
        if (pp.presets.removeIf(x -> x.name.equalsIgnoreCase(name)))
        {
            if (pp.defaultPreset.equalsIgnoreCase(name))
            {
                pp.defaultPreset = "";
            }
            d.m_77762_();
            Sync.sendTeam(p);
        }
    }

    public static void setDefaultPreset(ServerPlayer p, String name)
    {
        RealmData d = RealmData.get(p.f_8924_);
        PlayerProfile pp = d.profile(p.m_20148_(), p.m_36316_().getName());
        // An empty name skips the existence check and always ends with no default, since both
        // outcomes of the toggle below then yield an empty string.
        if (!name.isEmpty() && pp.preset(name) == null)
        {
            return;
        }
        // Erneuter Klick auf den aktiven Default schaltet ihn aus
        pp.defaultPreset = pp.defaultPreset.equalsIgnoreCase(name) ? "" : name;
        d.m_77762_();
        // Clicking the active default again switches it off, matched without case: default "Farm"
        // clicked as "farm" becomes empty and reports default-off.
        ok(p, pp.defaultPreset.isEmpty() ? "raffmansmap.msg.preset_default_off" : "raffmansmap.msg.preset_default",
                pp.defaultPreset);
        Sync.sendTeam(p);
    }

    /** Toggelt ein Otherflags-Bit auf dem Claim unter dem Spieler. */
    public static void toggleOtherFlag(ServerPlayer p, ClaimFlag flag)
    {
        RealmData d = RealmData.get(p.f_8924_);
        String dim = dimKey(p.m_9236_());
        ChunkPos cp = p.m_146902_();
        // Uses the claim in the chunk p is standing in, within p's current dimension.
        Claim c = d.claimAt(dim, cp.m_45588_());
        if (c == null || !canManage(d, p.m_20148_(), c))
        {
            err(p, "raffmansmap.msg.not_yours");
            return;
        }
        // XOR flips only this flag's bit; for example, otherFlags 0b0101 with bit 0b0100 gives
        // 0b0001.
        int other = c.otherFlags ^ flag.bit;
        // applySettings does the masking, broadcast and dirty marking. Because canManage already
        // passed and only one chunk is given, it sends no summary message.
        applySettings(p, dim, new long[]{cp.m_45588_()}, -1, other, -1);
        // The on/off message uses the locally computed value rather than re-reading the claim.
        p.m_5661_(Component.m_237110_(
                flag.in(other) ? "raffmansmap.msg.flag_on" : "raffmansmap.msg.flag_off",
                new Object[]{Component.m_237115_(flag.langKey())}), true);
    }

    // ============ Enter-Nachrichten ============

    public static final int ENTER_MSG_MAX = 90;

    public static String cleanMessage(String s)
    {
        if (s == null) return "";
        s = s.replace('\n', ' ').replace('\r', ' ').replace('\u00A7', '&').trim();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length() && b.length() < ENTER_MSG_MAX; i++)
        {
            char c = s.charAt(i);
            if (c >= 0x20) b.append(c);
        }
        return b.toString().trim();
    }

    /** target: "team" | "server" (nur mit Bypass) | sonst eigene Nachricht. */
    public static void setEnterMessage(ServerPlayer p, String target, String msg)
    {
        RealmData d = RealmData.get(p.f_8924_);
        String clean = cleanMessage(msg);
        // The server message is stored on the pseudo-profile under RealmData.SERVER, team messages
        // need CLAIM_SETTINGS, and any other target string sets p's own message.
        switch (target)
        {
            case "server":
                if (!Protection.BYPASS.contains(p.m_20148_()))
                {
                    err(p, "raffmansmap.msg.no_perm");
                    return;
                }
                d.profile(RealmData.SERVER, "Server").enterMessage = clean;
                d.m_77762_();
                Sync.sendTeam(p);
                break;
            case "team":
                Team t = d.teamOf(p.m_20148_());
                if (t == null) { err(p, "raffmansmap.msg.no_team"); return; }
                if (!t.has(p.m_20148_(), TeamPerm.CLAIM_SETTINGS))
                {
                    err(p, "raffmansmap.msg.no_perm");
                    return;
                }
                t.enterMessage = clean;
                d.m_77762_();
                Sync.sendTeamToOwner(p.f_8924_, t.id);
                break;
            default:
                d.profile(p.m_20148_(), p.m_36316_().getName()).enterMessage = clean;
                d.m_77762_();
                Sync.sendTeam(p);
                break;
        }
        // Reached only after a branch saved the message; an empty cleaned message is reported as
        // cleared.
        ok(p, clean.isEmpty() ? "raffmansmap.msg.enter_msg_cleared" : "raffmansmap.msg.enter_msg_saved");
    }

    /** Enter-Nachricht fuer einen Claim-Besitzer: eigene, sonst Team. */
    public static String enterMessageFor(RealmData d, UUID owner)
    {
        // A personal message takes precedence and the team message is the fallback; an owner with
        // neither gets an empty string.
        PlayerProfile pp = d.profiles.get(owner);
        if (pp != null && !pp.enterMessage.isEmpty()) return pp.enterMessage;
        Team t = d.teamOf(owner);
        return t == null ? "" : t.enterMessage;
    }

    /** Platzhalter + &-Farbcodes (&a, &l, &r, &o) der Enter-Nachricht. */
    public static String formatEnterMessage(String msg, String player, String owner, String team)
    {
        // Placeholders are substituted first. Then '&' followed by a listed code becomes a
        // lower-case section-sign code: "&AHi {player}" with player Bob gives "§aHi Bob". An '&'
        // before any other character, or at the end, stays literal.
        String s = msg.replace("{player}", player).replace("{owner}", owner).replace("{team}", team);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '&' && i + 1 < s.length() && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(s.charAt(i + 1)) >= 0)
            {
                b.append('\u00A7').append(Character.toLowerCase(s.charAt(i + 1)));
                i++;
            }
            else b.append(c);
        }
        return b.toString();
    }

    // ============ Cape des Spielers ============

    public static void setWearCape(ServerPlayer p, boolean wear)
    {
        RealmData d = RealmData.get(p.f_8924_);
        PlayerProfile pp = d.profile(p.m_20148_(), p.m_36316_().getName());
        pp.wearCape = wear;
        d.m_77762_();
        Sync.broadcastArt(p.f_8924_); // alle Clients aktualisieren die Cape-Darstellung
        Sync.sendTeam(p);
    }

    // ============ Limits ============

    /** Grundkontingent (Config) + Admin-Bonus aus dem Profil. */
    public static int claimLimit(RealmData d, UUID player)
    {
        PlayerProfile pp = d.profiles.get(player);
        // Adds the config base and the profile bonus, with a negative bonus counting as zero. Base
        // 16 with bonus 4 gives 20, and with bonus -3 gives 16; a player without a profile gets
        // the base only.
        return RAConfig.SERVER.claimsPerPlayer.get()
                + (pp == null ? 0 : Math.max(0, pp.bonusClaims));
    }

    /** Bypass darf alles; Server-Claims sonst niemand; Teammitglieder nur mit
     *  CLAIM_SETTINGS-Recht und hoeherem Rang als der Besitzer. */
    public static boolean canManage(RealmData d, UUID player, Claim c)
    {
        // Bypass is checked first, so bypass players can manage even server claims.
        if (Protection.BYPASS.contains(player))
        {
            return true;
        }
        if (c.isServer())
        {
            return false;
        }
        if (c.owner.equals(player))
        {
            return true;
        }
        Team t = d.teamOf(player);
        // A teammate may manage a claim only when its owner is in the same team, the teammate has
        // CLAIM_SETTINGS and ranks above the owner.
        if (t != null && t.members.containsKey(c.owner))
        {
            Rank mine = t.rankOf(player);
            Rank theirs = t.rankOf(c.owner);
            return t.has(player, TeamPerm.CLAIM_SETTINGS) && mine.above(theirs);
        }
        return false;
    }

    // ============ Auto-Expiry ============

    /** Gibt Claims frei, deren Eigentuemer laenger als claimExpiryDays nicht online war. */
    public static void expireClaims(MinecraftServer server)
    {
        int days = RAConfig.SERVER.claimExpiryDays.get();
        // Zero or negative days disables expiry.
        if (days <= 0) return;
        RealmData d = RealmData.get(server);
        // The product is computed as a long; 30 days puts the cutoff 2,592,000,000 ms before now.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        Set<UUID> expired = new HashSet<>();
        for (PlayerProfile pp : d.profiles.values())
        {
            // A player who is online right now never loses claims, whatever lastSeen says.
            // The server pseudo-profile is never online, so it is skipped here.
            if (!RealmData.SERVER.equals(pp.id) && pp.lastSeen < cutoff
                    && server.m_6846_().m_11259_(pp.id) == null)
            {
                expired.add(pp.id);
            }
        }
        if (expired.isEmpty()) return;
        int removed = 0;
        // Keys are gathered first and removed afterwards because removeClaim deletes from the same
        // map being iterated.
        for (Map.Entry<String, Long2ObjectOpenHashMap<Claim>> e : d.claims.entrySet())
        {
            List<Long> keys = new ArrayList<>();
            for (Long2ObjectMap.Entry<Claim> ce : e.getValue().long2ObjectEntrySet())
            {
                if (expired.contains(ce.getValue().owner)) keys.add(ce.getLongKey());
            }
            for (long k : keys)
            {
                removeClaim(server, d, e.getKey(), k);
                removed++;
            }
        }
        if (removed > 0)
        {
            RaffmansMap.LOG.info(
                    "Evsania's Detailed Map: {} Claims inaktiver Spieler freigegeben", removed);
        }
    }

    // ============ Wegpunkte ============

    public static void addOrUpdateWaypoint(ServerPlayer p, Waypoint w)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null)
        {
            err(p, "raffmansmap.msg.no_team");
            return;
        }
        if (!t.has(p.m_20148_(), TeamPerm.WAYPOINTS))
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        // Team waypoints are always marked shared, whatever the client sent.
        w.shared = true;
        Waypoint old = null;
        for (Waypoint o : t.waypoints)
        {
            if (o.id.equals(w.id))
            {
                old = o;
            }
        }
        // On update the first creator is kept; new waypoints, or ones with an empty creator, get
        // p's name.
        w.creator = old != null && !old.creator.isEmpty() ? old.creator : p.m_36316_().getName();
        // A dimension id over 128 characters, or one that does not parse, falls back to p's
        // current dimension.
        if (w.dim.length() > 128 || ResourceLocation.m_135820_(w.dim) == null)
        {
            w.dim = dimKey(p.m_9236_());
        }
        // The old copy is removed before the 500 cap check, so updating a waypoint in a team
        // holding 500 still succeeds; only new ones are refused there.
        t.waypoints.removeIf(o -> o.id.equals(w.id));
        if (t.waypoints.size() >= 500)
        {
            err(p, "raffmansmap.msg.too_many_waypoints");
            return;
        }
        t.waypoints.add(w);
        d.m_77762_();
        Sync.sendWaypointsToTeam(p.f_8924_, t.id);
    }

    /**
     * Removes a team waypoint by id when p has WAYPOINTS permission; having no team or giving an
     * unknown id produces no message.
     */
    public static void removeWaypoint(ServerPlayer p, UUID id)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        if (t == null)
        {
            return;
        }
        if (!t.has(p.m_20148_(), TeamPerm.WAYPOINTS))
        {
            err(p, "raffmansmap.msg.no_perm");
            return;
        }
        if (t.waypoints.removeIf(o -> o.id.equals(id)))
        {
            d.m_77762_();
            Sync.sendWaypointsToTeam(p.f_8924_, t.id);
        }
    }

    // ============ Admin ============

    public static void adminUnclaim(ServerPlayer p)
    {
        // Removes whatever claim covers p's chunk in the current dimension, of any owner, through
        // removeClaim.
        RealmData d = RealmData.get(p.f_8924_);
        String dim = dimKey(p.m_9236_());
        long key = p.m_146902_().m_45588_();
        Claim c = d.claimAt(dim, key);
        if (c == null)
        {
            err(p, "raffmansmap.msg.not_claimed");
            return;
        }
        removeClaim(p.f_8924_, d, dim, key);
        ok(p, "raffmansmap.msg.unclaimed", p.m_146902_().f_45578_, p.m_146902_().f_45579_);
    }

    // ============ Allgemeines ============

    public static void printInfo(ServerPlayer p)
    {
        RealmData d = RealmData.get(p.f_8924_);
        Team t = d.teamOf(p.m_20148_());
        UUID key = p.m_20148_();
        if (t == null)
        {
            // Solo players see their claim usage against their limit. Team members also see the
            // team name and size, plus one gray line per member showing the translated rank.
            info(p, "raffmansmap.msg.info_solo", d.countClaims(key), claimLimit(d, key));
        }
        else
        {
            info(p, "raffmansmap.msg.info_team", t.name, t.members.size(),
                    d.countClaims(key), claimLimit(d, key));
            for (Map.Entry<UUID, Rank> e : t.members.entrySet())
            {
                p.m_213846_(Component.m_237113_("  - " + d.nameOf(e.getKey()) + " (")
                        .m_7220_(Component.m_237115_(e.getValue().langKey()))
                        .m_130946_(")").m_130940_(ChatFormatting.GRAY));
            }
        }
    }
}
