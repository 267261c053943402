/*
 * Forge listeners that drive the realm map's server side: command registration installs
 * RealmCommands, server start sets up and stop resets the shared services, and login and logout
 * keep profiles and team lists current. The server tick is the main clock: each tick serves
 * explore requests, ticks the terrain store and flushes Sync, while remainders of the tick counter
 * schedule explore updates every 20 ticks, positions and entry messages every 10, lastSeen and
 * team refresh every 1200 and claim expiry every 72000. lastOwner lets entry messages fire only
 * when the owner underfoot changes.
 */
package com.evsania.detailedmap.server;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.data.Claim;
import com.evsania.detailedmap.data.PlayerProfile;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.Team;
import com.evsania.detailedmap.network.RANetwork;
import com.evsania.detailedmap.network.SyncPacket;
import com.evsania.detailedmap.server.compat.ClaimImporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class RealmServerEvents {
    /**
     * Reset on each server start and advanced once per END phase; at tick 1200 the 10-, 20- and
     * 1200-tick branches all run in the same call.
     */
    private int tick;
    /** Was jeder Spieler zuletzt betreten hat — für die Gebiets-Begrüßung. */
    private final Map<UUID, UUID> lastOwner = new HashMap<>();
    /**
     * Stored for unclaimed positions, keeping that case apart from the null that put returns when
     * there was no earlier entry.
     */
    private static final UUID WILDERNESS = new UUID(0L, 0L);

    public RealmServerEvents() {
        MinecraftForge.EVENT_BUS.register(new Protection());
    }

    @SubscribeEvent
    public void onCommands(RegisterCommandsEvent e) {
        RealmCommands.register(e.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent e) {
        // Clearing the counter and owner memory makes cadences and entry detection start fresh for
        // each server run.
        tick = 0;
        lastOwner.clear();
        ExploreService.reset();
        TerrainStore.open(e.getServer());
        RealmLogic.expireClaims(e.getServer()); // abgelaufene Claims räumen
        autoImport(e.getServer());
        DeathStats.load(e.getServer());
    }

    /** Hinweise, die jedem Op beim ersten Login angezeigt werden. */
    private final List<Component> importNotes = new ArrayList<>();
    /**
     * Ops who already received importNotes in this run; add succeeds once per UUID, so each op
     * sees the notes once per run.
     */
    private final Set<UUID> importNotified = new HashSet<>();

    /** Fremde Claim-Mods automatisch übernehmen — nur bei geändertem Spielstand. */
    private void autoImport(MinecraftServer server) {
        // Both are cleared before the config check, so with auto-import off no notes from an
        // earlier run remain.
        importNotes.clear();
        importNotified.clear();
        if (!RAConfig.SERVER.autoImport.get()) return;
        RealmData d = RealmData.get(server);
        for (String source : ClaimImporter.detect(server)) {
            long stamp = ClaimImporter.fingerprint(server, source);
            Long done = d.importStamps.get(source);
            // A source whose fingerprint matches the stamp stored at its last import is skipped;
            // one with no stamp yet always runs.
            if (done != null && done == stamp) continue;
            ClaimImporter.Result r = ClaimImporter.run(server, source);
            // The stamp is stored even when nothing was imported, so an unchanged source is not
            // run again at the next start.
            d.importStamps.put(source, stamp);
            d.m_77762_();
            RaffmansMap.LOG.info("Evsania's Detailed Map: automatischer Import aus {}: {} Claims, {} Teams, {} Mitglieder, {} Forceloads ({} schon belegt)",
                    source, r.claims, r.teams, r.members, r.forceloads, r.skipped);
            for (String n : r.notes) RaffmansMap.LOG.info("  - {}", n);
            // Only imports that brought claims or teams produce an op note, while the log line
            // above covers every run.
            if (r.claims > 0 || r.teams > 0) {
                importNotes.add(Component.m_237110_("raffmansmap.msg.auto_import",
                        sourceName(source), r.claims, r.teams, r.members)
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    private static String sourceName(String source) {
        return switch (source) {
            case "opac" -> "Open Parties and Claims";
            case "ftbchunks" -> "FTB Chunks";
            case "flan" -> "Flan";
            default -> source;
        };
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent e) {
        // Static service state and the owner memory are cleared so nothing carries into a later
        // start in the same process.
        Protection.reset();
        Social.reset();
        Sync.reset();
        ExploreService.reset();
        TerrainStore.close();
        DeathStats.reset();
        lastOwner.clear();
    }

    /** Beim Speichern der Oberwelt auch den {@link TerrainStore} schreiben. */
    @SubscribeEvent
    public void onLevelSave(LevelEvent.Save e) {
        // Only the save of the one dimension compared here writes the terrain store, so it is
        // written once per save pass rather than once per level.
        if (e.getLevel() instanceof ServerLevel level && level.m_46472_() == Level.f_46428_) {
            var terrain = TerrainStore.get();
            if (terrain != null) terrain.saveAll();
        }
    }

    /**
     * LOWEST priority lets every other listener run first, and since this handler does not receive
     * cancelled events, a death one of them cancels is not counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) DeathStats.died(p);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        RealmData d = RealmData.get(p.f_8924_);
        d.profile(p.m_20148_(), p.m_36316_().getName()).lastSeen = System.currentTimeMillis();
        d.m_77762_();
        Sync.fullSync(p);
        DeathStats.login(p);
        // Op: einmalige Hinweise auf übernommene fremde Claims
        if (!importNotes.isEmpty() && p.m_20310_(2) && importNotified.add(p.m_20148_())) {
            for (Component c : importNotes) p.m_213846_(c);
        }
        Sync.broadcastArt(p.f_8924_);
        UUID team = d.playerTeam.get(p.m_20148_());
        if (team != null) Sync.sendTeamToOwner(p.f_8924_, team);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Removing the entry makes the first entry check after the next login a silent record
        // instead of a greeting.
        lastOwner.remove(p.m_20148_());
        // lastSeen im Moment des Gehens festhalten
        RealmData d = RealmData.get(p.f_8924_);
        // A player with no entry in profiles is left without one and nothing is flagged.
        PlayerProfile left = d.profiles.get(p.m_20148_());
        if (left != null) {
            left.lastSeen = System.currentTimeMillis();
            d.m_77762_();
        }
        // Team-Liste aktualisieren
        UUID team = d.playerTeam.get(p.m_20148_());
        // The team resync and art broadcast go through the server's execute instead of running
        // inside the logout event; players without a team trigger neither.
        if (team != null) p.f_8924_.execute(() -> { Sync.sendTeamToOwner(p.f_8924_, team); Sync.broadcastArt(p.f_8924_); });
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        tick++;
        if (tick % 20 == 0) {
            ExploreService.tick(server);
            ExploreService.flush(server);
        }
        // Anfragen werden jeden Tick bedient
        ExploreService.serveRequests(server);
        TerrainStore terrain = TerrainStore.get();
        if (terrain != null) terrain.tick();
        if (tick % 10 == 0) {
            // Positionen + Claim-Begrüßung
            sendPositions(server);
            claimMessages(server);
        }
        if (tick % 1200 == 0) {
            // alle 60s: lastSeen und Team-Status aktualisieren
            RealmData d = RealmData.get(server);
            long now = System.currentTimeMillis();
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                PlayerProfile pp = d.profiles.get(p.m_20148_());
                if (pp != null) pp.lastSeen = now;
            }
            d.m_77762_();
            Sync.sendTeamToAll(server);
        }
        if (tick % 72_000 == 0) { // ~stündlich: abgelaufene Claims räumen
            RealmLogic.expireClaims(server);
        }
        Sync.flush(server);
    }

    /**
     * Each online team member gets the positions of the team's online members, plus entries marked
     * ally for online members of its allies when shareAllyPositions is on. Only the receiving
     * team's allies set is read, so if A lists B but B does not list A, A sees B's players and B
     * does not see A's; with two A members and one B member online, A's packet has three entries,
     * the last flagged ally.
     */
    private void sendPositions(MinecraftServer server) {
        RealmData d = RealmData.get(server);
        boolean allies = RAConfig.SERVER.shareAllyPositions.get();
        // Positionen der Online-Spieler je Team sammeln
        Map<UUID, ListTag> perTeam = new HashMap<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            UUID team = d.playerTeam.get(p.m_20148_());
            // Players outside any team neither send nor receive positions, and team ids missing
            // from d.teams are skipped below.
            if (team == null) continue;
            perTeam.computeIfAbsent(team, k -> new ListTag())
                    .add(posTag(p, false));
        }
        for (var e : perTeam.entrySet()) {
            Team team = d.teams.get(e.getKey());
            if (team == null) continue;
            ListTag list = e.getValue().m_6426_();
            // Positionen der Verbündeten mitsenden, falls aktiviert
            if (allies) {
                for (UUID a : team.allies) {
                    ListTag al = perTeam.get(a);
                    if (al == null) continue;
                    for (int i = 0; i < al.size(); i++) {
                        CompoundTag c = al.m_128728_(i).m_6426_();
                        c.m_128379_("ally", true);
                        list.add(c);
                    }
                }
            }
            CompoundTag t = new CompoundTag();
            t.m_128365_("list", list);
            for (ServerPlayer p : Sync.onlineOf(server, team.id)) {
                RANetwork.send(p, SyncPacket.POSITIONS, t);
            }
        }
    }

    /**
     * Entry with keys u, n, d, x, y, z, yaw and ally; sendPositions always passes false and sets
     * ally only on the entries it adds for allies.
     */
    private static CompoundTag posTag(ServerPlayer p, boolean ally) {
        CompoundTag c = new CompoundTag();
        c.m_128362_("u", p.m_20148_());
        c.m_128359_("n", p.m_36316_().getName());
        c.m_128359_("d", RealmLogic.dimKey(p.m_9236_()));
        c.m_128347_("x", p.m_20185_());
        c.m_128347_("y", p.m_20186_());
        c.m_128347_("z", p.m_20189_());
        c.m_128350_("yaw", p.m_146908_());
        c.m_128379_("ally", ally);
        return c;
    }

    /**
     * Every 10 ticks compares the claim owner at each online player's position with lastOwner;
     * moving between two claims of the same owner stays silent, and entering unclaimed ground
     * shows only enter_wild.
     */
    private void claimMessages(MinecraftServer server) {
        RealmData d = RealmData.get(server);
        boolean messages = RAConfig.SERVER.claimEnterMessages.get();
        boolean intros = RAConfig.SERVER.territoryIntros.get();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Claim c = d.claimAt(RealmLogic.dimKey(p.m_9236_()), p.m_146902_().m_45588_());
            UUID owner = c == null ? WILDERNESS : c.owner;
            UUID last = lastOwner.put(p.m_20148_(), owner);
            if (last == null || last.equals(owner)) continue; // nur beim Wechsel
            if (c == null) {
                if (messages)
                    p.m_5661_(Component.m_237115_("raffmansmap.msg.enter_wild")
                            .m_130940_(ChatFormatting.DARK_GREEN), true);
                continue;
            }
            CompoundTag info = Sync.ownerInfo(d, c.owner);
            // The alpha byte is dropped: a col of 0xFF3AB0FF styles the text as 0x3AB0FF.
            int color = info.m_128451_("col") & 0xFFFFFF;
            // Begrüßungstext des betretenen Gebiets
            String welcome = RealmLogic.enterMessageFor(d, c.owner);
            if (!welcome.isEmpty())
                welcome = RealmLogic.formatEnterMessage(welcome, p.m_36316_().getName(),
                        info.m_128461_("n"), info.m_128441_("tn") ? info.m_128461_("tn") : info.m_128461_("n"));
            boolean shown = false;
            // Eindringling melden
            Social.intruder(server, d, p, c, RealmLogic.dimKey(p.m_9236_()));
            // Intros go only to players without access, once per territory per player:
            // seenTerritories.add is false for a territory seen before, and a first sighting flags
            // the data.
            if (intros && !d.hasAccess(p.m_20148_(), c)) {
                UUID territory = d.territoryKey(c);
                PlayerProfile pp = d.profile(p.m_20148_(), p.m_36316_().getName());
                if (pp.seenTerritories.add(territory)) {
                    d.m_77762_();
                    CompoundTag intro = new CompoundTag();
                    // With a team name the intro's title is the team and its subtitle the owner;
                    // without one the owner is the title and the subtitle empty.
                    boolean team = info.m_128441_("tn");
                    intro.m_128359_("title", team ? info.m_128461_("tn") : info.m_128461_("n"));
                    intro.m_128359_("sub", team ? info.m_128461_("n") : "");
                    intro.m_128379_("team", team);
                    intro.m_128405_("col", info.m_128451_("col"));
                    if (info.m_128403_("tid")) intro.m_128362_("tid", info.m_128342_("tid"));
                    intro.m_128362_("owner", c.owner);
                    intro.m_128379_("srv", info.m_128471_("srv"));
                    if (!welcome.isEmpty()) intro.m_128359_("msg", welcome);
                    // Beziehung zum eigenen Team: 1 verbündet, 2 im Krieg, 0 neutral
                    UUID myTeam = d.playerTeam.get(p.m_20148_());
                    // Allied is tested before war, so a pair both checks accept counts as 1.
                    intro.m_128405_("rel", d.allied(d.teamOfClaim(c), myTeam) ? 1
                            : d.atWar(d.teamOfClaim(c), myTeam) ? 2 : 0);
                    RANetwork.send(p, SyncPacket.INTRO, intro);
                    shown = true;
                }
            }
            // Once an intro was sent, the action-bar greeting is skipped, so only one greeting is
            // given per entry.
            if (messages && !shown) {
                MutableComponent name = Component.m_237113_(info.m_128461_("n"))
                        .m_130938_(s -> s.m_178520_(color));
                // The team name follows after a gray separator in the owner colour, and any
                // welcome text comes last in white.
                if (info.m_128441_("tn")) {
                    name = name.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(Component.m_237113_(info.m_128461_("tn"))
                                    .m_130938_(s -> s.m_178520_(color).m_131136_(true)));
                }
                // Begrüßungstext in der Aktionsleiste anhängen
                if (!welcome.isEmpty()) {
                    name = name.m_7220_(Component.m_237113_("  » ").m_130940_(ChatFormatting.DARK_GRAY))
                               .m_7220_(Component.m_237113_(welcome).m_130940_(ChatFormatting.WHITE));
                }
                p.m_5661_(Component.m_237110_("raffmansmap.msg.enter_claim", name), true);
            }
        }
    }
}
