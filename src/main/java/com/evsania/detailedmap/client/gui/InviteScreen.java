/*
 * Builds an invite form: a name field with a send button, and below it one button per other online
 * player, each of which invites that name. Every send posts a "team.invite" action carrying the
 * trimmed name and returns to the parent screen.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.network.RANetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Invite a player to the team: name entry plus a list of other online players (pick to invite). */
public class InviteScreen extends BaseScreen {
    private EditBox name;
    /**
     * Holds the typed name outside the EditBox, so a rebuild of the screen refills the field with
     * it.
     */
    private String value = "";

    public InviteScreen(Screen parent) { super(parent, Icon.MAIL, Component.m_237115_("raffmansmap.team.invite"), 260, 240); }

    @Override protected void build() {
        int x = left + 12, y = contentTop() + 4;
        name = new EditBox(this.f_96547_, x, y, pw - 24 - 64, 18, Component.m_237115_("raffmansmap.team.player"));
        // Caps names at 16 characters; the responder keeps value in step with every edit.
        name.m_94199_(16); name.m_94144_(value); name.m_94151_(s -> value = s);
        m_142416_(name);
        m_142416_(new IconButton(x + pw - 24 - 60, y, 60, 18, Icon.MAIL, Component.m_237115_("raffmansmap.team.send"),
                b -> send(value)).color(0xFF5CCB78));

        // Currently-online players (client tab-list), excluding self and existing teammates.
        List<String> candidates = new ArrayList<>();
        // Without a connection the list stays empty and only the name field is offered.
        if (this.f_96541_.m_91403_() != null) {
            for (PlayerInfo pi : this.f_96541_.m_91403_().m_105142_()) {
                String n = pi.m_105312_().getName();
                if (!n.equals(ClientState.myName()) && !ClientState.isTeammate(pi.m_105312_().getId())) candidates.add(n);
            }
        }
        candidates.sort(String::compareToIgnoreCase);
        // Two columns: with pw 260, each button is (260 - 28) / 2 = 116 px wide with a 4 px gap,
        // and rows are 21 px apart.
        int ry = y + 28, col = 0, bw = (pw - 24 - 4) / 2;
        for (String n : candidates) {
            // Players whose row would start more than 26 px above the panel bottom's limit are
            // left off rather than drawn outside.
            if (ry > top + ph - 26) break;
            m_142416_(new IconButton(x + col * (bw + 4), ry, bw, 18, Icon.PERSON, Component.m_237113_(n), b -> send(n)));
            if (++col == 2) { col = 0; ry += 21; }
        }
    }

    private void send(String player) {
        // Blank input sends nothing and keeps the screen open.
        if (player == null || player.isBlank()) return;
        CompoundTag t = new CompoundTag();
        t.m_128359_("player", player.trim());
        RANetwork.action("team.invite", t);
        this.f_96541_.m_91152_(parent);
    }

    @Override protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The heading sits in the gap between the name row and the first player row.
        label(g, Component.m_237115_("raffmansmap.team.online"), left + 12, contentTop() + 26 - 4, 0xFF9AA3B2);
    }

    @Override public void refresh() { }
}
