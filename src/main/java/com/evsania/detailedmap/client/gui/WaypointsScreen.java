/*
 * Shows every waypoint the client knows as a fixed-height row, sorted by distance to the player,
 * with buttons to hide it in the world, edit a copy or delete it. build creates the buttons for
 * the visible rows. renderContent draws their text with the same scroll offset and row count so
 * both stay aligned. Mouse scrolling moves the offset one row at a time and rebuilds the buttons.
 * New waypoints start at the player's block position and go to the edit screen.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.data.WaypointIcon;
import com.evsania.detailedmap.network.RANetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Manage waypoints — listed by distance; add, edit, remove, import and toggle their visibility in the world. */
public class WaypointsScreen extends BaseScreen {

    private static final int ROW = 22;
    private final List<Waypoint> rows = new ArrayList<>();
    /**
     * listScroll is the index of the first shown row, and rowsVisible is how many rows fit above
     * the bottom buttons.
     */
    private int listScroll, rowsVisible;

    public WaypointsScreen(Screen parent) {
        super(parent, Icon.WAYPOINT, Component.m_237115_("raffmansmap.hub.waypoints"), 380, 260);
        growHeight = 1.6f;
    }

    private double dist(Waypoint w) {
        // Without a player every distance is 0, and the stable sort keeps the store's order.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return 0;
        // Measures to the centre of the block in x and z, whatever the waypoint's dimension.
        return Math.sqrt(f_96541_.f_91074_.m_20275_(w.x + 0.5, w.y, w.z + 0.5));
    }

    @Override
    protected void build() {
        rows.clear();
        rows.addAll(ClientWaypoints.all());
        rows.sort(Comparator.comparingDouble(this::dist));

        int y0 = contentTop() + 2;
        int bottom = top + ph - 30;
        rowsVisible = Math.max(1, (bottom - y0) / ROW);
        // Clamps the offset: for example, 10 rows with 8 visible allow 0 to 2. With fewer rows
        // than fit, the negative upper bound is lifted to 0.
        listScroll = Math.max(0, Math.min(listScroll, rows.size() - rowsVisible));

        boolean canTeam = ClientState.team != null && ClientState.team.can(TeamPerm.WAYPOINTS);
        for (int i = 0; i < rowsVisible && (i + listScroll) < rows.size(); i++) {
            Waypoint w = rows.get(i + listScroll);
            int ry = y0 + i * ROW;
            // External waypoints are never editable, and shared ones need team waypoint
            // permission. The eye toggle is enabled for every row.
            boolean editable = !w.external && (!w.shared || canTeam);
            boolean hidden = ClientWaypoints.hiddenInWorld(w.id);

            m_142416_(new IconButton(left + pw - 80, ry + 1, 20, 18, Icon.EYE,
                    Component.m_237119_(), b -> { ClientWaypoints.toggleHiddenInWorld(w.id); m_232761_(); })
                    .color(hidden ? 0xFF5A6070 : 0xFFE8ECF2).selected(!hidden)
                    .tip(Component.m_237115_(hidden ? "raffmansmap.wp.world_hidden" : "raffmansmap.wp.world_shown")));

            m_142416_(new IconButton(left + pw - 32, ry + 1, 20, 18, Icon.TRASH,
                    Component.m_237119_(), b -> delete(w)).danger().enabled(editable)
                    .tip(Component.m_237115_("raffmansmap.gui.delete")));

            // Passes a copy, so leaving the edit screen without saving leaves the listed waypoint
            // unchanged.
            m_142416_(new IconButton(left + pw - 56, ry + 1, 20, 18, Icon.PENCIL,
                    Component.m_237119_(), b -> f_96541_.m_91152_(new WaypointEditScreen(this, w.copy(), false)))
                    .enabled(editable).tip(Component.m_237115_("raffmansmap.gui.edit")));
        }

        m_142416_(new IconButton(left + 12, top + ph - 26, 150, 20, Icon.PLUS,
                Component.m_237115_("raffmansmap.wp.add_here"), b -> {
            // Both player and level are needed for position and dimension, otherwise the click
            // does nothing.
            if (f_96541_.f_91074_ == null || f_96541_.f_91073_ == null) return;
            Waypoint w = new Waypoint();
            w.x = f_96541_.f_91074_.m_146903_();
            w.y = f_96541_.f_91074_.m_146904_();
            w.z = f_96541_.f_91074_.m_146907_();
            w.dim = f_96541_.f_91073_.m_46472_().m_135782_().toString();
            w.icon = WaypointIcon.GENERIC;
            w.color = WaypointIcon.GENERIC.defaultColor;
            w.name = Component.m_237115_("raffmansmap.wp.default_name").getString();
            w.creator = ClientState.myName();
            f_96541_.m_91152_(new WaypointEditScreen(this, w, true));
        }).color(0xFF5CCB78));

        // opens the waypoint import screen
        m_142416_(new IconButton(left + 168, top + ph - 26, Math.min(150, pw - 180), 20,
                Icon.DOWNLOAD, Component.m_237115_("raffmansmap.import.button"),
                b -> f_96541_.m_91152_(new WaypointImportScreen(this)))
                .tip(Component.m_237115_("raffmansmap.import.open_tip")));
    }

    private void delete(Waypoint w) {
        // A shared waypoint is only requested for removal from the server, with no rebuild here. A
        // local one is removed and the list rebuilt at once.
        if (w.shared) {
            var t = new CompoundTag();
            t.m_128362_("id", w.id);
            RANetwork.action("wp.remove", t);
        } else {
            ClientWaypoints.remove(w.id);
            m_232761_();
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float pt) {
        int x = left + 12;
        int y0 = contentTop() + 2;
        if (rows.isEmpty()) label(g, Component.m_237115_("raffmansmap.wp.none"), x, y0 + 6, 0xFF9AA3B2);
        String here = f_96541_.f_91073_ == null ? "" : f_96541_.f_91073_.m_46472_().m_135782_().toString();
        for (int i = 0; i < rowsVisible && (i + listScroll) < rows.size(); i++) {
            Waypoint w = rows.get(i + listScroll);
            int ry = y0 + i * ROW;
            if (i % 2 == 0) g.m_280509_(x - 4, ry, left + pw - 8, ry + ROW - 1, 0x14FFFFFF);
            Icon.of(w.icon).draw(g, x, ry + 3, 14, w.color | 0xFF000000);
            label(g, Component.m_237113_(w.name), x + 20, ry + 3, 0xFFE8ECF2);
            String sub = w.x + " " + w.y + " " + w.z;
            // Distance shows only for the player's current dimension. Other waypoints show their
            // dimension id without the "minecraft:" prefix.
            if (w.dim.equals(here)) sub += "  ·  " + (int) dist(w) + "m";
            else sub += "  ·  " + w.dim.replace("minecraft:", "");
            g.m_280056_(f_96547_, sub, x + 20, ry + 12, 0xFF9AA3B2, false);
            // shared / external badges
            if (w.shared) Icon.SHARE.draw(g, left + pw - 100, ry + 4, 12, 0xFF90CAF9);
            else if (w.external) Icon.WAYSTONE.draw(g, left + pw - 100, ry + 4, 12, 0xFFB39DDB);
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (rows.size() > rowsVisible) {
            // Each wheel event moves exactly one row whatever its size, and a positive delta moves
            // toward the top.
            listScroll = Math.max(0, Math.min(rows.size() - rowsVisible, listScroll - (int) Math.signum(delta)));
            m_232761_();
            return true;
        }
        // When all rows fit, scrolling is left to the base screen.
        return super.m_6050_(mx, my, delta);
    }
}
