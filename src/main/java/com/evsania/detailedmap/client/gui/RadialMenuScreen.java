/*
 * Builds a ring of quick actions around the screen centre from client state each time m_7856_
 * runs. Claim, unclaim and three flag toggles are added only when ClientState.serverHasMod is set,
 * while the waypoint, map and hub entries are added every time. Each render recomputes hovered
 * from the cursor angle, and execute runs that entry after a click or when m_86600_ finds the
 * QUICK key released. execute sets done and calls m_91152_(null) before the action runs, so an
 * action that opens another screen does so last.
 */
package com.evsania.detailedmap.client.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.Keys;
import com.evsania.detailedmap.data.ClaimFlag;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.data.WaypointIcon;
import com.evsania.detailedmap.network.RANetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Radial quick menu. The sector nearest the cursor runs when the QUICK key is
 * released or on a click; the menu does not pause the game.
 */
public class RadialMenuScreen extends Screen {

    /**
     * label is shown under the ring while the option is hovered; color tints the icon.
     */
    private record Option(Icon icon, Component label, int color, Runnable action) {}

    private final List<Option> options = new ArrayList<>();
    /**
     * Stays -1 while the cursor is within 22 pixels of the centre or no options exist.
     */
    private int hovered = -1;
    /**
     * Once set, the tick check can no longer trigger execute a second time.
     */
    private boolean done;

    public RadialMenuScreen() {
        super(Component.m_237115_("raffmansmap.radial.title"));
    }

    @Override
    protected void m_7856_() {
        options.clear();
        boolean mod = ClientState.serverHasMod;
        Minecraft mc = f_96541_;
        // Falls back to an empty dimension string with no level loaded; the value is used for both
        // the claim lookup and the new waypoint.
        String dim = mc.f_91073_ == null ? "" : mc.f_91073_.m_46472_().m_135782_().toString();
        var here = mc.f_91074_ == null ? null : ClientState.claimAt(dim, mc.f_91074_.m_146902_().m_45588_());
        // own needs a claim at the player's position and canManage permission for it.
        boolean own = here != null && ClientState.canManage(here);

        if (mod) {
            options.add(new Option(Icon.CLAIM, Component.m_237115_("raffmansmap.radial.claim"),
                0xFF5CCB78, () -> RANetwork.action("claim.here")));
            options.add(new Option(Icon.MINUS, Component.m_237115_("raffmansmap.radial.unclaim"),
                0xFFE5534B, () -> RANetwork.action("unclaim.here")));
            options.add(flagOption(ClaimFlag.CONTAINERS, here, own));
            options.add(flagOption(ClaimFlag.DOORS, here, own));
            options.add(flagOption(ClaimFlag.SWITCHES, here, own));
        }
        options.add(new Option(Icon.WAYPOINT, Component.m_237115_("raffmansmap.radial.waypoint"),
            0xFF4FC3F7, () -> {
                // Player and level are checked again when the action runs, not when the menu was
                // built.
                if (mc.f_91074_ == null || mc.f_91073_ == null) return;
                var w = new Waypoint();
                w.x = mc.f_91074_.m_146903_(); w.y = mc.f_91074_.m_146904_(); w.z = mc.f_91074_.m_146907_();
                w.dim = dim;
                w.icon = WaypointIcon.GENERIC; w.color = WaypointIcon.GENERIC.defaultColor;
                w.name = Component.m_237115_("raffmansmap.wp.default_name").getString();
                w.creator = ClientState.myName();
                mc.m_91152_(new WaypointEditScreen(null, w, true));
            }));
        options.add(new Option(Icon.MAP, Component.m_237115_("raffmansmap.hub.map"), 0xFFFFFFFF,
            () -> mc.m_91152_(new MapScreen(null))));
        options.add(new Option(Icon.LAYERS, Component.m_237115_("raffmansmap.hub.title"), 0xFFFFFFFF,
            () -> mc.m_91152_(new HubScreen())));
    }

