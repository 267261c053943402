/*
 * Builds a tabbed settings panel whose widgets read RAConfig.CLIENT values and write them back,
 * saving on each change. build places four tab buttons, clears the recorded headers and keysY,
 * opens a scroll area, and runs the builder for the current tab. Each builder stacks rows by
 * moving the shared cursor y: header, toggles, slider and button each add at the current y and
 * then advance it by a fixed step, so call order decides the layout and the final y becomes
 * scrollContentEnd. Section headers and the key binding list are not widgets; build only records
 * their y, and renderScrolled draws them.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.Keys;
import com.evsania.detailedmap.client.hud.DeathListOverlay;
import com.evsania.detailedmap.client.hud.MinimapOverlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

/** Tabbed, grouped settings: Map, Minimap (with placement), Waypoints, General. */
public class SettingsScreen extends BaseScreen {

    /**
     * Chooses which builder runs; set in the constructor and changed only by switchTab.
     */
    public enum Tab { MAP, MINIMAP, WAYPOINTS, GENERAL }

    /**
     * Indexed by the stored minimapShape value, both for the label key and for the cycle length.
     */
    public static final String[] SHAPES = {"square", "rounded", "circle", "wide", "oval", "hexagon"};
    public static final String[] FRAMES = {"dark", "light", "team", "gold", "none"};
    /**
     * Four entries, matching the modulo-4 cycle of minimapCorner.
     */
    private static final String[] CORNERS = {"tr", "tl", "br", "bl"};
    /**
     * Slider top value meaning unlimited range; it is stored in config as 0 rather than as this
     * number.
     */
    private static final int RANGE_INF = 10100;

    private Tab tab;

    /**
     * Layout state used during build: x is the left edge, w the full row width, half the width of
     * a half-row control, and y the moving cursor.
     */
    private int x, w, half, y;
    /** Section headers (with an accent line) drawn in the scrolled pass. */
    private final List<Object[]> headers = new ArrayList<>();
    /** Keymap grid Y (drawn in the scrolled pass). */
    private int keysY = -1;
    public SettingsScreen(Screen parent, Tab tab) {
        super(parent, Icon.SETTINGS, Component.m_237115_("raffmansmap.hub.settings"), 340, 300);
        this.tab = tab;
        this.growHeight = 1.5f;
    }

    /**
     * Saves right after setting, so each toggle click is persisted at once.
     */
    private static void set(ForgeConfigSpec.BooleanValue v, boolean b) { v.set(b); v.save(); }

    /** A section header (label + accent underline) followed by its widgets. */
    private void header(Icon icon, String langKey) {
        // The first header gets a 2-pixel gap and later ones 8; the y stored is where
        // renderScrolled draws it, then 14 pixels are kept for the header itself.
        y += headers.isEmpty() ? 2 : 8;
        headers.add(new Object[]{y, icon, Component.m_237115_(langKey)});
        y += 14;
    }

    /** Place one row of up to two toggles (second may be null for a full-width row). */
    private void toggles(ToggleButton a, ToggleButton b) {
        // Both toggles were made at the same y, and the second toggle's x already puts it in the
        // right half.
        addScroll(a);
        if (b != null) addScroll(b);
        // 18-pixel toggle height plus a 3-pixel gap.
        y += 21;
    }

    /** Graphics-quality slider (levels 0..2). */
    public static FlatSlider qualitySlider(int x, int y, int w) {
        // Step 1 over 0..2 gives three levels; the change handler returns early on an unchanged
        // level, so dragging within one level doesn't save again.
        var c = com.evsania.detailedmap.RAConfig.CLIENT;
        return new FlatSlider(x, y, w, 24, Icon.BOLT, 0, 2, 1, c.mapQuality.get(),
                v -> Component.m_237110_("raffmansmap.opt.quality",
                        Component.m_237115_("raffmansmap.opt.quality." + (int) v)),
                v -> { if (c.mapQuality.get() == (int) v) return; c.mapQuality.set((int) v); c.mapQuality.save(); })
                .tip(v -> Component.m_237115_("raffmansmap.opt.quality_tip." + (int) v));
    }

