/*
 * Shows the player's team alliances as one paged list: incoming alliance requests first, then
 * current allies, then every other known team, each row with its own buttons. build() fills the
 * rows from ClientState.team and adds buttons only for the rows in the visible window.
 * renderContent() draws the swatch, name and tag for that same window. The mouse wheel shifts the
 * window by one row and rebuilds. Each button sends a named action with the target team's id
 * through RANetwork, and all of them are disabled without the ALLIANCES permission.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.network.RANetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Союзы команды: сначала входящие запросы (принять/отклонить), затем союзники
 * (разорвать союз), затем остальные команды с кнопкой заявки.
 */
public class AllianceScreen extends BaseScreen {
    /**
     * Row kinds only pick the buttons and tag; the list order comes from the order build() adds
     * rows, not from these values.
     */
    private static final int ALLY = 0, REQUEST = 1, OTHER = 2;
    private record Row(ClientState.TeamRef team, int kind) {}

    private final List<Row> rows = new ArrayList<>();
    /**
     * Index of the first shown row; it survives rebuilds and is re-clamped in build().
     */
    private int listScroll;
    private int rowsVisible;

    public AllianceScreen(Screen parent) {
        super(parent, Icon.HANDSHAKE, Component.m_237115_("raffmansmap.team.allies"), 340, 250);
    }

    /**
     * Wraps the team id under the key "team"; declining a request and breaking an alliance both
     * send "ally.remove".
     */
    private static void act(String action, UUID team) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("team", team);
        RANetwork.action(action, t);
    }

    @Override
    protected void build() {
        rows.clear();
        ClientState.TeamView t = ClientState.team;
        // Without a team the list stays empty and only the base panel buttons exist;
        // renderContent() shows the "no team" text instead.
        if (t == null) return;
        for (ClientState.TeamRef r : t.allyRequests) rows.add(new Row(r, REQUEST));
        for (ClientState.TeamRef r : t.allies) rows.add(new Row(r, ALLY));
        for (ClientState.TeamRef r : ClientState.allTeams) {
            if (r.id.equals(t.id) || t.isAlly(r.id)) continue;
            boolean req = false;
            // Teams that already sent a request are skipped here because they are listed as
            // REQUEST rows above.
            for (ClientState.TeamRef q : t.allyRequests) if (q.id.equals(r.id)) req = true;
            if (!req) rows.add(new Row(r, OTHER));
        }
        boolean can = t.can(TeamPerm.ALLIANCES);
        int y0 = contentTop() + 4;
        // Counts whole 22 px rows between y0 and 10 px above the panel bottom, e.g. ph 250: y0 =
        // top + 34, so (250 - 10 - 34) / 22 = 9 rows.
        rowsVisible = (top + ph - 10 - y0) / 22;
        // Clamps to 0..size-visible; max is applied last so a list shorter than the window gives
        // 0.
        listScroll = Math.max(0, Math.min(listScroll, rows.size() - rowsVisible));
        // Buttons exist only for the visible rows, so any listScroll change needs a full rebuild.
        for (int i = 0; i < rowsVisible && i + listScroll < rows.size(); i++) {
            Row r = rows.get(i + listScroll);
            int ry = y0 + i * 22;
            int bx = left + pw - 12;
            switch (r.kind) {
                case ALLY -> m_142416_(new IconButton(bx - 90, ry, 90, 18, Icon.CLOSE,
                        Component.m_237115_("raffmansmap.ally.break"), b -> act("ally.remove", r.team.id))
                        .danger().enabled(can));
                // Decline sits at the right edge and accept 24 px to its left.
                case REQUEST -> {
                    m_142416_(new IconButton(bx - 20, ry, 20, 18, Icon.CLOSE, Component.m_237119_(),
                            b -> act("ally.remove", r.team.id)).color(0xFFE5534B).enabled(can)
                            .tip(Component.m_237115_("raffmansmap.team.decline")));
                    m_142416_(new IconButton(bx - 44, ry, 20, 18, Icon.CHECK, Component.m_237119_(),
                            b -> act("ally.accept", r.team.id)).color(0xFF5CCB78).enabled(can)
                            .tip(Component.m_237115_("raffmansmap.team.accept")));
                }
                default -> m_142416_(new IconButton(bx - 90, ry, 90, 18, Icon.HANDSHAKE,
                        Component.m_237115_("raffmansmap.ally.request"), b -> act("ally.request", r.team.id))
                        .enabled(can));
            }
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = left + 12, y0 = contentTop() + 4;
        if (ClientState.team == null) {
            label(g, Component.m_237115_("raffmansmap.team.none"), x, y0 + 4, 0xFF9AA3B2);
            return;
        }
        // A team with no requests, no allies and no other teams gets this message.
        if (rows.isEmpty())
            label(g, Component.m_237115_("raffmansmap.ally.none"), x, y0 + 4, 0xFF9AA3B2);
        // Must use the same y0, 22 px step and listScroll as build() so labels line up with their
        // buttons.
        for (int i = 0; i < rowsVisible && i + listScroll < rows.size(); i++) {
            Row r = rows.get(i + listScroll);
            int ry = y0 + i * 22;
            // Forces full alpha so team colors stored without alpha still show.
            g.m_280509_(x, ry + 4, x + 10, ry + 14, r.team.color | 0xFF000000);
            label(g, Component.m_237113_(r.team.name), x + 16, ry + 5, 0xFFE8ECF2);
            // The tag starts 6 px after the drawn name's width.
            int tagX = x + 16 + f_96547_.m_92895_(r.team.name) + 6;
            if (r.kind == ALLY) Icon.HANDSHAKE.draw(g, tagX, ry + 2, 12, 0xFF4FC3F7);
            if (r.kind == REQUEST) label(g, Component.m_237115_("raffmansmap.ally.incoming"), tagX, ry + 5, 0xFFF2B33D);
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Only an overflowing list scrolls by rows; otherwise BaseScreen's pixel scrolling handles
        // the wheel.
        if (rows.size() > rowsVisible) {
            // signum makes each wheel event move exactly one row, wheel up toward the top; e.g. 12
            // rows with 9 visible allows 0..3.
            listScroll = Math.max(0, Math.min(rows.size() - rowsVisible, listScroll - (int) Math.signum(delta)));
            m_232761_();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }
}
