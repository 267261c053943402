/*
 * Edits a trust list for either the player or their team: a tab pair, shown only with
 * CLAIM_SETTINGS permission, picks the target, and a name box with an add button sends
 * "trust.add". A scroll area lists the trusted players with remove buttons and the online
 * untrusted players with add buttons. build() copies both lists into fields and records each
 * section's y, which renderScrolled() uses to draw labels behind the buttons. Every request
 * carries the target from target(), and refresh() rebuilds from current state.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.network.RANetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Trust management: mine or team's. Scrolls, lists online players. */
public class TrustScreen extends BaseScreen {

    private static final int ROW = 20;
    /** Remembered across opens. */
    private static boolean teamTarget;

    /**
     * Typed name kept outside the box so rebuilds from the tabs or add buttons don't lose it; a
     * successful add clears it.
     */
    private String value = "";
    private int trustedTop;
    private int onlineTop;
    private int helpY;
    private final List<ClientState.PlayerRef> trusted = new ArrayList<>();
    private final List<String> online = new ArrayList<>();

    public TrustScreen(Screen parent) {
        super(parent, Icon.KEY, Component.m_237115_("raffmansmap.trust.title"), 300, 270);
        growHeight = 1.4f;
    }

    private boolean canTeam() {
        return ClientState.team != null && ClientState.team.can(TeamPerm.CLAIM_SETTINGS);
    }

    /**
     * Gives "team" only while the team tab is chosen and the permission still holds, so a request
     * never targets the team without it at send time.
     */
    private String target() {
        return teamTarget && canTeam() ? "team" : "self";
    }

