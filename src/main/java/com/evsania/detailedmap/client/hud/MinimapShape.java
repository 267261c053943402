package com.evsania.detailedmap.client.hud;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.render.MapRenderTypes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;

/**
 * Shape-aware helpers for the minimap module. Point-in-shape is an even-odd crossing test and
 * clamping to the boundary is a ray/edge intersection.
 */
public final class MinimapShape {
    /**
     * Shape ids are plain ints; any id not listed here falls through to the rectangle in
     * polygon().
     */
    public static final int SQUARE = 0;
    public static final int ROUNDED = 1;
    public static final int CIRCLE = 2;
    public static final int WIDE = 3;
    public static final int OVAL = 4;
    public static final int HEXAGON = 5;

    private MinimapShape() {}

    /** Widescreen rectangle and oval are 8:5; every other shape is square. */
    public static float aspect(int shape) {
        return shape == WIDE || shape == OVAL ? 8f / 5f : 1f;
    }

    /** Squares (square / widescreen) use the straight filled-quad/outline render path. */
    public static boolean isRect(int shape) {
        return shape == SQUARE || shape == WIDE;
    }

    /** Polygon vertices (x,y pairs) of a shape grown by {@code d} gui px, centred at (cx,cy). */
    public static float[] polygon(int shape, float cx, float cy, float hw, float hh, float d) {
        switch (shape) {
            case ROUNDED -> {
                // Corner radius is 24% of the shorter half-extent plus the growth d, floored at
                // 0.5 so a negative d never gives a zero or negative radius. Example: hw=hh=50,
                // d=0 gives r=12.
                float r = Math.min(hw, hh) * 0.24f + d;
                r = Math.max(0.5f, r);
                // Arc centres sit r inside the grown box, so each arc ends exactly on the straight
                // edge at hw+d / hh+d.
                float ix = hw + d - r, iy = hh + d - r;
                // Each quarter arc includes both end angles (i runs to seg-1), giving 36 vertices;
                // arcs are joined by the straight edges between them.
                int seg = 9;
                float[] v = new float[4 * seg * 2];
                int p = 0;
                // Corners go top-right, bottom-right, bottom-left, top-left with matching start
                // angles, so vertices run in one direction around the shape and the outline never
                // crosses itself.
                float[] mcx = {cx + ix, cx + ix, cx - ix, cx - ix};
                float[] mcy = {cy - iy, cy + iy, cy + iy, cy - iy};
                double[] a0 = {-Math.PI / 2, 0, Math.PI / 2, Math.PI};
                for (int c = 0; c < 4; c++) {
                    for (int i = 0; i < seg; i++) {
                        double a = a0[c] + (Math.PI / 2) * i / (seg - 1);
                        v[p++] = mcx[c] + (float) Math.cos(a) * r;
                        v[p++] = mcy[c] + (float) Math.sin(a) * r;
                    }
                }
                return v;
            }
            case CIRCLE, OVAL -> {
                // Radii are floored at 1 gui px; a circle uses the shorter half-extent so it fits
                // inside a non-square box.
                float rx = Math.max(1, hw + d), ry = Math.max(1, hh + d);
                if (shape == CIRCLE) {
                    rx = ry = Math.max(1, Math.min(hw, hh) + d);
                }
                // 72 segments is 5 degrees each, starting at the top (-90 degrees).
                int n = 72;
                float[] v = new float[n * 2];
                for (int i = 0; i < n; i++) {
                    double a = Math.PI * 2 * i / n - Math.PI / 2;
                    v[i * 2] = cx + (float) Math.cos(a) * rx;
                    v[i * 2 + 1] = cy + (float) Math.sin(a) * ry;
                }
                return v;
            }
            case HEXAGON -> {
                float[] v = new float[12];
                for (int i = 0; i < 6; i++) {
                    double a = Math.toRadians(-90 + 60 * i);
                    // Pointy-top hexagon scaled separately on x and y, so it is only regular when
                    // hw equals hh.
                    v[i * 2] = cx + (float) Math.cos(a) * (hw + d);
                    v[i * 2 + 1] = cy + (float) Math.sin(a) * (hh + d);
                }
                return v;
            }
            default -> {
                // Covers SQUARE, WIDE and unknown ids; corners run top-left, top-right,
                // bottom-right, bottom-left.
                float left = cx - hw - d, right = cx + hw + d, top = cy - hh - d, bottom = cy + hh + d;
                return new float[]{left, top, right, top, right, bottom, left, bottom};
            }
        }
    }

