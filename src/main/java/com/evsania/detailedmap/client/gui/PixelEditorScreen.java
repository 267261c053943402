/*
 * Edits a team logo or cape as a row-major grid of ARGB ints, which is sent whole when the player
 * saves. Mouse presses go first to the palette swatch area and then to the grid. On the grid,
 * cellAt turns screen coordinates into a cell index and apply acts on it according to the current
 * tool. Pen, eraser, fill and clear first call push, which stores a snapshot on a bounded undo
 * stack. build sets the geometry (cell, gx, gy) that hit-testing and drawing read. Drawing a cape
 * sets static preview fields on TeamCapeLayer, and m_7861_ clears them.
 */
package com.evsania.detailedmap.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evsania.detailedmap.client.TeamArtTextures;
import com.evsania.detailedmap.client.render.TeamCapeLayer;
import com.evsania.detailedmap.network.RANetwork;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/**
 * Pixel editor for a team's 16x16 logo or 10x16 cape: pen, eraser, fill and
 * picker tools, an undo stack, a colour palette with hex entry, and a live
 * preview of the logo at several sizes or of the cape on the player's model.
 */
public class PixelEditorScreen extends BaseScreen {

    /**
     * Kind sets the canvas width (16 for LOGO, 10 for CAPE), the eraser and clear colour, and the
     * NBT key used on save.
     */
    public enum Kind { LOGO, CAPE }

    /**
     * Holds 32 swatches, drawn 8 per row at a 13-pixel pitch, so four rows fill the 104x52 area
     * hit-tested in m_6375_; entry i sits at column i % 8, row i / 8.
     */
    private static final int[] PALETTE = {
        0xFF000000, 0xFF3A3A3A, 0xFF6E6E6E, 0xFFA8A8A8, 0xFFD8D8D8, 0xFFFFFFFF,
        0xFF5C3A21, 0xFF8D6E63,
        0xFF7F0000, 0xFFE53935, 0xFFFF7043, 0xFFFFA726, 0xFFFFD54F, 0xFFFFF59D,
        0xFFC0CA33, 0xFF66BB6A, 0xFF1B5E20, 0xFF26A69A, 0xFF26C6DA, 0xFF80DEEA,
        0xFF42A5F5, 0xFF1565C0, 0xFF0D1B4A, 0xFF5C6BC0, 0xFF7E57C2, 0xFF4A148C,
        0xFFAB47BC,
        0xFFEC407A,
        0xFFF8BBD0,
        0xFFFFCCBC,
        0xFFF0C8A0,
        0xFFC68642
    };

    private final Kind kind;
    /**
     * gh is always 16, so pixels holds 256 ints for a logo and 160 for a cape.
     */
    private final int gw, gh;
    /**
     * Indexed as y * gw + x. A zero top (alpha) byte is treated as transparent by the renderer and
     * the picker.
     */
    private final int[] pixels;
    /**
     * Holds snapshots newest-first via push/pop; push trims it to 40 entries.
     */
    private final Deque<int[]> undo = new ArrayDeque<>();

    private Tool tool = Tool.PEN;
    /**
     * Set only from the hex box, a swatch or the picker, and each path forces the alpha byte on;
     * hex mirrors the low 24 bits.
     */
    private int color = 0xFFE53935;
    private String hex = "E53935";

    /**
     * Set in build. With ph at 270, (270 - 50) / 16 = 13 is capped to 12, so the grid is 192
     * pixels tall.
     */
    private int cell, gx, gy;
    /**
     * Set by a grid press with any button other than 1 and cleared on release; drag events paint
     * only while it is set.
     */
    private boolean painting;
    /**
     * The cape preview's rotation angle is measured from this time.
     */
    private final long opened = System.currentTimeMillis();