    /**
     * name and id are optional: adding sends only the name, removing sends both.
     */
    private void send(String action, String name, UUID id) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("target", target());
        if (name != null) t.m_128359_("name", name);
        if (id != null) t.m_128362_("id", id);
        RANetwork.action(action, t);
    }

    @Override
    protected void build() {
        if (!canTeam()) teamTarget = false;
        int x = left + 12;
        int w = pw - 30;
        int y = contentTop();

        if (canTeam()) {
            // Two tabs with a 4 px gap; with pw 300, w is 270 and each tab is (270 - 4) / 2 = 133
            // wide.
            int hw = (w - 4) / 2;
            m_142416_(new IconButton(x, y, hw, 18, Icon.PERSON, Component.m_237115_("raffmansmap.trust.mine"),
                    b -> { teamTarget = false; m_232761_(); }).selected(!teamTarget));
            m_142416_(new IconButton(x + hw + 4, y, hw, 18, Icon.TEAM, Component.m_237115_("raffmansmap.trust.team"),
                    b -> { teamTarget = true; m_232761_(); }).selected(teamTarget));
            y += 24;
        }

        EditBox name = new EditBox(f_96547_, x, y, w - 64, 18, Component.m_237115_("raffmansmap.team.player"));
        name.m_94199_(16);
        name.m_94144_(value);
        name.m_257771_(Component.m_237115_("raffmansmap.team.player"));
        name.m_94151_(s -> value = s);
        m_142416_(name);
        m_142416_(new IconButton(x + w - 60, y, 60, 18, Icon.PLUS, Component.m_237115_("raffmansmap.trust.add"),
                b -> {
                    // Blank input is ignored; otherwise the trimmed name is sent, the box cleared
                    // and the screen rebuilt.
                    if (value.isBlank()) return;
                    send("trust.add", value.trim(), null);
                    value = "";
                    m_232761_();
                }).color(0xFF5CCB78));
        y += 24;

        // data for this build
        trusted.clear();
        // The team's list is used only with the team tab chosen and a team present; otherwise the
        // player's own list is used.
        trusted.addAll(teamTarget && ClientState.team != null ? ClientState.team.trusted : ClientState.myTrusted);
        online.clear();
        // Without a connection the online list stays empty.
        if (f_96541_.m_91403_() != null) {
            for (PlayerInfo pi : f_96541_.m_91403_().m_105142_()) {
                String n = pi.m_105312_().getName();
                // Skips the player's own name, teammates, and anyone already trusted by id, so
                // only players who can be added get a row.
                if (n.equals(ClientState.myName()) || ClientState.isTeammate(pi.m_105312_().getId())) continue;
                boolean already = false;
                for (ClientState.PlayerRef r : trusted) if (r.id().equals(pi.m_105312_().getId())) already = true;
                if (!already) online.add(n);
            }
        }
        // Sorted ignoring case, so names that differ only in case sort next to each other.
        online.sort(String::compareToIgnoreCase);

        scrollArea(y, top + ph - 8);
        // The 14 px offset leaves room for the list heading drawn at trustedTop - 12.
        trustedTop = y + 14;
        int ry = trustedTop;
        for (ClientState.PlayerRef r : trusted) {
            addScroll(new IconButton(x + w - 20, ry, 20, 18, Icon.TRASH, Component.m_237119_(),
                            b -> send("trust.remove", r.name(), r.id()))
                    .danger().tip(Component.m_237115_("raffmansmap.trust.remove")));
            ry += 20;
        }
        // An empty list still reserves 12 px for its "none" line, and the online heading then sits
        // at onlineTop - 12.
        if (trusted.isEmpty()) ry += 12;
        onlineTop = ry + 18;

        ry = onlineTop;
        for (String n : online) {
            addScroll(new IconButton(x + w - 20, ry, 20, 18, Icon.PLUS, Component.m_237119_(),
                            b -> send("trust.add", n, null))
                    .color(0xFF5CCB78).tip(Component.m_237115_("raffmansmap.trust.add")));
            ry += 20;
        }
        helpY = ry + 6;
        // The scroll content ends 30 px past the last online row, and the help text starts 6 px
        // below that row.
        scrollContentEnd = ry + 30;
    }

    @Override
    protected void renderScrolled(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = left + 12;
        int w = pw - 30;
        label(g, Component.m_237115_(teamTarget ? "raffmansmap.trust.list_team" : "raffmansmap.trust.list_mine"), x, trustedTop - 12, 0xFFE8ECF2);
        int ry = trustedTop;
        if (trusted.isEmpty()) {
            label(g, Component.m_237115_("raffmansmap.trust.none"), x + 4, ry + 2, 0xFF9AA3B2);
        }
        for (int i = 0; i < trusted.size(); i++) {
            // Even rows get a faint tint that stops 22 px before the right edge, clear of the
            // button column.
            if (i % 2 == 0) g.m_280509_(x - 4, ry, x + w - 22, ry + ROW - 2, 0x14FFFFFF);
            Icon.KEY.draw(g, x, ry + 4, 10, 0xFFFFD54F, false);
            label(g, Component.m_237113_(trusted.get(i).name()), x + 16, ry + 5, 0xFFE8ECF2);
            ry += ROW;
        }
        label(g, Component.m_237115_("raffmansmap.trust.online"), x, onlineTop - 12, 0xFFE8ECF2);
        if (online.isEmpty()) {
            label(g, Component.m_237115_("raffmansmap.trust.no_online"), x + 4, onlineTop + 2, 0xFF9AA3B2);
        }
        ry = onlineTop;
        for (int i = 0; i < online.size(); i++) {
            if (i % 2 == 0) g.m_280509_(x - 4, ry, x + w - 22, ry + ROW - 2, 0x14FFFFFF);
            g.m_280509_(x + 2, ry + 7, x + 6, ry + 11, 0xFF5CCB78);
            label(g, Component.m_237113_(online.get(i)), x + 16, ry + 5, 0xFFE8ECF2);
            ry += ROW;
        }
        int hy = helpY;
        // The help text is wrapped to width w and drawn 10 px per line from helpY.
        for (FormattedCharSequence line : f_96547_.m_92923_(
                Component.m_237115_(teamTarget ? "raffmansmap.trust.help_team" : "raffmansmap.trust.help"), w)) {
            g.m_280649_(f_96547_, line, x, hy, 0xFF9AA3B2, false);
            hy += 10;
        }
    }

    /** Rebuilds the widgets and lists from the current state. */
    @Override
    public void refresh() {
        m_232761_();
    }
}
