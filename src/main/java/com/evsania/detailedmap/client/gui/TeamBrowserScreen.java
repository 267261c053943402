/*
 * Client screen that lists teams in a searchable, scrolling left column and shows the selected
 * team's details and diplomacy buttons in a right column. build() filters ClientState.allTeams by
 * the search text against team name and leader, sorts the result by member count, picks a default
 * selection, and adds one list button per team plus the action buttons. renderScrolledOver draws
 * each row over those buttons using the same vertical steps, and renderContent draws the detail
 * panel. The search text and selected id are static, so they persist between instances of the
 * screen. Each action sends a tag holding the team UUID through RANetwork.action, and destructive
 * actions pass through a ConfirmScreen first.
 */
package com.evsania.detailedmap.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.TeamArtTextures;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.TeamStance;
import com.evsania.detailedmap.network.RANetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class TeamBrowserScreen extends BaseScreen {

    /**
     * Vertical step between list rows. build() and renderScrolledOver both start at contentTop() +
     * 22 and add ROW per team, so buttons and drawn rows line up only while both use this value.
     */
    private static final int ROW = 22;

    /**
     * Static, so the filter text outlives each build() pass and each new instance of the screen.
     */
    private static String search = "";
    /**
     * Kept as an id rather than a TeamRef, so the team is looked up in allTeams again on each use.
     * If the team is gone, selected() returns null and build() chooses a new default.
     */
    @Nullable
    private static UUID selectedId;

    /**
     * The filtered, sorted subset of allTeams that build() refills. renderScrolledOver walks it in
     * the same order in which the buttons were added.
     */
    private final List<ClientState.TeamRef> shown = new ArrayList<>();

    private int listX, listW;
    private int detailX, detailW;

    public TeamBrowserScreen(Screen parent) {
        super(parent, Icon.GLOBE, Component.m_237115_("raffmansmap.browser.title"), 470, 300);
        growHeight = 1.35f;
    }

    @Nullable
    private ClientState.TeamRef selected() {
        // Linear scan that returns null when selectedId is null (equals(null) is false) or when no
        // team in allTeams has that id.
        for (ClientState.TeamRef r : ClientState.allTeams) if (r.id.equals(selectedId)) return r;
        return null;
    }

    /**
     * Every server request from this screen goes through here: the action name plus a tag whose
     * only entry is the team UUID under "team".
     */
    private static void act(String action, UUID team) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("team", team);
        RANetwork.action(action, t);
    }

    /** Asks for confirmation and runs the action only if the player agrees. */
    private void confirm(Component question, Runnable yes) {
        // The callback runs yes only when ok is true, then sets this screen back in both cases, so
        // cancelling also returns here.
        f_96541_.m_91152_(new ConfirmScreen(ok -> {
            if (ok) yes.run();
            f_96541_.m_91152_(this);
        }, Component.m_237115_("raffmansmap.gui.confirm"), question));
    }

    @Override
    protected void build() {
        // The list column is at most 170 wide, or half the panel minus 20 when narrower. The
        // detail column starts 14 px to its right and ends 10 px before the panel edge. With pw =
        // 470: listW = min(170, 215) = 170, detailX = left + 194, detailW = 470 - 10 - 194 = 266.
        listX = left + 10;
        listW = Math.min(170, pw / 2 - 20);
        detailX = listX + listW + 14;
        detailW = left + pw - 10 - detailX;

        EditBox box = new EditBox(f_96547_, listX, contentTop(), listW, 16,
                Component.m_237115_("raffmansmap.browser.search"));
        // Input is capped at 24 characters. The box is refilled from the static search, so the
        // typed text reappears each time build() runs.
        box.m_94199_(24);
        box.m_94144_(search);
        box.m_257771_(Component.m_237115_("raffmansmap.browser.search"));
        // Stores the text and calls m_232761_. It then looks up the EditBox among the current
        // children instead of using the captured box, and gives that one focus so typing can
        // continue.
        box.m_94151_(v -> {
            search = v;
            m_232761_();
            for (GuiEventListener c : m_6702_())
                if (c instanceof EditBox eb) { m_7522_(eb); eb.m_93692_(true); eb.m_94201_(); }
        });
        m_142416_(box);

        shown.clear();
        // Case-insensitive substring match on team name or leader, using Locale.ROOT. An empty
        // query after trimming keeps every team; for example, " red " matches "Redwood" and also a
        // team led by "Fredric".
        String q = search.trim().toLowerCase(Locale.ROOT);
        for (ClientState.TeamRef r : ClientState.allTeams) {
            if (q.isEmpty() || r.name.toLowerCase(Locale.ROOT).contains(q)
                    || r.leader.toLowerCase(Locale.ROOT).contains(q)) shown.add(r);
        }
        // Comparing b to a gives descending member counts. Ties keep their allTeams order because
        // List.sort is stable.
        shown.sort((a, b) -> Integer.compare(b.members, a.members));

        // Only when the current selection is missing from allTeams and something is listed: the
        // viewer's own team is preferred, otherwise the first row. The own team may be chosen even
        // if the filter hides it, since selected() searches allTeams and not shown.
        if (selected() == null && !shown.isEmpty())
            selectedId = ClientState.team != null ? ClientState.team.id : shown.get(0).id;

        // The scroll area starts 2 px above the first row. scrollContentEnd is the y just past the
        // last row.
        scrollArea(contentTop() + 20, top + ph - 8);
        int y = contentTop() + 22;
        for (ClientState.TeamRef r : shown) {
            // Buttons have no icon and an empty label; logo, name and counts are painted over them
            // in renderScrolledOver. A click stores the id and calls m_232761_, so the highlight
            // and action buttons are created anew.
            addScroll(new IconButton(listX, y, listW, 20, null, Component.m_237119_(),
                    b -> { selectedId = r.id; m_232761_(); }).selected(r.id.equals(selectedId)));
            y += ROW;
        }
        scrollContentEnd = y;

        buildActions();
    }

    /**
     * Chooses buttons by the viewer's position. With no team, the viewer can join, request to
     * join, cancel a request or accept an invite. Another team's entry brings up peace, alliance
     * or war buttons. The viewer's own team gets none. Buttons are created at x = 0 and placed by
     * the final loop.
     */
    private void buildActions() {
        ClientState.TeamRef s = selected();
        if (s == null) return;
        ClientState.TeamView me = ClientState.team;
        int by = top + ph - 28;
        int bw = (detailW - 4) / 2;
        List<IconButton> btns = new ArrayList<>();

        // A pending invite is offered before a pending join request.
        if (me == null) {
            if (s.invited) {
                btns.add(new IconButton(0, by, bw, 20, Icon.CHECK, Component.m_237115_("raffmansmap.browser.accept_invite"),
                        b -> act("team.accept", s.id)).color(0xFF5CCB78));
            } else if (s.requested) {
                btns.add(new IconButton(0, by, bw, 20, Icon.CLOSE, Component.m_237115_("raffmansmap.browser.cancel_request"),
                        b -> act("team.joinCancel", s.id)));
            } else {
                btns.add(new IconButton(0, by, bw, 20, Icon.PLUS,
                        Component.m_237115_(s.open ? "raffmansmap.browser.join" : "raffmansmap.browser.request"),
                        b -> act("team.join", s.id)).color(0xFF5CCB78));
            }
        } else if (!s.id.equals(me.id)) {
            // Without ALLIANCES permission the buttons are still added but disabled; renderContent
            // then shows the no_diplo hint.
            boolean can = me.can(TeamPerm.ALLIANCES);
            boolean ally = me.isAlly(s.id);
            boolean enemy = me.isEnemy(s.id);

            // Enemy status is checked before alliance, so a team that is both only gets peace
            // options.
            if (enemy) {
                // With an incoming peace request, accept and decline are shown side by side;
                // otherwise a single offer button is shown.
                if (me.hasPeaceRequest(s.id)) {
                    btns.add(new IconButton(0, by, bw, 20, Icon.CHECK, Component.m_237115_("raffmansmap.browser.peace_accept"),
                            b -> act("war.peaceAccept", s.id)).color(0xFF5CCB78).enabled(can));
                    btns.add(new IconButton(0, by, bw, 20, Icon.CLOSE, Component.m_237115_("raffmansmap.browser.peace_decline"),
                            b -> act("war.peaceDecline", s.id)).enabled(can));
                } else {
                    btns.add(new IconButton(0, by, bw, 20, Icon.HANDSHAKE, Component.m_237115_("raffmansmap.browser.peace_offer"),
                            b -> act("war.peace", s.id)).color(0xFF5CCB78).enabled(can));
                }
            } else if (ally) {
                // Breaking an alliance first asks for confirmation with the team's name before
                // sending ally.remove.
                btns.add(new IconButton(0, by, bw, 20, Icon.CLOSE, Component.m_237115_("raffmansmap.ally.break"),
                        b -> confirm(Component.m_237110_("raffmansmap.browser.break_q", s.name),
                                () -> act("ally.remove", s.id))).danger().enabled(can));
            } else {
                if (me.hasAllyRequest(s.id)) {
                    btns.add(new IconButton(0, by, bw, 20, Icon.CHECK, Component.m_237115_("raffmansmap.browser.ally_accept"),
                            b -> act("ally.accept", s.id)).color(0xFF5CCB78).enabled(can));
                } else {
                    btns.add(new IconButton(0, by, bw, 20, Icon.HANDSHAKE, Component.m_237115_("raffmansmap.ally.request"),
                            b -> act("ally.request", s.id)).color(0xFF4FC3F7).enabled(can));
                }
                // A declaration of war is offered only while ClientState.warOn is set, and it also
                // needs confirmation. At most two buttons arise in any branch, matching the
                // two-slot width.
                if (ClientState.warOn)
                    btns.add(new IconButton(0, by, bw, 20, Icon.SWORD, Component.m_237115_("raffmansmap.browser.declare_war"),
                            b -> confirm(Component.m_237110_("raffmansmap.browser.war_q", s.name),
                                    () -> act("war.declare", s.id))).danger().color(0xFFE5534B).enabled(can)
                            .tip(Component.m_237115_("raffmansmap.browser.war_tip")));
            }
        }
        // Buttons go left to right, each bw wide with a 4 px gap. With detailW = 266, bw = 131 and
        // the second button starts at detailX + 135, ending exactly at the column edge.
        int bx = detailX;
        for (IconButton b : btns) { b.m_252865_(bx); m_142416_(b); bx += bw + 4; }
    }

    /** Team logo texture, or a colour-square placeholder when there is none. */
    private static void drawLogo(GuiGraphics g, ClientState.TeamRef r, int x, int y, int size) {
        // Without a logo, a square in the team colour is drawn 1 px inset, with alpha forced
        // opaque, and topped by a translucent white square 3 px inset. A logo is drawn from the
        // full 16x16 texture scaled to size.
        ResourceLocation logo = TeamArtTextures.logo(r.id);
        if (logo != null) {
            RenderSystem.enableBlend();
            g.m_280411_(logo, x, y, size, size, 0.0F, 0.0F, 16, 16, 16, 16);
        } else {
            g.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, r.color | 0xFF000000);
            g.m_280509_(x + 3, y + 3, x + size - 3, y + size - 3, Gfx.withAlpha(0xFFFFFF, 40));
        }
    }

    /** Coloured tag describing the viewer's relation to this team, or null if there is none. */
    @Nullable
    private Component relationTag(ClientState.TeamRef r) {
        // Only one tag is returned, so the check order decides which wins: own team, war, ally,
        // ally request, and then, for a viewer with no team, invited before requested.
        ClientState.TeamView me = ClientState.team;
        if (me != null && me.id.equals(r.id))
            return Component.m_237115_("raffmansmap.browser.rel.own").m_130938_(st -> st.m_178520_(0x5CCB78));
        if (me != null && me.isEnemy(r.id))
            return Component.m_237115_("raffmansmap.browser.rel.war").m_130938_(st -> st.m_178520_(0xFF5A4F));
        if (me != null && me.isAlly(r.id))
            return Component.m_237115_("raffmansmap.browser.rel.ally").m_130938_(st -> st.m_178520_(0x4FC3F7));
        if (me != null && me.hasAllyRequest(r.id))
            return Component.m_237115_("raffmansmap.browser.rel.ally_req").m_130938_(st -> st.m_178520_(0xF2B33D));
        if (me == null && r.invited)
            return Component.m_237115_("raffmansmap.browser.rel.invited").m_130938_(st -> st.m_178520_(0xF2B33D));
        if (me == null && r.requested)
            return Component.m_237115_("raffmansmap.browser.rel.requested").m_130938_(st -> st.m_178520_(0xF2B33D));
        return null;
    }

    @Override
    protected void renderScrolledOver(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Must mirror the row layout in build(): same start y and same ROW step per team in shown.
        int y = contentTop() + 22;
        for (ClientState.TeamRef r : shown) {
            drawLogo(g, r, listX + 4, y + 2, 16);
            String name = r.name;
            // Keeps listW - 54 free for the icons and member count. A longer name is cut to maxW -
            // 6 and ".." is added; with listW = 170, names wider than 116 px are cut to 110 px.
            int maxW = listW - 54;
            if (f_96547_.m_92895_(name) > maxW) name = f_96547_.m_92834_(name, maxW - 6) + "..";
            g.m_280056_(f_96547_, name, listX + 25, y + 6, 0xFFE8ECF2, false);
            String n = String.valueOf(r.members);
            // The count is right-aligned 10 px from the edge and the person icon sits 14 px left
            // of its text. The relation or stance icon goes 16 px further left.
            Icon.PERSON.draw(g, listX + listW - 24 - f_96547_.m_92895_(n), y + 4, 10, 0xFF90A4AE, false);
            g.m_280056_(f_96547_, n, listX + listW - 10 - f_96547_.m_92895_(n), y + 6, 0xFF9AA3B2, false);
            ClientState.TeamView me = ClientState.team;
            // War or alliance icons take precedence. A stance icon appears only when stances are
            // enabled and the stance is not NEUTRAL.
            if (me != null && me.isEnemy(r.id))
                Icon.SWORD.draw(g, listX + listW - 40 - f_96547_.m_92895_(n), y + 4, 10, 0xFFFF5A4F, false);
            else if (me != null && me.isAlly(r.id))
                Icon.HANDSHAKE.draw(g, listX + listW - 40 - f_96547_.m_92895_(n), y + 4, 10, 0xFF4FC3F7, false);
            else if (ClientState.stanceOn && r.stance != TeamStance.NEUTRAL)
                Icon.of(r.stance).draw(g, listX + listW - 40 - f_96547_.m_92895_(n), y + 4, 10, Icon.stanceColor(r.stance), false);
            y += ROW;
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // divider
        g.m_280509_(detailX - 8, contentTop(), detailX - 7, top + ph - 8, 0xFF343C4C);

        // Shown only when no teams exist at all, not when the filter merely matches none.
        if (ClientState.allTeams.isEmpty())
            label(g, Component.m_237115_("raffmansmap.browser.none"), listX, contentTop() + 26, 0xFF9AA3B2);

        ClientState.TeamRef s = selected();
        if (s == null) {
            label(g, Component.m_237115_("raffmansmap.browser.pick"), detailX, contentTop() + 4, 0xFF9AA3B2);
            return;
        }
        int x = detailX, y = contentTop();

        // --- header: big logo + name ---
        drawLogo(g, s, x, y, 32);
        // The name is drawn translated to (x + 40, y + 2) and scaled by 1.4, so its width limit is
        // divided by 1.4. detailW = 266 gives maxW = (int) (226 / 1.4) = 161 unscaled px.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 40, y + 2, 0.0F);
        g.m_280168_().m_85841_(1.4f, 1.4f, 1f);
        String name = s.name;
        int maxW = (int) ((detailW - 40) / 1.4f);
        if (f_96547_.m_92895_(name) > maxW) name = f_96547_.m_92834_(name, maxW - 6) + "..";
        g.m_280056_(f_96547_, name, 0, 0, 0xFF000000 | s.color, true);
        g.m_280168_().m_85849_();
        Component badge = Component.m_237115_(s.open ? "raffmansmap.browser.open" : "raffmansmap.browser.closed");
        g.m_280614_(f_96547_, badge, x + 40, y + 19, s.open ? 0xFF5CCB78 : 0xFF9AA3B2, false);
        // Tags chain to the right of the open or closed badge. The stance tag, if enabled, moves
        // tagX by its icon, text and gap, and the relation tag follows it.
        int tagX = x + 44 + f_96547_.m_92852_(badge) + 6;
        if (ClientState.stanceOn) {
            Icon.of(s.stance).draw(g, tagX, y + 17, 10, Icon.stanceColor(s.stance), false);
            Component sc = Component.m_237115_(s.stance.langKey());
            g.m_280614_(f_96547_, sc, tagX + 13, y + 19, Icon.stanceColor(s.stance), false);
            tagX += 13 + f_96547_.m_92852_(sc) + 8;
        }
        Component rel = relationTag(s);
        if (rel != null) g.m_280614_(f_96547_, rel, tagX, y + 19, 0xFFFFFFFF, false);
        y += 38;

        // --- leader / members / claims ---
        Icon.CROWN.draw(g, x, y, 10, 0xFFFFD54F, false);
        // An empty leader name is shown as "-".
        g.m_280056_(f_96547_, s.leader.isEmpty() ? "-" : s.leader, x + 14, y + 1, 0xFFE8ECF2, false);
        int cx2 = x + detailW / 2;
        Icon.PERSON.draw(g, cx2, y, 10, 0xFF90A4AE, false);
        g.m_280614_(f_96547_, Component.m_237110_("raffmansmap.browser.members", s.members, s.online),
                cx2 + 14, y + 1, 0xFF9AA3B2, false);
        y += 13;
        Icon.CLAIM.draw(g, x, y, 10, 0xFF90A4AE, false);
        g.m_280614_(f_96547_, Component.m_237110_("raffmansmap.browser.claims", s.claims), x + 14, y + 1, 0xFF9AA3B2, false);
        y += 16;

        // --- description ---
        String desc = s.desc.isEmpty() ? Component.m_237115_("raffmansmap.browser.no_desc").getString() : s.desc;
        // The text is wrapped to detailW and only the first 4 lines are drawn. The placeholder
        // used for an empty description is drawn in the dimmer colour.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(desc), detailW);
        int maxLines = 4;
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            g.m_280649_(f_96547_, lines.get(i), x, y, s.desc.isEmpty() ? 0xFF9AA3B2 : 0xFFD8DEE8, false);
            y += 10;
        }
        y += 6;

        // --- member list (rank + online) ---
        g.m_280509_(x, y, x + detailW, y + 1, 0xFF343C4C);
        y += 5;
        label(g, Component.m_237115_("raffmansmap.browser.member_list"), x, y, 0xFFE8ECF2);
        y += 12;
        // Two-column grid with 11 px rows: entry i goes to column i % 2, row i / 2. bottom stops 6
        // px above the action buttons at top + ph - 28.
        int colW = detailW / 2, bottom = top + ph - 34, i = 0;
        for (Object[] m : s.memberList) {
            int col = i % 2, row = i / 2;
            int cellX = x + col * colW, cellY = y + row * 11;
            // When the next entry's row would cross bottom, "+N" takes this slot, shows the number
            // of entries not yet drawn and the loop stops.
            if (cellY + 10 > bottom || (i + 1 < s.memberList.size() && y + (i + 1) / 2 * 11 + 10 > bottom)) {
                // For example, with 9 members and room for rows 0 to 2: at i = 5 the next entry
                // would sit in row 3, so "+4" replaces entry 5 and covers entries 5 to 8.
                g.m_280056_(f_96547_, "+" + (s.memberList.size() - i), cellX, cellY, 0xFF9AA3B2, false);
                break;
            }
            // Each entry is an Object array of name String, Rank and Boolean online status at
            // indexes 0, 1 and 2; the casts depend on that layout.
            Rank rank = (Rank) m[1];
            boolean on = (Boolean) m[2];
            // A 3x3 dot is green when the member is online and grey otherwise. Name colour follows
            // rank: gold for LEADER, blue for OFFICER, grey for the rest.
            g.m_280509_(cellX, cellY + 3, cellX + 3, cellY + 6, on ? 0xFF5CCB78 : 0xFF5A6070);
            String mn = (String) m[0];
            // Names wider than colW - 22 are cut to colW - 28 and get "..".
            if (f_96547_.m_92895_(mn) > colW - 22) mn = f_96547_.m_92834_(mn, colW - 28) + "..";
            g.m_280056_(f_96547_, mn, cellX + 6, cellY,
                    rank == Rank.LEADER ? 0xFFFFD54F : rank == Rank.OFFICER ? 0xFF90CAF9 : 0xFF9AA3B2, false);
            i++;
        }

        // another team selected but no permission for diplomacy
        ClientState.TeamView me = ClientState.team;
        // Explains the disabled diplomacy buttons that buildActions adds in the same situation.
        if (me != null && !s.id.equals(me.id) && !me.can(TeamPerm.ALLIANCES))
            label(g, Component.m_237115_("raffmansmap.browser.no_diplo"), detailX, top + ph - 40, 0xFF9AA3B2);
    }

    @Override
    public void refresh() {
        // Makes the same call the search box and list buttons make after changing search or
        // selectedId.
        m_232761_();
    }
}
