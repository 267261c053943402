package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.hud.MinimapOverlay;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * "Place Minimap" — a non-pausing screen on which only the minimap itself is draggable:
 *
 * <ul>
 *   <li><b>Drag</b> it anywhere (Shift disables screen-edge magnetism). While dragging, the
 *       minimap is <em>pinned to the corner it is nearer</em> and its offset is stored
 *       relative to that corner.</li>
 *   <li><b>Scroll</b> to resize.</li>
 *   <li><b>Reset</b> puts the minimap back in its default spot.</li>
 *   <li><b>Done</b>, <b>Esc</b> or <b>Enter</b> saves and closes — movement and resize
 *       apply live, so Esc never reverts. Temporary enablement (not already on) is
 *       undone here, restoring the previous state.</li>
 * </ul>
 */
public class MinimapPlaceScreen extends Screen {
    @Nullable
    private final Screen parent;
    private boolean dragging;
    private double grabX, grabY;
    private boolean wasEnabled;

    public MinimapPlaceScreen(@Nullable Screen parent) {
        super(Component.m_237115_("raffmansmap.opt.place"));
        this.parent = parent;
        // Read here, before m_7856_ forces the minimap on. Reading it there would see true after
        // any rebuild of this screen.
        this.wasEnabled = RAConfig.CLIENT.minimapEnabled.get();
    }

    @Override
    protected void m_7856_() {
        // Show it while placing.
        RAConfig.CLIENT.minimapEnabled.set(true);

        int bw = 150;
        m_142416_(new IconButton(f_96543_ / 2 - bw - 3, f_96544_ / 2 + 48, bw, 20,
                Icon.BACK, Component.m_237115_("raffmansmap.place.reset_button"),
                b -> MinimapOverlay.resetPosition())
                .tip(Component.m_237115_("raffmansmap.place.reset_tip")));
        m_142416_(new IconButton(f_96543_ / 2 + 3, f_96544_ / 2 + 48, bw, 20,
                Icon.CHECK, Component.m_237115_("raffmansmap.place.done_button"), b -> m_7379_())
                .color(0xFF5CCB78));
    }

    private int[] rect() {
        return MinimapOverlay.layout(f_96543_, f_96544_);
    }

    /** Minimap card plus its hanging info panel (when that option is enabled). */
    private boolean over(double mx, double my) {
        int[] r = rect();
        // The hit area is the card plus the info panel, widened by 4 px on every side.
        return mx >= r[0] - 4 && mx < r[0] + r[2] + 4
                && my >= r[1] - 4 && my < r[1] + r[3] + MinimapOverlay.infoHeight() + 4;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Checked before the buttons, so a click over the minimap starts a drag even where a
        // button overlaps it. The grab offset keeps the same point under the cursor.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && over(mx, my)) {
            int[] r = rect();
            dragging = true;
            grabX = mx - r[0];
            grabY = my - r[1];
            return true;
        }
        if (super.m_6375_(mx, my, button)) return true;
        // A right-click not taken by a button resets the minimap's position.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            MinimapOverlay.resetPosition();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (!dragging) return super.m_7979_(mx, my, button, dx, dy);

        int[] r = rect();
        int info = MinimapOverlay.infoHeight();
        int w = r[2], h = r[3] + info;
        // m is the margin that stored offsets count from; snapGap is the edge gap that magnetism
        // snaps to.
        int m = MinimapOverlay.MARGIN, snapGap = 4;
        // Loose clamp: the minimap may run mostly off-screen, but at least a 24 px
        // sliver stays inside the window so it can be dragged back.
        int vis = MinimapOverlay.VISIBLE;
        // e.g. w 150 keeps nx within [−126, width − 24].
        int nx = Mth.m_14045_((int) Math.round(mx - grabX), -(w - vis), f_96543_ - vis);
        int ny = Mth.m_14045_((int) Math.round(my - grabY), -(h - vis), f_96544_ - vis);

        if (!m_96638_()) {
            // With an info panel the snapped bottom sits flush; without one it keeps snapGap.
            int bottomExtra = info > 0 ? 0 : snapGap; // map bottom vs panel bottom edge
            // Snaps when within 5 px of snapGap from an edge.
            if (Math.abs(nx - snapGap) <= 5) nx = snapGap;
            if (Math.abs(nx + w + snapGap - f_96543_) <= 5) nx = f_96543_ - w - snapGap;
            if (Math.abs(ny - snapGap) <= 5) ny = snapGap;
            if (Math.abs(ny + h + bottomExtra - f_96544_) <= 5) ny = f_96544_ - h - bottomExtra;
        }

