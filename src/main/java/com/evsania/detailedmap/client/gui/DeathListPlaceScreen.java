/*
 * Full-screen editor for dragging the death-list overlay to a new place. A left press on the
 * panel, or within 4px of it, starts a drag and records where in the panel the cursor grabbed.
 * Each drag event clamps the new top-left so at least VISIBLE pixels stay on screen. Unless
 * Screen.m_96638_() is true, it also snaps to screen edges within 5px. The position is then turned
 * into a nearest-corner code and an inset, which are written to the client config on every move.
 * The config is saved to disk only when the drag is released or the screen closes.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.hud.DeathListOverlay;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Drag the death log around the screen. The panel anchors to the nearest corner
 * so it stays put as content grows; clamp allows partially off-screen but keeps a
 * grabbable sliver on-screen at all times.
 */
public class DeathListPlaceScreen extends Screen {

    @Nullable
    private final Screen parent;

    /**
     * True from a left press on the panel until release; while true, drag events move the panel
     * instead of reaching the widgets.
     */
    private boolean dragging;
    /**
     * Cursor offset from the panel's top-left at press time; subtracting it while dragging keeps
     * the panel from jumping to the cursor.
     */
    private double grabX, grabY;

    public DeathListPlaceScreen(@Nullable Screen parent) {
        super(Component.m_237115_("raffmansmap.opt.deathlist_place"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        int bw = 150;
        m_142416_(new IconButton(f_96543_ / 2 - bw - 3, f_96544_ / 2 + 48, bw, 20, Icon.BACK,
                Component.m_237115_("raffmansmap.place.reset_button"),
                b -> DeathListOverlay.resetPosition())
                .tip(Component.m_237115_("raffmansmap.place.deathlist_reset_tip")));
        m_142416_(new IconButton(f_96543_ / 2 + 3, f_96544_ / 2 + 48, bw, 20, Icon.CHECK,
                Component.m_237115_("raffmansmap.place.done_button"), b -> m_7379_())
                .color(0xFF5CCB78));
    }

    private boolean over(double mx, double my) {
        int[] r = DeathListOverlay.layout(f_96543_, f_96544_);
        // The hit area extends 4px past each side of the layout rectangle, so a thin panel can
        // still be grabbed.
        return mx >= r[0] - 4 && mx < r[0] + r[2] + 4 && my >= r[1] - 4 && my < r[1] + r[3] + 4;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Grabbing the panel is checked before the buttons, so a button under the panel cannot be
        // clicked.
        if (button == 0 && over(mx, my)) {
            int[] r = DeathListOverlay.layout(f_96543_, f_96544_);
            dragging = true;
            grabX = mx - r[0];
            grabY = my - r[1];
            return true;
        }
        if (super.m_6375_(mx, my, button)) return true;
        // A right click that no widget used resets the overlay to its default position.
        if (button == 1) { DeathListOverlay.resetPosition(); return true; }
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (!dragging) return super.m_7979_(mx, my, button, dx, dy);

        int[] r = DeathListOverlay.layout(f_96543_, f_96544_);
        int w = r[2], h = r[3];
        final int m = DeathListOverlay.MARGIN;
        final int vis = DeathListOverlay.VISIBLE;

        // Clamps to the range -(w - VISIBLE) .. screenWidth - VISIBLE, so VISIBLE pixels of the
        // panel always remain on screen to grab again; ny works the same with heights.
        int nx = Mth.m_14045_((int) Math.round(mx - grabX), -(w - vis), f_96543_ - vis);
        int ny = Mth.m_14045_((int) Math.round(my - grabY), -(h - vis), f_96544_ - vis);

        // Edge snapping runs only when Screen.m_96638_() is false. The right and bottom checks run
        // after the left and top ones, so on a screen barely wider than the panel the far edge
        // wins.
        if (!Screen.m_96638_()) {
            if (Math.abs(nx) <= 5) nx = 0;
            if (Math.abs(nx + w - f_96543_) <= 5) nx = f_96543_ - w;
            if (Math.abs(ny) <= 5) ny = 0;
            if (Math.abs(ny + h - f_96544_) <= 5) ny = f_96544_ - h;
        }

        // Anchor to the nearest screen corner so growth keeps the same inset.
        boolean leftSide = nx + w / 2 < f_96543_ / 2;
        boolean topSide = ny + h / 2 < f_96544_ / 2;
        // Corner codes are 0 top-right, 1 top-left, 2 bottom-right and 3 bottom-left.
        int corner = topSide ? (leftSide ? 1 : 0) : (leftSide ? 3 : 2);
        // The inset is measured inward from the chosen corner, less MARGIN. With a 480-wide
        // screen, w 120 and nx 300 on the right side, ox is 480 - 120 - MARGIN - 300 = 60 -
        // MARGIN.
        int ox = leftSide ? (nx - m) : (f_96543_ - w - m - nx);
        int oy = topSide ? (ny - m) : (f_96544_ - h - m - ny);

        // Values are set live so the next layout() call, and so the next frame, shows the new
        // spot; they are persisted only later by saveAll().
        RAConfig.CLIENT.deathListCorner.set(corner);
        // Offsets are limited to ±4000 before they are stored.
        RAConfig.CLIENT.deathListOffsetX.set(Mth.m_14045_(ox, -4000, 4000));
        RAConfig.CLIENT.deathListOffsetY.set(Mth.m_14045_(oy, -4000, 4000));
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (dragging) {
            dragging = false;
            // Persisting on release means a drag is kept even if the screen is then left without
            // pressing Done.
            saveAll();
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Enter and keypad Enter both close and save.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { m_7379_(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    private static void saveAll() {
        RAConfig.CLIENT.deathListCorner.save();
        RAConfig.CLIENT.deathListOffsetX.save();
        RAConfig.CLIENT.deathListOffsetY.save();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int[] r = DeathListOverlay.layout(f_96543_, f_96544_);
        // Draws the real overlay at its computed layout, so the preview matches what the HUD
        // shows.
        DeathListOverlay.draw(g, r[0], r[1], r[2], r[3]);

        boolean hov = dragging || over(mouseX, mouseY);
        // Dashed outline 5px outside the panel, blue while hovered or dragging and translucent
        // white otherwise.
        MinimapPlaceScreen.dashed(g, r[0] - 5, r[1] - 5, r[0] + r[2] + 5, r[1] + r[3] + 5,
                hov ? 0xFF5B9DFF : 0xC0FFFFFF);

        Component[] lines = {
                Component.m_237115_("raffmansmap.place.deathlist_drag"),
                Component.m_237115_("raffmansmap.place.snap"),
                Component.m_237115_("raffmansmap.place.deathlist_reset"),
                Component.m_237115_("raffmansmap.place.done")
        };
        int bw = 0;
        // The hint box is as wide as the widest of the four lines, plus 8px padding each side,
        // centred on the screen.
        for (Component c : lines) bw = Math.max(bw, f_96547_.m_92852_(c));
        int bx = f_96543_ / 2 - bw / 2 - 8, by = f_96544_ / 2 - 30;
        g.m_280509_(bx, by, bx + bw + 16, by + lines.length * 12 + 10, 0xD014181F);
        g.m_280509_(bx, by, bx + bw + 16, by + 1, 0xFF5B9DFF);
        for (int i = 0; i < lines.length; i++) {
            // The first hint line is drawn brighter than the rest.
            g.m_280653_(f_96547_, lines[i], f_96543_ / 2, by + 6 + i * 12, i == 0 ? 0xFFE8ECF2 : 0xFF9AA3B2);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Saves here too, so closing by Done, Enter or any other close path keeps the position.
        saveAll();
        // Returns to the parent, which may be null.
        f_96541_.m_91152_(parent);
    }

    @Override public boolean m_7043_() { return false; }
}
