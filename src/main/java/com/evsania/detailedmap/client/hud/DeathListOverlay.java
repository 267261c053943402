package com.evsania.detailedmap.client.hud;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.gui.DeathListPlaceScreen;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.gui.Icon;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The Top Death-List leaderboard overlay: a translucent rounded panel anchored to a
 * configurable screen corner, listing the top-deaths board and your own rank below it.
 *
 * <p>Drawn only when the {@code deathList} toggle is on and {@link ClientState#deathKnown}
 * is set, and hidden while the {@link DeathListPlaceScreen} is open.</p>
 */
public final class DeathListOverlay {

    public static final int MARGIN = 6;
    /** Strip of the panel that must stay on screen so it can still be grabbed. */
    public static final int VISIBLE = 16;
    private static final int PAD = 5;
    private static final int HEADER = 15; // title row + separator line
    private static final int ROW = 11;

    /** Width floor for an empty panel / your bare row (name area keeps a minimum). */
    private static final int MIN_WIDTH = 96;
    /** Cap on a name before it is ellipsized. */
    private static final int NAME_MAX = 96;

    /** Place-number colours for 1st, 2nd and 3rd; later places reuse the last one. */
    private static final int[] PLACE_COLORS = {-10929, -3155748, -2643858};

    private DeathListOverlay() {}

    /** Reset the death-list anchor + offset to the defaults (config BUTTON action). */
    public static void resetPosition() {
        RAConfig.Client c = RAConfig.CLIENT;
        c.deathListCorner.set(1); // top-left
        c.deathListOffsetX.set(0);
        c.deathListOffsetY.set(0);
        c.deathListCorner.save();
        c.deathListOffsetX.save();
        c.deathListOffsetY.save();
    }

    /** {width, height} of the panel for the current live top-deaths board. */
    public static int[] size() {
        Font font = Minecraft.m_91087_().f_91062_;
        List<ClientState.DeathEntry> top = ClientState.deathTop;

        // The +14 leaves room for the skull icon, since the title is drawn 13px in from the icon.
        int w = font.m_92852_(Component.m_237115_("raffmansmap.deathlist.title")) + 14;
        if (top.isEmpty()) w = Math.max(w, font.m_92852_(Component.m_237115_("raffmansmap.deathlist.empty")));
        for (int i = 0; i < top.size(); i++)
            w = Math.max(w, rowWidth(font, (i + 1) + ".", name(font, top.get(i).name()), top.get(i).deaths()));
        // Your own rank row counts toward the width even though it sits below the board.
        w = Math.max(w, rowWidth(font, rankText(), you(), ClientState.deathMine));
        // The MIN_WIDTH floor is applied after padding, so a narrow board still gets the full 96.
        w = Math.max(MIN_WIDTH, w + PAD * 2);

        // header + N rows + separator + your row, with breathing room top and bottom.
        int rows = Math.max(1, top.size());
        // Must match the spacing draw() steps through: header, rows, 1px gap plus separator and
        // PAD-1, then your row. With 3 entries: 15 + 33 + 5 + 11 + 5 - 2 = 67.
        int h = HEADER + rows * ROW + PAD + ROW + PAD - 2;
        return new int[] {w, h};
    }

    /** Clamped GUI-space top-left for the panel: anchored to the configured corner and offset. */
    public static int[] layout(int sw, int sh) {
        RAConfig.Client c = RAConfig.CLIENT;
        int[] s = size();
        int w = s[0], h = s[1];

        int corner = c.deathListCorner.get();
        // Corners: 0 top-right, 1 top-left, 2 bottom-right, 3 bottom-left.
        boolean leftSide = corner == 1 || corner == 3;
        boolean topSide = corner == 0 || corner == 1;

        // Offsets always push inward from the anchored corner, so on the right or bottom side they
        // are subtracted.
        int x = leftSide ? MARGIN + c.deathListOffsetX.get()
                : sw - w - MARGIN - c.deathListOffsetX.get();
        int y = topSide ? MARGIN + c.deathListOffsetY.get()
                : sh - h - MARGIN - c.deathListOffsetY.get();

        // With no offset set, move it off the minimap (plus its info strip) if the two
        // would overlap; a deliberately offset panel is left where the user put it.
        if (c.deathListOffsetX.get() == 0 && c.deathListOffsetY.get() == 0 && c.minimapEnabled.get()) {
            int[] m = MinimapOverlay.layout(sw, sh);
            // The minimap box is grown by 4px on every side before testing overlap.
            int f = 4;
            int mx0 = m[0] - f, my0 = m[1] - f;
            int mx1 = m[0] + m[2] + f, my1 = m[1] + m[3] + MinimapOverlay.infoHeight() + f;
            // Strict comparisons, so panels that only touch edges do not count as overlapping.
            if (x < mx1 && x + w > mx0 && y < my1 && y + h > my0) {
                // Top anchors move below the minimap and bottom anchors above it. The clamp below
                // can still pull it back.
                y = topSide ? my1 + 4 : my0 - 4 - h;
            }
        }

        // Let the margin go negative (down to a 16px grab strip) so any corner can be
        // dragged flush to, and off, any edge.
        x = Mth.m_14045_(x, -(w - VISIBLE), sw - VISIBLE);
        // Example: with h = 67 and VISIBLE = 16, y ranges from -51 to sh - 16.
        y = Mth.m_14045_(y, -(h - VISIBLE), sh - VISIBLE);
        return new int[] {x, y, w, h};
    }

    /** HUD pass: the panel, gated on play state, hidden GUI / debug screen, the placement screen, the toggle and a known board. */
    public static void render(GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;
        if (mc.f_91080_ instanceof DeathListPlaceScreen) return;
        if (!RAConfig.CLIENT.deathList.get()) return;
        if (!ClientState.deathKnown) return;

        int[] r = layout(sw, sh);
        draw(g, r[0], r[1], r[2], r[3]);
    }

    /** The panel itself: rounded chrome, header (skull + title), the board rows, and your rank pinned below. */
    public static void draw(GuiGraphics g, int x, int y, int w, int h) {
        Font font = Minecraft.m_91087_().f_91062_;

        // Translucent rounded chrome + brighter top edge.
        g.m_280509_(x + 1, y, x + w - 1, y + h, -1341123816);
        g.m_280509_(x, y + 1, x + w, y + h - 1, -1341123816);
        g.m_280509_(x + 1, y, x + w - 1, y + 1, Gfx.withAlpha(11583173, 110));

        // Header: a skull icon and the title.
        int ix = x + PAD;
        Icon.SKULL.draw(g, ix, y + 3, 9, -2038550);
        g.m_280614_(font, Component.m_237115_("raffmansmap.deathlist.title"), ix + 13, y + 4, -1512206, false);

        // Rows, numbered gold/silver/bronze by place.
        List<ClientState.DeathEntry> top = ClientState.deathTop;
        int ry = y + HEADER;
        if (top.isEmpty()) {
            g.m_280614_(font, Component.m_237115_("raffmansmap.deathlist.empty"), ix, ry, -6642766, false);
            ry += ROW;
        }
        for (int i = 0; i < top.size(); i++) {
            ClientState.DeathEntry e = top.get(i);
            // The highlight starts 2px above the text baseline row so the glyphs sit centred in
            // it.
            if (e.me()) g.m_280509_(x + 2, ry - 2, x + w - 2, ry + ROW - 2, Gfx.withAlpha(6004223, 50));
            // Places past 3rd reuse the last colour instead of indexing out of bounds.
            int pc = PLACE_COLORS[Math.min(i, PLACE_COLORS.length - 1)];
            row(g, font, x, w, ry, (i + 1) + ".", pc, name(font, e.name()), e.me() ? -10772993 : -1512206, e.deaths());
            ry += ROW;
        }

        // Separator, then your rank line (dimmer place so the board leads).
        ry += 1;
        g.m_280509_(ix, ry, x + w - PAD, ry + 1, Gfx.withAlpha(0xFFFFFF, 40));
        ry += PAD - 1;
        row(g, font, x, w, ry, rankText(), -6642766, you(), -10772993, ClientState.deathMine);
    }

    /** One left-anchored row: place number, name, then the death count right-aligned. */
    private static void row(GuiGraphics g, Font font, int x, int w, int y, String place, int placeColor,
            String name, int nameColor, int deaths) {
        int ix = x + PAD;
        g.m_280056_(font, place, ix, y, placeColor, false);
        int nameX = ix + placeWidth(font, place);
        g.m_280056_(font, name, nameX, y, nameColor, false);

        String count = String.valueOf(deaths);
        g.m_280056_(font, count, x + w - PAD - font.m_92895_(count), y, -1739917, false);
    }

    // ---- fitting helpers (keep size() and draw() consistent) ----

    /** Place column + name + gap + count: the width budget for one row. */
    private static int rowWidth(Font font, String place, String name, int deaths) {
        // The 8 is the minimum gap between name and count; draw() right-aligns the count, so any
        // extra width goes there.
        return placeWidth(font, place) + font.m_92895_(name) + 8 + font.m_92895_(String.valueOf(deaths));
    }

    /** Column width reserved for the place number so the names start aligned. */
    private static int placeWidth(Font font, String place) {
        // The place column is at least as wide as "3.", so names on the first three rows line up.
        // The +4 is the gap before the name.
        return Math.max(font.m_92895_("3."), font.m_92895_(place)) + 4;
    }

    /** The name, ellipsized once it would crowd the count column. */
    private static String name(Font font, String name) {
        if (font.m_92895_(name) <= NAME_MAX) return name;
        // The cut leaves room for the ellipsis, so the result stays within NAME_MAX.
        return font.m_92834_(name, NAME_MAX - font.m_92895_("\u2026")) + "\u2026";
    }

    /**
     * A rank of zero or below shows "#-".
     */
    private static String rankText() { return ClientState.deathRank > 0 ? "#" + ClientState.deathRank : "#-"; }

    private static String you() { return Component.m_237115_("raffmansmap.deathlist.you").getString(); }
}