        // Pin: nearer half-axis picks the corner, offset reads out from it.
        boolean leftSide = nx + w / 2 < f_96543_ / 2;
        boolean topSide = ny + h / 2 < f_96544_ / 2;
        int corner = topSide ? (leftSide ? 1 : 0) : (leftSide ? 3 : 2);
        // e.g. width 800, w 150, nx 600 is on the right side, so ox = 800 − 150 − 6 − 600 = 44.
        int ox = leftSide ? nx - m : f_96543_ - w - m - nx;
        int oy = topSide ? ny - m : f_96544_ - h - m - ny;
        // Applied on every drag step so the minimap moves live; it is written to disk only on
        // release or close.
        RAConfig.CLIENT.minimapCorner.set(corner);
        RAConfig.CLIENT.minimapOffsetX.set(Mth.m_14045_(ox, -4000, 4000));
        RAConfig.CLIENT.minimapOffsetY.set(Mth.m_14045_(oy, -4000, 4000));
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (dragging) {
            dragging = false;
            saveAll();
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel notch changes the size by 8, clamped to 48–400, and the size is saved at
        // once, unlike position.
        int s = Mth.m_14045_(RAConfig.CLIENT.minimapSize.get() + (delta > 0 ? 8 : -8), 48, 400);
        RAConfig.CLIENT.minimapSize.set(s);
        RAConfig.CLIENT.minimapSize.save();
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    private static void saveAll() {
        RAConfig.CLIENT.minimapCorner.save();
        RAConfig.CLIENT.minimapOffsetX.save();
        RAConfig.CLIENT.minimapOffsetY.save();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dash outline framing the whole element (map + hanging panel) while it is grabbable.
        int[] r = rect();
        // The outline sits 1 px outside the 4 px hit margin.
        int x0 = r[0] - 5, y0 = r[1] - 5;
        int x1 = r[0] + r[2] + 5, y1 = r[1] + r[3] + MinimapOverlay.infoHeight() + 5;
        boolean hov = dragging || over(mouseX, mouseY);
        int col = hov ? 0xFF5B9DFF : 0xC0FFFFFF;
        dashed(g, x0, y0, x1, y1, col);

        Component[] lines = new Component[]{
                Component.m_237115_("raffmansmap.place.drag"),
                Component.m_237115_("raffmansmap.place.wheel"),
                Component.m_237115_("raffmansmap.place.snap"),
                Component.m_237115_("raffmansmap.place.reset"),
                Component.m_237115_("raffmansmap.place.done"),
        };
        int bw = 0;
        for (Component c : lines) bw = Math.max(bw, this.f_96547_.m_92852_(c));
        int bx = f_96543_ / 2 - bw / 2 - 8, by = f_96544_ / 2 - 30;
        g.m_280509_(bx, by, bx + bw + 16, by + lines.length * 12 + 10, 0xD014181F);
        g.m_280509_(bx, by, bx + bw + 16, by + 1, 0xFF5B9DFF);
        for (int i = 0; i < lines.length; i++) {
            g.m_280653_(this.f_96547_, lines[i], f_96543_ / 2, by + 6 + i * 12,
                    i == 0 ? 0xFFE8ECF2 : 0xFF9AA3B2);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Dashes are 3 px on, 3 px off, clipped at the far edge.
     */
    static void dashed(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        for (int x = x0; x < x1; x += 6) {
            g.m_280509_(x, y0, Math.min(x + 3, x1), y0 + 1, col);
            g.m_280509_(x, y1 - 1, Math.min(x + 3, x1), y1, col);
        }
        for (int y = y0; y < y1; y += 6) {
            g.m_280509_(x0, y, x0 + 1, Math.min(y + 3, y1), col);
            g.m_280509_(x1 - 1, y, x1, Math.min(y + 3, y1), col);
        }
    }

    @Override
    public void m_7379_() {
        // Saves here too, so closing mid-drag keeps the latest position.
        saveAll();
        // Undo only the enablement this screen itself turned on.
        if (!wasEnabled) RAConfig.CLIENT.minimapEnabled.set(false);
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false; // the world keeps running, the minimap stays live
    }
}
