/*
 * Lets the player either create a team or edit the current team's settings, depending on the
 * settings flag. In settings mode the constructor copies the current values from ClientState.team
 * into fields. Each widget writes edits back into those fields through callbacks, so a rebuild of
 * the widgets keeps what was typed or picked. submit() trims and checks the name, then sends
 * network actions. Creating a team sends one action carrying the name and colour. Editing sends a
 * separate action for each changed field, plus the colour every time, and then returns to the
 * parent screen.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.data.TeamStance;
import com.evsania.detailedmap.network.RANetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Create a team or edit team settings (name/color/description/stance/visibility). */
public class CreateTeamScreen extends BaseScreen {

    /**
     * Fixed at construction; it picks the icon, the title, the panel size (300x338 for settings,
     * 260x190 for create) and which widgets and actions appear.
     */
    private final boolean settings;
    private EditBox name;
    /**
     * Holds the name text apart from the EditBox, so the box can be rebuilt and reseeded from it.
     */
    private String nameValue = "";
    private int color = ColorPalette.COLORS[8];
    private String desc = "";
    private boolean open;
    private TeamStance stance = TeamStance.NEUTRAL;

    public CreateTeamScreen(Screen parent, boolean settings) {
        super(parent, settings ? Icon.PALETTE : Icon.PLUS,
                Component.m_237115_(settings ? "raffmansmap.team.settings" : "raffmansmap.team.create"),
                settings ? 300 : 260, settings ? 338 : 190);
        this.settings = settings;
        if (settings && ClientState.team != null) {
            nameValue = ClientState.team.name;
            // OR-ing in 0xFF000000 forces the stored colour opaque, so 0x3366CC becomes 0xFF3366CC
            // before the palette and swatch see it.
            color = ClientState.team.color | 0xFF000000;
            desc = ClientState.team.desc;
            open = ClientState.team.open;
            stance = ClientState.team.stance;
        }
    }

    @Override
    protected void build() {
        int x = left + 12, y = contentTop() + 14;
        name = new EditBox(f_96547_, x, y, pw - 24, 18, Component.m_237115_("raffmansmap.team.name"));
        // Seeds the box from nameValue so the text survives a rebuild.
        name.m_94199_(20); name.m_94144_(nameValue);
        name.m_94151_(s -> nameValue = s); m_142416_(name); m_264313_(name);

        m_142416_(new ColorPalette(x, y + 40, () -> color, c -> color = c));

        if (settings && ClientState.team != null) {
            // The captured id is used inside the lambdas, so the logo and cape art are looked up
            // at click time, not at build time.
            UUID tid = ClientState.team.id;
            // Splits the row into two buttons with a 4px gap; with pw 300, (300 - 24 - 4) / 2
            // gives 136 each.
            int hw = (pw - 24 - 4) / 2;
            m_142416_(new IconButton(x, y + 82, hw, 20, Icon.PALETTE,
                    Component.m_237115_("raffmansmap.art.edit_logo"),
                    b -> f_96541_.m_91152_(new PixelEditorScreen(this, PixelEditorScreen.Kind.LOGO,
                            ClientState.teamLogos.get(tid)))));
            m_142416_(new IconButton(x + hw + 4, y + 82, hw, 20, Icon.SHIELD,
                    Component.m_237115_("raffmansmap.art.edit_cape"),
                    b -> f_96541_.m_91152_(new PixelEditorScreen(this, PixelEditorScreen.Kind.CAPE,
                            ClientState.teamCapes.get(tid)))));

            EditBox d = new EditBox(f_96547_, x, y + 122, pw - 24, 18, Component.m_237115_("raffmansmap.team.desc"));
            d.m_94199_(160); d.m_94144_(desc);
            d.m_257771_(Component.m_237115_("raffmansmap.team.desc_hint"));
            d.m_94151_(v -> desc = v); m_142416_(d);
            m_142416_(new ToggleButton(x, y + 146, pw - 24, 18, Icon.DOOR,
                    Component.m_237115_("raffmansmap.team.open"),
                    () -> open, v -> open = v).tip(Component.m_237115_("raffmansmap.team.open_tip")));
            // The stance row is built only when ClientState.stanceOn is set; otherwise the stance
            // field keeps its loaded value and submit sends no stance change.
            if (ClientState.stanceOn) {
                // Width assumes three buttons across with two 4px gaps; with pw 300, (300 - 24 -
                // 8) / 3 gives 89, and button i starts at x + i * 93.
                int sw = (pw - 24 - 8) / 3;
                TeamStance[] all = TeamStance.values();
                for (int i = 0; i < all.length; i++) {
                    TeamStance st = all[i];
                    // One selectable button per stance; picking one rebuilds the widgets.
                    m_142416_(new IconButton(x + i * (sw + 4), y + 182, sw, 20, Icon.of(st),
                            Component.m_237115_(st.langKey()), b -> { stance = st; m_232761_(); })
                            .selected(stance == st).color(Icon.stanceColor(st))
                            .tip(Component.m_237115_(st.langKey() + "_tip")));
                }
            }
        }
        // Pinned 30px above the panel's bottom edge, so it stays in place whatever the panel
        // height of either mode.
        m_142416_(new IconButton(x, top + ph - 30, pw - 24, 20, Icon.CHECK,
                Component.m_237115_(settings ? "raffmansmap.gui.save" : "raffmansmap.team.create"),
                b -> submit()).color(0xFF5CCB78));
    }

