package com.evsania.detailedmap.client;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.gui.Icon;
import com.evsania.detailedmap.data.Waypoint;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Rückweg-Anzeige zum letzten Todesort, gebunden an dessen Wegpunkt. */
public final class DeathReturn {
    private DeathReturn() {}

    /**
     * 20 × 60,000 ms = 1,200,000 ms, which is 20 minutes after set(), whether or not the player
     * arrived.
     */
    private static final long TIMEOUT_MS = 20 * 60_000; // spätestens dann endgültig weg
    /**
     * The radius is compared squared, so 3 blocks means a squared distance under 9.
     */
    private static final double ARRIVED = 3.0;          // Radius, in dem das Ziel als erreicht gilt

    @Nullable private static UUID waypoint;
    private static String dim = "";
    private static int x, y, z;
    private static long since;

    /** Startet die Anzeige zum Wegpunkt [w]; eine vorherige endet. */
    public static void set(Waypoint w) {
        waypoint = w.id;
        dim = w.dim;
        x = w.x; y = w.y; z = w.z;
        since = System.currentTimeMillis();
    }

    /**
     * Only waypoint is reset. dim, the coordinates and since stay, but nothing reads them while
     * waypoint is null.
     */
    public static void clear() { waypoint = null; }

    public static boolean active() { return waypoint != null; }

    /** Bei jedem Client-Tick: endet nach Zeitablauf, wenn der Wegpunkt nicht mehr existiert,
     * oder wenn der Spieler den Ort erreicht hat. */
    public static void tick(Minecraft mc) {
        if (waypoint == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (System.currentTimeMillis() - since > TIMEOUT_MS) { clear(); return; }
        boolean exists = false;
        for (Waypoint w : ClientWaypoints.list()) if (w.id.equals(waypoint)) { exists = true; break; }
        if (!exists) { clear(); return; }
        // While dead, the timeout and missing-waypoint checks still run, but arrival is not
        // tested.
        if (mc.f_91074_.m_21224_()) return; // noch im Tod-Bildschirm
        // Ankunft am Ziel-Block.
        if (mc.f_91073_.m_46472_().m_135782_().toString().equals(dim)
                && mc.f_91074_.m_20275_(x + 0.5, y + 0.5, z + 0.5) < ARRIVED * ARRIVED) clear();
    }

    /** Der HUD-Streifen über der Hotbar: Entfernung, Höhenunterschied und Richtungspfeil zum
     * Todesort (Pfeil nur in derselben Dimension); nur lebend und ohne offenen Bildschirm. */
    public static void render(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (waypoint == null || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        if (!RAConfig.CLIENT.deathReturn.get() || mc.f_91074_.m_21224_() || mc.f_91080_ != null) return;
        Font font = mc.f_91062_;

        // The full "namespace:path" string is compared against the dim copied from the waypoint in
        // set().
        boolean here = mc.f_91073_.m_46472_().m_135782_().toString().equals(dim);
        float rel = 0f;
        String text;
        if (here) {
            double dx = x + 0.5 - mc.f_91074_.m_20185_();
            double dz = z + 0.5 - mc.f_91074_.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz + Math.pow(y + 0.5 - mc.f_91074_.m_20186_(), 2));
            // 1234 m shows as "1.2 km". Below 1000 the value is rounded, so 999.6 shows "1000 m".
            // String.format uses the default locale, so the decimal mark may be a comma.
            String d = dist >= 1000 ? String.format("%.1f km", dist / 1000) : Math.round(dist) + " m";
            int dyBlocks = y - mc.f_91074_.m_146904_();
            // Height differences under 4 blocks are hidden. A target 7 blocks higher shows "▲7".
            String vert = Math.abs(dyBlocks) >= 4
                    ? (dyBlocks > 0 ? "  ▲" : "  ▼") + Math.abs(dyBlocks) : "";
            text = Component.m_237110_("raffmansmap.death.return", d).getString() + vert;
            // yaw 0 = Süd (+z): Zielwinkel minus Blickrichtung ergibt den Pfeil.
            float target = (float) Math.toDegrees(Math.atan2(-dx, dz));
            rel = Mth.m_14177_(target - mc.f_91074_.m_146908_());
        } else {
            text = Component.m_237110_("raffmansmap.death.return_other", dimName(dim)).getString();
        }

        int tw = font.m_92895_(text);
        // 19 px go to the skull and gap before the text. Same-dimension boxes get 16 px more on
        // the right for the arrow: 42 instead of 26.
        int w = tw + (here ? 42 : 26);
        int h = 16;
        int px = sw / 2 - w / 2;
        int py = sh - 76; // über Tippzeile und Hotbar
        // Einblenden über 600 ms.
        float fade = Math.min(1f, (System.currentTimeMillis() - since) / 600f);
        // The background alpha reaches 200 of 255 after 600 ms. At 300 ms it is 100.
        int a = Math.round(fade * 200);
        // Two overlapping rectangles, each one pixel shorter along one axis, give a box with the
        // corner pixels left out.
        g.m_280509_(px + 1, py, px + w - 1, py + h, a << 24 | 0x101318);
        g.m_280509_(px, py + 1, px + w, py + h - 1, a << 24 | 0x101318);
        g.m_280509_(px + 1, py, px + w - 1, py + 1, Gfx.withAlpha(0xB0BEC5, Math.round(fade * 120)));
        Icon.SKULL.draw(g, px + 5, py + 3, 10, Gfx.withAlpha(0xE0E4EA, Math.round(fade * 255)));
        g.m_280056_(font, text, px + 19, py + 4,
                Gfx.withAlpha(0xFFFFFF, Math.max(5, Math.round(fade * 255))), false);
        if (here) Gfx.arrow(g, px + w - 11, py + h / 2f, 5, rel, Gfx.withAlpha(0xFFD54F, Math.round(fade * 255)));
    }

    private static String dimName(String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> Component.m_237115_("raffmansmap.layer.surface").getString();
            case "minecraft:the_nether" -> Component.m_237115_("raffmansmap.layer.nether").getString();
            case "minecraft:the_end" -> Component.m_237115_("raffmansmap.layer.end").getString();
            // For "mod:dim" only the part after the colon is kept. Without a colon indexOf is -1,
            // so the whole string is shown.
            default -> dim.substring(dim.indexOf(':') + 1); // Mod-Dimensionen
        };
    }
}
