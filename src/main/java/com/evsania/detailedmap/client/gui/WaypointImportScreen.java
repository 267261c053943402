/*
 * Lists the waypoint sources found by the importer, one row each with an import button, and shows
 * the result of the last import at the bottom. The source list is fetched on the first build and
 * kept across rebuilds. Only the rescan button fetches it again and clears the status. build adds
 * the buttons and renderScrolled draws the row text, both from the same start offset and row
 * height so they line up.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.client.compat.WaypointImporter;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Imports waypoints from other mods into the map. Lists the Xaero waypoint sources found by
 * {@link WaypointImporter}.
 */
public class WaypointImportScreen extends BaseScreen {

    private static final int ROW = 26;

    private List<WaypointImporter.Source> sources;
    private Component status = Component.m_237119_();
    private int statusColor = 0xFF9AA3B2;

    public WaypointImportScreen(Screen parent) {
        super(parent, Icon.DOWNLOAD, Component.m_237115_("raffmansmap.import.title"), 360, 280);
        growHeight = 1.4f;
    }

    @Override
    protected void build() {
        if (sources == null) sources = WaypointImporter.findXaero();

        int x = left + 12;
        int w = pw - 30;
        // The scroll area starts one row below the content top, leaving the two header lines from
        // renderContent fixed above it.
        scrollArea(contentTop() + ROW, top + ph - 30);
        int y = contentTop() + 2 + ROW;

        for (WaypointImporter.Source s : sources) {
            addScroll(new IconButton(x + w - 96, y + 3, 96, 20, Icon.DOWNLOAD,
                    Component.m_237115_("raffmansmap.import.do"), b -> {
                        // n is the count of waypoints added. Zero selects the "nothing new"
                        // message in grey instead of green.
                        int n = WaypointImporter.importSource(s);
                        status = n > 0
                                ? Component.m_237110_("raffmansmap.import.done", n, s.label())
                                : Component.m_237110_("raffmansmap.import.nothing_new", s.label());
                        statusColor = n > 0 ? 0xFF5CCB78 : 0xFF9AA3B2;
                    })
                    .color(s.matchesCurrent ? 0xFF5CCB78 : 0xFFFFFFFF));
            y += ROW;
        }
        // Records the y just past the last row as the end of the scrollable content.
        scrollContentEnd = y;

        m_142416_(new IconButton(left + 12, top + ph - 26, 120, 20,
                Icon.CHECK, Component.m_237115_("raffmansmap.import.rescan"), b -> {
            sources = WaypointImporter.findXaero();
            status = Component.m_237119_();
            m_232761_();
        }));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float pt) {
        int x = left + 12;
        int y = contentTop();
        label(g, Component.m_237115_("raffmansmap.import.xaero_head"), x, y + 2, 0xFFE8ECF2);
        label(g, Component.m_237115_("raffmansmap.import.xaero_sub"), x, y + 13, 0xFF9AA3B2);

        // The hint appears only after a scan returned an empty list, not while sources is still
        // null.
        if (sources != null && sources.isEmpty()) {
            label(g, Component.m_237115_("raffmansmap.import.none"), x, y + 34, 0xFFF2B33D);
            label(g, Component.m_237115_("raffmansmap.import.none2"), x, y + 46, 0xFF9AA3B2);
        }

        if (!status.getString().isEmpty()) {
            int sw = f_96547_.m_92852_(status);
            int maxW = pw - 150;
            Component s = status;
            // The status starts at left + 140 and is clipped to pw - 150, which is 210 pixels at
            // the default width of 360. Six pixels are held back for the "..".
            if (sw > maxW) s = Component.m_237113_(f_96547_.m_92834_(status.getString(), maxW - 6) + "..");
            label(g, s, left + 140, top + ph - 20, statusColor);
        }
    }

    @Override
    protected void renderScrolled(GuiGraphics g, int mx, int my, float pt) {
        if (sources == null) return;
        int x = left + 12;
        int w = pw - 30;
        int y = contentTop() + 2 + ROW;

        for (int i = 0; i < sources.size(); i++) {
            WaypointImporter.Source s = sources.get(i);
            // Every other row gets a faint translucent band.
            if (i % 2 == 0) g.m_280509_(x - 4, y, x + w + 2, y + ROW - 1, 0x14FFFFFF);

            Icon.GLOBE.draw(g, x, y + 5, 14, s.matchesCurrent ? 0xFF5CCB78 : 0xFF90A4AE);
            String name = s.label();
            int maxW = w - 120;
            // Names are cut to w - 120 so they stay clear of the 96-pixel button. At width 360
            // that is 330 - 120 = 210 pixels.
            if (f_96547_.m_92895_(name) > maxW) name = f_96547_.m_92834_(name, maxW - 8) + "..";
            g.m_280056_(f_96547_, name, x + 20, y + 4, 0xFFE8ECF2, false);

            Component sub = s.matchesCurrent
                    ? Component.m_237110_("raffmansmap.import.count_here", s.waypoints.size())
                    : Component.m_237110_("raffmansmap.import.count", s.waypoints.size());
            g.m_280614_(f_96547_, sub, x + 20, y + 14, s.matchesCurrent ? 0xFF5CCB78 : 0xFF9AA3B2, false);

            y += ROW;
        }
    }
}
