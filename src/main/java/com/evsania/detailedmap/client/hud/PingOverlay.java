/*
 * Draws the death-return marker, then for each ping whose dimension matches the current level,
 * places a marker at its projected block centre or pins it to an inset screen border with a turn
 * arrow. A name-and-distance label is drawn below each marker on a dark backing box. Nothing is
 * drawn without a player, a level or a camera position.
 */
package com.evsania.detailedmap.client.hud;

import com.evsania.detailedmap.client.DeathReturn;
import com.evsania.detailedmap.client.Pings;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.render.WorldProjection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Screen-space pass for the pings module: draws the death-return marker and a labelled,
 * distance-readout marker for every active ping in the player's dimension.
 */
public class PingOverlay {

    public void render(GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;

        // Death-return marker is drawn before the ping markers.
        DeathReturn.render(g, sw, sh);

        Vec3 eye = WorldProjection.camera();
        if (eye == null) return;
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        Font font = mc.f_91062_;

        for (Pings.Ping p : Pings.active()) {
            if (!p.dim.equals(dim)) continue;
            // The 0.5 offsets aim at the block's centre, not its corner.
            double dx = p.x + 0.5 - eye.f_82479_, dy = p.y + 0.5 - eye.f_82480_, dz = p.z + 0.5 - eye.f_82481_;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            float[] s = WorldProjection.project(p.x + 0.5, p.y + 0.5, p.z + 0.5, sw, sh);
            // A null projection or a point within 8 px of any edge counts as off-screen, so the
            // marker is never clipped at the border.
            boolean onScreen = s != null && s[0] >= 8 && s[1] >= 8 && s[0] <= sw - 8 && s[1] <= sh - 8;
            float x, y;
            if (onScreen) {
                x = s[0];
                y = s[1];
            } else {
                // Off-screen or behind: pin to the screen edge along the player->waypoint bearing,
                // with an arrow showing which way to turn.
                float bearing = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float rel = Mth.m_14177_(bearing - mc.f_91063_.m_109153_().m_90590_());
                double rad = Math.toRadians(rel);
                float mx = sw / 2f - 18, my = sh / 2f - 18;
                double ux = Math.sin(rad), uy = -Math.cos(rad);   // up-on-screen == forward
                // The vector is scaled until it first meets the inset border. For example, with
                // sw=320, sh=240 and rel=90, mx=142, my=102, ux=1 and uy≈0, so t=142 and the
                // marker lands at (302,120).
                double t = Math.min(mx / Math.max(1e-4, Math.abs(ux)), my / Math.max(1e-4, Math.abs(uy)));
                x = (float) (sw / 2f + ux * t);
                y = (float) (sh / 2f + uy * t);
                Gfx.arrow(g, x, y, 6f, rel, Gfx.withAlpha(p.color & 0xFFFFFF, 230));
            }

            Pings.drawMarker(g, x, y, p, 1.6f);

            // Distances of 1000 or more use kilometres with one decimal (1234 gives "1.2 km");
            // shorter ones are rounded metres.
            String text = p.name + " \u00b7 " + (dist >= 1000
                    ? String.format("%.1f km", dist / 1000.0) : Math.round(dist) + " m");
            int w = font.m_92895_(text);
            // Keeps the label within a 2 px margin of the screen edges even when the marker is
            // pinned at a border.
            int tx = Mth.m_14045_(Math.round(x - w / 2f), 2, sw - w - 2);
            int ty = Mth.m_14045_(Math.round(y + 12), 2, sh - 11);
            g.m_280509_(tx - 2, ty - 1, tx + w + 2, ty + 9, 0x90000000);
            g.m_280056_(font, text, tx, ty, 0xFF000000 | Gfx.withAlpha(p.color & 0xFFFFFF, 255), false);
        }
    }
}
