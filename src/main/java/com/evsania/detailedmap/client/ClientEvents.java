/*
 * Ties the client's map features to Forge events, so this instance must be registered on the event
 * bus. Login resets the shared ClientState, opens the per-world map cache and waypoints, and arms
 * a countdown for the waypoint import; logout tears the same pieces down. Each client tick at END
 * phase feeds the map updater, terrain requests, death tracking, the waystone poll and the diorama
 * session, then turns key presses into screens or config changes. Render hooks draw waypoint beams
 * and capture matrices for the world projection.
 */
package com.evsania.detailedmap.client;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.compat.WaypointImporter;
import com.evsania.detailedmap.client.compat.WaystonesCompat;
import com.evsania.detailedmap.client.diorama.BlockLooks;
import com.evsania.detailedmap.client.diorama.DioramaSession;
import com.evsania.detailedmap.client.gui.BaseScreen;
import com.evsania.detailedmap.client.gui.HubScreen;
import com.evsania.detailedmap.client.gui.MapScreen;
import com.evsania.detailedmap.client.gui.RadialMenuScreen;
import com.evsania.detailedmap.client.gui.WaypointEditScreen;
import com.evsania.detailedmap.client.map.ClientMapUpdater;
import com.evsania.detailedmap.client.map.MapCache;
import com.evsania.detailedmap.client.map.TerrainRequests;
import com.evsania.detailedmap.client.render.MapFigures;
import com.evsania.detailedmap.client.render.WaypointBeams;
import com.evsania.detailedmap.client.render.WorldProjection;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.data.WaypointIcon;
import com.evsania.detailedmap.network.RANetwork;

