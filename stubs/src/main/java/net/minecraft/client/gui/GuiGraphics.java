// Stand-in for Minecraft's GuiGraphics: records every text drawn (with its screen x, y); other drawing does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    /** One drawn text at its screen position (after the pose transform). */
    public record Text(String text, int x, int y, int color) { }

    /** The newest GuiGraphics; Font records text drawn into its buffers. */
    private static GuiGraphics current;

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
        current = this;
    }

    /** Host: the texts drawn so far, in drawing order. */
    public List<Text> texts() { return texts; }

    static void record(MultiBufferSource buffers, String s, Matrix4f matrix, float x, float y, int width, int color) {
        GuiGraphics g = current;
        if (g == null || g.bufferSource != buffers) return;
        Vector3f p = matrix.transformPosition(x, y, 0, new Vector3f());
        int sx = Math.round(p.x), sy = Math.round(p.y);
        int[] clip = g.scissors.peek();
        // Text wholly outside the scissor rectangle is not seen.
        if (clip != null && (sx >= clip[2] || sy >= clip[3] || sx + width <= clip[0] || sy + 8 <= clip[1])) return;
        g.texts.add(new Text(s, sx, sy, color));
    }

    public PoseStack m_280168_() { return pose; }

    public MultiBufferSource.BufferSource m_280091_() { return bufferSource; }

    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }

    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return font.m_271703_(text, x, y, color, shadow, pose.m_85850_().m_252922_(), bufferSource,
                Font.DisplayMode.NORMAL, 0, 15728880);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.text(), x, y, color, shadow);
    }

    /** Text centred on x. */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** A tooltip beside the mouse, one line per component. */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (int i = 0; i < lines.size(); i++) {
            m_280056_(font, lines.get(i).getString(), mouseX + 12, mouseY - 12 + i * 10, 0xFFFFFFFF, true);
        }
    }

    /** Clips drawing to the rectangle, within any enclosing one. */
    public void m_280588_(int x0, int y0, int x1, int y1) {
        int[] outer = scissors.peek();
        if (outer != null) {
            x0 = Math.max(x0, outer[0]);
            y0 = Math.max(y0, outer[1]);
            x1 = Math.min(x1, outer[2]);
            y1 = Math.min(y1, outer[3]);
        }
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void m_280618_() {
        // Popping an empty scissor stack is ignored here, while the game throws an underflow
        // error.
        if (!scissors.isEmpty()) scissors.pop();
    }

    /**
     * Fills draw nothing in this stub, unlike the game, which paints the rectangle; only text is
     * recorded.
     */
    public void m_280509_(int x0, int y0, int x1, int y1, int color) { }

    public void m_280024_(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) { }

    public void m_280246_(float r, float g, float b, float a) { }

    public void m_280262_() { }

    /**
     * Both blits draw nothing here, whereas the game copies the texture region to the screen.
     */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) { }

    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh,
                          int texW, int texH) { }
}