    /**
     * If pw is 340, then w = 310 and half = 153: a right-half toggle starts at x + 157 and ends at
     * x + 310, flush with a full-width row.
     */
    private ToggleButton toggle(boolean leftHalf, Icon icon, String key, ForgeConfigSpec.BooleanValue v) {
        return new ToggleButton(leftHalf ? x : x + half + 4, y, half, 18, icon,
                Component.m_237115_(key), v::get, b -> set(v, b));
    }

    private void slider(FlatSlider s) {
        addScroll(s);
        y += 27;
    }

    /** Full-width slider for a double value, labelled as a percentage. */
    private FlatSlider percent(Icon icon, String key, ForgeConfigSpec.DoubleValue v, double min, double max) {
        // Step 0.05; the label shows the value times 100 rounded, so 1.25 reads as 125.
        return new FlatSlider(x, y, w, 24, icon, min, max, 0.05, v.get(),
                d -> Component.m_237110_(key, Math.round(d * 100)),
                d -> { v.set(d); v.save(); });
    }

    /**
     * 20-pixel button height plus a 3-pixel gap.
     */
    private void button(IconButton b) {
        addScroll(b);
        y += 23;
    }

    @Override
    protected void build() {
        x = left + 12;
        w = pw - 30;
        half = (w - 4) / 2;
        // The four tabs share the width left after margins and three 4-pixel gaps; if pw is 340,
        // tw = 76 and the tabs span 4 * 76 + 12 = 316 = pw - 24.
        int tw = (pw - 24 - 12) / 4;
        int ty = contentTop();
        tabButton(x, ty, tw, Icon.MAP, "raffmansmap.settings.map", Tab.MAP);
        tabButton(x + (tw + 4), ty, tw, Icon.MINIMAP, "raffmansmap.hub.minimap", Tab.MINIMAP);
        tabButton(x + 2 * (tw + 4), ty, tw, Icon.WAYPOINT, "raffmansmap.hub.waypoints", Tab.WAYPOINTS);
        tabButton(x + 3 * (tw + 4), ty, tw, Icon.SETTINGS, "raffmansmap.settings.general", Tab.GENERAL);

        // Reset before rebuilding, so a later build does not keep headers or a key grid from an
        // earlier tab.
        headers.clear();
        keysY = -1;
        // The scrolled region starts just below the tab row and ends 5 pixels above the panel
        // bottom.
        scrollArea(ty + 24, top + ph - 5);
        y = ty + 26;
        RAConfig.Client c = RAConfig.CLIENT;

        switch (tab) {
            case MAP -> buildMap(c);
            case MINIMAP -> buildMinimap(c);
            case WAYPOINTS -> buildWaypoints(c);
            case GENERAL -> buildGeneral(c);
        }
        // Tells the scroll area how far the content reaches, measured from the cursor after the
        // last row.
        scrollContentEnd = y;
    }

    /**
     * Tab buttons are added outside the scroll area, so they stay fixed; the current tab is shown
     * as selected.
     */
    private void tabButton(int bx, int by, int bw, Icon icon, String key, Tab t) {
        m_142416_(new IconButton(bx, by, bw, 20, icon, Component.m_237115_(key),
                b -> switchTab(t)).selected(tab == t).tip(Component.m_237115_(key)));
    }

