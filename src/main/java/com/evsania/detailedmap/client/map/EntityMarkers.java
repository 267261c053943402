/*
 * Draws entity markers onto a map rectangle, using a caller-supplied projection from world
 * coordinates to screen pixels. `draw` collects living entities in the same dimension and keeps
 * those inside the rectangle that pass a column-based ceiling test. It splits them into mobs,
 * bosses and players. Icons and dots are painted at once, while models are queued as figures and
 * crowns and labels as overlay callbacks. Party members from the position feed follow, and the
 * paint order ends with figures sorted by screen Y, then overlays, then the own arrow, so each
 * layer sits above the one before. `groundY` keeps static eased state that persists between calls.
 */
package com.evsania.detailedmap.client.map;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.gui.Icon;
import com.evsania.detailedmap.client.render.HeadIcons;
import com.evsania.detailedmap.client.render.MapFigures;
import com.evsania.detailedmap.map.MapSampler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Player and mob markers shared by the full map and the minimap. */
public final class EntityMarkers {

    private EntityMarkers() {
    }

    /** Projects a world position to map pixels. The view knows zoom/rotation, this doesn't. */
    public interface Projector {
        /**
         * Index 0 of the result is the screen x and index 1 the screen y; every caller reads only
         * those two.
         */
        float[] project(double x, double y, double z);
    }

    /**
     * Used both as the tint passed to model figures and as the frame colour of boss head icons.
     */
    private static final int BOSS_COLOR = 0xFFE53935;

    /**
     * A model queued for the sorted pass: sx and sy are the projected foot point, height is the
     * on-screen pixel height, scale is pixels per block, and kind picks the fallback icon size if
     * the model cannot be drawn.
     */
    private record Figure(LivingEntity entity, float sx, float sy,
                          float height, float scale, int color, int kind) {
    }

    private static final int MOB = 0, BOSS = 1, PLAYER = 2;

