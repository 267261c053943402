/*
 * Shows a permission grid for the player's team, with one row per TeamPerm and one column per rank
 * in COLS, filled from ClientState.team. build and renderContent use the same layout (nameW, colW,
 * and rows starting at contentTop() + 22 spaced 21 apart), so the labels drawn in renderContent
 * line up with the buttons created in build. Each cell is an IconButton whose click sends a
 * "team.perm" action through RANetwork with the rank, the permission and the inverted current
 * value. Buttons are enabled only when myRank is LEADER. With no team, build adds nothing and
 * renderContent shows only a "none" label.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.network.RANetwork;

import java.util.EnumSet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Rank/permission matrix; only a leader can toggle. */
public class RanksScreen extends BaseScreen {

    /**
     * LEADER has no column, so its permissions can't be toggled here; the array order sets the
     * left-to-right column order in both passes.
     */
    private static final Rank[] COLS = {Rank.OFFICER, Rank.MEMBER, Rank.RECRUIT};
    /**
     * Width kept on the left for the permission icon and label; both passes use it to offset the
     * first column.
     */
    private int nameW = 150;

    public RanksScreen(Screen parent) {
        super(parent, Icon.KEY, Component.m_237115_("raffmansmap.team.ranks"), 360, 270);
    }

    @Override
    protected void build() {
        ClientState.TeamView t = ClientState.team;
        if (t == null) return;
        boolean leader = t.myRank == Rank.LEADER;
        int x0 = left + 12 + nameW;
        // For example, with pw at 360: (360 - 24 - 150) / 3 = 62, so each 22-wide button is
        // centred at x0 + c * 62 + 20.
        int colW = (pw - 24 - nameW) / COLS.length;
        // header column icons are drawn in renderContent; buttons start below
        int y = contentTop() + 22;
        for (TeamPerm p : TeamPerm.values()) {
            for (int c = 0; c < COLS.length; c++) {
                Rank r = COLS[c];
                EnumSet<TeamPerm> set = t.perms.get(r);
                // A rank missing from the perms map is shown as not granted, not as an error.
                boolean on = set != null && set.contains(p);
                m_142416_(new IconButton(x0 + c * colW + (colW - 22) / 2, y, 22, 17,
                        on ? Icon.CHECK : Icon.CLOSE, Component.m_237119_(), b -> {
                    CompoundTag tag = new CompoundTag();
                    tag.m_128359_("rank", r.name());
                    tag.m_128359_("perm", p.name());
                    // Sends the opposite of the state captured when this button was built; the
                    // button itself is not changed here, so the new state shows only once build
                    // runs again with updated team data.
                    tag.m_128379_("value", !on);
                    RANetwork.action("team.perm", tag);
                }).color(on ? 0xFF5CCB78 : 0xFF6B7385).enabled(leader));
            }
            // This 21-pixel row step must match the ry step in renderContent, or the labels drift
            // away from their buttons.
            y += 21;
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ClientState.TeamView t = ClientState.team;
        int x = left + 12;
        int y = contentTop() + 4;
        if (t == null) {
            label(g, Component.m_237115_("raffmansmap.team.none"), x, y, 0xFF9AA3B2);
            return;
        }
        int x0 = x + nameW;
        int colW = (pw - 24 - nameW) / COLS.length;
        for (int c = 0; c < COLS.length; c++) {
            Component rn = Component.m_237115_(COLS[c].langKey());
            int cx = x0 + c * colW + colW / 2;
            // Puts the rank icon 14 pixels left of the centred rank name, so the pair sits roughly
            // over the column centre.
            Icon.of(COLS[c]).draw(g, cx - f_96547_.m_92852_(rn) / 2 - 14, y - 2, 12, 0xFFCFD8DC);
            g.m_280614_(f_96547_, rn, cx - f_96547_.m_92852_(rn) / 2, y, 0xFFE8ECF2, false);
        }
        // Same starting y as the button rows in build.
        int ry = contentTop() + 22;
        for (TeamPerm p : TeamPerm.values()) {
            Icon.of(p).draw(g, x, ry + 1, 14, 0xFF5B9DFF);
            label(g, Component.m_237115_(p.langKey()), x + 20, ry + 5, 0xFFE8ECF2);
            ry += 21;
        }
        if (t.myRank != Rank.LEADER) {
            label(g, Component.m_237115_("raffmansmap.ranks.leader_only"), x, top + ph - 14, 0xFF9AA3B2);
        }
    }
}