    // ---------- Map tab ----------
    private void buildMap(RAConfig.Client c) {
        header(Icon.EYE, "raffmansmap.settings.sec.view");
        toggles(toggle(true, Icon.CUBE, "raffmansmap.opt.diorama", c.mapDiorama),
                toggle(false, Icon.COMPASS, "raffmansmap.opt.follow", c.mapFollow));
        toggles(toggle(true, Icon.GRID, "raffmansmap.opt.grid", c.mapGrid),
                toggle(false, Icon.CLOCK, "raffmansmap.opt.daynight", c.mapDayNight));

        header(Icon.LAYERS, "raffmansmap.settings.sec.layers");
        toggles(toggle(true, Icon.CLOUD, "raffmansmap.opt.fog", c.mapFog),
                toggle(false, Icon.CLAIM, "raffmansmap.opt.claims", c.mapClaims));
        toggles(toggle(true, Icon.PAW, "raffmansmap.opt.entities", c.mapEntities),
                toggle(false, Icon.WAYPOINT, "raffmansmap.opt.waypoints", c.mapWaypoints));

        // Mobs: figures toggle, avatar cap, boss health threshold and icon scales.
        header(Icon.PAW, "raffmansmap.settings.sec.mobs");
        // Passing null makes a row with a single left-half toggle.
        toggles(toggle(true, Icon.PAW, "raffmansmap.opt.figures", c.mapFigures), null);
        slider(new FlatSlider(x, y, w, 24, Icon.PAW, 0, 100, 1, c.maxAvatars.get(),
                v -> Component.m_237110_("raffmansmap.opt.max_avatars", (int) v),
                v -> { c.maxAvatars.set((int) v); c.maxAvatars.save(); }));
        slider(new FlatSlider(x, y, w, 24, Icon.BOSS, 20, 1000, 10, c.bossHealthThreshold.get(),
                v -> Component.m_237110_("raffmansmap.opt.boss_hp", (int) v),
                v -> { c.bossHealthThreshold.set((int) v); c.bossHealthThreshold.save(); }));
        slider(percent(Icon.PAW, "raffmansmap.opt.entity_scale", c.mapEntityScale, 0.4, 2.5));
        slider(percent(Icon.PERSON, "raffmansmap.opt.player_scale", c.mapPlayerScale, 0.4, 2.5));
        slider(percent(Icon.WAYPOINT, "raffmansmap.opt.waypoint_scale", c.mapWaypointScale, 0.4, 2.5));

        // Graphics: quality and depth shading.
        header(Icon.BOLT, "raffmansmap.settings.sec.graphics");
        slider(qualitySlider(x, y, w));
        toggles(toggle(true, Icon.CLOUD, "raffmansmap.opt.depth", c.mapDepthShading), null);

        // Extra gap before the closing button.
        y += 6;
        button(new IconButton(x, y, w, 20, Icon.MAP,
                Component.m_237115_("raffmansmap.settings.open_map"),
                b -> f_96541_.m_91152_(new MapScreen(this))));
    }

