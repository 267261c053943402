/*
 * Edits one waypoint through text fields, an icon grid, a colour palette and a share toggle, then
 * either sends it to the server as a team waypoint or stores it locally. Typed text is kept in the
 * string fields and parsed only on save. Icon, colour and share changes write straight into the
 * waypoint object. The share state captured at construction decides which copy save and delete
 * must remove, so a waypoint moving between local and shared does not end up in both places.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.data.WaypointIcon;
import com.evsania.detailedmap.network.RANetwork;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Create / edit a waypoint: name, coordinates, category icon, colour, and whether to share with the team. */
public class WaypointEditScreen extends BaseScreen {

    private final Waypoint wp;
    private final boolean isNew;
    /**
     * Share state before any editing. The toggle changes wp.shared directly, so this is the only
     * record of where the waypoint currently lives.
     */
    private final boolean wasShared;

    private int paletteY;

    /**
     * Raw field text, kept across rebuilds so typed values survive until save parses them.
     */
    private String nameV;
    private String xV, yV, zV;

    public WaypointEditScreen(@Nullable Screen parent, Waypoint wp, boolean isNew) {
        super(parent, Icon.WAYPOINT, Component.m_237115_(isNew ? "raffmansmap.wp.new" : "raffmansmap.wp.edit"),
                300, 248);
        this.wp = wp;
        this.isNew = isNew;
        this.wasShared = wp.shared;
        this.nameV = wp.name;
        this.xV = String.valueOf(wp.x);
        this.yV = String.valueOf(wp.y);
        this.zV = String.valueOf(wp.z);
    }

    /** Sharing with the team is allowed only if you are in a team and may place team waypoints. */
    private boolean canShare() { return ClientState.team != null && ClientState.team.can(TeamPerm.WAYPOINTS); }

    @Override
    protected void build() {
        int x = left + 12;
        int y = contentTop() + 12;
        int w = pw - 24;

        var name = new EditBox(f_96547_, x, y, w, 18, Component.m_237115_("raffmansmap.wp.name"));
        name.m_94199_(32);
        name.m_94144_(nameV);
        name.m_94151_(s -> nameV = s);
        m_142416_(name);
        m_264313_(name);
        y += 34;

        // Three equal boxes with 4-pixel gaps: at the default width 300 the content is 276 wide,
        // so each box is (276 - 8) / 3 = 89.
        int cw = (w - 8) / 3;
        EditBox ex = coord(x, y, cw, xV);     ex.m_94151_(s -> xV = s);
        EditBox ey = coord(x + cw + 4, y, cw, yV); ey.m_94151_(s -> yV = s);
        EditBox ez = coord(x + 2 * (cw + 4), y, cw, zV); ez.m_94151_(s -> zV = s);
        y += 42;

        // icon grid
        int perRow = Math.max(1, (w + 2) / 22);
        // The grid uses 22-pixel cells, 12 per row at width 276 since (276 + 2) / 22 = 12. The +2
        // lets the last 20-pixel button fit without its trailing gap.
        WaypointIcon[] icons = WaypointIcon.values();
        for (int i = 0; i < icons.length; i++) {
            WaypointIcon ic = icons[i];
            final int ix = x + (i % perRow) * 22;
            final int iy = y + (i / perRow) * 22;
            m_142416_(new IconButton(ix, iy, 20, 20, Icon.of(ic), Component.m_237119_(), b -> {
                        // changing the category also resets the colour, unless the user picked a custom one
                        boolean defaultColor = wp.color == (wp.icon.defaultColor | 0xFF000000);
                        // defaultColor was computed before this assignment, with the alpha byte
                        // forced to opaque, so only a colour equal to the old icon's default is
                        // replaced.
                        wp.icon = ic;
                        if (defaultColor) wp.color = ic.defaultColor | 0xFF000000;
                        m_232761_();
                    }).selected(wp.icon == ic).color(ic.defaultColor)
                    .tip(Component.m_237115_(ic.langKey())));
        }
        // A ceiling division gives the row count. For example, 13 icons at 12 per row take 2 rows,
        // which is 44 pixels plus a 4-pixel margin.
        y += ((icons.length + perRow - 1) / perRow) * 22 + 4;

        paletteY = y;
        m_142416_(new ColorPalette(x, y, () -> wp.color, c -> wp.color = c));

        // Share toggle on the right
        int sx = x + 160;
        // The toggle is disabled without team waypoint permission, and save checks canShare again
        // regardless.
        m_142416_(new ToggleButton(sx, y + 6, x + w - sx, 18, Icon.SHARE,
                Component.m_237115_("raffmansmap.wp.share"),
                () -> wp.shared, v -> wp.shared = v)
                .enabled(canShare()));

        int by = top + ph - 28;
        if (!isNew) {
            m_142416_(new IconButton(x, by, 80, 20, Icon.TRASH,
                    Component.m_237115_("raffmansmap.gui.delete"), b -> {
                // Uses the share state from before editing, so flipping the toggle and then
                // deleting still removes the copy that really exists.
                remove(wasShared);
                f_96541_.m_91152_(parent);
            }).danger());
        }
        m_142416_(new IconButton(left + pw - 12 - 100, by, 100, 20,
                Icon.CHECK, Component.m_237115_("raffmansmap.gui.save"), b -> save())
                .color(0xFF5CCB78));
    }