    /**
     * current is copied only when its length equals gw * gh, so a wrong-sized array is ignored.
     * Otherwise a logo starts as all zeros (fully transparent) and a cape starts filled with
     * 0xFF1565C0.
     */
    public PixelEditorScreen(Screen parent, Kind kind, @Nullable int[] current) {
        super(parent, kind == Kind.LOGO ? Icon.PALETTE : Icon.SHIELD,
            Component.m_237115_(kind == Kind.LOGO ? "raffmansmap.art.logo_title" : "raffmansmap.art.cape_title"),
            480, 270);
        this.kind = kind;
        gw = kind == Kind.LOGO ? 16 : 10;
        gh = 16;
        pixels = new int[gw * gh];
        if (current != null && current.length == pixels.length) {
            System.arraycopy(current, 0, pixels, 0, pixels.length);
        } else if (kind == Kind.CAPE) {
            // a fresh cape canvas starts filled with the default cape colour
            Arrays.fill(pixels, 0xFF1565C0);
        }
    }

    @Override
    protected void build() {
        cell = Math.min(12, (ph - 50) / gh);
        gx = left + 12;
        gy = contentTop() + 4;
        // Tool buttons start 14 pixels right of the grid; paletteX repeats this formula, so the
        // two must change together.
        int px = gx + gw * cell + 14;
        int y = gy;
        int tw = 86;
        // Each button's selected flag is read from tool at the moment build runs.
        m_142416_(new IconButton(px, y, tw, 18, Icon.PENCIL, Component.m_237115_("raffmansmap.art.pen"),
            b -> setTool(Tool.PEN)).selected(tool == Tool.PEN));
        m_142416_(new IconButton(px + tw + 4, y, tw, 18, Icon.TRASH, Component.m_237115_("raffmansmap.art.eraser"),
            b -> setTool(Tool.ERASER)).selected(tool == Tool.ERASER));
        y += 21;
        m_142416_(new IconButton(px, y, tw, 18, Icon.DROP, Component.m_237115_("raffmansmap.art.fill"),
            b -> setTool(Tool.FILL)).selected(tool == Tool.FILL));
        m_142416_(new IconButton(px + tw + 4, y, tw, 18, Icon.EYE, Component.m_237115_("raffmansmap.art.picker"),
            b -> setTool(Tool.PICKER)).selected(tool == Tool.PICKER));
        y += 21;
        // The enabled state comes from the stack as it stands when build runs, which is why push
        // calls m_232761_ when the stack stops being empty.
        m_142416_(new IconButton(px, y, tw, 18, Icon.BACK, Component.m_237115_("raffmansmap.art.undo"),
            b -> undo()).enabled(!undo.isEmpty()));
        // Clear snapshots first, so it can be undone. A cape is filled with the current colour
        // rather than the eraser colour; a logo is zeroed.
        m_142416_(new IconButton(px + tw + 4, y, tw, 18, Icon.CLOSE, Component.m_237115_("raffmansmap.art.clear"),
            b -> { push(); Arrays.fill(pixels, kind == Kind.CAPE ? color : 0x00000000); m_232761_(); }));

        // After this step y is gy + 68, the same as paletteY(). That puts the hex box at y + 56,
        // level with the colour chip that renderContent draws at paletteY() + 56, just below the
        // four swatch rows.
        y += 26;
        EditBox hexBox = new EditBox(f_96547_, px + 30, y + 52 + 4, 60, 16, Component.m_237113_("hex"));
        hexBox.m_94199_(6);
        // Seeding the box from hex rather than color keeps partially typed text when build runs
        // again.
        hexBox.m_94144_(hex);
        hexBox.m_94153_(s -> s.matches("[0-9a-fA-F]{0,6}"));
        // Only a complete six-digit entry changes color, with the alpha byte ORed in; for example
        // "1565c0" gives 0xFF1565C0. Shorter text updates hex but leaves color unchanged.
        hexBox.m_94151_(s -> { hex = s; if (s.length() == 6) color = 0xFF000000 | Integer.parseInt(s, 16); });
        m_142416_(hexBox);

        int by = top + ph - 28;
        m_142416_(new IconButton(left + pw - 12 - 110, by, 110, 20, Icon.CHECK,
            Component.m_237115_("raffmansmap.gui.save"), b -> save(false)).color(0xFF5CCB78));
        m_142416_(new IconButton(left + pw - 12 - 110 - 6 - 110, by, 110, 20, Icon.TRASH,
            Component.m_237115_(kind == Kind.LOGO ? "raffmansmap.art.remove_logo" : "raffmansmap.art.remove_cape"),
            b -> save(true)).danger());
    }