    /**
     * Draws markers within [mapX,mapX+w] x [mapY,mapY+h].
     *
     * @param caveCut cave cut height, or Integer.MIN_VALUE for none
     */
    public static void draw(GuiGraphics g, Projector proj,
                            int mapX, int mapY, int mapW, int mapH,
                            boolean minimap, boolean headIcons,
                            float myYawOffset, float pitch, int caveCut,
                            int mx, int my, List<Component> tips, String dim) {
        // Without a level or a local player, nothing is drawn and tips is left untouched.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // When the current level's dimension key differs from dim, only position-feed members are
        // drawn: no live entities and no own arrow.
        boolean sameDim = mc.f_91073_.m_46472_().m_135782_().toString().equals(dim);
        boolean faces = RAConfig.CLIENT.mapFigures.get();
        float pt = mc.m_91296_();
        Set<UUID> drawn = new HashSet<>();
        // Only the nearest budget mobs get a model or head icon; when headIcons is false the
        // budget is zero, so every mob becomes a dot.
        int budget = headIcons ? RAConfig.CLIENT.maxAvatars.get() : 0;
        Font font = mc.f_91062_;
        // marker scales, separate for the minimap and the full map
        float entityScale = (float) (minimap ? RAConfig.CLIENT.minimapEntityScale.get() : RAConfig.CLIENT.mapEntityScale.get()).doubleValue();
        float playerScale = (float) (minimap ? RAConfig.CLIENT.minimapPlayerScale.get() : RAConfig.CLIENT.mapPlayerScale.get()).doubleValue();
        // Example: full map at entityScale 1 gives 12 px; minimap at 0.25 gives round(2) = 2,
        // which is raised to the minimum of 3.
        int avatar = Math.max(3, Math.round((minimap ? 8 : 12) * entityScale));
        // Half-width of the black outline square; the coloured inner square uses 65% of it.
        float dot = 2f * entityScale;

        List<Figure> figures = new ArrayList<>();
        List<Runnable> overlays = new ArrayList<>();

        if (sameDim) {
            List<LivingEntity> mobs = new ArrayList<>();
            List<LivingEntity> bosses = new ArrayList<>();
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (!(e instanceof LivingEntity living)
                        || e == mc.f_91074_ || !e.m_6084_() || e.m_20145_() || e instanceof Player) continue;
                float[] p = at(proj, e, pt);
                // Edges count as inside; anything projected outside the rectangle is dropped
                // before the visibility test runs.
                if (p[0] < mapX || p[0] > mapX + mapW || p[1] < mapY || p[1] > mapY + mapH) continue;
                if (!visible(mc.f_91073_, e, caveCut)) continue;
                if (MapView.isBoss(living)) bosses.add(living); else mobs.add(living);
            }

            double px = mc.f_91074_.m_20185_(), pz = mc.f_91074_.m_20189_();
            // nearest first: the avatar budget goes to the closest mobs, drawn last so they sit on top
            mobs.sort(Comparator.comparingDouble(
                    e -> e.m_20275_(px, e.m_20186_(), pz)));
            // Walking the sorted list backwards paints the farthest mobs first, so nearer ones
            // land on top. The index still equals the nearness rank, so with a budget of 3 and 10
            // mobs, indices 9 down to 3 become dots and 2, 1, 0 get icons or models.
            for (int i = mobs.size() - 1; i >= 0; i--) {
                var e = mobs.get(i);
                float[] p = at(proj, e, pt);
                int base = HeadIcons.frameColor(e);
                if (i < budget) {
                    // a full model where allowed, otherwise a head icon
                    if (faces && MapFigures.canDraw(e)) {
                        float s = figureScale(e, (minimap ? 8 : 12) * entityScale, (minimap ? 36 : 56) * entityScale);
                        float ph = e.m_20206_() * s;
                        figures.add(new Figure(e, p[0], p[1], ph, s, base, MOB));
                        hoverFigure(e.m_5446_(), p, ph, minimap, mx, my, tips);
                        // Skips the square hover test below, because hoverFigure already tested
                        // the figure's own shape.
                        continue;
                    } else {
                        HeadIcons.draw(g, e, p[0], p[1], avatar, base);
                        // only when the icon is big enough to carry it
                        if (avatar >= 6)
                            heightHint(g, e.m_20186_() - mc.f_91074_.m_20186_(), p[0] + avatar / 2f + 1, p[1] - avatar / 2f + 1, minimap);
                    }
                } else {
                    Gfx.fill(g, p[0] - dot, p[1] - dot, p[0] + dot, p[1] + dot, 0xFF000000);
                    Gfx.fill(g, p[0] - dot * .65f, p[1] - dot * .65f, p[0] + dot * .65f, p[1] + dot * .65f, base);
                }
                // The hover box is the avatar square plus one pixel, even for dots; the minimap
                // never adds tips.
                if (!minimap && Math.abs(mx - p[0]) <= avatar / 2f + 1 && Math.abs(my - p[1]) <= avatar / 2f + 1)
                    tips.add(e.m_5446_());
            }
            for (var b : bosses) {
                float[] p = at(proj, b, pt);
                // Boss icon size, for example 20 px on the full map at scale 1, never below 5.
                int s = Math.max(5, Math.round((minimap ? 12 : 20) * entityScale));
                float topLift;
                if (faces && MapFigures.canDraw(b)) {
                    float scale = figureScale(b, (minimap ? 8 : 12) * entityScale, (minimap ? 48 : 80) * entityScale);
                    float ph = b.m_20206_() * scale;
                    figures.add(new Figure(b, p[0], p[1], ph, scale, BOSS_COLOR, BOSS));
                    // Screen Y of the figure's top, so the crown clears the model rather than the
                    // foot point.
                    topLift = p[1] - ph;
                    // The hover region spans 0.8 of the figure height in width and runs from the
                    // feet up to the top.
                    if (!minimap && Math.abs(mx - p[0]) <= ph * .4f && my >= p[1] - ph && my <= p[1])
                        tips.add(Component.m_237110_("raffmansmap.map.boss", b.m_5446_()));
                } else {
                    HeadIcons.draw(g, b, p[0], p[1], s, BOSS_COLOR);
                    topLift = p[1] - s / 2f;
                    if (!minimap && Math.abs(mx - p[0]) <= s / 2f + 1 && Math.abs(my - p[1]) <= s / 2f + 1)
                        tips.add(Component.m_237110_("raffmansmap.map.boss", b.m_5446_()));
                }
                // The crown and name go into overlays so they are painted after every sorted
                // figure and cannot be hidden by a later one.
                float crownY = topLift - 5;   // floats above the boss
                overlays.add(() -> Icon.CROWN.drawCentered(g, p[0], crownY, Math.max(5, Math.round((minimap ? 7 : 10) * entityScale)), 0xFFFFD54F));
                if (!minimap) {
                    Component nm = b.m_5446_();
                    int tw = font.m_92852_(nm);
                    // Name centred horizontally on the boss, 3 px below its foot point.
                    overlays.add(() -> g.m_280614_(font, nm, (int) p[0] - tw / 2, (int) (p[1] + 3),
                            0xFFFF8A80, true));
                }
            }

            // live same-dim players
            for (Player p : mc.f_91073_.m_6907_()) {
                // Players are not tested against the map rectangle here, unlike mobs and bosses.
                if (p == mc.f_91074_ || p.m_20145_() || p.m_5833_()) continue;
                boolean mine = ClientState.isTeammate(p.m_20148_());
                // Teammates skip the visibility test, so they still show under a ceiling or
                // outside the cave-cut band.
                if (!mine && !visible(mc.f_91073_, p, caveCut)) continue;
                // Recording the id keeps the position feed from drawing the same player a second
                // time.
                drawn.add(p.m_20148_());
                // teammates in the team colour, everyone else red
                int baseColor = mine ? (ClientState.team != null ? ClientState.team.color : 0xFF5CCB78) : 0xFFE5534B;
                // Forces full alpha in case the team colour carries none.
                int color = baseColor | 0xFF000000;
                float[] p2 = at(proj, p, pt);
                String name = p.m_36316_().getName();
                if (faces && MapFigures.canDraw(p)) {
                    float scale = figureScale(p, (minimap ? 8 : 12) * playerScale, (minimap ? 36 : 56) * playerScale);
                    float ph = p.m_20206_() * scale;
                    figures.add(new Figure(p, p2[0], p2[1], ph, scale, color, PLAYER));
                    hoverFigure(Component.m_237113_(name), p2, ph, minimap, mx, my, tips);
                    if (!minimap)
                        overlays.add(() -> nameTag(g, font, name, p2[0], p2[1] + 2));
                } else {
                    // Takes the skin from the entity when it is an AbstractClientPlayer, otherwise
                    // looks it up by UUID.
                    drawPlayer(g, p instanceof AbstractClientPlayer a ? a.m_108560_() : MapView.skinOf(p.m_20148_()),
                            p2[0], p2[1], color, name, minimap, playerScale, mx, my, tips);
                }
            }
        }

