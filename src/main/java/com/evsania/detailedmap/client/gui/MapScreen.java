package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.client.Keys;
import com.evsania.detailedmap.client.Pings;
import com.evsania.detailedmap.client.diorama.DioramaLevel;
import com.evsania.detailedmap.client.diorama.DioramaSession;
import com.evsania.detailedmap.client.diorama.DioramaView;
import com.evsania.detailedmap.client.diorama.Projection;
import com.evsania.detailedmap.client.map.ClientMapUpdater;
import com.evsania.detailedmap.client.map.EntityMarkers;
import com.evsania.detailedmap.client.map.MapCache;
import com.evsania.detailedmap.client.map.MapRegion;
import com.evsania.detailedmap.client.map.MapView;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.data.WaypointIcon;
import com.evsania.detailedmap.map.MapSampler;
import com.evsania.detailedmap.network.RANetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import org.lwjgl.glfw.GLFW;

/**
 * The full map screen: pan by dragging, zoom with the mouse wheel, right-click for a context
 * menu (waypoint, claim, ping, teleport), click a waypoint to edit it, double-click to add one.
 * The Overworld/Nether/End switcher is a row of {@link IconButton}s.
 */
public class MapScreen extends Screen implements Refreshable {

    /** Dimension ids. */
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER   = "minecraft:the_nether";
    private static final String END      = "minecraft:the_end";

    /** Heights of the toolbar at the top and the status strip at the bottom. */
    private static final int BAR = 26;
    private static final int FOOT = 28;

    /**
     * Lower bound of the 2D zoom: at 0.05 one screen pixel covers 20 blocks.
     */
    private static final float MIN_ZOOM = 0.05f;

    @Nullable
    private final Screen parent;
    private final MapView view = new MapView();
    /** Diorama renderer for the isometric 3D map. */
    private final DioramaView dv = new DioramaView();
    /** Top-down renderer for 2D mode in the player's own dimension. */
    private final DioramaView tdv = new DioramaView();
    /** Which renderer the current frame used -- the hit-testing and waypoint lookups must match. */
    private boolean usingTop;
    /** Permanently disabled after the first failure; the pixel map always works. */
    private static boolean topBroken;
    /** Current mode: false = top-down 2D, true = 3D diorama. */
    private boolean diorama;
    /** Whether the settings panel is open. */
    private boolean settingsOpen;
    /** Widgets of the right-click context menu, removed again when it closes. */
    private final List<AbstractWidget> menu = new ArrayList<>();
    private boolean dragging;
    /** Map height of the column under the view centre; the view eases towards it. */
    private double targetCamH = 64;

    /** Zoom levels kept across screen openings. */
    private static float lastScale = 2f;
    private static double lastZoom3d = 2;
    private boolean following;
    /** Cave level offset from the player, adjustable with PageUp/PageDown. */
    private int caveOffset;
    /**
     * Time of the last left click in ms; 0 means none counts for a double click.
     */
    private long lastClick;
    private double lastClickX, lastClickY;
    /** Short message shown at the top of the map. */
    @Nullable
    private Component flash;
    private long flashUntil;

    /** Universal search field in the toolbar. */
    @Nullable
    private EditBox search;
    /** The query is restored when the screen reopens, like the camera. */
    private static String lastSearch = "";
    /** Dropdown matches, best first once sorted. */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Left edge and width of the dropdown; hitHover is the highlighted row.
     */
    private int hitX;
    private int hitW;
    private int hitHover;
    /** Marker after jumping to a hit; the values are the world position x, y, z. */
    @Nullable
    private double[] mark;
    private long markUntil;

    private static final int HIT_ROW = 14;
    private static final int HIT_MAX = 8;

    /** One search match: everything needed to describe it and to jump to it. */
    private record Hit(Icon icon, int color, String label, String detail, String dim,
                       double x, double y, double z, int rank) {}

    public MapScreen(@Nullable Screen parent) {
        super(Component.m_237115_("raffmansmap.hub.map"));
        this.parent = parent;
        // Start where the player stands: own dimension, centred on the player.
        var p = minecraftPlayer();
        view.dim = playerDim();
        dv.dim = view.dim;
        if (p != null) {
            view.cx = p.m_20185_();
            view.cz = p.m_20189_();
            view.camH = p.m_20186_();
            targetCamH = p.m_20186_();
            // Camera target: the ground under the player on the surface, the player's height in cave layers.
            dv.center(p.m_20185_(), followY(p.m_20185_(), p.m_20186_(), p.m_20189_()), p.m_20189_());
        }
        view.scale = lastScale;
        dv.zoom = lastZoom3d;
        diorama = RAConfig.CLIENT.mapDiorama.get();
        // Following needs a player to follow.
        following = RAConfig.CLIENT.mapFollow.get() && p != null;
        // view.diorama always stays off; 3D is drawn by dv, not by view.
        view.diorama = false;
        view.layer = MapCache.LAYER_SURFACE;
    }

    /** The local player, or null outside a world. */
    private static LocalPlayer minecraftPlayer() {
        return Minecraft.m_91087_().f_91074_;
    }

