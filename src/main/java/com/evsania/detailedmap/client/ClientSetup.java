/*
 * Wires up the client side of the mod. init subscribes four handlers to the mod event bus and
 * registers a ClientEvents instance on the Forge bus. When the loader fires the layer event,
 * player renderers get a team cape layer. Client setup queues the Waystones compat init, and
 * overlay registration adds five HUD overlays above all others. The four overlay objects are
 * static singletons, so each registration binds to one shared instance.
 */
package com.evsania.detailedmap.client;

import com.evsania.detailedmap.client.compat.WaystonesCompat;
import com.evsania.detailedmap.client.hud.DeathListOverlay;
import com.evsania.detailedmap.client.hud.MinimapOverlay;
import com.evsania.detailedmap.client.hud.PingOverlay;
import com.evsania.detailedmap.client.hud.TerritoryIntroOverlay;
import com.evsania.detailedmap.client.hud.WorldWaypointsOverlay;
import com.evsania.detailedmap.client.render.TeamCapeLayer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-Only-Einstiegspunkt. */
public final class ClientSetup {
    private ClientSetup() {}

    /** Singleton-Instanzen für die globalen HUD-Overlays (Minimap, Welt-Wegpunkte, Pings, Intro). */
    private static final MinimapOverlay MINIMAP = new MinimapOverlay();
    private static final WorldWaypointsOverlay WORLD_WAYPOINTS = new WorldWaypointsOverlay();
    private static final PingOverlay PINGS = new PingOverlay();
    private static final TerritoryIntroOverlay INTRO = new TerritoryIntroOverlay();

    /**
     * Narrower overlay signature without the Forge gui argument, so overlay instances and static
     * methods can be passed as method references.
     */
    @FunctionalInterface private interface Hud { void render(GuiGraphics g, float partialTick, int screenWidth, int screenHeight); }

    /** Registriert die Client-Listener am Mod-Bus und die Client-Events am Forge-Bus. */
    public static void init(IEventBus modBus) {
        modBus.addListener(Keys::register);           // RegisterKeyMappingsEvent
        modBus.addListener(ClientSetup::overlays);    // RegisterGuiOverlaysEvent
        modBus.addListener(ClientSetup::layers);      // EntityRenderersEvent.AddLayers (Cape)
        modBus.addListener(ClientSetup::setup);       // FMLClientSetupEvent (WaystonesCompat)
        MinecraftForge.EVENT_BUS.register(new ClientEvents());
    }

    // -- Renderer --

    /** Hängt den Cape-Layer an jeden Player-Renderer, für alle Skin-Typen. */
    private static void layers(EntityRenderersEvent.AddLayers e) {
        for (String skin : e.getSkins()) {
            Object renderer = e.getSkin(skin);
            // Only renderers that are PlayerRenderer get the layer; any other renderer type
            // returned for a skin name is skipped.
            if (renderer instanceof PlayerRenderer pr) pr.m_115326_(new TeamCapeLayer(pr));
        }
    }
    /**
     * enqueueWork defers the compat init to the main thread instead of running it on the parallel
     * setup worker.
     */
    private static void setup(FMLClientSetupEvent e) { e.enqueueWork(WaystonesCompat::init); }

    // -- Overlays --

    private static void overlays(RegisterGuiOverlaysEvent e) {
        // Each call stacks above the overlays registered before it, so later entries draw over
        // earlier ones.
        register(e, "world_waypoints", WORLD_WAYPOINTS::render);
        register(e, "pings", PINGS::render);
        register(e, "minimap", MINIMAP::render);
        register(e, "territory_intro", INTRO::render);
        register(e, "death_list", DeathListOverlay::render);
    }

    private static void register(RegisterGuiOverlaysEvent e, String name, Hud hud) {
        e.registerAboveAll(name, (gui, g, partialTick, sw, sh) -> hud.render(g, partialTick, sw, sh));
    }
}
