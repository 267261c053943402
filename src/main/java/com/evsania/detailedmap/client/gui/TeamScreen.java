/*
 * Shows the player's team on the client. With no team in ClientState it offers create and browse
 * buttons and the pending invites with accept and decline; otherwise it shows a header, join
 * requests, a scrollable member list with per-member rank actions and a two-row bottom bar.
 * build() places the buttons and records reqTop, listTop, rowsVisible and a clamped listScroll,
 * and renderContent() reuses those so the drawn rows line up with the buttons. Every action goes
 * out through RANetwork.action with a CompoundTag payload, and destructive ones first pass through
 * confirm().
 */
package com.evsania.detailedmap.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.TeamArtTextures;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.network.RANetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Team dashboard, or team creation when you don't have one. */
public class TeamScreen extends BaseScreen {

    /**
     * Height in pixels of one member row; both loops step by it, and build() divides the free
     * height by it to get rowsVisible.
     */
    private static final int ROW = 20;
    /**
     * listScroll, listTop and rowsVisible are set in build() and then read by renderContent() and the
     * wheel handler, so the drawn rows always match the last build.
     */
    private int listScroll;
    private int listTop;
    private int rowsVisible;

    public TeamScreen(Screen parent) {
        super(parent, Icon.TEAM, Component.m_237115_("raffmansmap.team.title"), 390, 286);
        growHeight = 1.4f;
    }

    /**
     * Sends one action whose payload holds a single UUID under the given key; for example
     * act("team.kick", "player", id) sends "team.kick" with {player: id}. Invite buttons use key
     * "team", member and request buttons use "player".
     */
    private static void act(String action, String key, UUID id) {
        CompoundTag t = new CompoundTag();
        t.m_128362_(key, id);
        RANetwork.action(action, t);
    }

    /**
     * Y of the first join-request row, written by build() and read by renderContent(); the member
     * list starts below these rows, so it is fixed before listTop is computed.
     */
    private int reqTop;