        // party members from the position feed, while it is recent
        if (System.currentTimeMillis() - ClientState.positionsTime < 5_000) {
            // This loop only runs when positionsTime is less than 5000 ms old; entries for another
            // dimension, players already drawn live, and the local player are skipped.
            for (var m : ClientState.positions) {
                if (!m.dim.equals(dim) || drawn.contains(m.id) || m.id.equals(mc.f_91074_.m_20148_())) continue;
                // allies blue, teammates in the team colour
                int baseColor = m.ally ? 0xFF4FC3F7 : (ClientState.team != null ? ClientState.team.color : 0xFF5CCB78);
                // Alpha is not forced here; drawPlayer ORs full alpha into the frame itself.
                int color = baseColor;
                float[] p = proj.project(m.x, m.y, m.z);
                // Clamping pins off-map members 5 px inside the border instead of hiding them, so
                // distant party members stay visible at the edge.
                p[0] = Mth.m_14036_(p[0], mapX + 5, mapX + mapW - 5);
                p[1] = Mth.m_14036_(p[1], mapY + 5, mapY + mapH - 5);
                drawPlayer(g, MapView.skinOf(m.id), p[0], p[1], color, m.name,
                        minimap, playerScale, mx, my, tips);
            }
        }

        // self — yaw arrow, plus the own face on the full map when figures are off
        float[] me = null;
        if (sameDim) {
            Vec3 mp = mc.f_91074_.m_20318_(pt);
            // without a cave cut the marker follows the ground beneath the player
            double myY = caveCut == Integer.MIN_VALUE
                    ? groundY(dim, mp.f_82479_, mp.f_82480_, mp.f_82481_) : mp.f_82480_;
            // groundY never returns more than the player's own height, so the arrow never sits
            // above the player.
            float[] sel = proj.project(mp.f_82479_, myY, mp.f_82481_);
            // A 4 px slack outside the rectangle keeps the arrow visible when the player stands
            // right at the border.
            if (sel[0] >= mapX - 4 && sel[0] <= mapX + mapW + 4
                    && sel[1] >= mapY - 4 && sel[1] <= mapY + mapH + 4) {
                me = sel;
                if (!faces && !minimap) {
                    // own face above the arrow
                    int s = Math.max(4, Math.round(12 * playerScale));
                    int up = Math.round(8 * playerScale);
                    // A white frame one pixel wider than the face, raised up pixels above the
                    // arrow; at playerScale 1 it spans from 22 to 8 px above the arrow point.
                    g.m_280509_(Math.round(sel[0]) - s / 2 - 1, Math.round(sel[1]) - s - up - 2,
                            Math.round(sel[0]) + s / 2 + 1, Math.round(sel[1]) - up, 0xFFFFFFFF);
                    PlayerFaceRenderer.m_280354_(g, mc.f_91074_.m_108560_(),
                            Math.round(sel[0]) - s / 2, Math.round(sel[1]) - s - up - 1, s);
                }
            }
        }