    private EditBox coord(int x, int y, int w, String v) {
        EditBox e = new EditBox(f_96547_, x, y, w, 18, Component.m_237119_());
        e.m_94199_(9);
        e.m_94144_(v);
        // Allows only an optional minus and up to 8 digits, so every complete value fits in an
        // int. Partial input such as "" or "-" is accepted while typing.
        e.m_94153_(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d{0,8}"));
        m_142416_(e);
        return e;
    }

    private static int parse(String s, int def) {
        // Empty or lone "-" input fails to parse and keeps the previous coordinate.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private void remove(boolean shared) {
        if (shared) {
            var t = new CompoundTag();
            t.m_128362_("id", wp.id);
            RANetwork.action("wp.remove", t);
        } else {
            ClientWaypoints.remove(wp.id);
        }
    }

    private void save() {
        wp.name = nameV.isBlank() ? "Waypoint" : nameV.trim();
        wp.x = parse(xV, wp.x);
        wp.y = parse(yV, wp.y);
        wp.z = parse(zV, wp.z);
        if (wp.creator == null || wp.creator.isEmpty()) wp.creator = ClientState.myName();

        // A waypoint marked shared without current permission falls through to the local branch
        // and is stored unshared.
        if (wp.shared && canShare()) {
            // shared waypoints live on the server; remove our local copy if this is a fresh send
            if (!isNew && !wasShared) ClientWaypoints.remove(wp.id);
            var t = new CompoundTag();
            t.m_128365_("wp", wp.save());
            RANetwork.action("wp.save", t);
        } else {
            wp.shared = false;
            // A previously shared waypoint turned local is removed from the server before the
            // local copy is stored.
            if (!isNew && wasShared) remove(true);
            ClientWaypoints.put(wp);
        }
        f_96541_.m_91152_(parent);
    }

    @Override public void refresh() {}

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float pt) {
        int x = left + 12;
        int y = contentTop();
        label(g, Component.m_237115_("raffmansmap.wp.name"), x, y + 1, 0xFF9AA3B2);
        label(g, Component.m_237113_("X / Y / Z"), x, y + 35, 0xFF9AA3B2);
        Component cat = Component.m_237115_("raffmansmap.wp.category");
        label(g, cat, x, y + 65, 0xFF9AA3B2);
        label(g, Component.m_237113_(": ").m_7220_(Component.m_237115_(wp.icon.langKey())),
                x + f_96547_.m_92852_(cat), y + 65, 0xFFE8ECF2);
        // live preview of the icon and the colour chip
        Icon.of(wp.icon).draw(g, left + pw - 30, y + 62, 14, wp.color | 0xFF000000);
        // Drawn only once build has set paletteY. The colour is forced opaque so a stored colour
        // without alpha still shows.
        if (paletteY > 0) g.m_280509_(x + 138, paletteY + 8, x + 152, paletteY + 22, wp.color | 0xFF000000);
    }
}