    // ---------- Minimap tab ----------
    private void buildMinimap(RAConfig.Client c) {
        header(Icon.EYE, "raffmansmap.settings.sec.view");
        toggles(toggle(true, Icon.EYE, "raffmansmap.opt.enabled", c.minimapEnabled),
                toggle(false, Icon.CAVE, "raffmansmap.opt.autocave", c.minimapAutoCave));
        toggles(toggle(true, Icon.MAP, "raffmansmap.opt.minimap_top", c.minimapTopDown),
                toggle(false, Icon.COMPASS, "raffmansmap.opt.rotate", c.minimapRotate));

        header(Icon.LAYERS, "raffmansmap.settings.sec.layers");
        toggles(toggle(true, Icon.CLOUD, "raffmansmap.opt.fog", c.minimapFog),
                toggle(false, Icon.CLAIM, "raffmansmap.opt.claims", c.minimapClaims));
        toggles(toggle(true, Icon.PAW, "raffmansmap.opt.entities", c.minimapEntities),
                toggle(false, Icon.WAYPOINT, "raffmansmap.opt.waypoints", c.minimapWaypoints));
        toggles(toggle(true, Icon.CUBE, "raffmansmap.opt.avatars", c.minimapMobAvatars),
                toggle(false, Icon.COMPASS, "raffmansmap.opt.compass", c.minimapCompass));

        header(Icon.RING, "raffmansmap.settings.sec.shape");
        // Each click moves to the next shape and wraps: from "hexagon" (5), (5 + 1) % 6 = 0 gives
        // "square".
        button(new IconButton(x, y, w, 20, Icon.RING,
                Component.m_237110_("raffmansmap.opt.shape",
                        Component.m_237115_("raffmansmap.opt.shape." + SHAPES[c.minimapShape.get()])), b -> {
            c.minimapShape.set((c.minimapShape.get() + 1) % SHAPES.length);
            c.minimapShape.save();
            m_232761_();
        }).tip(Component.m_237115_("raffmansmap.opt.shape_tip")));
        addScroll(new IconButton(x, y, half, 20, Icon.PALETTE,
                Component.m_237110_("raffmansmap.opt.frame",
                        Component.m_237115_("raffmansmap.opt.frame." + FRAMES[c.minimapFrame.get()])), b -> {
            c.minimapFrame.set((c.minimapFrame.get() + 1) % FRAMES.length);
            c.minimapFrame.save();
            m_232761_();
        }));
        addScroll(new IconButton(x + half + 4, y, half, 20, Icon.LAYERS,
                Component.m_237110_("raffmansmap.opt.corner",
                        Component.m_237115_("raffmansmap.opt.corner." + CORNERS[c.minimapCorner.get()])), b -> {
            c.minimapCorner.set((c.minimapCorner.get() + 1) % 4);
            c.minimapCorner.save();
            m_232761_();
        }));
        // Frame and corner share one row, so y is moved by hand once both are added instead of
        // through button.
        y += 23;

        slider(new FlatSlider(x, y, w, 24, Icon.MINIMAP, 48, 400, 4, c.minimapSize.get(),
                v -> Component.m_237110_("raffmansmap.opt.size", (int) v),
                v -> { c.minimapSize.set((int) v); c.minimapSize.save(); }));
        slider(new FlatSlider(x, y, w, 24, Icon.PLUS, 0.25, 6.0, 0.25, c.minimapZoom.get(),
                v -> Component.m_237110_("raffmansmap.opt.zoom", String.format("%.2f", v)),
                v -> { c.minimapZoom.set(v); c.minimapZoom.save(); }));
        slider(percent(Icon.EYE, "raffmansmap.opt.opacity", c.minimapOpacity, 0.2, 1.0));
        addScroll(new FlatSlider(x, y, half, 24, null, -300, 800, 1, c.minimapOffsetX.get(),
                v -> Component.m_237110_("raffmansmap.opt.offset_x", (int) v),
                v -> { c.minimapOffsetX.set((int) v); c.minimapOffsetX.save(); }));
        addScroll(new FlatSlider(x + half + 4, y, half, 24, null, -300, 800, 1, c.minimapOffsetY.get(),
                v -> Component.m_237110_("raffmansmap.opt.offset_y", (int) v),
                v -> { c.minimapOffsetY.set((int) v); c.minimapOffsetY.save(); }));
        // Both offset sliders sit on one row; move by the same 27 that slider uses.
        y += 27;

        // Leaves 4 px gap plus the 60 px reset button: placeW + 4 + 60 = w.
        int placeW = w - 64;
        addScroll(new IconButton(x, y, placeW, 20, Icon.MOVE,
                Component.m_237115_("raffmansmap.opt.place"),
                b -> f_96541_.m_91152_(new MinimapPlaceScreen(this)))
                .color(0xFF5B9DFF).tip(Component.m_237115_("raffmansmap.opt.place_tip")));
        button(new IconButton(x + placeW + 4, y, 60, 20, Icon.BACK,
                Component.m_237115_("raffmansmap.place.reset_short"),
                b -> { MinimapOverlay.resetPosition(); m_232761_(); })
                .tip(Component.m_237115_("raffmansmap.place.reset_tip")));

        header(Icon.PAW, "raffmansmap.settings.sec.icons");
        slider(percent(Icon.PAW, "raffmansmap.opt.entity_scale", c.minimapEntityScale, 0.4, 2.5));
        slider(percent(Icon.PERSON, "raffmansmap.opt.player_scale", c.minimapPlayerScale, 0.4, 2.5));
        slider(percent(Icon.WAYPOINT, "raffmansmap.opt.waypoint_scale", c.minimapWaypointScale, 0.4, 2.5));

        header(Icon.COMPASS, "raffmansmap.settings.sec.info");
        toggles(toggle(true, Icon.COMPASS, "raffmansmap.opt.coords", c.minimapCoords),
                toggle(false, Icon.GLOBE, "raffmansmap.opt.area", c.minimapArea));
        toggles(toggle(true, Icon.CLOCK, "raffmansmap.opt.time", c.minimapTime), null);
    }

