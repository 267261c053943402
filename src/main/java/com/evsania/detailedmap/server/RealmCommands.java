/*
 * Registers the Brigadier trees for the team-chat aliases and for /rmap, whose player subcommands
 * hand the executing player to RealmLogic, Social or RealmData and whose admin subtree adds bypass
 * toggling, claim import, server claims and bonus limits. Most executes lambdas return 1;
 * serverclaim returns its count of successful claims and import the imported claim count. Admin
 * changes to Protection.BYPASS or RealmData are followed by a Sync call.
 */
package com.evsania.detailedmap.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.evsania.detailedmap.data.PlayerProfile;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.Team;
import com.evsania.detailedmap.server.compat.ClaimImporter;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Alle Befehle: /tc, /teamchat und /rmap.
 */
public final class RealmCommands {
    private RealmCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> disp) {
        // Both aliases get the same tree; the greedy argument passes everything after the command,
        // spaces included, to Social.teamChat as one string.
        for (String alias : new String[]{"tc", "teamchat"}) {
            disp.register(Commands.m_82127_(alias).then(Commands.m_82129_("message", StringArgumentType.greedyString())
                    .executes(ctx -> { Social.teamChat(ctx.getSource().m_81375_(),
                            StringArgumentType.getString(ctx, "message")); return 1; })));
        }
        disp.register(Commands.m_82127_("rmap")
            .executes(ctx -> { help(ctx.getSource()); return 1; })
            .then(Commands.m_82127_("help").executes(ctx -> { help(ctx.getSource()); return 1; }))
            .then(Commands.m_82127_("info").executes(ctx -> { RealmLogic.printInfo(ctx.getSource().m_81375_()); return 1; }))

            .then(Commands.m_82127_("claim").executes(ctx -> {
                ServerPlayer p = ctx.getSource().m_81375_();
                // Claims at the executing player's own position, so the command takes no
                // arguments; claim's result is ignored and 1 is always returned.
                RealmLogic.claim(p, p.m_284548_(), p.m_146902_().f_45578_, p.m_146902_().f_45579_, false);
                return 1;
            }))
            .then(Commands.m_82127_("unclaim").executes(ctx -> {
                ServerPlayer p = ctx.getSource().m_81375_();
                RealmLogic.unclaim(p, p.m_284548_(), p.m_146902_().f_45578_, p.m_146902_().f_45579_, false);
                return 1;
            }))

            // ── Teams ─────────────────────────────────────────────────────────
            .then(Commands.m_82127_("team")
                .then(Commands.m_82127_("create").then(Commands.m_82129_("name", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().m_81375_();
                        // ORing 0x303030 sets two bits in each colour byte, so no channel is below
                        // 0x30, and the top byte becomes 0xFF; a returned value of 0x1A80FF gives
                        // 0xFF3AB0FF, and 0 gives 0xFF303030.
                        int color = 0xFF000000 | (p.m_217043_().m_188503_(0xFFFFFF) | 0x303030);
                        RealmLogic.createTeam(p, StringArgumentType.getString(ctx, "name"), color);
                        return 1;
                    })))
                .then(Commands.m_82127_("invite").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().m_81375_();
                        // Only the target's profile name is passed to RealmLogic.invite.
                        RealmLogic.invite(p, EntityArgument.m_91474_(ctx, "player").m_36316_().getName());
                        return 1;
                    })))
                .then(Commands.m_82127_("accept").then(Commands.m_82129_("team", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().m_81375_();
                        // The team is found by the name as typed; an unknown name gets the
                        // no_invite error and acceptInvite is not called.
                        Team t = RealmData.get(p.f_8924_).teamByName(StringArgumentType.getString(ctx, "team"));
                        if (t == null) RealmLogic.err(p, "raffmansmap.msg.no_invite");
                        else RealmLogic.acceptInvite(p, t.id);
                        return 1;
                    })))
                .then(Commands.m_82127_("leave").executes(ctx -> {
                    RealmLogic.leave(ctx.getSource().m_81375_());
                    return 1;
                })))

            // ── Admin (OP) ────────────────────────────────────────────────────
            .then(Commands.m_82127_("admin").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("bypass").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    // Toggles in one step: remove reports whether the UUID was present, so a
                    // player who had bypass loses it with on false, and one who lacked it is added
                    // with on true.
                    boolean on = !Protection.BYPASS.remove(p.m_20148_());
                    if (on) Protection.BYPASS.add(p.m_20148_());
                    ctx.getSource().m_288197_(() -> Component.m_237115_(on ? "raffmansmap.msg.bypass_on" : "raffmansmap.msg.bypass_off"), false);
                    Sync.sendTeam(p);
                    return 1;
                }))
                .then(Commands.m_82127_("unclaim").executes(ctx -> {
                    RealmLogic.adminUnclaim(ctx.getSource().m_81375_());
                    return 1;
                }))
                // Kompatibilität: bestehende Flächen anderer Claim-Mods übernehmen.
                .then(Commands.m_82127_("import")
                    .then(Commands.m_82127_("opac").executes(ctx -> runImport(ctx.getSource(), "opac")))
                    .then(Commands.m_82127_("ftbchunks").executes(ctx -> runImport(ctx.getSource(), "ftbchunks")))
                    .then(Commands.m_82127_("flan").executes(ctx -> runImport(ctx.getSource(), "flan"))))
                // Server-Claim im Radius um den Spieler
                .then(Commands.m_82127_("serverclaim").executes(ctx -> serverClaim(ctx.getSource().m_81375_(), 0))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 8))
                        .executes(ctx -> serverClaim(ctx.getSource().m_81375_(),
                                IntegerArgumentType.getInteger(ctx, "radius")))))
                // Bonus-Claims eines Spielers setzen
                .then(Commands.m_82127_("setbonus").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("chunks", IntegerArgumentType.integer(0, 100000))
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            RealmData d = RealmData.get(target.f_8924_);
                            PlayerProfile pp = d.profile(target.m_20148_(), target.m_36316_().getName());
                            // The bonus is overwritten, not added to, so setting 0 removes it.
                            pp.bonusClaims = IntegerArgumentType.getInteger(ctx, "chunks");
                            d.m_77762_();
                            Sync.sendTeamToOwner(target.f_8924_, d.ownerKeyOf(target.m_20148_()));
                            // claimLimit is read after the new bonus is stored, so the
                            // confirmation reports the limit from the updated profile.
                            int limit = RealmLogic.claimLimit(d, target.m_20148_());
                            ctx.getSource().m_288197_(() -> Component.m_237110_("raffmansmap.msg.bonus_set",
                                    target.m_36316_().getName(), pp.bonusClaims, limit), true);
                            return 1;
                        })))))
        );
    }

    /** Chunks im Radius mit Schutz-Bypass als Server beanspruchen. */
    private static int serverClaim(ServerPlayer p, int radius) {
        // Remembers prior bypass so the finally block removes only what this method added; a
        // player who already had bypass keeps it, even if a claim throws.
        boolean had = Protection.BYPASS.contains(p.m_20148_());
        Protection.BYPASS.add(p.m_20148_());
        int n = 0;
        try {
            // Tries every offset from -radius to radius on both axes and counts the claim calls
            // that return true; radius 1 makes nine calls, and a count of 0 is also the command
            // result.
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++)
                    if (RealmLogic.claim(p, p.m_284548_(), p.m_146902_().f_45578_ + dx, p.m_146902_().f_45579_ + dz, true, true))
                        n++;
        } finally {
            if (!had) Protection.BYPASS.remove(p.m_20148_());
        }
        RealmLogic.ok(p, "raffmansmap.msg.server_claimed_n", n);
        return n;
    }

    private static int runImport(CommandSourceStack src, String source) {
        src.m_288197_(() -> Component.m_237110_("raffmansmap.msg.import_start", source), true);
        // ClaimImporter.run is called synchronously between the start and done messages.
        ClaimImporter.Result r = ClaimImporter.run(src.m_81377_(), source);
        src.m_288197_(() -> Component.m_237110_("raffmansmap.msg.import_done",
                r.claims, r.teams, r.members, r.forceloads, r.skipped), true);
        // Each importer note becomes its own line prefixed with " - ".
        for (String n : r.notes) src.m_288197_(() -> Component.m_237113_(" - " + n), false);
        return r.claims;
    }

    private static void help(CommandSourceStack src) {
        src.m_288197_(() -> Component.m_237115_("raffmansmap.msg.help"), false);
    }
}