    private static String playerDim() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? OVERWORLD : mc.f_91073_.m_46472_().m_135782_().toString();
    }

    @Override
    protected void m_7856_() {
        // A menu that was open is dropped here, so the map no longer counts as having one.
        menu.clear();
        int x = 4;
        m_142416_(new IconButton(x, 4, 18, 18, Icon.BACK, Component.m_237119_(), b -> m_7379_())
                .tip(Component.m_237115_("raffmansmap.gui.back")));
        x += 24;

        // Layers. The Nether/End are single layers; only the surface dimension has the cave level.
        String pd = playerDim();
        boolean pSpecial = pd.equals(NETHER) || pd.equals(END);
        // Surface is the player's own dimension unless that is the Nether or the End.
        String surfDim = pSpecial ? OVERWORLD : pd;
        x = layerButton(x, Icon.GLOBE, "raffmansmap.layer.surface", surfDim, MapCache.LAYER_SURFACE);
        x = layerButton(x, Icon.CAVE, "raffmansmap.layer.caves", surfDim, MapCache.LAYER_CAVE);
        x = layerButton(x, Icon.FLAME, "raffmansmap.layer.nether", NETHER, MapCache.LAYER_SURFACE);
        x = layerButton(x, Icon.ENDEYE, "raffmansmap.layer.end", END, MapCache.LAYER_SURFACE);

        x += 8;
        m_142416_(new IconButton(x, 4, 58, 18, diorama ? Icon.CUBE : Icon.MAP,
                        Component.m_237115_(diorama ? "raffmansmap.map.mode3d" : "raffmansmap.map.mode2d"),
                        b -> toggleMode())
                .selected(diorama).tip(Component.m_237115_("raffmansmap.map.mode_tip")));

        // Centre on the player and follow again.
        x += 62;
        m_142416_(new IconButton(x, 4, 18, 18, Icon.COMPASS, Component.m_237119_(), b -> centerOnPlayer())
                .tip(Component.m_237115_("raffmansmap.map.center")));

        // Quick access to the list without leaving the map.
        x += 22;
        m_142416_(new IconButton(x, 4, 18, 18, Icon.WAYPOINT, Component.m_237119_(),
                b -> f_96541_.m_91152_(new WaypointsScreen(this)))
                .tip(Component.m_237115_("raffmansmap.hub.waypoints")));
        // Quick access to chunk claims.
        x += 22;
        if (ClientState.serverHasMod) {
            m_142416_(new IconButton(x, 4, 18, 18, Icon.CLAIM, Component.m_237119_(),
                            b -> f_96541_.m_91152_(new ClaimsScreen(this)))
                    .tip(Component.m_237115_("raffmansmap.hub.claims_btn")));
            x += 22;
        }

        // Universal search: players, waypoints, claim areas, "X Z". Fills the room up to the cog.
        int sw = Math.min(150, f_96543_ - 26 - x - 6);
        if (sw >= 70) {
            search = new EditBox(f_96547_, x + 2, 5, sw, 16, Component.m_237115_("raffmansmap.map.search"));
            search.m_257771_(Component.m_237115_("raffmansmap.map.search_hint")
                    .m_130938_(s -> s.m_178520_(0x7A8291)));
            search.m_94199_(48);
            search.m_94144_(lastSearch);
            search.m_94151_(s -> {
                lastSearch = s;
                // A new query starts the highlight at the top row.
                hitHover = 0;
                updateHits();
            });
            m_142416_(search);
            hitX = x + 2;
            // The dropdown is at least 190 px wide, even when the field is narrower.
            hitW = Math.max(sw, 190);
            updateHits();
        } else {
            search = null;
            hits.clear();
        }

        m_142416_(new IconButton(f_96543_ - 22, 4, 18, 18, Icon.SETTINGS, Component.m_237119_(),
                        b -> { settingsOpen = !settingsOpen; m_232761_(); })
                .selected(settingsOpen).tip(Component.m_237115_("raffmansmap.map.settings")));
        if (settingsOpen) buildSettings();
    }

    private int layerButton(int x, Icon icon, String key, String dim, int layer) {
        boolean sel = view.dim.equals(dim) && view.layer == layer;
        // Button width is the label width plus 30 px for the icon and padding.
        int w = f_96547_.m_92852_(Component.m_237115_(key)) + 30;
        m_142416_(new IconButton(x, 4, w, 18, icon, Component.m_237115_(key),
                        b -> switchLayer(dim, layer))
                .selected(sel));
        return x + w + 3;
    }

    private void buildSettings() {
        int pw = 150, x = f_96543_ - pw - 6, y = 34, h = 18, gap = 3;
        RAConfig.Client c = RAConfig.CLIENT;
        m_142416_(new ToggleButton(x, y, pw, h, Icon.CLOUD, Component.m_237115_("raffmansmap.opt.fog"),
                c.mapFog::get, v -> { c.mapFog.set(v); c.mapFog.save(); }));
        y += h + gap;
        m_142416_(new ToggleButton(x, y, pw, h, Icon.CLAIM, Component.m_237115_("raffmansmap.opt.claims"),
                c.mapClaims::get, v -> { c.mapClaims.set(v); c.mapClaims.save(); }));
        y += h + gap;
        m_142416_(new ToggleButton(x, y, pw, h, Icon.PAW, Component.m_237115_("raffmansmap.opt.entities"),
                c.mapEntities::get, v -> { c.mapEntities.set(v); c.mapEntities.save(); }));
        y += h + gap;
        m_142416_(new ToggleButton(x, y, pw, h, Icon.WAYPOINT, Component.m_237115_("raffmansmap.opt.waypoints"),
                c.mapWaypoints::get, v -> { c.mapWaypoints.set(v); c.mapWaypoints.save(); }));
        y += h + gap;
        m_142416_(new ToggleButton(x, y, pw, h, Icon.GRID, Component.m_237115_("raffmansmap.opt.grid"),
                c.mapGrid::get, v -> { c.mapGrid.set(v); c.mapGrid.save(); }));
        y += h + gap + 4;
        m_142416_(new ToggleButton(x, y, pw, h, Icon.CUBE, Component.m_237115_("raffmansmap.opt.depth"),
                c.mapDepthShading::get, v -> { c.mapDepthShading.set(v); c.mapDepthShading.save(); }));
        y += h + gap;
        // Same slider as the settings screen.
        m_142416_(SettingsScreen.qualitySlider(x, y, pw));
        y += 24 + gap;
        m_142416_(new ToggleButton(x, y, pw, h, Icon.COMPASS, Component.m_237115_("raffmansmap.opt.follow"),
                c.mapFollow::get, v -> {
                    // Follow takes effect at once, not only on the next opening.
                    c.mapFollow.set(v); c.mapFollow.save(); following = v;
                }));
    }

    // ---- mode, layer and follow -------------------------------------------------------

    /** Ground height at a world position, falling back when no tile is loaded yet. */
    private int groundAt(String dim, double wx, double wz, int def) {
        int hh = MapCache.INSTANCE.heightAt(dim, MapCache.LAYER_SURFACE, Mth.m_14107_(wx), Mth.m_14107_(wz));
        // UNKNOWN_HEIGHT marks a column with no loaded tile.
        return hh == MapSampler.UNKNOWN_HEIGHT ? def : hh;
    }

    /** World position under the visible centre of the 3D view, for switching modes. */
    private double[] dioramaCenterWorld() {
        int cxS = dv.x + dv.w / 2, cyS = dv.y + dv.h / 2;
        // Nothing picked: fall back to the current camera height.
        int[] p = dv.w > 0 ? dv.pick(DioramaSession.viewFor(view.dim), cxS, cyS) : null;
        // pick gives the block as x, height, z, but this method returns x, z, height, so indices 1
        // and 2 swap. A pick of {10, 70, -5} becomes {10.5, -4.5, 70}, the block centre with its
        // height last.
        if (p != null) return new double[]{p[0] + 0.5, p[2] + 0.5, p[1]};
        double y = view.camH;
        // Fallback: cu is already world x, but cv must be turned into world z at the camera
        // height, as in pointAt.
        return new double[]{dv.cu, Projection.zAt(dv.cv, y), y};
    }

    /** Switches between top-down 2D and 3D, keeping the same place. */
    private void toggleMode() {
        if (diorama) {
            double[] c = dioramaCenterWorld();
            view.cx = c[0]; view.cz = c[1];
            view.camH = c[2]; targetCamH = c[2];   // take over the view's height
        } else {
            int hh = groundAt(view.dim, view.cx, view.cz, (int) view.camH);
            dv.center(view.cx, hh, view.cz);
        }
        diorama = !diorama;
        RAConfig.CLIENT.mapDiorama.set(diorama);
        RAConfig.CLIENT.mapDiorama.save();
        m_232761_();   // mode icon
    }

    /**
     * Switches dimension and/or cave level. When the dimension changes, the view jumps to the
     * player in their own dimension, converts the position between Overworld and Nether
     * (factor 8), or goes to the origin in the End.
     */
    private void switchLayer(String dim, int layer) {
        String old = view.dim;
        // Active centre point before the switch.
        double wx, wz;
        if (diorama) {
            double[] c = dioramaCenterWorld();
            wx = c[0]; wz = c[1];
        } else {
            wx = view.cx; wz = view.cz;
        }
        if (!old.equals(dim)) {
            String pd = playerDim();
            var p = minecraftPlayer();
            if (dim.equals(pd) && p != null) {
                // Own dimension: jump to where the player actually stands.
                wx = p.m_20185_();
                wz = p.m_20189_();
            } else if (dim.equals(NETHER) && !old.equals(END)) {
                wx /= 8;
                wz /= 8;
            } else if (old.equals(NETHER) && !dim.equals(END)) {
                wx *= 8;
                wz *= 8;
            } else if (dim.equals(END)) {
                wx = 0;
                wz = 0;
            }
        }
        view.dim = dim;
        view.layer = layer;
        dv.dim = dim;
        view.cx = wx;
        view.cz = wz;
        var p = minecraftPlayer();
        // In cave layers start at the player's own height.
        int h = layer == MapCache.LAYER_CAVE && p != null ? (int) p.m_20186_() : groundAt(dim, wx, wz, 64);
        view.camH = h;
        targetCamH = h;
        dv.center(wx, h, wz);
        m_232761_();
    }

    /** Centres on the player, switching to their dimension if needed, and follows again. */
    private void centerOnPlayer() {
        var p = minecraftPlayer();
        if (p == null) return;
        if (!view.dim.equals(playerDim())) {
            view.dim = playerDim();
            dv.dim = view.dim;
            // A dimension switch goes back to the surface layer; a cave layer in the same
            // dimension is kept.
            view.layer = MapCache.LAYER_SURFACE;
            m_232761_();
        }
        view.cx = p.m_20185_();
        view.cz = p.m_20189_();
        dv.center(p.m_20185_(), followY(p.m_20185_(), p.m_20186_(), p.m_20189_()), p.m_20189_());
        following = true;
    }

    /** Vertical follow target: the ground on the surface, the given height in cave layers. */
    private double followY(double x, double y, double z) {
        // Layer 0 follows the ground under the player; cave layers follow the given height.
        return view.layer == MapCache.LAYER_SURFACE
                ? EntityMarkers.groundY(view.dim, x, y, z) : y;
    }

    // ---- universal search -------------------------------------------------------------

    private boolean searching() {
        return search != null && search.m_93696_() && !search.m_94155_().isBlank();
    }

    private void updateHits() {
        hits.clear();
        if (search == null) return;
        String q = search.m_94155_().trim();
        if (q.isEmpty()) return;
        String lq = q.toLowerCase(Locale.ROOT);
        var mc = Minecraft.m_91087_();
        var me = mc.f_91074_;
        String pd = playerDim();

        // "X Z" or "X Y Z" is a goto, ranked first.
        String[] parts = q.replace(',', ' ').replace(';', ' ').trim().split("\\s+");
        if (parts.length == 2 || parts.length == 3) {
            try {
                int px = Integer.parseInt(parts[0]);
                int pz = Integer.parseInt(parts[parts.length - 1]);
                int py = parts.length == 3 ? Integer.parseInt(parts[1])
                        : groundAt(view.dim, px, pz, 64);
                String label = parts.length == 3 ? px + ", " + py + ", " + pz : px + ", " + pz;
                // Rank -1 sorts the goto ahead of every name match. Any part that is not an
                // integer drops only the goto; names are still searched below.
                hits.add(new Hit(Icon.COMPASS, 0xFF5B9DFF, label,
                        Component.m_237115_("raffmansmap.map.search_goto").getString(),
                        view.dim, px + 0.5, py, pz + 0.5, -1));
            } catch (NumberFormatException ignored) {}
        }

        // Player names are compared in lower case. World players are added first, so they win over
        // server positions with the same name.
        Set<String> seen = new HashSet<>();
        // Players in the loaded world, except ourselves.
        if (mc.f_91073_ != null) {
            for (var p : mc.f_91073_.m_6907_()) {
                String name = p.m_36316_().getName();
                int r = rank(name, lq);
                if (r < 0 || p == me || !seen.add(name.toLowerCase(Locale.ROOT))) continue;
                hits.add(new Hit(Icon.PERSON, 0xFFFFFFFF, name,
                        distance(pd, p.m_20185_(), p.m_20186_(), p.m_20189_()), pd,
                        p.m_20185_(), p.m_20186_(), p.m_20189_(), r));
            }
        }
        // Positions sent by the server, also from other dimensions.
        for (ClientState.MemberPos p : ClientState.positions) {
            if (p.name == null || p.dim == null) continue;
            int r = rank(p.name, lq);
            if (r < 0 || !seen.add(p.name.toLowerCase(Locale.ROOT))) continue;
            hits.add(new Hit(Icon.PERSON, p.ally ? 0xFF4FC3F7 : 0xFF5CCB78, p.name,
                    distance(p.dim, p.x, p.y, p.z), p.dim, p.x, p.y, p.z, r));
        }
        // Waypoints rank just behind players with the same kind of match.
        for (Waypoint wp : ClientWaypoints.all()) {
            int r = rank(wp.name, lq);
            if (r < 0) continue;
            hits.add(new Hit(Icon.of(wp.icon), wp.color | 0xFF000000, wp.name,
                    distance(wp.dim, wp.x + 0.5, wp.y, wp.z + 0.5), wp.dim,
                    wp.x + 0.5, wp.y, wp.z + 0.5, r + 1));
        }
        // Claim areas of the current view; their centre is the average of their chunks.
        var claims = ClientState.claims.get(view.dim);
        if (claims != null) {
            Map<String, long[]> areas = new HashMap<>();
            Map<String, Integer> colors = new HashMap<>();
            for (var e : claims.long2ObjectEntrySet()) {
                var c = e.getValue();
                String label = c.label();
                if (label == null || rank(label, lq) < 0) continue;
                // Chunks are grouped by label alone, so separate areas with the same label merge
                // into one hit with one centre. s holds the sum of chunk x, the sum of chunk z and
                // the chunk count.
                long[] s = areas.computeIfAbsent(label, k -> new long[3]);
                s[0] += ChunkPos.m_45592_(e.getLongKey());
                s[1] += ChunkPos.m_45602_(e.getLongKey());
                s[2]++;
                // The colour of the first chunk seen stands for the whole area.
                colors.putIfAbsent(label, c.color | 0xFF000000);
            }
            for (var e : areas.entrySet()) {
                long[] s = e.getValue();
                // Mean chunk index times 16, plus 8, gives the block at the chunk's middle. Chunks
                // at x 2 and 4, both at z 3, give (56, 56).
                double cx = s[0] / (double) s[2] * 16 + 8, cz = s[1] / (double) s[2] * 16 + 8;
                int cy = groundAt(view.dim, cx, cz, 64);
                hits.add(new Hit(Icon.CLAIM, colors.get(e.getKey()), e.getKey(),
                        Component.m_237110_("raffmansmap.map.search_area", s[2]).getString(),
                        view.dim, cx, cy, cz, rank(e.getKey(), lq) + 2));
            }
        }
        // Best rank first, then alphabetical.
        hits.sort(Comparator.comparingInt(Hit::rank)
                .thenComparing(Hit::label, String.CASE_INSENSITIVE_ORDER));
        while (hits.size() > HIT_MAX) hits.remove(hits.size() - 1);
        // Keeps the highlighted row valid after the list shrinks; an empty list gives 0.
        hitHover = Mth.m_14045_(hitHover, 0, Math.max(0, hits.size() - 1));
    }

    /** 0 = prefix match, 3 = substring, -1 = no match. */
    private static int rank(String name, String lq) {
        String ln = name.toLowerCase(Locale.ROOT);
        // lq is never empty here, because updateHits returns first on an empty query.
        if (ln.startsWith(lq)) return 0;
        return ln.contains(lq) ? 3 : -1;
    }

    /** Distance line for a hit: meters when it is here, dimension name when it is not. */
    private String distance(String dim, double x, double y, double z) {
        var me = minecraftPlayer();
        if (me == null || !dim.equals(playerDim())) return dimName(dim);
        return (int) Math.sqrt(me.m_20275_(x, y, z)) + "m";
    }

    private static String dimName(String dim) {
        return switch (dim) {
            case OVERWORLD -> Component.m_237115_("raffmansmap.layer.surface").getString();
            case NETHER -> Component.m_237115_("raffmansmap.layer.nether").getString();
            case END -> Component.m_237115_("raffmansmap.layer.end").getString();
            // Other dimensions show the id without its namespace: "mod:sky" shows "sky". An id
            // without a colon is shown whole, since indexOf gives -1.
            default -> dim.substring(dim.indexOf(':') + 1);
        };
    }

    /** Jumps to a hit: dimension switch when needed, fly there, ring marker on the target. */
    private void goTo(Hit h) {
        // switchLayer moves the view first; the lines below then overwrite its centre with the
        // hit. A hit in the current dimension keeps the current cave level.
        if (!h.dim().equals(view.dim)) switchLayer(h.dim(), MapCache.LAYER_SURFACE);
        following = false;
        view.cx = h.x();
        view.cz = h.z();
        view.camH = h.y();
        targetCamH = h.y();
        dv.center(h.x(), h.y(), h.z());
        mark = new double[]{h.x(), h.y(), h.z()};
        markUntil = System.currentTimeMillis() + 4000;
        if (search != null) search.m_93692_(false);
        m_7522_(null);
    }

    /** Hit row under the mouse, or -1. */
    private int hitAt(double mx, double my) {
        if (!searching() || hits.isEmpty()) return -1;
        int top = BAR + 1;
        if (mx < hitX || mx >= hitX + hitW || my < top || my >= top + hits.size() * HIT_ROW + 4) return -1;
        // Rows start 2 px below the panel top. With top 27, a mouse at y 45 gives (45 - 29) / 14 =
        // row 1.
        return Mth.m_14045_((int) ((my - top - 2) / HIT_ROW), 0, hits.size() - 1);
    }

    private void drawHits(GuiGraphics g, int mouseX, int mouseY) {
        if (!searching()) return;
        int top = BAR + 1;
        if (hits.isEmpty()) {
            Component none = Component.m_237115_("raffmansmap.map.search_none");
            Gfx.panel(g, hitX, top, hitW, HIT_ROW + 4);
            g.m_280614_(f_96547_, none, hitX + 6, top + 5, 0xFF9AA3B2, false);
            return;
        }
        int over = hitAt(mouseX, mouseY);
        if (over >= 0) hitHover = over;
        Gfx.panel(g, hitX, top, hitW, hits.size() * HIT_ROW + 4);
        for (int i = 0; i < hits.size(); i++) {
            Hit h = hits.get(i);
            int ry = top + 2 + i * HIT_ROW;
            if (i == hitHover) g.m_280509_(hitX + 2, ry, hitX + hitW - 2, ry + HIT_ROW, 0x40FFFFFF);
            h.icon().draw(g, hitX + 5, ry + 2, 10, h.color());
            int dw = f_96547_.m_92895_(h.detail());
            String label = f_96547_.m_92834_(h.label(), hitW - 30 - dw);
            g.m_280056_(f_96547_, label, hitX + 19, ry + 3, 0xFFE8ECF2, false);
            g.m_280056_(f_96547_, h.detail(), hitX + hitW - 6 - dw, ry + 3, 0xFF9AA3B2, false);
        }
    }

    /** Expanding ring over the jump target; projected in both renderers' screen space. */
    private void drawMark(GuiGraphics g, EntityMarkers.Projector proj) {
        if (mark == null) return;
        long left = markUntil - System.currentTimeMillis();
        if (left <= 0) { mark = null; return; }
        float[] p = proj.project(mark[0], mark[1], mark[2]);
        float t = (System.currentTimeMillis() % 1000) / 1000f;
        // The overall alpha fades over the last 800 ms: 400 ms left gives 127. Each second, the
        // ring grows from 10 to 32 px while fading to nothing.
        int alpha = (int) (255 * Math.min(1f, left / 800f));
        int size = 10 + Math.round(t * 22);
        int a = (int) (alpha * (1f - t));
        Icon.RING.drawCentered(g, p[0], p[1], size, (a << 24) | 0xFFD54F);
        Icon.DOT.drawCentered(g, p[0], p[1], 6, (alpha << 24) | 0xFFD54F);
    }

    @Override
    public void refresh() {
        // Nothing to do: the map reads its state every frame.
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        RAConfig.Client c = RAConfig.CLIENT;
        int mapY = BAR, mapH = f_96544_ - BAR - FOOT;
        view.x = 0;
        view.y = mapY;
        view.w = f_96543_;
        view.h = mapH;

        // Cave layer open: keep the updater producing cave data for a while.
        if (view.layer == MapCache.LAYER_CAVE) ClientMapUpdater.caveWantedUntil = System.currentTimeMillis() + 1500;

        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0C0F14);

        // Follow the player smoothly: track the interpolated position each frame.
        var fp = minecraftPlayer();
        if (following && fp != null && view.dim.equals(playerDim())) {
            double px = Mth.m_14139_(partialTick, fp.f_19854_, fp.m_20185_());
            double py = Mth.m_14139_(partialTick, fp.f_19855_, fp.m_20186_());
            double pz = Mth.m_14139_(partialTick, fp.f_19856_, fp.m_20189_());
            view.cx = px;
            view.cz = pz;
            dv.center(px, followY(px, py, pz), pz);
        }

        // With a menu open the map gets no mouse position, so it shows no hover.
        boolean menuOpen = !menu.isEmpty();
        // -1 places the pointer off the map for the renderers.
        int mx = menuOpen ? -1 : mouseX;
        int my = menuOpen ? -1 : mouseY;

        List<Component> hover;
        if (diorama) {
            dv.x = 0; dv.y = mapY; dv.w = f_96543_; dv.h = mapH;
            dv.fog = c.mapFog.get();
            dv.claims = c.mapClaims.get();
            dv.entities = c.mapEntities.get();
            dv.waypoints = c.mapWaypoints.get();
            dv.grid = c.mapGrid.get();
            dv.minimap = false;
            // Cave layer in the player's dimension: cut at the player's level plus the offset.
            var p = minecraftPlayer();
            boolean caveHere = view.layer == MapCache.LAYER_CAVE && view.dim.equals(playerDim()) && p != null;
            dv.layer = caveHere ? DioramaSession.caveLayerFor(p.m_20186_()) + caveOffset
                    : Integer.MIN_VALUE;
            // A cave layer elsewhere has nothing to show.
            DioramaLevel level = view.layer == MapCache.LAYER_CAVE && !caveHere ? null
                    : DioramaSession.viewFor(view.dim);
            try {
                dv.render(g, level, mx, my);
            } catch (Throwable t) {
                // A broken renderer must never black-screen the map: log it, fall back to the 2D view.
                RaffmansMap.LOG.error("Diorama-Karte fehlgeschlagen, wechsle zur 2D-Karte", t);
                try { g.m_280618_(); } catch (Throwable ignored) {}
                // The fallback is not saved to the config, so the next opening of the screen tries
                // 3D again.
                diorama = false;
                // Widgets are rebuilt so the mode button shows 2D. The call goes through m_6937_
                // instead of running inside this render pass.
                f_96541_.m_6937_(() -> m_232761_());
            }
            hover = dv.hover;
        } else {
            view.fog = c.mapFog.get();
            view.claims = c.mapClaims.get();
            view.entities = c.mapEntities.get();
            view.waypoints = c.mapWaypoints.get();
            view.grid = c.mapGrid.get();
            // Player arrows in 2D mode too.
            view.avatars = true;
            // Ease the camera height towards the map height under the view centre.
            int hc = MapCache.INSTANCE
                    .heightAt(view.dim, view.layer, Mth.m_14107_(view.cx), Mth.m_14107_(view.cz));
            if (hc != MapSampler.UNKNOWN_HEIGHT) targetCamH = hc;
            // Eases 15% of the gap each frame: from 64 towards 100, the first frame gives 69.4.
            view.camH += (targetCamH - view.camH) * 0.15;
            // In the player's own dimension render the loaded scene top-down; on failure the
            // pixel map below takes the frame and topBroken stops further attempts.
            var pl = minecraftPlayer();
            DioramaLevel tl = !topBroken && view.dim.equals(playerDim())
                    ? DioramaSession.topFor(view.dim) : null;
            // Reset every frame: if the top-down render throws, the pixel map and its hover below
            // take over for this frame.
            usingTop = false;
            hover = view.hover;
            if (tl != null) {
                boolean caveHere = view.layer == MapCache.LAYER_CAVE && pl != null;
                tdv.top = true;
                tdv.dim = view.dim;
                tdv.layer = caveHere ? DioramaSession.caveLayerFor(pl.m_20186_()) + caveOffset
                        : Integer.MIN_VALUE;
                // The top-down renderer copies the 2D view's area, zoom and centre. Panning and
                // zooming in 2D therefore act only on view, whichever renderer draws.
                tdv.x = view.x; tdv.y = view.y; tdv.w = view.w; tdv.h = view.h;
                tdv.zoom = view.scale;
                tdv.cu = view.cx;
                tdv.cv = view.cz;
                tdv.fog = c.mapFog.get();
                tdv.claims = c.mapClaims.get();
                tdv.entities = c.mapEntities.get();
                tdv.waypoints = c.mapWaypoints.get();
                tdv.grid = c.mapGrid.get();
                tdv.minimap = false;
                tdv.logos = true;
                try {
                    tdv.render(g, tl, mx, my);
                    hover = tdv.hover;
                    usingTop = true;
                } catch (Throwable t) {
                    // The flag is static, so it also holds for later openings of the screen.
                    topBroken = true;   // once wrong, always wrong -- stop retrying
                    RaffmansMap.LOG.error("Draufsicht fehlgeschlagen, nutze einfache 2D-Karte", t);
                    try { g.m_280618_(); } catch (Throwable ignored) {}   // possibly a scissor left open
                }
            }
            if (!usingTop) {
                view.render(g, mx, my);
                hover = view.hover;
            }
        }

        // Pings draw into the map before the bars cover their own strips.
        EntityMarkers.Projector pproj = diorama ? dv::project
                : usingTop ? tdv::project
                : (wx, wy, wz) -> new float[]{view.px(wx), view.py(wz, wy)};
        Pings.drawOnMap(g, pproj, view.dim, 0, mapY, f_96543_, mapH, false);
        // Clip the jump marker to the map area.
        g.m_280588_(0, mapY, f_96543_, mapY + mapH);
        drawMark(g, pproj);
        g.m_280618_();

        // Top bar and bottom strip over the map — widgets draw above them.
        g.m_280509_(0, 0, f_96543_, BAR, 0xE0141820);
        g.m_280509_(0, BAR - 1, f_96543_, BAR, 0xFF343C4C);
        g.m_280509_(0, f_96544_ - FOOT, f_96543_, f_96544_, 0xE0141820);

        // Status line: position, then zoom. In 3D mode the block under the cursor, in 2D the
        // world position under the mouse.
        String info;
        if (diorama) {
            int[] pk = dv.picked;
            info = (pk == null ? "-" : pk[0] + ", " + pk[1] + ", " + pk[2])
                    + String.format("   |   %.2fx   |   ", dv.zoom);
        } else {
            info = String.format("%d, %d   |   %.2fx   |   ",
                    Mth.m_14107_(view.worldX(mouseX)), Mth.m_14107_(view.worldZ(mouseX, mouseY)), view.scale);
        }
        String status = info
                + Component.m_237115_(diorama ? "raffmansmap.map.mode3d" : "raffmansmap.map.mode2d").getString()
                + (following ? "   |   " + Component.m_237115_("raffmansmap.map.following").getString() : "");
        int textW = Math.max(0, f_96543_ - 12);
        g.m_280056_(f_96547_, f_96547_.m_92834_(status, textW), 6, f_96544_ - FOOT + 4, 0xFF9AA3B2, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_("raffmansmap.map.hint").getString(), textW),
                6, f_96544_ - FOOT + 15, 0xFF9AA3B2, false);

        if (settingsOpen) Gfx.panel(g, f_96543_ - 162, BAR + 2, 162, 222);

        if (flash != null && System.currentTimeMillis() < flashUntil) {
            int fw = f_96547_.m_92852_(flash);
            g.m_280509_(f_96543_ / 2 - fw / 2 - 6, 34, f_96543_ / 2 + fw / 2 + 6, 48, 0xD0141820);
            g.m_280614_(f_96547_, flash, f_96543_ / 2 - fw / 2, 37, 0xFFFFC107, false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Dropdown above everything; its hover replaces the usual map tooltip.
        drawHits(g, mouseX, mouseY);
        boolean overHits = searching() && mouseX >= hitX && mouseX < hitX + hitW
                && mouseY < 32 + Math.max(1, hits.size()) * HIT_ROW;
        if (!menuOpen && !overHits && !hover.isEmpty() && mouseY > BAR && mouseY < f_96544_ - FOOT
                && (!settingsOpen || mouseX <= f_96543_ - 162)) {
            g.m_280666_(f_96547_, hover, mouseX, mouseY);
        }
    }

    /** The waypoint actually rendered below the cursor (renderer's judgment), or null. */
    @Nullable
    private Waypoint hoveredWaypoint() {
        return diorama ? dv.hoveredWaypoint : usingTop ? tdv.hoveredWaypoint : view.hoveredWaypoint;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // A click on a menu entry goes to the widgets; anywhere else closes the menu.
        if (!menu.isEmpty()) {
            for (AbstractWidget w : menu) {
                if (w.m_5953_(mx, my)) return super.m_6375_(mx, my, button);
            }
            closeMenu();
            return true;
        }
        // Search dropdown: the row under the cursor jumps, and the click never reaches the map.
        int hit = hitAt(mx, my);
        if (hit >= 0) {
            goTo(hits.get(hit));
            return true;
        }
        if (super.m_6375_(mx, my, button)) return true;
        if (search != null && search.m_93696_()) {
            search.m_93692_(false);
            m_7522_(null);
        }
        // Clicks on the top bar or bottom strip are not map clicks.
        if (my < BAR || my >= f_96544_ - FOOT) return false;

        // Middle click pings the spot.
        if (button == 2 && ClientState.serverHasMod) {
            pingAt((int) mx, (int) my);
            return true;
        }
        if (button == 1) {
            openMenu((int) mx, (int) my);
            return true;
        }
        if (button == 0) {
            Waypoint hw = hoveredWaypoint();
            // External waypoints cannot be edited here; the click falls through to the
            // double-click and drag handling.
            if (hw != null && !hw.external) {
                f_96541_.m_91152_(new WaypointEditScreen(this, hw.copy(), false));
                return true;
            }
            long now = System.currentTimeMillis();
            // A double click must come within 350 ms and less than 5 px of the first. lastClick is
            // reset to 0, so a triple click creates only one waypoint.
            if (now - lastClick < 350 && Math.abs(mx - lastClickX) < 5 && Math.abs(my - lastClickY) < 5) {
                // Double click: new waypoint here, but only on explored terrain.
                lastClick = 0;
                int[] p = pointAt((int) mx, (int) my);
                if (isExploredAt(p[0], p[2])) createWaypoint(p[0], p[1], p[2]);
                else {
                    flash = Component.m_237115_("raffmansmap.map.not_explored");
                    flashUntil = now + 2000;
                }
                return true;
            }
            lastClick = now;
            lastClickX = mx;
            lastClickY = my;
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        dragging = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (dragging && button == 0) {
            following = false;
            if (diorama) {
                // Dividing by the zoom turns screen pixels into map units. Subtracting makes the
                // content follow the cursor.
                dv.cu -= dx / dv.zoom;
                dv.cv -= dy / dv.zoom;
            } else {
                view.cx -= dx / view.scale;
                view.cz -= dy / view.scale;
            }
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (settingsOpen && mx > f_96543_ - 162) return super.m_6050_(mx, my, delta);
        if (diorama) {
            // While following the player, zoom around the view centre.
            zoomDiorama(delta > 0 ? 1.25 : 0.8,
                    following ? dv.x + dv.w / 2.0 : mx,
                    following ? dv.y + dv.h / 2.0 : my);
            return true;
        }
        // Keep the world point under the cursor fixed while zooming.
        double wx = view.worldX(mx), wz = view.worldZ(mx, my);
        // 2D zoom is held to 0.05..16; the 3D zoom in zoomDiorama to 0.03..16.
        float ns = (float) Mth.m_14008_(view.scale * (delta > 0 ? 1.25 : 0.8), MIN_ZOOM, 16);
        view.scale = ns;
        lastScale = ns;
        // Keeps the world point under the cursor in place. Scale 2 to 2.5, with the cursor 100 px
        // right of centre over world x 50, gives new cx = 50 - 100/2.5 = 10.
        view.cx = wx - (mx - (view.x + view.w * 0.5)) / ns;
        view.cz = wz - (my - (view.y + view.h * 0.5)) / ns;
        closeMenu();
        return true;
    }

    /** Zooms the 3D view around a screen point, keeping it fixed on screen. */
    private void zoomDiorama(double factor, double mx, double my) {
        double u = dv.u(mx), v = dv.v(my);
        dv.zoom = Mth.m_14008_(dv.zoom * factor, 0.03, 16);
        lastZoom3d = dv.zoom;
        // Same anchoring as the 2D wheel zoom, in the diorama's u/v space.
        dv.cu = u - (mx - (dv.x + dv.w / 2.0)) / dv.zoom;
        dv.cv = v - (my - (dv.y + dv.h / 2.0)) / dv.zoom;
        closeMenu();
    }

    /** Pans the active view and lets go of the follow lock. */
    private void pan(double dx, double dy) {
        following = false;
        if (diorama) {
            dv.cu += dx / dv.zoom;
            dv.cv += dy / dv.zoom;
        } else {
            view.cx += dx / view.scale;
            view.cz += dy / view.scale;
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // The search box owns the keyboard while focused.
        if (search != null && search.m_93696_()) {
            switch (key) {
                // Escape cancels the search, not the whole map.
                case GLFW.GLFW_KEY_ESCAPE -> { search.m_93692_(false); m_7522_(null); }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    if (!hits.isEmpty()) goTo(hits.get(Mth.m_14045_(hitHover, 0, hits.size() - 1)));
                }
                // Up and Down wrap around the list.
                case GLFW.GLFW_KEY_DOWN -> { if (!hits.isEmpty()) hitHover = (hitHover + 1) % hits.size(); }
                case GLFW.GLFW_KEY_UP -> { if (!hits.isEmpty()) hitHover = (hitHover - 1 + hits.size()) % hits.size(); }
                default -> search.m_7933_(key, scan, mods);
            }
            // Every key is used up while the search is focused, so the map key, WASD and Escape
            // never reach the map or close the screen.
            return true;
        }
        // Only when the toolbar had room for a search field.
        if (key == GLFW.GLFW_KEY_F && (mods & GLFW.GLFW_MOD_CONTROL) != 0 && search != null) {
            m_7522_(search);
            search.m_93692_(true);
            return true;
        }
        if (key == GLFW.GLFW_KEY_SPACE) {
            centerOnPlayer();
            return true;
        }
        // WASD/arrows pan, -/+ zoom. Disabled while a menu is open.
        if (menu.isEmpty()) {
            // The step is in screen pixels, so the world distance shrinks as zoom grows: 48 px at
            // scale 2 moves 24 blocks.
            int step = 48;
            switch (key) {
                case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> { pan(-step, 0); return true; }
                case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> { pan(step, 0); return true; }
                case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> { pan(0, -step); return true; }
                case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> { pan(0, step); return true; }
                case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> {
                    if (diorama) zoomDiorama(1.25, dv.x + dv.w / 2.0, dv.y + dv.h / 2.0);
                    else view.scale = lastScale = (float) Mth.m_14008_(view.scale * 1.25, MIN_ZOOM, 16);
                    return true;
                }
                case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> {
                    if (diorama) zoomDiorama(0.8, dv.x + dv.w / 2.0, dv.y + dv.h / 2.0);
                    else view.scale = lastScale = (float) Mth.m_14008_(view.scale * 0.8, MIN_ZOOM, 16);
                    return true;
                }
                // Cave layer in the player's dimension: flip between surface and caves.
                case GLFW.GLFW_KEY_C -> {
                    String pd = playerDim();
                    if (!pd.equals(NETHER) && !pd.equals(END))
                        switchLayer(pd, view.layer == MapCache.LAYER_CAVE ? MapCache.LAYER_SURFACE : MapCache.LAYER_CAVE);
                    return true;
                }
                // Shift the visible cave level relative to the player's own level.
                case GLFW.GLFW_KEY_PAGE_UP -> { caveOffset = Math.min(64, caveOffset + 4); return true; }
                case GLFW.GLFW_KEY_PAGE_DOWN -> { caveOffset = Math.max(-64, caveOffset - 4); return true; }
                default -> { }
            }
        }
        // The map key closes the screen again.
        if (Keys.MAP.m_90832_(key, scan) && menu.isEmpty()) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    private void closeMenu() {
        menu.forEach(this::m_169411_);
        menu.clear();
    }

    /**
     * World block under a screen point, one above the surface. Where nothing is known the
     * height falls back to the camera height (3D) or the player's height (2D).
     */
    private int[] pointAt(int mx, int my) {
        if (diorama) {
            int[] p = dv.pick(DioramaSession.viewFor(view.dim), mx, my);
            if (p == null) {
                double z = Projection.zAt(dv.v(my), view.camH);
                return new int[]{Mth.m_14107_(dv.u(mx)), (int) view.camH, Mth.m_14107_(z)};
            }
            // One above the picked block, where a waypoint or teleport can stand.
            return new int[]{p[0], p[1] + 1, p[2]};
        }
        int bx = Mth.m_14107_(view.worldX(mx)), bz = Mth.m_14107_(view.worldZ(mx, my));
        int hgt = MapCache.INSTANCE.heightAt(view.dim, view.layer, bx, bz);
        int hy = hgt == MapSampler.UNKNOWN_HEIGHT
                ? (minecraftPlayer() != null ? minecraftPlayer().m_146904_() : 64) : hgt + 1;
        return new int[]{bx, hy, bz};
    }

    /**
     * Has this spot been explored? The chunk must not be hidden by the fog, and the map cache
     * must know it.
     */
    private boolean isExploredAt(int bx, int bz) {
        // Shifts round down for negatives. Block x -37 is chunk -3, region -1, chunk 13 inside it.
        int cx = bx >> 4, cz = bz >> 4;
        if (ClientState.fogActive()
                && !ClientState.isExplored(view.dim, ChunkPos.m_45589_(cx, cz))) return false;
        // The known check always uses layer 0, whatever layer is shown.
        MapRegion r = MapCache.INSTANCE.peek(view.dim, MapCache.LAYER_SURFACE, cx >> 4, cz >> 4);
        return r != null && r.isKnown(cx & 15, cz & 15);
    }

    /** Opens the editor for a new waypoint at a block position (dimension = active view). */
    private void createWaypoint(int bx, int wy, int bz) {
        Waypoint w = new Waypoint();
        w.x = bx;
        w.z = bz;
        w.y = wy;
        w.dim = view.dim;
        w.icon = WaypointIcon.GENERIC;
        w.color = WaypointIcon.GENERIC.defaultColor | 0xFF000000;
        w.name = Component.m_237115_("raffmansmap.wp.default_name").getString();
        w.creator = ClientState.myName();
        f_96541_.m_91152_(new WaypointEditScreen(this, w, true));
    }

    /** Pings the spot under the mouse (menu entry and middle click are the same action). */
    private void pingAt(int mx, int my) {
        int[] p = pointAt(mx, my);
        Pings.send(view.dim, p[0], p[1], p[2]);
        flash = Component.m_237115_("raffmansmap.ping.sent");
        flashUntil = System.currentTimeMillis() + 1500;
    }

    /** Context menu at the cursor; the offered actions follow the claim state of the point. */
    private void openMenu(int mx, int my) {
        closeMenu();
        // The clicked surface decides, not the height under the view centre.
        int[] pt = pointAt(mx, my);
        int bx = pt[0], wy = pt[1], bz = pt[2];
        int ccx = bx >> 4, ccz = bz >> 4;
        String dim = view.dim;

        List<IconButton> items = new ArrayList<>();
        items.add(new IconButton(0, 0, 140, 18, Icon.WAYPOINT, Component.m_237115_("raffmansmap.ctx.waypoint"), b -> {
            closeMenu();
            createWaypoint(bx, wy, bz);
        }));
        // Claims only in the player's own dimension.
        if (ClientState.serverHasMod && dim.equals(playerDim())) {
            ClientState.ClaimView c = ClientState.claimAt(dim, ChunkPos.m_45589_(ccx, ccz));
            if (c == null) {
                items.add(new IconButton(0, 0, 140, 18, Icon.CLAIM, Component.m_237115_("raffmansmap.ctx.claim"), b -> {
                    closeMenu();
                    CompoundTag t = new CompoundTag();
                    t.m_128359_("dim", dim);
                    t.m_128405_("x", ccx);
                    t.m_128405_("z", ccz);
                    RANetwork.action("claim.claim", t);
                }));
            } else if (ClientState.canManage(c)) {
                items.add(new IconButton(0, 0, 140, 18, Icon.MINUS, Component.m_237115_("raffmansmap.ctx.unclaim"), b -> {
                    closeMenu();
                    CompoundTag t = new CompoundTag();
                    t.m_128359_("dim", dim);
                    t.m_128405_("x", ccx);
                    t.m_128405_("z", ccz);
                    RANetwork.action("claim.unclaim", t);
                }).danger());
                items.add(new IconButton(0, 0, 140, 18, Icon.KEY, Component.m_237115_("raffmansmap.ctx.flags"), b -> {
                    closeMenu();
                    f_96541_.m_91152_(new ClaimsScreen(this, ccx, ccz));
                }));
            }
        }
        if (ClientState.serverHasMod) {
            items.add(new IconButton(0, 0, 140, 18, Icon.DANGER, Component.m_237115_("raffmansmap.ctx.ping"), b -> {
                closeMenu();
                pingAt(mx, my);
            }).color(0xFFFFB74D));
        }
        // Teleport needs permission level 2, same dimension only.
        var me = minecraftPlayer();
        if (me != null && me.m_20310_(2) && dim.equals(playerDim())) {
            items.add(new IconButton(0, 0, 140, 18, Icon.CURSOR, Component.m_237115_("raffmansmap.ctx.teleport"), b -> {
                closeMenu();
                // Block coordinates are sent as a command; the screen closes right after.
                me.f_108617_.m_246623_("tp @s " + bx + " " + wy + " " + bz);
                m_7379_();
            }));
        }
        items.add(new IconButton(0, 0, 140, 18, Icon.COMPASS, Component.m_237115_("raffmansmap.ctx.center"), b -> {
            closeMenu();
            following = false;
            view.cx = bx;
            view.cz = bz;
            dv.center(bx + 0.5, wy, bz + 0.5);
        }));

        // Keeps the 140 px menu on screen. Each entry takes 19 px, its 18 px height plus 1 px gap,
        // and the stack ends at least 16 px above the bottom edge.
        int x = Math.min(mx, f_96543_ - 144);
        int y = Math.min(my, f_96544_ - 16 - items.size() * 19);
        for (IconButton ib : items) {
            ib.m_252865_(x);
            ib.m_253211_(y);
            y += 19;
            m_142416_(ib);
            menu.add(ib);
        }
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
