package com.evsania.detailedmap.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evsania.detailedmap.client.render.MapRenderTypes;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;

/**
 * GUI drawing primitives + design tokens. Fills use the position-color quad
 * render type ({@link MapRenderTypes#COLOR_QUAD}), optionally batched into one
 * shared buffer via {@link #beginBatch}/{@link #endBatch}.
 */
public final class Gfx {

    // ---- palette (ARGB) ----
    public static final int BG = 0xF0141820;
    public static final int PANEL = 0xE81C212B;
    public static final int PANEL_LIGHT = 0xFF262C38;
    public static final int BORDER = 0xFF343C4C;
    public static final int ACCENT = 0xFF5B9DFF;
    public static final int TEXT = 0xFFE8ECF2;
    public static final int TEXT_DIM = 0xFF9AA3B2;
    public static final int GOOD = 0xFF5CCB78;
    public static final int BAD = 0xFFE5534B;
    public static final int WARN = 0xFFF2B33D;

    private Gfx() { }

    /** Start emitting position-color quads into the buffer source. */
    public static VertexConsumer beginColor(GuiGraphics g) {
        // Quads go into the GuiGraphics buffer source and are drawn only when it is flushed, for
        // example via end().
        return g.m_280091_().m_6299_(MapRenderTypes.COLOR_QUAD);
    }

    /** Flush the buffered GUI draws. */
    public static void end(GuiGraphics g) {
        g.m_280262_();
    }

    /** A filled axis-aligned rect as one quad. */
    public static void quad(VertexConsumer bb, Matrix4f m, float x0, float y0, float x1, float y1, int argb) {
        // The unsigned shift keeps alpha in 0–255 even when the color's top bit makes the int
        // negative.
        int a = (argb >>> 24) & 0xff;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        bb.m_252986_(m, x0, y0, 0).m_6122_(r, g, b, a).m_5752_();
        bb.m_252986_(m, x0, y1, 0).m_6122_(r, g, b, a).m_5752_();
        bb.m_252986_(m, x1, y1, 0).m_6122_(r, g, b, a).m_5752_();
        bb.m_252986_(m, x1, y0, 0).m_6122_(r, g, b, a).m_5752_();
    }

    /** A filled arbitrary quad given its four corners in order. */
    public static void quad4(VertexConsumer bb, Matrix4f m, float ax, float ay, float bx, float by,
                             float cx, float cy, float dx, float dy, int argb) {
        int a = (argb >>> 24) & 0xff;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        // Corners must go around the perimeter; passing them in diagonal order gives a crossed
        // quad.
        bb.m_252986_(m, ax, ay, 0).m_6122_(r, g, b, a).m_5752_();
        bb.m_252986_(m, bx, by, 0).m_6122_(r, g, b, a).m_5752_();
        bb.m_252986_(m, cx, cy, 0).m_6122_(r, g, b, a).m_5752_();
        bb.m_252986_(m, dx, dy, 0).m_6122_(r, g, b, a).m_5752_();
    }

    // ---- batched draw: many quads → one buffer upload ----
    private static final com.mojang.blaze3d.vertex.BufferBuilder batchBuf =
            new com.mojang.blaze3d.vertex.BufferBuilder(4096);
    /**
     * There is one static buffer and flag, so batches cannot nest or overlap; a second beginBatch
     * while one is open is ignored.
     */
    private static boolean batching;

    /**
     * Open one shared POSITION_COLOR quad buffer for many {@link #fill} calls.
     * Call the draws in one pass, then {@link #endBatch} once.
     */
    public static void beginBatch() {
        if (batching) return;
        batchBuf.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85815_);
        batching = true;
    }

    /** Flush the batch: one draw call for all buffered quads. */
    public static void endBatch() {
        if (!batching) return;
        // The flag is cleared before drawing so later fill calls go back to the GuiGraphics
        // buffer.
        batching = false;
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        // Culling is off for the draw so quads show whatever their winding; it is turned back on
        // afterwards.
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::m_172811_);
        var mesh = batchBuf.m_231175_();
        // An empty batch is released without issuing a draw call.
        if (mesh.m_231199_()) mesh.m_231200_();
        else com.mojang.blaze3d.vertex.BufferUploader.m_231202_(mesh);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
    }

    /** Filled rect; batches into the open {@link #beginBatch} if there is one. */
    public static void fill(GuiGraphics g, float x0, float y0, float x1, float y1, int argb) {
        if (batching) {
            // Batched quads take the pose matrix at fill time, so transforms applied between fills
            // still hold.
            quad(batchBuf, g.m_280168_().m_85850_().m_252922_(), x0, y0, x1, y1, argb);
        } else {
            quad(beginColor(g), g.m_280168_().m_85850_().m_252922_(), x0, y0, x1, y1, argb);
        }
    }

    /** Filled triangle; {@code yawDeg} rotates (0 = up/north). Outlined with a darker,
     *  enlarged black triangle drawn first. */
    public static void arrow(GuiGraphics g, float cx, float cy, float size, float yawDeg, int argb) {
        VertexConsumer bb = g.m_280091_().m_6299_(MapRenderTypes.COLOR_TRI);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        double a = Math.toRadians(yawDeg);
        // nose forward (-y), wings at ±x toward the rear (+y).
        float[][] pts = { {0, -size}, {size * 0.7f, size * 0.75f}, {-size * 0.7f, size * 0.75f} };
        int al = (argb >>> 24) & 0xff, r = (argb >> 16) & 0xff, gg = (argb >> 8) & 0xff, b = argb & 0xff;
        // The outline pass is drawn first so the fill covers it.
        for (int pass = 0; pass < 2; pass++) { // 0 = black outline (1.35x, drawn under), 1 = fill
            float grow = pass == 0 ? 1.35f : 1.0f;
            int cr = pass == 0 ? 0 : r, cg = pass == 0 ? 0 : gg, cb = pass == 0 ? 0 : b;
            // Example: full alpha 255 gives an outline alpha of 178.
            int ca = pass == 0 ? (int) (al * 0.7f) : al;
            for (float[] p : pts) {
                float px = p[0] * grow, py = p[1] * grow;
                // The rotation runs in screen space with y down, so positive yaw turns clockwise:
                // 90 points the nose right.
                float rx = (float) (px * Math.cos(a) - py * Math.sin(a));
                float ry = (float) (px * Math.sin(a) + py * Math.cos(a));
                bb.m_252986_(m, cx + rx, cy + ry, 0).m_6122_(cr, cg, cb, ca).m_5752_();
            }
        }
    }

    /** Panel: dark fill + 1px border. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, PANEL);
        g.m_280509_(x, y, x + w, y + 1, BORDER);
        g.m_280509_(x, y + h - 1, x + w, y + h, BORDER);
        g.m_280509_(x, y, x + 1, y + h, BORDER);
        g.m_280509_(x + w - 1, y, x + w, y + h, BORDER);
    }

    /** Replace the alpha of an ARGB color. */
    public static int withAlpha(int rgb, int alpha) {
        // Alpha is not masked, so it must be 0–255; the input's own alpha is dropped.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /** Scale the RGB of an ARGB color by {@code f}, clamped to 255, keeping alpha. */
    public static int shade(int argb, float f) {
        int a = argb & 0xFF000000;
        // f above 1 brightens with a clamp at 255: 0x80 × 1.5 = 192.
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((argb & 0xFF) * f));
        return a | (r << 16) | (g << 8) | b;
    }
}