    @Override
    protected void build() {
        // A null team means the player has none; that branch only adds creation and invite buttons
        // and returns before any list fields are touched, and renderContent() takes the same early
        // exit.
        ClientState.TeamView t = ClientState.team;
        int x = left + 10;
        int w = pw - 20;

        if (t == null) {
            m_142416_(new IconButton(x, contentTop() + 22, 160, 22, Icon.PLUS, Component.m_237115_("raffmansmap.team.create"), b -> f_96541_.m_91152_(new CreateTeamScreen(this, false))));
            m_142416_(new IconButton(x + 166, contentTop() + 22, 170, 22, Icon.GLOBE, Component.m_237115_("raffmansmap.browser.title"), b -> f_96541_.m_91152_(new TeamBrowserScreen(this))).color(0xFF4FC3F7));
            // invites
            int y = contentTop() + 70;
            // Invites start at contentTop() + 70 and stop once y passes top + ph - 30;
            // renderContent() uses the same start and cutoff, so each drawn invite name has its
            // button pair and overflowing invites get neither.
            for (ClientState.TeamRef inv : ClientState.invites) {
                if (y > top + ph - 30) break;
                // Each lambda captures its own inv, so the button answers for that team only; the
                // pair sits at pw - 58 and pw - 34, ending 14 px inside the right edge.
                m_142416_(new IconButton(left + pw - 58, y, 20, 18, Icon.CHECK, Component.m_237119_(), b -> act("team.accept", "team", inv.id)).color(0xFF5CCB78).tip(Component.m_237115_("raffmansmap.team.accept")));
                m_142416_(new IconButton(left + pw - 34, y, 20, 18, Icon.CLOSE, Component.m_237119_(), b -> act("team.decline", "team", inv.id)).color(0xFFE5534B).tip(Component.m_237115_("raffmansmap.team.decline")));
                y += 22;
            }
            return;
        }

        // me is null without a local player; then m.id.equals(me) is false for every member, so no
        // row is treated as the viewer's own and all action buttons are considered.
        UUID me = f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20148_() : null;
        // join requests (needs invite permission): approve / deny
        int head = contentTop() + 26 + (t.desc.isEmpty() ? 0 : 12);
        reqTop = head;
        int shownReq = 0;
        // Requests get rows only with INVITE permission and at most three of them; renderContent()
        // applies the same test and cap, so its tinted strips sit behind exactly these buttons.
        if (t.can(TeamPerm.INVITE)) {
            for (ClientState.PlayerRef r : t.joinRequests) {
                if (shownReq >= 3) break;
                int ry = reqTop + shownReq * 20;
                m_142416_(new IconButton(left + pw - 58, ry, 20, 18, Icon.CHECK, Component.m_237119_(), b -> act("team.joinAccept", "player", r.id())).color(0xFF5CCB78).tip(Component.m_237115_("raffmansmap.team.accept")));
                m_142416_(new IconButton(left + pw - 34, ry, 20, 18, Icon.CLOSE, Component.m_237119_(), b -> act("team.joinDeny", "player", r.id())).color(0xFFE5534B).tip(Component.m_237115_("raffmansmap.team.decline")));
                shownReq++;
            }
        }
        // Members start under the request rows with a 4 px gap when any were shown; for example
        // contentTop 40, no description and two requests gives head 66 and listTop 66 + 40 + 4 =
        // 110.
        listTop = head + shownReq * 20 + (shownReq > 0 ? 4 : 0);
        int bottomBar = top + ph - 50;
        // Rows that fit above the bottom bar with a 6 px margin, never fewer than one; with
        // bottomBar 300 and listTop 110 that is (300 - 6 - 110) / 20 = 9.
        rowsVisible = Math.max(1, (bottomBar - 6 - listTop) / ROW);
        // When members overflow, 10 more pixels are kept for the range label at top + ph - 62, so
        // the same example drops to (300 - 16 - 110) / 20 = 8 rows.
        if (t.members.size() > rowsVisible) rowsVisible = Math.max(1, (bottomBar - 16 - listTop) / ROW);

        List<ClientState.MemberView> members = t.members;
        // Keeps listScroll so the last page stays full, for example 0..12 with 20 members and 8
        // rows; if the list now fits, the upper bound is negative and max gives 0, which also
        // covers members leaving since the last build.
        listScroll = Math.max(0, Math.min(listScroll, members.size() - rowsVisible));
        for (int i = 0; i < rowsVisible && i + listScroll < members.size(); i++) {
            ClientState.MemberView m = members.get(i + listScroll);
            int ry = listTop + i * ROW;
            // bx starts at the right edge and moves 20 px left before each applicable button, so
            // the buttons pack from the right with no gaps for the ones left out.
            int bx = left + pw - 12;
            boolean isMe = m.id.equals(me);
            // Only a leader sees the leadership transfer button, on every other member, and it
            // asks for confirmation before sending.
            if (!isMe && t.myRank == Rank.LEADER) {
                bx -= 20;
                m_142416_(new IconButton(bx, ry + 1, 18, 17, Icon.CROWN, Component.m_237119_(), b -> confirm(Component.m_237110_("raffmansmap.team.transfer_q", m.name), () -> act("team.transfer", "player", m.id))).color(0xFFFFD54F).tip(Component.m_237115_("raffmansmap.team.transfer")));
            }
            // Kick needs KICK permission and a rank that Rank.above reports as higher than the
            // member's, and it also goes through confirm().
            if (!isMe && t.can(TeamPerm.KICK) && t.myRank.above(m.rank)) {
                bx -= 20;
                m_142416_(new IconButton(bx, ry + 1, 18, 17, Icon.EXIT, Component.m_237119_(), b -> confirm(Component.m_237110_("raffmansmap.team.kick_q", m.name), () -> act("team.kick", "player", m.id))).danger().color(0xFFE5534B).tip(Component.m_237115_("raffmansmap.team.kick")));
            }
            // Demote is left out for members already at RECRUIT and is sent without confirmation.
            if (!isMe && t.can(TeamPerm.PROMOTE) && t.myRank.above(m.rank) && m.rank != Rank.RECRUIT) {
                bx -= 20;
                m_142416_(new IconButton(bx, ry + 1, 18, 17, Icon.ARROW_DOWN, Component.m_237119_(), b -> act("team.demote", "player", m.id)).tip(Component.m_237115_("raffmansmap.team.demote")));
            }
            // Promote needs the viewer above both the current rank and the promoted one, and is
            // left out when promoted() returns the same rank; being added after demote, it lands
            // further left.
            if (!isMe && t.can(TeamPerm.PROMOTE) && t.myRank.above(m.rank) && t.myRank.above(m.rank.promoted()) && m.rank.promoted() != m.rank) {
                bx -= 20;
                m_142416_(new IconButton(bx, ry + 1, 18, 17, Icon.ARROW_UP, Component.m_237119_(), b -> act("team.promote", "player", m.id)).color(0xFF5CCB78).tip(Component.m_237115_("raffmansmap.team.promote")));
            }
        }

        // wear team cape toggle
        if (ClientState.teamCapes.containsKey(t.id)) {
            // Shown only when teamCapes has an entry for this team; it sits in the header's top
            // right, which is why renderContent() skips the claim usage line in that case.
            m_142416_(new ToggleButton(left + pw - 132, contentTop() - 1, 122, 17, Icon.SHIELD,
                    Component.m_237115_("raffmansmap.art.wear_cape"),
                    () -> ClientState.myWearCape, v -> {
                        // The local flag is set before the server is told, so the switch shows the
                        // new state at once on the next draw.
                        ClientState.myWearCape = v;
                        CompoundTag tag = new CompoundTag();
                        tag.m_128379_("value", v);
                        RANetwork.action("cape.wear", tag);
                    }));
        }

        // bottom actions
        int gap = 4;
        // Three equal columns with two 4 px gaps; with pw 390, w is 370 and bw = (370 - 8) / 3 =
        // 120.
        int bw = (w - gap * 2) / 3;
        // The first row sits at the same y as bottomBar, the limit used for the member list
        // height.
        int r1 = top + ph - 50;
        int r2 = top + ph - 27;
        m_142416_(new IconButton(x, r1, bw, 20, Icon.MAIL, Component.m_237115_("raffmansmap.team.invite"),
                b -> f_96541_.m_91152_(new InviteScreen(this))).enabled(t.can(TeamPerm.INVITE)));
        m_142416_(new IconButton(x + bw + gap, r1, bw, 20, Icon.GLOBE, Component.m_237115_("raffmansmap.team.diplomacy"),
                b -> f_96541_.m_91152_(new TeamBrowserScreen(this))).color(0xFF4FC3F7).tip(Component.m_237115_("raffmansmap.team.diplomacy_tip")));
        m_142416_(new IconButton(x + 2 * (bw + gap), r1, bw, 20, Icon.KEY, Component.m_237115_("raffmansmap.trust.button"),
                b -> f_96541_.m_91152_(new TrustScreen(this))).color(0xFFFFD54F).tip(Component.m_237115_("raffmansmap.trust.button_tip")));

        m_142416_(new IconButton(x, r2, bw, 20, Icon.CROWN, Component.m_237115_("raffmansmap.team.ranks"),
                b -> f_96541_.m_91152_(new RanksScreen(this))));
        m_142416_(new IconButton(x + bw + gap, r2, bw, 20, Icon.PALETTE, Component.m_237115_("raffmansmap.team.settings"),
                b -> f_96541_.m_91152_(new CreateTeamScreen(this, true))).enabled(t.myRank == Rank.LEADER));
        int bx = x + 2 * (bw + gap);
        // Solo (leader-only team) gets ONE button — disbanding is just leaving.
        boolean leaderAlone = t.myRank == Rank.LEADER && t.members.size() <= 1;
        // A leader with other members gets disband, sending "team.disband"; everyone else, and a
        // leader alone, get the button that sends "team.leave", worded as disband for the lone
        // leader.
        if (t.myRank == Rank.LEADER && !leaderAlone) {
            m_142416_(new IconButton(bx, r2, bw, 20, Icon.TRASH, Component.m_237115_("raffmansmap.team.disband"),
                    b -> confirm(Component.m_237115_("raffmansmap.team.disband_q"), () -> RANetwork.action("team.disband"))).danger());
        } else {
            m_142416_(new IconButton(bx, r2, bw, 20, Icon.EXIT,
                    Component.m_237115_(leaderAlone ? "raffmansmap.team.disband" : "raffmansmap.team.leave"),
                    b -> confirm(Component.m_237115_(leaderAlone ? "raffmansmap.team.disband_q" : "raffmansmap.team.leave_q"), () -> RANetwork.action("team.leave"))).danger());
        }
    }