    private int paletteX() { return gx + gw * cell + 14; }
    /**
     * Returns gy + 68, the y that build reaches after three button rows and a 26-pixel gap.
     */
    private int paletteY() { return gy + 63 + 5; }

    private void setTool(Tool t) { tool = t; m_232761_(); }

    /**
     * Stores a clone because painting mutates pixels in place. When a 41st entry arrives,
     * removeLast drops the oldest snapshot.
     */
    private void push() {
        boolean wasEmpty = undo.isEmpty();
        undo.push(pixels.clone());
        if (undo.size() > 40) undo.removeLast();
        if (wasEmpty) m_232761_();
    }

    /**
     * Copies into the existing array, since pixels is final.
     */
    private void undo() {
        if (undo.isEmpty()) return;
        int[] prev = undo.pop();
        System.arraycopy(prev, 0, pixels, 0, pixels.length);
        m_232761_();
    }

    /**
     * An empty array under the "logo" or "cape" key means removal. The screen returns to the
     * parent right after sending, without waiting for a reply.
     */
    private void save(boolean remove) {
        CompoundTag t = new CompoundTag();
        t.m_128385_(kind == Kind.LOGO ? "logo" : "cape", remove ? new int[0] : pixels.clone());
        RANetwork.action("team.art", t);
        f_96541_.m_91152_(parent);
    }

    /**
     * floor keeps points just left of or above the grid negative. For example, mx = gx - 3 with
     * cell 12 gives -0.25, which floors to -1; an int cast would give 0 and hit column 0.
     */
    private int cellAt(double mx, double my) {
        int x = (int) Math.floor((mx - gx) / cell);
        int y = (int) Math.floor((my - gy) / cell);
        if (x < 0 || y < 0 || x >= gw || y >= gh) return -1;
        return y * gw + x;
    }

    /**
     * begin is true for a press and false for a drag. Pen and eraser snapshot only on the press,
     * so a whole drag stroke undoes in one step, while fill and picker ignore drags.
     */
    private void apply(int idx, boolean begin) {
        if (idx < 0) return;
        switch (tool) {
            case PEN -> { if (begin) push(); pixels[idx] = color; }
            case ERASER -> { if (begin) push(); pixels[idx] = kind == Kind.CAPE ? 0xFF1565C0 : 0x00000000; }
            // idx is split back into column idx % gw and row idx / gw. The clicked cell's current
            // value becomes the colour to replace, so only the connected region of exactly that
            // colour changes.
            case FILL -> { if (!begin) return; push(); flood(idx % gw, idx / gw, pixels[idx], color); }
            case PICKER -> {
                if (!begin) return;
                // Cells with zero alpha are not picked and leave the tool unchanged; otherwise the
                // colour is made opaque and the tool returns to pen.
                if ((pixels[idx] >>> 24) != 0) {
                    color = pixels[idx] | 0xFF000000;
                    hex = String.format("%06X", color & 0xFFFFFF);
                    tool = Tool.PEN;
                    m_232761_();
                }
            }
        }
    }

    /**
     * Fills breadth-first over 4-connected neighbours, checking bounds and colour when a point is
     * dequeued. Without the from == to exit, filled cells would still match from and be queued
     * forever.
     */
    private void flood(int sx, int sy, int from, int to) {
        if (from == to) return;
        Deque<int[]> q = new ArrayDeque<>();
        q.add(new int[] {sx, sy});
        while (!q.isEmpty()) {
            int[] p = q.poll();
            int x = p[0], y = p[1];
            if (x < 0 || y < 0 || x >= gw || y >= gh || pixels[y * gw + x] != from) continue;
            pixels[y * gw + x] = to;
            q.add(new int[] {x + 1, y});
            q.add(new int[] {x - 1, y});
            q.add(new int[] {x, y + 1});
            q.add(new int[] {x, y - 1});
        }
    }

