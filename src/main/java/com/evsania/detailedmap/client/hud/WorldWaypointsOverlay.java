package com.evsania.detailedmap.client.hud;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.gui.Icon;
import com.evsania.detailedmap.client.render.WorldProjection;
import com.evsania.detailedmap.data.Waypoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the waypoints of the current dimension as markers at their projected
 * screen positions, with the distance and, near the screen centre or up close,
 * the name. Waypoints off screen, too close or beyond the configured range are
 * skipped. Client-side preference.
 */
public class WorldWaypointsOverlay {

    /**
     * Grows with the scale k when k is above 1.
     */
    private static final float NAME_RADIUS = 40f;   // px around the screen centre
    private static final double NAME_DISTANCE = 48;

    public void render(GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        if (!RAConfig.CLIENT.worldWaypoints.get()) return;
        Vec3 eye = WorldProjection.camera();
        if (eye == null) return;

        // Compared as a string against each waypoint's dim.
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        int range = RAConfig.CLIENT.worldWaypointsRange.get();
        List<Object[]> shown = new ArrayList<>();
        for (Waypoint w : ClientWaypoints.all()) {
            if (!w.dim.equals(dim) || ClientWaypoints.hiddenInWorld(w.id)) continue;
            // Distance is measured to the block's centre, 1 above its y. The marker is projected
            // slightly higher, at 1.2.
            double dx = w.x + 0.5 - eye.f_82479_, dy = w.y + 1.0 - eye.f_82480_, dz = w.z + 0.5 - eye.f_82481_;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A range of 0 or less means no distance cap.
            if (dist < 2.5 || range > 0 && dist > range) continue; // never draw through own head / range cap

            float[] s = WorldProjection.project(w.x + 0.5, w.y + 1.2, w.z + 0.5, sw, sh);
            // The 30 px margin keeps markers partly visible at the screen edges.
            boolean behind = s == null || s[0] < -30 || s[1] < -30 || s[0] > sw + 30 || s[1] > sh + 30;
            if (behind) continue;
            // The order waypoint, screen position, distance must match the casts below.
            shown.add(new Object[]{w, s, dist});
        }
        if (shown.isEmpty()) return;
        shown.sort(Comparator.<Object[]>comparingDouble(o -> -(double) o[2])); // far first = near on top

        Font font = mc.f_91062_;
        float k = (float) RAConfig.CLIENT.worldWaypointScale.get().doubleValue();
        for (Object[] o : shown) {
            Waypoint w = (Waypoint) o[0];
            float[] s = (float[]) o[1];
            double dist = (double) o[2];
            g.m_280168_().m_85836_();
            // constant screen size scaled by k; distance shown via opacity instead
            g.m_280168_().m_252880_(s[0], s[1], 0);
            g.m_280168_().m_85841_(k, k, 1);                       // 0,0 = the projected point
            float sx = 0, sy = 0;
            int col = w.color | 0xFF000000;
            boolean near = Math.hypot(s[0] - sw / 2.0, s[1] - sh / 2.0) < NAME_RADIUS * Math.max(1f, k);
            // Alpha drops by 1 per 40 blocks down to 150. At 2000 blocks it is 205.
            int alpha = near || dist < NAME_DISTANCE ? 255 : (int) Math.max(150, 255 - Math.min(105, dist / 40));

            // framed square with the waypoint icon
            float half = 7;
            Gfx.fill(g, sx - half - 1, sy - half - 1, sx + half + 1, sy + half + 1, Gfx.withAlpha(0, alpha * 160 / 255));
            Gfx.fill(g, sx - half, sy - half, sx + half, sy + half, Gfx.withAlpha(col & 0xFFFFFF, alpha));
            Gfx.fill(g, sx - half + 1, sy - half + 1, sx + half - 1, sy + half - 1, Gfx.withAlpha(0x14181F, alpha * 220 / 255));
            Icon.of(w.icon).drawCentered(g, sx, sy, 10, Gfx.withAlpha(col & 0xFFFFFF, alpha));
            // small rod going "down" to the point (the marker base)
            Gfx.fill(g, sx - 1, sy + half + 1, sx + 1, sy + half + 4, Gfx.withAlpha(col & 0xFFFFFF, alpha));

            // distance always; the name only near the centre (reticle) or up close
            String text = dist >= 1000 ? String.format("%.1f km", dist / 1000) : Math.round(dist) + " m";
            if (near || dist < NAME_DISTANCE) text = w.name + " \u00b7 " + text;
            int tw = font.m_92895_(text);
            // Positioned in scaled space, just below the marker's rod.
            int tx = Math.round(sx - tw / 2f), ty = Math.round(sy + half + 6);
            g.m_280509_(tx - 2, ty - 1, tx + tw + 2, ty + 9, Gfx.withAlpha(0x000000, alpha * 130 / 255));
            g.m_280056_(font, text, tx, ty, Gfx.withAlpha(0xFFFFFF, alpha), false);
            g.m_280168_().m_85849_();
        }
    }
}
