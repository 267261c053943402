/*
 * Draws the HUD minimap. render computes the screen rectangle from config via layout and fills the
 * MapView, and drawMap also fills the DioramaView when a session and level exist. The map is then
 * drawn either straight into the rectangle or through a static offscreen texture that is pasted,
 * optionally rotated, into the configured shape. Markers, edge waypoints, pings, compass letters,
 * the cave icon and the info lines are then placed with one shared Projector, so they match the
 * map's geometry. Errors in the diorama or offscreen paths set static flags that nothing here
 * clears, so those paths stay off for all later frames.
 */
package com.evsania.detailedmap.client.hud;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.client.Pings;
import com.evsania.detailedmap.client.diorama.DioramaLevel;
import com.evsania.detailedmap.client.diorama.DioramaSession;
import com.evsania.detailedmap.client.diorama.DioramaView;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.gui.Icon;
import com.evsania.detailedmap.client.map.ClientMapUpdater;
import com.evsania.detailedmap.client.map.EntityMarkers;
import com.evsania.detailedmap.client.map.MapCache;
import com.evsania.detailedmap.client.map.MapView;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.map.MapSampler;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public class MinimapOverlay {
    /**
     * Gap between the minimap and the screen edge before offsets; layout subtracts it twice from
     * each screen dimension when capping the size.
     */
    public static final int MARGIN = 6;
    /** Mindestgröße und mindestens sichtbarer Teil der Minimap in Pixeln. */
    public static final int VISIBLE = 24;
    public static final int FRAME = 4;

    /** Minimap zurück in die Ecke oben rechts, Versatz null. */
    public static void resetPosition() {
        // Corner codes as layout reads them: 0 top right, 1 top left, 2 bottom right, 3 bottom
        // left.
        RAConfig.CLIENT.minimapCorner.set(0);
        RAConfig.CLIENT.minimapOffsetX.set(0);
        RAConfig.CLIENT.minimapOffsetY.set(0);
        RAConfig.CLIENT.minimapCorner.save();
        RAConfig.CLIENT.minimapOffsetX.save();
        RAConfig.CLIENT.minimapOffsetY.save();
    }

    /**
     * Rewritten field by field every frame in render; the projector later reads px/py from it, so
     * it must still hold the values the map was drawn with.
     */
    private final MapView view = new MapView();
    /**
     * Used by drawMap when a diorama session and level exist; its project method backs the
     * projector whenever it drew the map.
     */
    private final DioramaView dv = new DioramaView();
    /**
     * Shared by all instances. dioramaBroken sends drawMap to the flat view, and fboBroken turns
     * off rotation and every offscreen pass in render.
     */
    private static boolean dioramaBroken, fboBroken;
    @Nullable
    private static TextureTarget fbo;
    @Nullable
    private static TextureTarget fboTop;

    public MinimapOverlay() {
        view.minimap = true;
        view.diorama = false;
    }

    /** Spieler ohne Himmelssicht und mehr als 4 Blöcke unter der bekannten Oberfläche. */
    public static boolean underground(Player player, String dim) {
        if (player.m_9236_().m_6042_().f_63856_())
            return false;
        BlockPos pos = player.m_20183_();
        if (player.m_9236_().m_45527_(pos.m_7494_()))
            return false;
        // Surface-layer height from the cache for the player's block column in this dimension.
        int roof = MapCache.INSTANCE.heightAt(dim, MapCache.LAYER_SURFACE, pos.m_123341_(), pos.m_123343_());
        // UNKNOWN_HEIGHT means no known height, which counts as not underground. Example: with the
        // roof at 70, Y 65 is underground and Y 67 is not.
        return roof != MapSampler.UNKNOWN_HEIGHT && player.m_20186_() < roof - 4;
    }

    /** Wie viele Info-Zeilen unter der Minimap eingeblendet werden. */
    public static int infoLines() {
        RAConfig.Client c = RAConfig.CLIENT;
        int n = 0;
        // Coordinates and time share one line, so enabling both still adds only one.
        if (c.minimapCoords.get() || c.minimapTime.get()) n++;
        if (c.minimapArea.get()) n++;
        return n;
    }

    public static int infoHeight() {
        int n = infoLines();
        // Ten pixels per line plus six of padding, matching drawInfo, which starts 5 px below the
        // map and ends its background 1 px after the last line; two lines give 26.
        return n == 0 ? 0 : n * 10 + 6;
    }

    /** {x, y, w, h} der Minimap auf dem Bildschirm. */
    public static int[] layout(int sw, int sh) {
        RAConfig.Client c = RAConfig.CLIENT;
        int shape = c.minimapShape.get();
        // Height is the configured size, capped so that the margins and the info block still fit
        // vertically. Example: size 128, screen height 120 and two info lines give min(128,
        // 120-12-26) = 82.
        int h = Math.min(c.minimapSize.get(), sh - MARGIN * 2 - infoHeight());
        // Width follows the shape's aspect ratio and is capped to the screen width minus both
        // margins.
        int w = Math.min(Math.round(h * MinimapShape.aspect(shape)), sw - MARGIN * 2);
        // The VISIBLE minimum is applied after the caps, so on a very small screen the minimap can
        // be larger than the caps allow.
        h = Math.max(VISIBLE, h);
        w = Math.max(VISIBLE, w);

        int corner = c.minimapCorner.get();
        int ox = c.minimapOffsetX.get();
        int oy = c.minimapOffsetY.get();
        boolean leftSide = corner == 1 || corner == 3;
        boolean topSide = corner == 0 || corner == 1;
        // Offsets push inward from the chosen corner: on the right a larger ox moves the map left,
        // and at the bottom a larger oy moves it up, with the info block kept below the map.
        int x = leftSide ? MARGIN + ox : sw - w - MARGIN - ox;
        int y = topSide ? MARGIN + oy : sh - h - MARGIN - infoHeight() - oy;
        // Offsets dürfen die Minimap fast komplett rausschieben, aber VISIBLE Pixel bleiben sichtbar.
        x = Mth.m_14045_(x, -(w - VISIBLE), sw - VISIBLE);
        // The lower bound counts the info block too, because that block hangs below the map and
        // moves with it.
        y = Mth.m_14045_(y, -(h + infoHeight() - VISIBLE), sh - VISIBLE);
        return new int[]{x, y, w, h};
    }

    public void render(GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a player and a level, or when either of the two option flags is
        // set.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;
        if (!RAConfig.CLIENT.minimapEnabled.get() || !MapCache.INSTANCE.isOpen()) return;
        RAConfig.Client c = RAConfig.CLIENT;

        int[] r = layout(screenWidth, screenHeight);
        int x = r[0], y = r[1], w = r[2], h = r[3];
        int shape = c.minimapShape.get();
        float opacity = (float) c.minimapOpacity.get().doubleValue();
        // Rotation needs the offscreen texture, so it is dropped once that path has been switched
        // off.
        boolean rotate = c.minimapRotate.get() && !fboBroken;
        // Offscreen-Puffer nur, wenn gedreht, nicht eckig oder durchscheinend; sonst direkt zeichnen.
        boolean useFbo = !fboBroken && (rotate || !MinimapShape.isRect(shape) || opacity < 0.99f);

        // Mittelpunkt und halbe Maße der Form auf dem Bildschirm.
        float cx = x + w / 2f, cy = y + h / 2f;
        float hw = w / 2f, hh = h / 2f;
        // Drehwinkel aus der Blickrichtung; der Rahmen bleibt fest, nur Bild und Symbole drehen sich.
        float phiDeg = rotate ? mc.f_91074_.m_146908_() + 180f : 0f;
        float phi = (float) Math.toRadians(phiDeg);

        // Gedreht: quadratischer Zeichenbereich, der die Form in jeder Drehung deckt.
        int rx = x, ry = y, rw = w, rh = h;
        if (rotate) {
            // Radius that covers the shape at any angle: for shape 2 the smaller half-extent,
            // otherwise the half-diagonal. Example: hw = hh = 64 gives about 90.5 and a side of
            // ceil(181.02) + 4 = 186, limited to the smaller screen dimension minus 2.
            float rad = shape == 2 ? Math.min(hw, hh) : (float) Math.sqrt(hw * hw + hh * hh);
            int side = Math.min((int) Math.ceil(rad * 2f) + 4, Math.min(screenWidth, screenHeight) - 2);
            // The rotated map is drawn at (1,1) of the buffer instead of at the minimap's
            // position; renderIntoFbo later maps that area into the shape around rcx/rcy.
            rx = 1;
            ry = 1;
            rw = side;
            rh = side;
        }
        // Effectively final copies for the lambda below, since rx and the others are reassigned in
        // the rotate branch.
        int fx = rx, fy = ry, fw = rw, fh = rh;
        // Drehmittelpunkt der Karte im Puffer.
        float rcx = rx + rw / 2f, rcy = ry + rh / 2f;

        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        boolean cave = c.minimapAutoCave.get() && underground(mc.f_91074_, dim);
        if (cave)
            ClientMapUpdater.caveWantedUntil = System.currentTimeMillis() + 1500L; // Messung am Leben halten
        view.dim = dim;
        view.layer = cave ? MapCache.LAYER_CAVE : MapCache.LAYER_SURFACE;
        view.x = rx;
        view.y = ry;
        view.w = rw;
        view.h = rh;
        view.scale = (float) c.minimapZoom.get().doubleValue();
        view.cx = Mth.m_14139_(partialTick, mc.f_91074_.f_19854_, mc.f_91074_.m_20185_());
        view.cz = Mth.m_14139_(partialTick, mc.f_91074_.f_19856_, mc.f_91074_.m_20189_());
        view.camH = mc.f_91074_.m_20186_();
        view.fog = c.minimapFog.get();
        view.claims = c.minimapClaims.get();
        // When rotated, entities are kept out of the map pass because they are drawn upright in
        // their own buffer; with the offscreen path, waypoints are kept out because
        // drawEdgeWaypoints pins them to the shape edge.
        view.entities = c.minimapEntities.get() && !rotate;
        view.avatars = c.minimapMobAvatars.get();
        view.waypoints = c.minimapWaypoints.get() && !useFbo;
        view.wpScale = (float) c.minimapWaypointScale.get().doubleValue();

        // Rahmen und Schatten um die Form.
        drawFrame(g, shape, cx, cy, hw, hh, opacity);

        // One-element array so that drawMap, possibly run inside the lambda, can report whether
        // the diorama drew the map.
        boolean[] diorama = {false};
        // Ob die Karte über den Puffer in die Form gezeichnet wurde.
        boolean drawnShape = false;
        boolean rotateMap = rotate;
        if (useFbo) {
            try {
                // A false result, from a zero-size window, leaves drawnShape false and falls
                // through to the direct path below.
                drawnShape = renderIntoFbo(mc, g,
                        () -> drawMap(mc, g, dim, fx, fy, fw, fh, partialTick, diorama, rotateMap),
                        shape, cx, cy, hw, hh, opacity, rcx, rcy, phi);
            } catch (Throwable t) {
                // Any exception here turns the offscreen path off for good and rebinds the main
                // render target, so later drawing this frame does not land in the buffer.
                fboBroken = true;
                RaffmansMap.LOG.error("Minimap-Form fehlgeschlagen, nutze eckige Minimap", t);
                try {
                    mc.m_91385_().m_83947_(true);
                }
                catch (Throwable ignored) {
                }
            }
        }
        // Reached when the offscreen path is off, threw, or was skipped. view is reset to the real
        // rectangle with the waypoint and entity flags taken from config again, and the rotation
        // state is cleared so the projections below match an unrotated map.
        if (!drawnShape) {
            // Kein Puffer (oder kaputt): Karte direkt, eckig und ungedreht.
            view.x = x;
            view.y = y;
            view.w = w;
            view.h = h;
            view.waypoints = c.minimapWaypoints.get();
            view.entities = c.minimapEntities.get();
            drawMap(mc, g, dim, x, y, w, h, partialTick, diorama, false);
            rotate = useFbo = false;
            phi = phiDeg = 0f;
            rcx = cx;
            rcy = cy; // Projektion direkt auf den Schirm
        }
        boolean usedDiorama = diorama[0];

        // Weltkoordinaten auf den Schirm projizieren; gedreht um den Drehmittelpunkt der Karte.
        float pc = (float) Math.cos(-phi);
        float psn = (float) Math.sin(-phi);
        float frcx = rcx, frcy = rcy;
        // The diorama's projection is used when it drew the map, otherwise the flat view's; note
        // that py takes Z before Y.
        EntityMarkers.Projector base = (wx, wy, wz) ->
                usedDiorama ? dv.project(wx, wy, wz) : new float[]{view.px(wx), view.py(wz, wy)};
        // When rotated, each point is taken relative to the map's rotation centre in the buffer,
        // turned by -phi and placed around the on-screen centre. Example: with phi 90 degrees (pc
        // 0, psn -1), a point 10 px right of rcx lands 10 px above cy.
        EntityMarkers.Projector proj = !rotate ? base : (wx, wy, wz) -> {
            float[] p = base.project(wx, wy, wz);
            float ox = p[0] - frcx;
            float oy = p[1] - frcy;
            return new float[]{cx + ox * pc - oy * psn, cy + ox * psn + oy * pc};
        };

        // Gedreht: Symbole in einen eigenen Puffer zeichnen und in die Form kleben.
        if (rotate && c.minimapEntities.get()) {
            // Marker headings are offset by the map's rotation so they stay in line with the
            // turned map.
            float yawOffset = -phiDeg;
            // Layer cut for the markers: the diorama's layer if the diorama drew, else the cave
            // layer for the player's height in cave mode, else MIN_VALUE, which render also treats
            // as no cave layer.
            int cut = usedDiorama ? dv.layer
                    : cave ? DioramaSession.caveLayerFor(mc.f_91074_.m_20186_()) : Integer.MIN_VALUE;
            try {
                // Markers are drawn unrotated into fboTop, since proj already rotates their
                // positions; the buffer only clips them to the shape.
                renderIntoTopFbo(mc, g,
                        () -> EntityMarkers.draw(g, proj, x, y, w, h, true, view.avatars, yawOffset, 30f,
                                cut, -1, -1, new ArrayList<>(), dim),
                        shape, cx, cy, hw, hh);
            } catch (Throwable t) {
                // Same handling as the map buffer: the flag stops all offscreen passes from the
                // next frame on, and the main target is rebound.
                fboBroken = true;
                RaffmansMap.LOG.error("Minimap-Symbole (gedreht) fehlgeschlagen", t);
                try {
                    mc.m_91385_().m_83947_(true);
                }
                catch (Throwable ignored) {
                }
            }
        }
        // Wegpunkte an den Rand der Form heften.
        if (useFbo && c.minimapWaypoints.get())
            drawEdgeWaypoints(g, dim, shape, cx, cy, hw, hh, proj);
        // Aktive Pings, am Rand der Form festgehalten.
        drawPings(g, dim, shape, cx, cy, hw, hh, proj);

        Font font = mc.f_91062_;
        // Umriss des Inhalts für den Kompass.
        float[] poly = MinimapShape.polygon(shape, cx, cy, hw, hh, 0f);
        // Kompass: Himmelsrichtungen am Rand der Form, N rot.
        if (c.minimapCompass.get()) {
            String[] letters = {"N", "O", "S", "W"};
            float[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
            // The four directions turn by the same -phi as the markers, and each letter sits 4 px
            // inside the point where its ray meets the outline; without rotation N is straight
            // above the centre.
            float c0 = (float) Math.cos(-phi), s0 = (float) Math.sin(-phi);
            for (int i = 0; i < 4; i++) {
                float dx = dirs[i][0] * c0 - dirs[i][1] * s0;
                float dy = dirs[i][0] * s0 + dirs[i][1] * c0;
                float[] e = MinimapShape.rayHit(poly, cx, cy, dx, dy);
                compass(g, font, letters[i], e[0] - dx * 4, e[1] - dy * 4,
                        i == 0 ? 0xFFFF6B5E : 0xFFE8ECF2);
            }
        }

        // ----- Cave indicator -----
        if (cave || usedDiorama && dv.layer != Integer.MIN_VALUE) {
            // The corner point x+8, y+8 is pulled into the outline inset by 8 px, which puts the
            // icon near the top-left inside any shape.
            float[] tl = MinimapShape.clamp(MinimapShape.polygon(shape, cx, cy, hw, hh, -8f),
                    cx, cy, x + 8, y + 8);
            Icon.CAVE.drawCentered(g, tl[0], tl[1], 10, 0xFFB0BEC5);
        }

        // The info block starts at the map's bottom edge, y + h.
        drawInfo(mc, g, font, dim, x, y + h, w);
    }

    /**
     * Aktive Pings dieser Dimension. Ein Ping außerhalb des Bildes klebt am Rand der Form.
     */
    private static void drawPings(GuiGraphics g, String dim, int shape, float cx, float cy, float hw, float hh,
                                  EntityMarkers.Projector proj) {
        List<Pings.Ping> list = Pings.active();
        if (list.isEmpty())
            return;
        // Inset of 6 px so that a ping pinned to the edge stays inside the shape.
        float[] inner = MinimapShape.polygon(shape, cx, cy, hw, hh, -6f);
        for (Pings.Ping p : list) {
            if (!p.dim.equals(dim))
                continue;
            // Adding 0.5 to X and Z centres the point on the block.
            float[] s = proj.project(p.x + 0.5, p.y, p.z + 0.5);
            float[] q = MinimapShape.clamp(inner, cx, cy, s[0], s[1]);
            Pings.drawMarker(g, q[0], q[1], p, 0.8f);
        }
    }

    private void drawMap(Minecraft mc, GuiGraphics g, String dim, int x, int y, int w, int h,
                         float partialTick, boolean[] usedDiorama, boolean rotate) {
        DioramaSession session = DioramaSession.get();
        // Rotation forces the top-down level whatever the config says.
        boolean topDown = RAConfig.CLIENT.minimapTopDown.get() || rotate;
        DioramaLevel level = topDown ? DioramaSession.topFor(dim) : DioramaSession.mapFor(dim);
        boolean drawn = false;
        // The diorama is tried only with a session, a level for this dimension and no earlier
        // diorama error.
        if (session != null && level != null && !dioramaBroken) {
            dv.x = x;
            dv.y = y;
            dv.w = w;
            dv.h = h;
            dv.dim = dim;
            dv.minimap = true;
            dv.top = topDown;
            dv.zoom = view.scale;
            dv.fog = view.fog;
            dv.claims = view.claims;
            dv.entities = view.entities; // gedreht zeichnet der Symbol-Puffer
            dv.waypoints = view.waypoints;
            dv.wpScale = view.wpScale;
            // Logos are turned off when rotated.
            dv.logos = !rotate;
            double py = Mth.m_14139_(partialTick, mc.f_91074_.f_19855_, mc.f_91074_.m_20186_());
            // Underground, the camera sits at the player's own height; otherwise it sits at the
            // ground height below the player from EntityMarkers.
            boolean caveLayer = RAConfig.CLIENT.minimapAutoCave.get() && session.isUnderground();
            dv.center(view.cx, caveLayer ? py : EntityMarkers.groundY(dim, view.cx, py, view.cz), view.cz);
            dv.layer = caveLayer ? DioramaSession.caveLayerFor(py) : Integer.MIN_VALUE;
            try {
                dv.render(g, level, -1, -1);
                drawn = true;
                usedDiorama[0] = true;
            } catch (Throwable t) {
                // After an exception the diorama stays off for later frames, and since drawn is
                // still false the flat view draws in this same frame.
                dioramaBroken = true;
                RaffmansMap.LOG.error("Diorama-Minimap fehlgeschlagen, nutze flache Karte", t);
                try {
                    g.m_280618_();
                }
                catch (Throwable ignored) {
                }
            }
        }
        if (!drawn) {
            try {
                view.render(g, -1, -1);
            } catch (Throwable t) {
                // A flat-view error is only logged and sets no flag, so the flat view is tried
                // again on every frame.
                RaffmansMap.LOG.error("Minimap fehlgeschlagen", t);
                try {
                    g.m_280618_();
                }
                catch (Throwable ignored) {
                }
            }
        }
        // Schatten am oberen und unteren Rand, nur ungedreht.
        if (rotate) return;
        // Two 6 px gradients darken the top and bottom edges.
        g.m_280024_(x, y, x + w, y + 6, 0x40000000, 0);
        g.m_280024_(x, y + h - 6, x + w, y + h, 0, 0x40000000);
    }

    private static TextureTarget prepare(@Nullable TextureTarget t, int fw, int fh) {
        // The target is created on first use and resized only when the window size changed, so it
        // always matches the window.
        if (t == null)
            return new TextureTarget(fw, fh, true, Minecraft.f_91002_);
        if (t.f_83915_ != fw || t.f_83916_ != fh)
            t.m_83941_(fw, fh, Minecraft.f_91002_);
        return t;
    }

    /**
     * Einen GUI-Durchlauf in den Offscreen-Puffer zeichnen und danach wieder den Hauptpuffer binden.
     * Mit {@code opaque} wird der Alpha-Kanal des ganzen Puffers danach auf voll gesetzt.
     */
    private static void drawOffscreen(Minecraft mc, GuiGraphics g, TextureTarget t, Runnable draw, boolean opaque) {
        RenderTarget main = mc.m_91385_();
        g.m_280262_(); // Batch davor schreibt noch in den echten Puffer
        // The target is prepared and bound before draw runs; the main target is bound again in
        // finally.
        t.m_83931_(0f, 0f, 0f, 0f);
        t.m_83954_(Minecraft.f_91002_);
        t.m_83947_(true);
        try {
            draw.run();
            g.m_280262_(); // Batch schreibt in den Puffer, bevor er wieder umbiegt
            // Full alpha keeps the map's own partial transparency out of the pasted texture, so
            // only the opacity passed to textured decides how see-through it is.
            if (opaque) {
                // Nur den Alpha-Kanal beschreiben.
                RenderSystem.colorMask(false, false, false, true);
                // Mit Einheitsmatrix, unabhängig von der aktuellen Pose.
                g.m_280168_().m_85836_();
                g.m_280168_().m_166856_();
                // Ganze Fläche samt 16 px Überstand.
                Gfx.fill(g, -16, -16, g.m_280182_() + 16, g.m_280206_() + 16, 0xFF000000);
                g.m_280262_();
                g.m_280168_().m_85849_();
                RenderSystem.colorMask(true, true, true, true);
            }
        } finally {
            // Runs even if draw throws, so the colour mask and the main target are always
            // restored.
            RenderSystem.colorMask(true, true, true, true);
            main.m_83947_(true); // Hauptpuffer wieder binden
        }
    }

    /**
     * Karte (inkl. {@code draw}-Zusätzen) in den Offscreen-Puffer zeichnen und gedreht texturiert in
     * die Form kleben. {@code srcCx,srcCy} ist der Drehmittelpunkt der Karte im Puffer.
     * @return {@code false}, wenn das Fenster keine Größe hat – {@code g} bleibt dann ungetastet.
     */
    private boolean renderIntoFbo(Minecraft mc, GuiGraphics g, Runnable draw, int shape, float cx, float cy,
                                  float hw, float hh, float opacity, float srcCx, float srcCy, float phi) {
        // With a zero width or height no buffer is prepared and the caller draws directly.
        int fw = mc.m_91268_().m_85441_(), fh = mc.m_91268_().m_85442_();
        if (fw <= 0 || fh <= 0)
            return false;
        fbo = prepare(fbo, fw, fh);
        drawOffscreen(mc, g, fbo, draw, true);
        float[] poly = MinimapShape.polygon(shape, cx, cy, hw, hh, 0f);
        // The buffer is mapped into the shape outline around srcCx/srcCy, turned by phi and
        // blended with the configured opacity.
        MinimapShape.textured(g, poly, cx, cy, fbo.m_83975_(), "minimap_fbo",
                (float) mc.m_91268_().m_85449_(), fbo.f_83915_, fbo.f_83916_, opacity, srcCx, srcCy, phi);
        return true;
    }

    /**
     * {@code draw} in einen zweiten Offscreen-Puffer zeichnen und ungedreht, voll deckend in die Form kleben.
     */
    private void renderIntoTopFbo(Minecraft mc, GuiGraphics g, Runnable draw, int shape, float cx, float cy,
                                float hw, float hh) {
        int fw = mc.m_91268_().m_85441_(), fh = mc.m_91268_().m_85442_();
        if (fw <= 0 || fh <= 0)
            return;
        fboTop = prepare(fboTop, fw, fh);
        drawOffscreen(mc, g, fboTop, draw, false);
        // Full opacity, angle 0 and the screen centre as source point, because marker positions
        // were already rotated by the projector.
        MinimapShape.textured(g, MinimapShape.polygon(shape, cx, cy, hw, hh, 0f), cx, cy,
                fboTop.m_83975_(), "minimap_fbo_top", (float) mc.m_91268_().m_85449_(),
                fboTop.f_83915_, fboTop.f_83916_, 1f, cx, cy, 0f);
    }

    private static void drawFrame(GuiGraphics g, int shape, float cx, float cy, float hw, float hh, float opacity) {
        int style = RAConfig.CLIENT.minimapFrame.get();
        int outer, inner;
        switch (style) {
            // Frame colours for style 0 and any value not listed.
            default -> {
                outer = 0xFF14181F;
                inner = 0xFF5B6476;
            }
            case 1 -> {
                outer = 0xFFD9DEE6;
                inner = 0xFF8A94A6;
            }
            case 2 -> {
                // Team colour when a team is known, with a blue fallback; the outer band is a
                // shaded version of it.
                int tc = ClientState.team != null ? ClientState.team.color : 0xFF5B9DFF;
                outer = Gfx.shade(tc | 0xFF000000, 0.45f);
                inner = tc | 0xFF000000;
            }
            case 3 -> {
                outer = 0xFF5A4513;
                inner = 0xFFE0B341;
            }
            case 4 -> { // none
                outer = 0;
                inner = 0;
            }
        }
        // Frame alpha never drops below 35 percent: opacity 0.2 gives 89, opacity 1 gives 255.
        int fa = (int) (255 * Math.max(0.35f, opacity));
        float[] p0 = MinimapShape.polygon(shape, cx, cy, hw, hh, 0f);
        float[] p1 = MinimapShape.polygon(shape, cx, cy, hw, hh, 1f);
        float[] p3 = MinimapShape.polygon(shape, cx, cy, hw, hh, 3f);
        float[] p4 = MinimapShape.polygon(shape, cx, cy, hw, hh, 4f);
        // shadow ring outside the frame
        MinimapShape.ring(g, p3, p4, Gfx.withAlpha(0, (int) (0x66 * Math.max(0.35f, opacity))));
        if (style == 4)
            return;
        // Outer band from 1 to 3 px out, inner band from 0 to 1 px out.
        MinimapShape.ring(g, p1, p3, Gfx.withAlpha(outer & 0xFFFFFF, fa));
        MinimapShape.ring(g, p0, p1, Gfx.withAlpha(inner & 0xFFFFFF, fa));
    }

    /** Waypoints of this dimension, clamped to the edge of the shape. */
    private static void drawEdgeWaypoints(GuiGraphics g, String dim, int shape, float cx, float cy, float hw, float hh,
                                          EntityMarkers.Projector proj) {
        // Icon size is 10 px times the waypoint scale, at least 4: scale 0.3 gives 4, 1.5 gives
        // 15.
        int size = Math.max(4, Math.round(10 * (float) RAConfig.CLIENT.minimapWaypointScale.get().doubleValue()));
        // Nach innen versetzte Form, damit das Symbol ganz innerhalb liegt.
        float[] inner = MinimapShape.polygon(shape, cx, cy, hw, hh, -(size / 2f + 1f));
        for (Waypoint wp : ClientWaypoints.all()) {
            if (!wp.dim.equals(dim))
                continue;
            float[] p = proj.project(wp.x + 0.5, wp.y, wp.z + 0.5);
            float[] q = MinimapShape.clamp(inner, cx, cy, p[0], p[1]);
            Icon.of(wp.icon).drawCentered(g, q[0], q[1], size, wp.color | 0xFF000000);
        }
    }

    private static void drawInfo(Minecraft mc, GuiGraphics g, Font font, String dim, int x, int bottom, int w) {
        RAConfig.Client c = RAConfig.CLIENT;
        int lines = infoLines();
        if (lines == 0)
            return;
        int iy = bottom + 5;
        g.m_280509_(x - 3, iy - 1, x + w + 3, iy + lines * 10 + 1, 0xC014181F);
        int ly = iy + 1;
        if (c.minimapCoords.get() || c.minimapTime.get()) {
            StringBuilder sb = new StringBuilder();
            if (c.minimapCoords.get())
                sb.append(mc.f_91074_.m_146903_()).append("  ").append(mc.f_91074_.m_146904_()).append("  ").append(mc.f_91074_.m_146907_());
            if (c.minimapTime.get()) {
                if (!sb.isEmpty())
                    sb.append("   ");
                // The level time is shifted by 6000 so that 0 reads 06:00, and 1000 units make one
                // hour. Example: 13500 gives 19500, which is 19:30.
                long dt = (mc.f_91073_.m_46468_() + 6000L) % 24000L;
                int hours = (int) (dt / 1000), minutes = (int) (dt % 1000 * 60 / 1000);
                sb.append(String.format("%02d:%02d", hours, minutes));
            }
            String s = sb.toString();
            // Text more than 4 px wider than the map is cut to w + 2 px, with no ellipsis.
            if (font.m_92895_(s) > w + 4)
                s = font.m_92834_(s, w + 2);
            g.m_280137_(font, s, x + w / 2, ly, 0xFFFFFFFF);
            ly += 10;
        }
        if (c.minimapArea.get()) {
            // A claim at the player's position takes precedence, tinted with the claim colour;
            // otherwise the biome's translation key is used.
            ClientState.ClaimView cv = ClientState.claimAt(dim, mc.f_91074_.m_146902_().m_45588_());
            Component sub;
            if (cv != null)
                sub = Component.m_237113_(cv.label()).m_130938_(st -> st.m_178520_(cv.color & 0xFFFFFF));
            else {
                ResourceLocation biome = mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203543_().map(k -> k.m_135782_()).orElse(null);
                // Without a biome key the line stays empty but still takes its 10 px.
                sub = biome == null ? Component.m_237119_() :
                        Component.m_237115_("biome." + biome.m_135827_() + "." + biome.m_135815_());
            }
            String s = sub.getString();
            // Text wider than the map is cut to w - 6 px and ".." is appended.
            if (font.m_92895_(s) > w)
                s = font.m_92834_(s, w - 6) + "..";
            // The cut string keeps the style of sub, so claim colours survive truncation.
            g.m_280653_(font, Component.m_237113_(s).m_130948_(sub.m_7383_()), x + w / 2, ly, 0xFFB8C2CF);
        }
    }

    private static void compass(GuiGraphics g, Font font, String letter, float cx, float cy, int color) {
        int w = font.m_92895_(letter);
        // Centres the letter on cx and cy, with a dark box padded by 2 px on each side.
        int x = Math.round(cx - w / 2f), y = Math.round(cy - 4);
        g.m_280509_(x - 2, y - 1, x + w + 2, y + 9, 0xC014181F);
        g.m_280056_(font, letter, x, y, color, false);
    }
}