    /**
     * Palette swatches are tested before the grid. Button 1 erases a single cell by swapping in
     * ERASER for one apply call, and it never sets painting.
     */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // palette swatch pick
        int px = paletteX(), py = paletteY();
        if (mx >= px && my >= py && mx < px + 104 && my < py + 52) {
            // A click 30 pixels right of and 15 pixels below the palette origin gives column 30 /
            // 13 = 2 and row 1, so index 2 + 8 = 10; gaps between the 11-pixel swatches count
            // toward the nearer one up and to the left.
            int i = (int) ((mx - px) / 13) + 8 * (int) ((my - py) / 13);
            if (i >= 0 && i < PALETTE.length) {
                color = PALETTE[i];
                hex = String.format("%06X", color & 0xFFFFFF);
                // Eraser and picker would not use the new colour, so they switch to pen; fill
                // keeps its tool.
                if (tool == Tool.ERASER || tool == Tool.PICKER) tool = Tool.PEN;
                m_232761_();
                return true;
            }
        }
        int idx = cellAt(mx, my);
        if (idx >= 0) {
            if (button == 1) { var old = tool; tool = Tool.ERASER; apply(idx, true); tool = old; return true; }
            painting = true;
            apply(idx, true);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // cellAt returns -1 off the grid and apply ignores it, so dragging out and back in resumes
        // the stroke.
        if (painting && (tool == Tool.PEN || tool == Tool.ERASER)) { apply(cellAt(mx, my), false); return true; }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        painting = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Only the control bit is tested, so Z with Ctrl plus other modifiers also undoes.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_Z && (mods & org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL) != 0) { undo(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // grid + checkerboard + hover highlight
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                int cx = gx + x * cell, cy = gy + y * cell;
                int c = pixels[y * gw + x];
                // The checkerboard follows the parity of x + y. Painted colours are drawn over it
                // only when alpha is non-zero, so transparent logo cells show the board.
                int checker = ((x + y) & 1) == 0 ? 0xFF2A2F3A : 0xFF333946;
                g.m_280509_(cx, cy, cx + cell, cy + cell, checker);
                if ((c >>> 24) != 0) g.m_280509_(cx, cy, cx + cell, cy + cell, c);
            }
        }
        // These four fills draw a one-pixel frame just outside the grid.
        g.m_280509_(gx - 1, gy - 1, gx + gw * cell + 1, gy, 0xFF343C4C);
        g.m_280509_(gx - 1, gy + gh * cell, gx + gw * cell + 1, gy + gh * cell + 1, 0xFF343C4C);
        g.m_280509_(gx - 1, gy, gx, gy + gh * cell, 0xFF343C4C);
        g.m_280509_(gx + gw * cell, gy, gx + gw * cell + 1, gy + gh * cell, 0xFF343C4C);
        int hov = cellAt(mouseX, mouseY);
        if (hov >= 0) {
            int cx = gx + (hov % gw) * cell, cy = gy + (hov / gw) * cell;
            g.m_280509_(cx, cy, cx + cell, cy + 1, 0xFFFFFFFF);
            g.m_280509_(cx, cy + cell - 1, cx + cell, cy + cell, 0xFFFFFFFF);
            g.m_280509_(cx, cy, cx + 1, cy + cell, 0xFFFFFFFF);
            g.m_280509_(cx + cell - 1, cy, cx + cell, cy + cell, 0xFFFFFFFF);
        }