    // ---------- Waypoints tab ----------
    private void buildWaypoints(RAConfig.Client c) {
        header(Icon.WAYPOINT, "raffmansmap.settings.sec.world_wp");
        toggles(toggle(true, Icon.WAYPOINT, "raffmansmap.opt.world_wp", c.worldWaypoints),
                toggle(false, Icon.STAR, "raffmansmap.opt.beams", c.waypointBeams));
        slider(percent(Icon.WAYPOINT, "raffmansmap.opt.world_wp_scale", c.worldWaypointScale, 0.4, 2.0));
        // A stored range of 0 or less means unlimited and puts the slider at RANGE_INF; moving it
        // back to the top stores 0 again, and for example 500 stores 500.
        int range = c.worldWaypointsRange.get();
        slider(new FlatSlider(x, y, w, 24, Icon.COMPASS, 100, RANGE_INF, 100,
                range <= 0 ? RANGE_INF : range,
                v -> (int) v >= RANGE_INF ? Component.m_237115_("raffmansmap.opt.world_wp_range_inf")
                        : Component.m_237110_("raffmansmap.opt.world_wp_range", (int) v),
                v -> { c.worldWaypointsRange.set((int) v >= RANGE_INF ? 0 : (int) v);
                       c.worldWaypointsRange.save(); }));

        header(Icon.SKULL, "raffmansmap.settings.sec.death");
        toggles(toggle(true, Icon.SKULL, "raffmansmap.opt.death_wp", c.deathWaypoints),
                toggle(false, Icon.COMPASS, "raffmansmap.opt.death_return", c.deathReturn));

        header(Icon.DOWNLOAD, "raffmansmap.settings.sec.sources");
        toggles(toggle(true, Icon.WAYSTONE, "raffmansmap.opt.waystones", c.showWaystones),
                toggle(false, Icon.DOWNLOAD, "raffmansmap.opt.auto_import_wp", c.autoImportWaypoints));
        button(new IconButton(x, y, w, 20, Icon.DOWNLOAD,
                Component.m_237115_("raffmansmap.import.open"),
                b -> f_96541_.m_91152_(new WaypointImportScreen(this)))
                .tip(Component.m_237115_("raffmansmap.import.open_tip")));
    }