    private void submit() {
        String n = nameValue.trim();
        // A name shorter than two characters after trimming is ignored and the screen stays open;
        // " a " trims to "a" and is dropped.
        if (n.length() < 2) return;
        CompoundTag t = new CompoundTag();
        if (settings) {
            // The rename is sent only when the trimmed name differs from the current team name; t
            // is used only here in this branch.
            if (ClientState.team != null && !n.equals(ClientState.team.name)) { t.m_128359_("name", n); RANetwork.action("team.rename", t); }
            // The colour is sent on every save, even when it is unchanged.
            CompoundTag c = new CompoundTag(); c.m_128405_("color", color); RANetwork.action("team.color", c);
            if (ClientState.team != null && !desc.trim().equals(ClientState.team.desc)) { CompoundTag dt = new CompoundTag(); dt.m_128359_("desc", desc.trim()); RANetwork.action("team.desc", dt); }
            // The stance travels as its enum ordinal, so both sides depend on the same TeamStance
            // declaration order.
            if (ClientState.team != null && stance != ClientState.team.stance) { CompoundTag st = new CompoundTag(); st.m_128405_("value", stance.ordinal()); RANetwork.action("team.stance", st); }
            if (ClientState.team != null && open != ClientState.team.open) { CompoundTag ot = new CompoundTag(); ot.m_128379_("value", open); RANetwork.action("team.open", ot); }
        } else {
            t.m_128359_("name", n); t.m_128405_("color", color);
            RANetwork.action("team.create", t);
        }
        // Goes back to the parent straight after sending, without waiting for any reply.
        f_96541_.m_91152_(parent);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = left + 12, y = contentTop();
        label(g, Component.m_237115_("raffmansmap.team.name"), x, y + 3, 0xFF9AA3B2);
        label(g, Component.m_237115_("raffmansmap.team.color"), x, y + 42, 0xFF9AA3B2);
        // Preview swatch at the right of the palette row.
        g.m_280509_(x + pw - 40, y + 40, x + pw - 24, y + 50, color);
        // The description label sits just above the box, which build() places at contentTop() +
        // 136.
        if (settings) label(g, Component.m_237115_("raffmansmap.team.desc"), x, y + 125, 0xFF9AA3B2);
        if (settings && ClientState.stanceOn) {
            label(g, Component.m_237115_("raffmansmap.team.stance"), x, y + 185, 0xFF9AA3B2);
            // The cooldown note is drawn at 80% size inside a saved and restored transform, so the
            // scale does not leak into later drawing.
            if (ClientState.stanceCooldownHours > 0) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x, y + 234, 0);
                g.m_280168_().m_85841_(0.8f, 0.8f, 1f);
                label(g, Component.m_237110_("raffmansmap.team.stance_cd", ClientState.stanceCooldownHours), 0, 0, 0xFF9AA3B2);
                g.m_280168_().m_85849_();
            }
        }
    }

    /**
     * No-op.
     */
    @Override public void refresh() {}
    @Override public boolean m_7933_(int key, int scan, int mods) {
        // Enter submits exactly as the save or create button does, with the same name-length
        // check.
        if (key == GLFW.GLFW_KEY_ENTER) { submit(); return true; }
        return super.m_7933_(key, scan, mods);
    }
}