    /**
     * Swaps in a ConfirmScreen whose callback runs yes only on ok and then sets this screen back,
     * so the player returns here whether they accept or cancel.
     */
    private void confirm(Component question, Runnable yes) {
        f_96541_.m_91152_(new ConfirmScreen(ok -> {
            if (ok) yes.run();
            f_96541_.m_91152_(this);
        }, Component.m_237115_("raffmansmap.gui.confirm"), question));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ClientState.TeamView t = ClientState.team;
        int x = left + 10;
        int y = contentTop();
        if (t == null) {
            label(g, Component.m_237115_("raffmansmap.team.none"), x, y + 4, 0xFF9AA3B2);
            label(g, Component.m_237115_("raffmansmap.team.invites"), x, y + 56, 0xFFE8ECF2);
            if (ClientState.invites.isEmpty()) {
                label(g, Component.m_237115_("raffmansmap.team.no_invites"), x, y + 72, 0xFF9AA3B2);
            }
            int ry = y + 70;
            for (ClientState.TeamRef inv : ClientState.invites) {
                if (ry > top + ph - 30) break;
                // ORing in 0xFF000000 forces full alpha, so a team color given as plain RGB still
                // draws opaque.
                g.m_280509_(x, ry + 4, x + 10, ry + 14, inv.color | 0xFF000000);
                label(g, Component.m_237113_(inv.name), x + 16, ry + 5, 0xFFE8ECF2);
                ry += 22;
            }
            return;
        }

        // header: logo + name + members
        ResourceLocation logo = TeamArtTextures.logo(t.id);
        // With a logo texture it is drawn 16x16 with blending on for transparent pixels; otherwise
        // a 12x12 square in the team color stands in.
        if (logo != null) {
            RenderSystem.enableBlend();
            g.m_280163_(logo, x - 1, y, 0.0F, 0.0F, 16, 16, 16, 16);
        } else {
            g.m_280509_(x, y + 2, x + 12, y + 14, t.color | 0xFF000000);
        }
        label(g, Component.m_237113_(t.name), x + 18, y + 4, 0xFFE8ECF2);
        // The member count starts 8 px after the measured width of the team name, and the stance
        // part below starts 10 px after the count's width.
        int nx = x + 18 + f_96547_.m_92895_(t.name) + 8;
        label(g, Component.m_237110_("raffmansmap.team.members_n", t.members.size()), nx, y + 4, 0xFF9AA3B2);
        if (ClientState.stanceOn) {
            Component st = Component.m_237115_(t.stance.langKey());
            int sx = nx + f_96547_.m_92852_(Component.m_237110_("raffmansmap.team.members_n", t.members.size())) + 10;
            Icon.of(t.stance).draw(g, sx, y + 2, 11, Icon.stanceColor(t.stance), false);
            label(g, st, sx + 14, y + 4, Icon.stanceColor(t.stance));
        }
        if (!t.desc.isEmpty()) {
            String d = t.desc;
            int maxW = pw - 30;
            // A description wider than maxW is cut to a width of maxW - 8 and given "..", leaving
            // room for the dots.
            if (f_96547_.m_92895_(d) > maxW) d = f_96547_.m_92834_(d, maxW - 8) + "..";
            label(g, Component.m_237113_(d), x, y + 25, 0xFFB8C2D0);
        }

        // join request rows (buttons are widgets)
        if (t.can(TeamPerm.INVITE)) {
            // Must match build(): same INVITE test, cap of three and reqTop, or the strips would
            // drift from their accept and decline buttons.
            int shown = 0;
            for (ClientState.PlayerRef r : t.joinRequests) {
                if (shown >= 3) break;
                int ry = reqTop + shown * 20;
                g.m_280509_(x - 4, ry - 1, left + pw - 8, ry + 19, 0x30F2B33D);
                Icon.MAIL.draw(g, x, ry + 3, 12, 0xFFF2B33D, false);
                label(g, Component.m_237110_("raffmansmap.team.join_request", r.name()), x + 18, ry + 5, 0xFFE8ECF2);
                shown++;
            }
        }
        // The usage line and the cape toggle share the header's top right, so only one of them
        // appears.
        if (!ClientState.teamCapes.containsKey(t.id)) {
            // claim usage line
            Icon.CLAIM.draw(g, left + pw - 120, y + 2, 11, 0xFF90A4AE);
            label(g, Component.m_237110_("raffmansmap.claims.usage", ClientState.claimsUsed, ClientState.claimLimit),
                    left + pw - 106, y + 4, 0xFF9AA3B2);
        }

        // member list
        g.m_280509_(x, y + 20, left + pw - 10, y + 21, 0xFF343C4C);
        UUID me = f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20148_() : null;
        // Uses listScroll and rowsVisible from the last build, with the same bounds as build()'s
        // loop, so names and action buttons share rows.
        for (int i = 0; i < rowsVisible && i + listScroll < t.members.size(); i++) {
            ClientState.MemberView m = t.members.get(i + listScroll);
            int ry = listTop + i * ROW;
            if (m.id.equals(me)) g.m_280509_(x - 4, ry, left + pw - 8, ry + ROW - 1, 0x2A5B9DFF);
            // Rank icon tint: gold for LEADER, light blue for OFFICER, grey for every other rank.
            Icon.of(m.rank).draw(g, x, ry + 2, 14, m.rank == Rank.LEADER ? 0xFFFFD54F : m.rank == Rank.OFFICER ? 0xFF90CAF9 : 0xFFCFD8DC);
            g.m_280509_(x + 20, ry + 7, x + 24, ry + 11, m.online ? 0xFF5CCB78 : 0xFF5A6070);
            label(g, Component.m_237113_(m.name), x + 30, ry + 5, 0xFFE8ECF2);
            label(g, Component.m_237115_(m.rank.langKey()), x + 150, ry + 5, 0xFF9AA3B2);
            Icon.CLAIM.draw(g, x + 212, ry + 3, 10, 0xFF90A4AE);
            // The claim count turns red when claims reach or pass the member's limit.
            label(g, Component.m_237113_(m.claims + "/" + m.limit), x + 225, ry + 5, m.claims >= m.limit ? 0xFFE5534B : 0xFF9AA3B2);
        }
        if (t.members.size() > rowsVisible) {
            // The range is 1-based. Example: listScroll 5, 6 rows and 20 members gives "6-11 / 20".
            label(g, Component.m_237113_((listScroll + 1) + "-" + Math.min(t.members.size(), listScroll + rowsVisible) + " / " + t.members.size()),
                    x, top + ph - 62, 0xFF9AA3B2);
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The wheel is taken only when a team exists and its members overflow; otherwise the event
        // goes to the superclass handler.
        if (ClientState.team != null && ClientState.team.members.size() > rowsVisible) {
            // Moves exactly one row per event whatever the delta size; positive delta scrolls up.
            // Buttons take their offset from listScroll at build time, so the screen is rebuilt.
            listScroll = Math.max(0, Math.min(ClientState.team.members.size() - rowsVisible, listScroll - (int) Math.signum(delta)));
            m_232761_();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }
}