    /** Even-odd point-in-polygon test. */
    public static boolean inside(float[] v, float x, float y) {
        int n = v.length / 2;
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = v[i * 2], yi = v[i * 2 + 1], xj = v[j * 2], yj = v[j * 2 + 1];
            // The straddle check makes yi differ from yj, so the division never hits zero. Points
            // exactly on an edge may count either way.
            if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) in = !in;
        }
        return in;
    }

    /** Nearest forward ray/edge intersection from (cx,cy) along (dx,dy). */
    public static float[] rayHit(float[] v, float cx, float cy, float dx, float dy) {
        int n = v.length / 2;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ax = v[i * 2], ay = v[i * 2 + 1], bx = v[j * 2], by = v[j * 2 + 1];
            float ex = bx - ax, ey = by - ay;
            // A near-zero denominator means the edge is parallel to the ray and is skipped.
            float den = dx * ey - dy * ex;
            if (Math.abs(den) < 1e-6f) continue;
            // t is the distance along the ray in units of (dx,dy); u is the position along the
            // edge, with a small tolerance so a ray through a vertex still hits an adjacent edge.
            float t = ((ax - cx) * ey - (ay - cy) * ex) / den;
            float u = ((ax - cx) * dy - (ay - cy) * dx) / den;
            if (t >= 0 && u >= -1e-4f && u <= 1 + 1e-4f && t < best) best = t;
        }
        // No edge hit falls back to the centre.
        if (best == Float.MAX_VALUE) return new float[]{cx, cy};
        return new float[]{cx + dx * best, cy + dy * best};
    }

    /** Pull (x,y) onto the shape boundary along the ray from the centre if it lies outside. */
    public static float[] clamp(float[] v, float cx, float cy, float x, float y) {
        if (inside(v, x, y)) return new float[]{x, y};
        float dx = x - cx, dy = y - cy;
        // A zero direction cannot be cast, so the centre is returned.
        if (dx == 0 && dy == 0) return new float[]{cx, cy};
        return rayHit(v, cx, cy, dx, dy);
    }

    /** Triangle-fan fill from the center. */
    public static void fill(GuiGraphics g, float[] v, float cx, float cy, int argb) {
        int n = v.length / 2;
        // Fewer than three vertices draws nothing. The fan assumes every vertex is visible from
        // (cx,cy), which holds for the shapes polygon() builds.
        if (n < 3) return;
        VertexConsumer vc = g.m_280091_().m_6299_(MapRenderTypes.COLOR_TRI);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            vc.m_252986_(m, cx, cy, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, v[i * 2], v[i * 2 + 1], 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, v[j * 2], v[j * 2 + 1], 0).m_6122_(r, gg, b, a).m_5752_();
        }
        g.m_280262_();
    }

    /** Polygon border as a wide quad strip between an inner and outer ring. */
    public static void ring(GuiGraphics g, float[] inner, float[] outer, int argb) {
        // Inner and outer rings must share vertex count and order, e.g. the same shape at two
        // values of d; the shorter array bounds the loop.
        int n = Math.min(inner.length, outer.length) / 2;
        if (n < 3) return;
        VertexConsumer vc = g.m_280091_().m_6299_(MapRenderTypes.COLOR_TRI);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ox0 = outer[i * 2], oy0 = outer[i * 2 + 1];
            float ox1 = outer[j * 2], oy1 = outer[j * 2 + 1];
            float ix0 = inner[i * 2], iy0 = inner[i * 2 + 1];
            float ix1 = inner[j * 2], iy1 = inner[j * 2 + 1];
            // Two triangles per edge form the quad between the rings.
            vc.m_252986_(m, ix0, iy0, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, ox0, oy0, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, ox1, oy1, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, ix0, iy0, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, ox1, oy1, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, ix1, iy1, 0).m_6122_(r, gg, b, a).m_5752_();
        }
        g.m_280262_();
    }

    /**
     * Draws an externally owned GL texture clipped to {@code v}. Silent no-op when there is no
     * valid texture or size yet. Per vertex the screen offset from the centre is rotated and added
     * to the source anchor, so the image rotates under the frame while the frame itself stays put.
     *   srcCx/srcCy -- source pixel of the anchor;
     *   rotation    -- radians to rotate the sampled image.
     */
    public static void textured(GuiGraphics g, float[] v, float cx, float cy,
                                int textureId, String slot, float guiScale,
                                int texW, int texH, float alpha) {
        textured(g, v, cx, cy, textureId, slot, guiScale, texW, texH, alpha, cx, cy, 0f);
    }

    public static void textured(GuiGraphics g, float[] v, float cx, float cy,
                                int textureId, String slot, float guiScale,
                                int texW, int texH, float alpha,
                                float srcCx, float srcCy, float rotation) {
        int n = v.length / 2;
        // A missing texture id or size makes the call a no-op.
        if (n < 3 || texW <= 0 || texH <= 0 || textureId <= 0) return;
        float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
        // Alpha is clamped to 0..255; 0.5 becomes 128.
        int ai = Math.max(0, Math.min(255, Math.round(alpha * 255)));
        VertexConsumer vc = g.m_280091_().m_6299_(MapRenderTypes.texTri(external(slot, textureId)));
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            vt(vc, m, cx, cy, cx, cy, srcCx, srcCy, cos, sin, guiScale, texW, texH, ai); // centre
            vt(vc, m, v[i * 2], v[i * 2 + 1], cx, cy, srcCx, srcCy, cos, sin, guiScale, texW, texH, ai);
            vt(vc, m, v[j * 2], v[j * 2 + 1], cx, cy, srcCx, srcCy, cos, sin, guiScale, texW, texH, ai);
        }
        g.m_280262_();
    }

    // Per vertex: q = s + R(phi) * (p - anchor), then gui px -> texels via *guiScale.
    private static void vt(VertexConsumer vc, Matrix4f m, float x, float y,
                           float cx, float cy, float srcX, float srcY,
                           float cos, float sin, float guiScale, int texW, int texH, int alpha) {
        float dx = x - cx, dy = y - cy;
        float qx = srcX + dx * cos - dy * sin;
        float qy = srcY + dx * sin + dy * cos;
        // guiScale turns gui px into texels and v is flipped. Example: srcX=100, dx=10, no
        // rotation, guiScale=2, texW=400 gives u=(110*2)/400=0.55.
        vc.m_252986_(m, x, y, 0).m_7421_(qx * guiScale / texW, 1f - qy * guiScale / texH)
                .m_6122_(255, 255, 255, alpha).m_5752_();
    }

    /** Adopts an external GL texture id as a real texture the renderer can draw. */
    private static final Map<String, ExternalTexture> EXTERNAL = new HashMap<>();

    /**
     * One texture object per slot is registered once; later calls only repoint it at the current
     * GL id, so a slot can be reused every frame without registering again.
     */
    private static ResourceLocation external(String slot, int glId) {
        var tex = EXTERNAL.get(slot);
        if (tex == null) {
            tex = new ExternalTexture();
            tex.location = RaffmansMap.id(slot);
            Minecraft.m_91087_().m_91097_().m_118495_(tex.location, tex);
            EXTERNAL.put(slot, tex);
        }
        tex.pointAt(glId);
        return tex.location;
    }

    private static final class ExternalTexture extends AbstractTexture {
        private ResourceLocation location;

        /**
         * Repointing does not free the previous id; the owner of the GL textures manages their
         * lifetime.
         */
        void pointAt(int glId) { this.f_117950_ = glId; } // f_117950_ = texture id

        /**
         * Nothing to load; the id comes only from pointAt.
         */
        public void m_6704_(ResourceManager rm) {} // load

        @Override public void m_117964_() {} // releaseId -- never delete the externally owned texture

        public void close() {}
    }

}