    // ---------- General tab ----------
    private void buildGeneral(RAConfig.Client c) {
        header(Icon.TEAM, "raffmansmap.settings.sec.team");
        toggles(toggle(true, Icon.DANGER, "raffmansmap.opt.alerts", c.intruderAlertsClient),
                toggle(false, Icon.BOLT, "raffmansmap.opt.alert_sound", c.intruderSound));
        toggles(toggle(true, Icon.RING, "raffmansmap.opt.ping_sound", c.pingSound),
                toggle(false, Icon.SHIELD, "raffmansmap.opt.show_capes", c.showTeamCapes));

        header(Icon.SKULL, "raffmansmap.settings.sec.deathlist");
        toggles(toggle(true, Icon.SKULL, "raffmansmap.opt.deathlist", c.deathList), null);
        // Same split as the minimap placement row: place button plus a 60-pixel reset button after
        // a 4-pixel gap.
        int placeW = w - 64;
        addScroll(new IconButton(x, y, placeW, 20, Icon.MOVE,
                Component.m_237115_("raffmansmap.opt.deathlist_place"),
                b -> f_96541_.m_91152_(new DeathListPlaceScreen(this)))
                .color(0xFF5B9DFF).tip(Component.m_237115_("raffmansmap.opt.deathlist_place_tip")));
        button(new IconButton(x + placeW + 4, y, 60, 20, Icon.BACK,
                Component.m_237115_("raffmansmap.place.reset_short"),
                b -> { DeathListOverlay.resetPosition(); m_232761_(); })
                .tip(Component.m_237115_("raffmansmap.place.deathlist_reset_tip")));

        header(Icon.LAYERS, "raffmansmap.settings.sec.menus");
        // A scale of 0 or less is shown as the auto label; otherwise the number is shown as is.
        int ms = c.menuScale.get();
        Component scaleName = ms <= 0 ? Component.m_237115_("raffmansmap.opt.menu_scale.auto")
                : Component.m_237113_(String.valueOf(ms));
        button(new IconButton(x, y, w, 20, Icon.LAYERS,
                Component.m_237110_("raffmansmap.opt.menu_scale", scaleName), b -> {
            // Cycles through 0..6, so after 6 it wraps to 0, the auto setting.
            c.menuScale.set((c.menuScale.get() + 1) % 7);
            c.menuScale.save();
            m_232761_();
        }).tip(Component.m_237115_("raffmansmap.opt.menu_scale_tip")));

        header(Icon.KEY, "raffmansmap.settings.keys");
        // Only this tab sets keysY, which lets renderScrolled draw the key list.
        keysY = y; // drawn in the scrolled pass
        // Space for the key list: 8 rows at 13 pixels is 104, plus 4 pixels of margin.
        y += 108;
    }

    /**
     * Scrolling is reset so the new tab opens at the top instead of at the previous tab's offset.
     */
    private void switchTab(Tab t) {
        this.tab = t;
        resetScroll();
        m_232761_();
    }

    @Override
    protected void renderScrolled(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Section headers with an accent underline.
        for (Object[] h : headers) {
            // Each entry is {y, icon, title}, in the order header added them.
            int hy = (int) h[0];
            ((Icon) h[1]).draw(g, x, hy, 10, 0xFF5B9DFF);
            Component t = (Component) h[2];
            g.m_280614_(f_96547_, t, x + 14, hy + 1, 0xFFE8ECF2, false);
            // The underline starts 4 pixels after the title text and runs 1 pixel tall to the
            // row's right edge, x + w.
            int lx = x + 18 + f_96547_.m_92852_(t);
            g.m_280509_(lx, hy + 5, x + w, hy + 6, 0xFF343C4C);
        }
        // A negative keysY means the current tab has no key list.
        if (keysY < 0) return;
        // keys and maps are parallel arrays of equal length; entry i of each must describe the
        // same binding.
        String[] keys = {"key.raffmansmap.hub", "key.raffmansmap.map", "key.raffmansmap.quick", "key.raffmansmap.waypoint",
                "key.raffmansmap.minimap", "key.raffmansmap.team_chat", "key.raffmansmap.ping", "key.raffmansmap.death_list"};
        KeyMapping[] maps = {
                Keys.HUB, Keys.MAP, Keys.QUICK, Keys.WAYPOINT, Keys.MINIMAP, Keys.TEAM_CHAT, Keys.PING, Keys.DEATH_LIST
        };
        int ky = keysY;
        for (int i = 0; i < keys.length; i++) {
            label(g, Component.m_237115_(keys[i]), x + 6, ky, 0xFF9AA3B2);
            Component k = maps[i].m_90863_();
            // The bound key name is right-aligned to the row's right edge.
            g.m_280614_(f_96547_, k, x + w - f_96547_.m_92852_(k), ky, 0xFF5B9DFF, false);
            ky += 13;
        }
    }

    /**
     * Does nothing: widget state here is read from config when build runs.
     */
    @Override
    public void refresh() { }
}