import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ClientEvents {

    /**
     * Player death state from the previous tick, so a death is handled once on the alive-to-dead
     * edge and not on every tick spent dead.
     */
    private boolean wasDead;
    /**
     * Ticks left until the waypoint import; -1 means nothing is pending, and login sets it to 60.
     */
    private int importIn = -1;
    /**
     * Counts handled in-game ticks; it is never reset, and the waystone poll runs when it is a
     * multiple of 40.
     */
    private int tickCount;

    @SubscribeEvent
    public void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
        // State is reset before the channel probe, so serverHasMod written next is not cleared
        // again by the reset.
        ClientState.reset();
        try {
            ClientState.serverHasMod = RANetwork.serverHasChannel(e.getConnection());
        } catch (Exception ignored) {
            // Any failure of the probe is treated as the server not having the mod.
            ClientState.serverHasMod = false;
        }
        ClientMapUpdater.reset();
        TerrainRequests.reset();
        Path dir = ClientWaypoints.worldDir();
        // The diorama session is closed before the cache is reopened for the new world directory,
        // so it does not carry data over from the previous world.
        DioramaSession.close();
        MapCache.INSTANCE.open(dir);
        // Columns that the cache gets from the server are passed on to the diorama session.
        MapCache.serverListener = DioramaSession::serverColumns;
        ClientWaypoints.load(dir);
        // Wegpunkt-Import verzoegert nach 60 Ticks starten
        importIn = 60;
    }

    /** Zeichnet die Wegpunkt-Beams nach den durchscheinenden Bloecken und haelt nach dem Himmel
     *  Projektion, Blickmatrix und Kameraposition fuer die Welt-Projektion fest. */
    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // Fehler beim Beam-Rendern abfangen, damit nur die Beams ausfallen
            try { WaypointBeams.render(e); } catch (Throwable t) { WaypointBeams.broken(t); }
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        WorldProjection.capture(e.getProjectionMatrix(),
                e.getPoseStack().m_85850_().m_252922_(), e.getCamera().m_90583_());
    }

    /** Waehrend Karten-Figuren gezeichnet werden, keine Namensschilder rendern. */
    @SubscribeEvent
    public void onNameTag(RenderNameTagEvent e) {
        if (MapFigures.drawing) e.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Cancels a pending import, so a logout within the 60-tick countdown never triggers it.
        importIn = -1;
        BaseScreen.restoreScale();
        Pings.clear();
        WaystonesCompat.clear();
        WorldProjection.reset();
        DioramaSession.close();
        MapCache.INSTANCE.close();
        ClientWaypoints.unload();
        ClientMapUpdater.reset();
        TerrainRequests.reset();
        ClientState.reset();
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load e) {
        // Skips events with no level and levels that fail the side check, so only those levels
        // feed the map updater.
        if (e.getLevel() == null || !e.getLevel().m_5776_()) return;
        ClientMapUpdater.onChunkLoad(e.getChunk().m_7697_().f_45578_, e.getChunk().m_7697_().f_45579_);
        // Only a ClientLevel goes to the diorama session; the map updater above receives the chunk
        // either way.
        if (e.getLevel() instanceof ClientLevel cl)
            DioramaSession.chunkLoaded(cl, e.getChunk().m_7697_().f_45578_, e.getChunk().m_7697_().f_45579_);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        // Ticks are handled once, at the END phase, which keeps every counter below advancing by
        // one per tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Im Hauptmenue: Block-Farben-Sammlung anstossen.
        if (mc.f_91073_ == null && mc.m_91265_() == null && mc.f_91080_ != null) {
            BlockLooks.ensureAsync();
            return;
        }
        // Die Map wird auch mit offenem Inventar/Chat aktualisiert (der erkundete Bereich bleibt aktuell).
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        ClientMapUpdater.tick();
        TerrainRequests.tick(mc);

        deathWaypoint(mc);

        tickCount++;
        // The countdown runs only while a level and a player exist: with importIn at 60, the
        // import fires on the 60th such tick and importIn stays 0 afterwards.
        if (importIn > 0 && --importIn == 0) WaypointImporter.autoImport();
        if (tickCount % 40 == 0) WaystonesCompat.poll(mc.f_91074_);
        // A failing diorama tick is logged and does not stop the key handling below.
        try { DioramaSession.tick(mc); }
        catch (Throwable t) { RaffmansMap.LOG.error("Diorama-Karte: Fehler im Tick", t); }

        if (mc.f_91080_ != null) return; // bei offenem Bildschirm keine Tastenkuerzel

        // Each loop drains every queued press, so presses made during lag are not lost.
        while (Keys.HUB.m_90859_())
            mc.m_91152_(new HubScreen());
        while (Keys.MAP.m_90859_())
            mc.m_91152_(new MapScreen(null));
        while (Keys.QUICK.m_90859_())
            mc.m_91152_(new RadialMenuScreen());
        // Builds a GENERIC waypoint at the player's position in the current dimension and opens it
        // in the edit screen instead of saving it directly.
        while (Keys.WAYPOINT.m_90859_()) {
            Waypoint w = new Waypoint();
            w.x = mc.f_91074_.m_146903_();
            w.y = mc.f_91074_.m_146904_();
            w.z = mc.f_91074_.m_146907_();
            w.dim = mc.f_91073_.m_46472_().m_135782_().toString();
            w.icon = WaypointIcon.GENERIC;
            w.color = WaypointIcon.GENERIC.defaultColor;
            w.name = Component.m_237115_("raffmansmap.wp.default_name").getString();
            w.creator = ClientState.myName();
            mc.m_91152_(new WaypointEditScreen(null, w, true));
        }
        while (Keys.MINIMAP.m_90859_()) {
            // Each press flips the setting, so two presses queued in one tick leave it unchanged.
            RAConfig.CLIENT.minimapEnabled.set(!RAConfig.CLIENT.minimapEnabled.get());
            RAConfig.CLIENT.minimapEnabled.save();
        }
        while (Keys.DEATH_LIST.m_90859_()) {
            RAConfig.CLIENT.deathList.set(!RAConfig.CLIENT.deathList.get());
            RAConfig.CLIENT.deathList.save();
        }
        while (Keys.TEAM_CHAT.m_90859_()) {
            // Without a team only a message is shown; otherwise chat opens prefilled with "/tc ".
            if (ClientState.team == null)
                mc.f_91074_.m_5661_(Component.m_237115_("raffmansmap.msg.no_team"), true);
            else
                mc.m_91152_(new ChatScreen("/tc "));
        }
        while (Keys.PING.m_90859_())
            Pings.pingLook(mc);
        // 1.25 and 0.8 are inverses (1.25 × 0.8 = 1.0), so one press in each direction restores
        // the zoom unless the clamp cut in.
        while (Keys.ZOOM_IN.m_90859_())
            zoom(1.25);
        while (Keys.ZOOM_OUT.m_90859_())
            zoom(0.8);
    }

    /** Legt beim Tod einen Todes-Wegpunkt an; von den alten bleiben die letzten zwei erhalten
     *  (insgesamt drei, nicht pro Dimension). */
    private void deathWaypoint(Minecraft mc) {
        boolean dead = mc.f_91074_.m_21224_();
        if (dead && !wasDead && RAConfig.CLIENT.deathWaypoints.get()) {
            List<Waypoint> old = new ArrayList<>();
            // Collects the existing DEATH waypoints in list order.
            for (Waypoint w : ClientWaypoints.list())
                if (w.icon == WaypointIcon.DEATH) old.add(w);
            // Removes all but the last two in list order: with 4 old ones, indices 0 and 1 go and
            // 2 and 3 stay, so the new one makes three.
            for (int i = 0; i + 2 < old.size(); i++) ClientWaypoints.remove(old.get(i).id);
            Waypoint w = new Waypoint();
            w.x = mc.f_91074_.m_146903_();
            w.y = mc.f_91074_.m_146904_();
            w.z = mc.f_91074_.m_146907_();
            w.dim = mc.f_91073_.m_46472_().m_135782_().toString();
            w.icon = WaypointIcon.DEATH;
            // The alpha byte is forced to 0xFF, so the marker color is always opaque.
            w.color = WaypointIcon.DEATH.defaultColor | 0xFF000000;
            // Seconds and nanoseconds are zeroed, so the name carries only hours and minutes, such
            // as 14:07.
            String time = LocalTime.now().withNano(0).withSecond(0).toString();
            w.name = Component.m_237110_("raffmansmap.wp.death", time).getString();
            w.creator = ClientState.myName();
            ClientWaypoints.put(w);
            DeathReturn.set(w);
        }
        // Updated even when death waypoints are disabled, so turning the option on while dead
        // creates nothing until the next death.
        wasDead = dead;
        // DeathReturn is ticked every in-game tick, not only on death.
        DeathReturn.tick(mc);
    }

    private static void zoom(double f) {
        // Clamps the scaled zoom to 0.25–6.0: at 5.0, zooming in gives 6.25, which is stored as
        // 6.0.
        double z = Math.max(0.25, Math.min(6.0, RAConfig.CLIENT.minimapZoom.get() * f));
        RAConfig.CLIENT.minimapZoom.set(z);
        RAConfig.CLIENT.minimapZoom.save();
    }
}