    /**
     * The label always shows the flag's current state from here.otherFlags. Without manage rights
     * the option is greyed and its action returns early, so the ring keeps the same layout either
     * way.
     */
    private Option flagOption(ClaimFlag f, ClientState.ClaimView here, boolean own) {
        boolean on = here != null && f.in(here.otherFlags);
        Component label = Component.m_237110_("raffmansmap.radial.flag",
            Component.m_237115_(f.langKey()),
            Component.m_237115_(on ? "raffmansmap.gui.on" : "raffmansmap.gui.off"));
        return new Option(Icon.of(f), label, own ? (on ? 0xFF5CCB78 : 0xFFB0BEC5) : 0xFF5A6070, () -> {
            if (!own) return;
            var tag = new CompoundTag();
            tag.m_128359_("flag", f.name());
            RANetwork.action("claim.toggle", tag);
        });
    }

    @Override
    public void m_86600_() {
        // release-to-activate: the menu closes when the quick key comes up
        if (done) return;
        if (f_96541_ == null) return;
        var key = Keys.QUICK.getKey();
        // Only keyboard bindings are checked, and a key code equal to InputConstants.f_84822_'s is
        // skipped. In those cases the menu stays open until a click.
        if (key.m_84868_() == InputConstants.Type.KEYSYM
            && key.m_84873_() != InputConstants.f_84822_.m_84873_()
            && !InputConstants.m_84830_(f_96541_.m_91268_().m_85439_(), key.m_84873_())) {
            execute();
        }
    }

    private void execute() {
        done = true;
        f_96541_.m_91152_(null);
        if (hovered >= 0 && hovered < options.size()) {
            options.get(hovered).action.run();
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Clicks in the dead zone around the centre fall through to the superclass.
        if (hovered >= 0) { execute(); return true; }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int cx = f_96543_ / 2, cy = f_96544_ / 2;
        int n = options.size();
        float radius = 78;
        double dx = mouseX - cx, dy = mouseY - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        hovered = -1;
        if (dist > 22 && n > 0) {
            // atan2(dx, -dy) measures clockwise from straight up, matching the sin/cos placement
            // below, and rounding puts sector borders halfway between icons. With 8 options each
            // sector spans 45 degrees, so 350 degrees gives 7.78, which rounds to 8 and wraps by %
            // n to option 0 at the top.
            double ang = Math.atan2(dx, -dy); // 0 = up
            if (ang < 0) ang += Math.PI * 2;
            hovered = (int) Math.round(ang / (Math.PI * 2 / n)) % n;
        }

        // core anchor
        Gfx.fill(g, cx - 26, cy - 26, cx + 26, cy + 26, 0xFF000000);

        for (int i = 0; i < n; i++) {
            var o = options.get(i);
            double a = i * Math.PI * 2 / n;
            float ox = cx + (float) (Math.sin(a) * radius);
            float oy = cy - (float) (Math.cos(a) * radius);
            boolean hov = i == hovered;
            // The hovered option grows from 26 to 30 pixels and its icon from 16 to 18.
            int s = hov ? 30 : 26;
            g.m_280509_((int) ox - s / 2 - 1, (int) oy - s / 2 - 1, (int) ox + s / 2 + 1, (int) oy + s / 2 + 1,
                hov ? 0xFF5B9DFF : 0xFF343C4C);
            g.m_280509_((int) ox - s / 2, (int) oy - s / 2, (int) ox + s / 2, (int) oy + s / 2,
                hov ? 0xF0263652 : 0xE81C212B);
            o.icon.drawCentered(g, ox, oy, hov ? 18 : 16, o.color);
        }

        // centre dot
        g.m_280509_(cx - 3, cy - 3, cx + 3, cy + 3, 0xC0FFFFFF);

        // The hovered label sits on a dark box sized to its text width plus 5 pixels each side,
        // 112 pixels below the centre.
        if (hovered >= 0) {
            Component l = options.get(hovered).label;
            int tw = f_96547_.m_92852_(l);
            g.m_280509_(cx - tw / 2 - 5, cy + 112, cx + tw / 2 + 5, cy + 126, 0xD0141820);
            g.m_280653_(f_96547_, l, cx, cy + 115, 0xFFFFFFFF);
        } else {
            g.m_280653_(f_96547_,
                Component.m_237115_("raffmansmap.radial.hint"), cx, cy + 115, 0xFF9AA3B2);
        }
    }

    @Override
    public boolean m_7043_() { return false; }
}