        // palette swatches + selection
        int px = paletteX(), py = paletteY();
        for (int i = 0; i < PALETTE.length; i++) {
            int x = px + (i % 8) * 13, y = py + (i / 8) * 13;
            // The highlight uses exact colour equality, so a colour from hex entry or the picker
            // that is not in the palette highlights no swatch.
            if (PALETTE[i] == color) g.m_280509_(x - 1, y - 1, x + 12, y + 12, 0xFFFFFFFF);
            g.m_280509_(x, y, x + 11, y + 11, PALETTE[i]);
        }
        // selected colour chip next to the hex field
        int sy = py + 52 + 4;
        g.m_280509_(px, sy, px + 24, sy + 16, 0xFFFFFFFF);
        g.m_280509_(px + 1, sy + 1, px + 23, sy + 15, color);
        label(g, Component.m_237113_("#"), px + 30 - 7, sy + 4, 0xFF9AA3B2);

        // preview
        int vx = px + 82 + 100, vy = gy;
        label(g, Component.m_237115_("raffmansmap.art.preview"), vx, vy, 0xFF9AA3B2);
        if (kind == Kind.LOGO) {
            // The texture is requested every frame from the live pixels, so edits appear
            // immediately.
            ResourceLocation tex = TeamArtTextures.preview("logo", pixels, false);
            RenderSystem.enableBlend();
            // logo at 16, 32 and 64 pixels
            g.m_280163_(tex, vx, vy + 14, 0, 0, 16, 16, 16, 16);
            g.m_280411_(tex, vx + 22, vy + 14, 32, 32, 0, 0, 16, 16, 16, 16);
            g.m_280411_(tex, vx, vy + 54, 64, 64, 0, 0, 16, 16, 16, 16);
        } else {
            // the live player model, slowly rotating, wearing the cape being edited
            LocalPlayer p = f_96541_.f_91074_;
            if (p != null) {
                ResourceLocation tex = TeamArtTextures.preview("cape", pixels, true);
                // These static fields make TeamCapeLayer use this texture for the local player's
                // UUID until m_7861_ clears them.
                TeamCapeLayer.previewTexture = tex;
                TeamCapeLayer.previewPlayer = p.m_20148_();

                // The model makes one full turn every 8 seconds; for example, 2000 ms after
                // opening gives 2000 / 8000 * 360 = 90 degrees.
                float angle = ((System.currentTimeMillis() - opened) % 8000L) / 8000f * 360f;
                // The body, view and head rotations, current and previous, are saved and zeroed
                // for the render and then restored. The player's real facing is therefore altered
                // only while the model is drawn.
                float bodyO = p.f_20884_, body = p.f_20883_, yRot = p.m_146908_(), yRotO = p.f_19859_, xRot = p.m_146909_(), xRotO = p.f_19860_;
                float head = p.f_20885_, headO = p.f_20886_;
                p.f_20884_ = p.f_20883_ = 0;
                p.m_146922_(0); p.f_19859_ = 0;
                p.m_146926_(0); p.f_19860_ = 0;
                p.f_20886_ = p.f_20885_ = 0;
                // The pose turns by pi about Z, then by angle about Y, and is then combined with
                // the camera's 8-degree tilt about X.
                Quaternionf pose = new Quaternionf().rotateZ(3.1415927f)
                    .rotateY((float) Math.toRadians(angle));
                Quaternionf cam = new Quaternionf().rotateX((float) Math.toRadians(-8));
                pose.mul(cam);
                InventoryScreen.m_280432_(
                    g, vx + 32, vy + 120, 44, pose, cam, p);
                p.f_20884_ = bodyO; p.f_20883_ = body;
                p.m_146922_(yRot); p.f_19859_ = yRotO; p.m_146926_(xRot); p.f_19860_ = xRotO;
                p.f_20885_ = head; p.f_20886_ = headO;
            }
        }

        label(g, Component.m_237115_("raffmansmap.art.hint"), gx, top + ph - 22, 0xFF9AA3B2);
    }

    @Override
    public void refresh() {}

    /**
     * Resetting both static preview fields here stops TeamCapeLayer from applying the unsaved
     * texture afterwards.
     */
    @Override
    public void m_7861_() {
        TeamCapeLayer.previewTexture = null;
        TeamCapeLayer.previewPlayer = null;
        super.m_7861_();
    }

    private enum Tool { PEN, ERASER, FILL, PICKER }
}