        // drawn by screen Y so figures lower on screen overlap those behind them
        figures.sort(Comparator.comparingDouble(Figure::sy));
        for (Figure f : figures) {
            // A false result means no model was drawn, and the fallback uses the same sizes as the
            // immediate path.
            boolean ok = MapFigures.draw(
                    g, f.entity(), f.sx(), f.sy(), f.scale(), f.color(), pitch, myYawOffset, pt, minimap);
            if (!ok) {   // no model drawn — fall back to an icon
                int s = f.kind() == BOSS ? Math.max(5, Math.round((minimap ? 12 : 20) * entityScale)) : avatar;
                // The fallback passes -1, -1 and a throwaway list, so it adds no tooltip; the
                // hover was already handled when the figure was queued.
                if (f.kind() == PLAYER && f.entity() instanceof AbstractClientPlayer acp)
                    drawPlayer(g, acp.m_108560_(), f.sx(), f.sy(), f.color(),
                            acp.m_36316_().getName(), minimap, playerScale, -1, -1, new ArrayList<>());
                else HeadIcons.draw(g, f.entity(), f.sx(), f.sy(), s, f.color());
                continue;
            }
            // The height arrow goes only on mob figures at least 6 px tall, placed near their
            // upper right.
            if (f.kind() == MOB && f.height() >= 6)
                heightHint(g, f.entity().m_20186_() - mc.f_91074_.m_20186_(),
                        f.sx() + f.height() * .35f, f.sy() - f.height() * .8f, minimap);
        }
        for (Runnable o : overlays) o.run();
        if (me != null) {
            // Drawn last so the own arrow is never covered; the view's yaw offset is added so the
            // arrow matches a rotated map.
            Gfx.arrow(g, me[0], me[1], (minimap ? 4.5f : 6.5f) * playerScale,
                    mc.f_91074_.m_146908_() + 180 + myYawOffset, 0xFFFFFFFF);
        }
    }

    /**
     * Uses the position interpolated by the partial tick, so markers move smoothly between ticks.
     */
    private static float[] at(Projector proj, Entity e, float pt) {
        Vec3 p = e.m_20318_(pt);
        return proj.project(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    /** Rate of the exponential ground ease, per second. */
    private static final double GROUND_FOLLOW = 7.0;

    /**
     * NaN means no eased value yet. The value is static, so it is shared by every draw call and by
     * both the minimap and the full map.
     */
    private static double groundSmooth = Double.NaN;
    /**
     * Time of the previous call in milliseconds, used to compute the ease step.
     */
    private static long groundAt;
    private static String groundDim = "";

    /** Eased ground height under (x, z), never above y. */
    public static double groundY(String dim, double x, double y, double z) {
        double target = y;
        int own = MapCache.INSTANCE
                .heightAt(dim, MapCache.LAYER_SURFACE, Mth.m_14107_(x), Mth.m_14107_(z));
        // The player's own height is kept unless their column is uncached or they are more than
        // 3.5 blocks above it. Example: y 100 over a cached 90 gives 100 > 93.5, so with a
        // neighbourhood mean of 90 the target becomes 91.
        if (own == MapSampler.UNKNOWN_HEIGHT || y > own + 3.5) {
            double ground = surfaceAround(dim, x, z);
            if (!Double.isNaN(ground)) target = Math.min(y, ground + 1);
        }
        // exponential ease toward the target; reset on a dimension change or a large jump
        long now = Util.m_137550_();
        // The step is in seconds and capped at 0.5, so the first call or a long pause cannot
        // overshoot the ease.
        double step = Math.min(0.5, (now - groundAt) / 1000.0);
        groundAt = now;
        // Snaps instead of easing on the first use, on a dimension change, or on a jump of more
        // than 48 blocks.
        if (Double.isNaN(groundSmooth) || !dim.equals(groundDim) || Math.abs(target - groundSmooth) > 48) {
            groundSmooth = target;
            groundDim = dim;
        } else {
            // Example: smooth 80, target 91, step 0.05 s gives a factor of 1 - e^-0.35 ≈ 0.295,
            // moving it to about 83.2.
            groundSmooth += (target - groundSmooth) * (1 - Math.exp(-step * GROUND_FOLLOW));
        }
        // never draw above the player
        return Math.min(y, groundSmooth);
    }

    /** Mean cached height over a 3x3 sample around (x, z); NaN when none is cached. */
    private static double surfaceAround(String dim, double x, double z) {
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        int sum = 0, n = 0;
        // Nine samples at offsets of -2, 0 and 2 on each axis, covering a 5 by 5 block area.
        for (int dz = -2; dz <= 2; dz += 2)
            for (int dx = -2; dx <= 2; dx += 2) {
                int h = MapCache.INSTANCE
                        .heightAt(dim, MapCache.LAYER_SURFACE, bx + dx, bz + dz);
                if (h != MapSampler.UNKNOWN_HEIGHT) {
                    sum += h;
                    n++;
                }
            }
        // Only known heights are averaged; with just 64 and 66 cached the result is 65.0.
        return n == 0 ? Double.NaN : (double) sum / n;
    }

    /** Pixels per block, capped so the larger of height and width fits within max. */
    private static float figureScale(LivingEntity e, float scale, float max) {
        float size = Math.max(e.m_20206_(), e.m_20205_());
        // Example: a 2-block entity at scale 12 with max 56 needs 24 px, so it keeps 12; a
        // 12-block one would need 144, so it drops to 56/12 ≈ 4.67 px per block.
        return size * scale > max ? max / size : scale;
    }

    /** Hover box around a figure standing at p. */
    private static void hoverFigure(Component name, float[] p, float height, boolean small,
                                    int mx, int my, List<Component> tips) {
        // The minimap never produces figure tooltips.
        if (small) return;
        // The half-width is at least 4 px or 35% of the height, and the box runs from the top to
        // one pixel below the feet.
        if (Math.abs(mx - p[0]) <= Math.max(4, height * .35f) && my >= p[1] - height && my <= p[1] + 1)
            tips.add(name);
    }

    private static void nameTag(GuiGraphics g, Font font, String name, float x, float y) {
        int w = font.m_92895_(name);
        int cx = Math.round(x), cy = Math.round(y);
        // A translucent backdrop 10 px tall with 2 px padding on each side of the text.
        g.m_280509_(cx - w / 2 - 2, cy, cx + w / 2 + 2, cy + 10, 0x90000000);
        g.m_280056_(font, name, cx - w / 2, cy + 1, 0xFFFFFFFF, false);
    }

    /** Up arrow beside a marker that is at least 4 blocks above the player. */
    private static void heightHint(GuiGraphics g, double dy, float x, float y, boolean small) {
        // Only markers at least 4 blocks higher are flagged; markers below the player never get an
        // arrow.
        if (dy < 4) return;
        int col = 0xFFFFFFFF;
        Icon.ARROW_UP.drawCentered(g, x, y, small ? 6 : 8, col);
    }

    // --- visibility --------------------------------------------------------

    /** Cheap line-of-sight: hides a marker that sits under a ceiling in its own column. */
    private static boolean visible(ClientLevel level, Entity e, int cutY) {
        int x = Mth.m_14107_(e.m_20185_()), z = Mth.m_14107_(e.m_20189_());
        // Scanning starts at the entity's top, and at least half a block above its base.
        int start = Mth.m_14107_(e.m_20186_() + Math.max(0.5, e.m_20206_()));
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        int cap;
        if (cutY != Integer.MIN_VALUE) {
            // with a cave cut, only markers up to 48 blocks below the cut show
            if (e.m_20186_() > cutY || e.m_20186_() < cutY - 48) return false;
            cap = cutY;
        } else if (!level.m_6042_().f_63856_()) {
            // In this branch any covering block between the entity's top and the heightmap value
            // hides the marker.
            int mb = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            for (int y = start; y < mb; y++) {
                if (covers(level.m_8055_(c.m_122178_(x, y, z)))) return false;
            }
            return true;
        } else {
            // dimensions with a ceiling: scan up to the top of the build height
            cap = level.m_141937_() + level.m_6042_().f_63865_();
        }
        // The marker is hidden only when a covering run is followed by an open block before cap. A
        // column solid all the way to cap counts as visible. Example: cut 40, mob at 30, stone
        // from 33 to 35 and air at 36 means hidden.
        boolean inside = false;
        for (int y = start; y < cap; y++) {
            if (covers(level.m_8055_(c.m_122178_(x, y, z)))) {
                inside = true;
            } else if (inside) {
                return false; // opaque above us, then open: we're under a ceiling
            }
        }
        return true;
    }

    /** Occluding blocks count as cover, except those in the excluded tag. */
    private static boolean covers(BlockState s) {
        // Occluding blocks count as cover unless they carry the excluded tag.
        return s.m_60815_() && !s.m_204336_(BlockTags.f_13035_);
    }

    // --- skin heads --------------------------------------------------------

    private static void drawPlayer(GuiGraphics g, ResourceLocation skin,
                                   float x, float y, int color, String name, boolean small, float scale,
                                   int mx, int my, List<Component> tips) {
        // Face size in pixels, never below 3; the frame adds one pixel on each side.
        int s = Math.max(3, Math.round((small ? 8 : 12) * scale));
        int x0 = Math.round(x) - s / 2, y0 = Math.round(y) - s / 2;
        g.m_280509_(x0 - 1, y0 - 1, x0 + s + 1, y0 + s + 1, 0xFF000000 | color);
        PlayerFaceRenderer.m_280354_(g, skin, x0, y0, s);

        if (!small) {
            Font font = Minecraft.m_91087_().f_91062_;
            int w = font.m_92895_(name);
            // The name label centres under the face, 2 px below it.
            g.m_280509_(x0 + s / 2 - w / 2 - 2, y0 + s + 2, x0 + s / 2 + w / 2 + 2, y0 + s + 12, 0x90000000);
            g.m_280056_(font, name, x0 + s / 2 - w / 2, y0 + s + 3, 0xFFFFFFFF, false);
            // The hover area is the face square without a margin, and it applies only on the full
            // map.
            if (mx >= x0 && mx <= x0 + s && my >= y0 && my <= y0 + s) tips.add(Component.m_237113_(name));
        }
    }
}
