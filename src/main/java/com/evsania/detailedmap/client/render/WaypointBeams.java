package com.evsania.detailedmap.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.data.Waypoint;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Waypoint-Lichtsäulen in der Welt: an der Position jedes Punkts in der aktuellen
 * Dimension. Die Höhe ist konstant, die Breite wächst mit der Distanz. Ab
 * {@link #LOD_DIST} wird eine vereinfachte Fern-Geometrie gezeichnet, nah kommen
 * Boden-Scheibe, Ping-Ring und Funken dazu.
 */
public final class WaypointBeams {

    /** Strahlenhöhe über dem Boden. */
    private static final float HEIGHT = 256f;
    /** Normale Profil-Stützstellen, unten dicht. */
    private static final float[] LEVELS = levels();
    /** Grobe Stützstellen für den Fernbereich (weniger Vertices auf dem Horizont). */
    private static final float[] FAR_LEVELS = {0, 46, 100, 150, 200, HEIGHT};
    /** Ab dieser Distanz (m) wird die vereinfachte Fern-Geometrie gezeichnet. */
    private static final float LOD_DIST = 64f;

    /** Querschnitt: Positionen und Alpha von der Mitte nach außen. */
    private static final float[] GLOW_POS = {0, 0.30f, 1};
    /**
     * Must have the same length as GLOW_POS; ribbon reads alpha[k + 1] for each pos[k + 1].
     */
    private static final float[] GLOW_ALPHA = {1, 0.42f, 0};
    private static final float[] CORE_POS = {0, 0.55f, 1};
    /**
     * Must have the same length as CORE_POS.
     */
    private static final float[] CORE_ALPHA = {1, 0.75f, 0};
    /** Fern: einfacher Querschnitt ohne Puls. */
    private static final float[] FAR_POS = {0, 1};
    /**
     * Must have the same length as FAR_POS.
     */
    private static final float[] FAR_ALPHA = {1, 0};
    /**
     * disc and ring share this, so each emits two quads per segment.
     */
    private static final int RING_SEGMENTS = 24;

    // Wiederverwendete Puffer je RenderType + Abschalter nach Fehler.
    private static final BufferBuilder GLOW_BUF = new BufferBuilder(65536);
    private static final BufferBuilder CORE_BUF = new BufferBuilder(65536);
    /**
     * Never reset here, so after the first error render returns at once.
     */
    private static boolean broken;

    private WaypointBeams() {
    }

    /** Einmaliges Abschalten nach einem Zeichenfehler (kein Spam). */
    public static void broken(Throwable t) {
        // Logs only the first failure.
        if (!broken) RaffmansMap.LOG.error("Waypoint-Lichtstrahlen abgeschaltet (Fehler beim Zeichnen)", t);
        broken = true;
    }

    private static float[] levels() {
        // Exactly 24 slots: 0..48 in steps of 3 gives 17 values, plus the 7 below; adding a level
        // needs a larger array.
        float[] l = new float[24];
        int n = 0;
        for (int h = 0; h <= 48; h += 3) l[n++] = h;              // fein am Boden
        for (float h : new float[]{64, 88, 116, 148, 184, 220, HEIGHT}) l[n++] = h;
        return l;
    }

    // ---- Rendering ----------------------------------------------------------

    public static void render(RenderLevelStageEvent e) {
        if (broken || !RAConfig.CLIENT.waypointBeams.get()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        Camera camera = e.getCamera();
        Vec3 cam = camera.m_90583_();
        // Compared against Waypoint.dim, so both must use the same string form.
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        int range = RAConfig.CLIENT.worldWaypointsRange.get();
        Matrix4f m = e.getPoseStack().m_85850_().m_252922_();
        // Animationszeit aus der Spielzeit plus Teil-Tick.
        float t = (mc.f_91073_.m_46467_() % 72000L) + e.getPartialTick();
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        Frustum frustum = e.getFrustum();

        BufferBuilder glow = null;
        BufferBuilder core = null;
        for (Waypoint w : ClientWaypoints.all()) {
            if (!w.dim.equals(dim) || ClientWaypoints.hiddenInWorld(w.id)) continue;
            // Centred on the block in x/z; dy is measured to the block bottom, where the beam
            // starts.
            double dx = w.x + 0.5 - cam.f_82479_, dz = w.z + 0.5 - cam.f_82481_, dy = w.y - cam.f_82480_;
            double hd = Math.sqrt(dx * dx + dz * dz);
            // Also guarantees hd >= 2, which draw divides by for the cross axis.
            if (hd < 2) continue; // auf dem Punkt → man steht in der Geometrie
            // A range of 0 or less disables the distance limit.
            if (range > 0 && Math.sqrt(hd * hd + dy * dy) > range) continue;
            if (frustum != null) {
                // Half width mirrors the glow width (0.0018 * 4.5 = 0.0081), clamped like coreW;
                // e.g. hd 500 gives 4.05.
                // Near, it also covers the ping ring's outer edge (0.30 + 1.9 + 0.14).
                double hw = Math.max(hd < LOD_DIST ? 2.34 : 1, Math.min(11, hd * 0.0081));
                AABB box = new AABB(w.x + 0.5 - hw, w.y - 1, w.z + 0.5 - hw,
                        w.x + 0.5 + hw, w.y + HEIGHT, w.z + 0.5 + hw);
                if (!frustum.m_113029_(box)) continue;
            }
            // Buffers are started only when a waypoint passes all checks, so nothing is drawn or
            // ended for an empty frame.
            if (glow == null) {
                glow = begin(true);
                core = begin(false);
            }
            draw(glow, core, m, w, (float) dx, (float) dy, (float) dz, (float) hd, t, left, up);
        }
        if (glow == null) return;

        // Nebel weit hinausschieben → keine Farbverschiebung in der Ferne.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Restored in finally so a draw error cannot leave the fog range changed.
        RenderSystem.setShaderFogStart(10_000_000f);
        RenderSystem.setShaderFogEnd(20_000_000f);
        try {
            // Glow goes before core, after all waypoints have been written.
            drawType(BeamRenderTypes.GLOW, glow);
            drawType(BeamRenderTypes.CORE, core);
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /** Zeichnet den gefüllten Puffer mit dem RenderType. */
    private static void drawType(RenderType type, BufferBuilder buf) {
        type.m_276775_(buf, VertexSorting.f_276450_);
    }

    private static BufferBuilder begin(boolean glow) {
        BufferBuilder buf = glow ? GLOW_BUF : CORE_BUF;
        // A frame that threw between begin and drawing leaves the buffer building; starting again
        // without discarding would fail.
        if (buf.m_85732_()) buf.m_231175_().m_231200_(); // noch im Aufbau → verwerfen
        // QUADS: every emitter must write vertices in groups of four.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        return buf;
    }

    /** Eine Waypoint-Säule: Glow, Kern, Boden-Scheibe, Ping-Ring, Sparks. */
    private static void draw(BufferBuilder glow, BufferBuilder core, Matrix4f m, Waypoint w,
                             float x, float y, float z, float hd, float t, Vector3f left, Vector3f up) {
        // Nah einblenden, damit kein Strahl schlagartig auftaucht.
        float near = smooth((hd - 2) / 5f);

        // Dunkle Farben heller machen.
        float[] c = color(w.color);
        float r = c[0], g = c[1], b = c[2];
        // Der Kern mischt 60 % Weiß; der Glow bleibt farbig.
        float wr = mix(r, 1, 0.6f), wg = mix(g, 1, 0.6f), wb = mix(b, 1, 0.6f);
        // Animationsversatz je Position, damit nicht alle Säulen gleich pulsieren.
        float phase = ((w.x * 73856093) ^ (w.z * 19349663)) & 1023;

        // Breite wächst mit der Distanz (0,07 bis 2,4), der Glow ist 4,5-mal so breit.
        float coreW = (float) Math.max(0.07, Math.min(2.4, hd * 0.0018));
        float glowW = coreW * 4.5f;

        // Horizontal and perpendicular to the view line, so the flat band faces the camera; hd >=
        // 2 avoids division by zero.
        float px = -z / hd, pz = x / hd; // horizontale Einheits-Querachse

        // Far path draws no ground effects; closeFade is already 0 from 64 m.
        if (hd >= LOD_DIST) {
            ribbon(glow, m, x, y, z, px, pz, glowW * 0.8f, FAR_POS, FAR_ALPHA, FAR_LEVELS, false,
                    r, g, b, 0.42f * near, t, phase);
            ribbon(core, m, x, y, z, px, pz, coreW, FAR_POS, FAR_ALPHA, FAR_LEVELS, false,
                    wr, wg, wb, 0.70f * near, t, phase);
            return;
        }

        // Nah: feines Profil mit Puls, Glow und Kern in getrennten Puffern.
        ribbon(glow, m, x, y, z, px, pz, glowW, GLOW_POS, GLOW_ALPHA, LEVELS, true,
                r, g, b, 0.42f * near, t, phase);
        ribbon(core, m, x, y, z, px, pz, coreW, CORE_POS, CORE_ALPHA, LEVELS, true,
                wr, wg, wb, 0.70f * near, t, phase);

        // 1 up to 44 m, 0 from 64 m, i.e. exactly at LOD_DIST.
        float closeFade = near * (1f - smooth((hd - 44) / 20f)); // Boden-Effekte blenden ab ~44 m aus
        float gy = y + 0.03f;
        // Boden-Scheibe atmet sanft.
        float breathe = 0.85f + 0.15f * Mth.m_14031_((t + phase) * 0.06f);
        disc(glow, m, x, gy, z, 1.1f, r, g, b, 0.32f * breathe * closeFade);
        // Ping-Ring vom Mittelpunkt.
        float f = ((t + phase) % 50f) / 50f;
        float fade = (1f - f) * (1f - f);
        ring(glow, m, x, gy, z, 0.30f + 1.9f * f, 0.14f, mix(r, 1, 0.3f), mix(g, 1, 0.3f), mix(b, 1, 0.3f),
                0.55f * fade * closeFade);

        // Aufsteigende Funken um die Säule.
        if (hd < 48) {
            float sparkFade = near * (1f - smooth((hd - 32) / 16f)); // zwischen 32 und 48 m ausblenden
            sparks(core, m, x, y, z, t, phase, mix(r, 1, 0.7f), mix(g, 1, 0.7f), mix(b, 1, 0.7f),
                    sparkFade, left, up);
        }
    }

    /** Helligkeit über der Höhe: unten 18 % voll, dann weich zur Spitze auf 0. */
    private static float profile(float h, float t, float phase, boolean flow) {
        float u = h / HEIGHT;
        // u 0.18 is about 46 m, the same break as in FAR_LEVELS.
        float v = u <= 0.18f ? 1f : 1f - smooth((u - 0.18f) / 0.82f);
        if (!flow) return v;
        // Unten lebt der Strahl: Pulsieren wandert nach oben (bis 18 %,
        // ab 56 m kein Puls mehr).
        float amp = 0.18f * Math.max(0f, 1f - h / 56f);
        // Phase shifts with time, so the pulse rises up the beam.
        return v * (1f - amp + amp * Mth.m_14031_(h * 0.32f - (t + phase) * 0.09f));
    }

    /** Senkrechtes Band beidseitig der Mitte, Alpha nach Querschnitt und Höhenprofil. */
    private static void ribbon(BufferBuilder buf, Matrix4f m, float x, float y, float z,
                               float px, float pz, float hw, float[] pos, float[] alpha,
                               float[] levels, boolean flow, float r, float g, float b, float a,
                               float t, float phase) {
        // Nearly invisible geometry is skipped entirely.
        if (a <= 0.003f) return;
        float prevH = levels[0];
        float prevA = a * profile(prevH, t, phase, flow);
        // Emits (levels - 1) * 2 * (pos.length - 1) quads, e.g. 23 * 2 * 2 = 92 for the near glow.
        for (int i = 1; i < levels.length; i++) {
            float h = levels[i];
            float ha = a * profile(h, t, phase, flow);
            float ya = y + prevH, yb = y + h;
            for (int side = -1; side <= 1; side += 2) {
                for (int k = 0; k < pos.length - 1; k++) {
                    // side -1 and +1 mirror the cross-section on both sides of the centre.
                    float o0 = side * pos[k] * hw, o1 = side * pos[k + 1] * hw;
                    float x0 = x + px * o0, z0 = z + pz * o0;
                    float x1 = x + px * o1, z1 = z + pz * o1;
                    buf.m_252986_(m, x0, ya, z0).m_85950_(r, g, b, prevA * alpha[k]).m_5752_();
                    buf.m_252986_(m, x1, ya, z1).m_85950_(r, g, b, prevA * alpha[k + 1]).m_5752_();
                    buf.m_252986_(m, x1, yb, z1).m_85950_(r, g, b, ha * alpha[k + 1]).m_5752_();
                    buf.m_252986_(m, x0, yb, z0).m_85950_(r, g, b, ha * alpha[k]).m_5752_();
                }
            }
            prevH = h;
            prevA = ha;
        }
    }

    /** Flache Bodenscheibe, zur Mitte heller, am Rand transparent. */
    private static void disc(BufferBuilder buf, Matrix4f m, float x, float y, float z, float rad,
                             float r, float g, float b, float a) {
        if (a <= 0.003f) return;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            float a0 = i * 6.2831855f / RING_SEGMENTS, a1 = (i + 1) * 6.2831855f / RING_SEGMENTS;
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            // Inner fan out to 40 % of the radius, then an annulus fading to 0 at the rim.
            float h = rad * 0.4f;
            // The centre is written twice so a triangle fits into QUADS mode.
            buf.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, x + c0 * h, y, z + s0 * h).m_85950_(r, g, b, a * 0.6f).m_5752_();
            buf.m_252986_(m, x + c1 * h, y, z + s1 * h).m_85950_(r, g, b, a * 0.6f).m_5752_();
            buf.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, x + c0 * h, y, z + s0 * h).m_85950_(r, g, b, a * 0.6f).m_5752_();
            buf.m_252986_(m, x + c0 * rad, y, z + s0 * rad).m_85950_(r, g, b, 0).m_5752_();
            buf.m_252986_(m, x + c1 * rad, y, z + s1 * rad).m_85950_(r, g, b, 0).m_5752_();
            buf.m_252986_(m, x + c1 * h, y, z + s1 * h).m_85950_(r, g, b, a * 0.6f).m_5752_();
        }
    }

    /** Flacher Ring in Bodennähe. */
    private static void ring(BufferBuilder buf, Matrix4f m, float x, float y, float z, float rad,
                             float thick, float r, float g, float b, float a) {
        if (a <= 0.003f) return;
        // Two quads per segment: inner edge to rad fades in, rad to outer edge fades out.
        float in = Math.max(0, rad - thick), out = rad + thick;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            float a0 = i * 6.2831855f / RING_SEGMENTS, a1 = (i + 1) * 6.2831855f / RING_SEGMENTS;
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0), c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            buf.m_252986_(m, x + c0 * in, y, z + s0 * in).m_85950_(r, g, b, 0).m_5752_();
            buf.m_252986_(m, x + c0 * rad, y, z + s0 * rad).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, x + c1 * rad, y, z + s1 * rad).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, x + c1 * in, y, z + s1 * in).m_85950_(r, g, b, 0).m_5752_();
            buf.m_252986_(m, x + c0 * rad, y, z + s0 * rad).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, x + c0 * out, y, z + s0 * out).m_85950_(r, g, b, 0).m_5752_();
            buf.m_252986_(m, x + c1 * out, y, z + s1 * out).m_85950_(r, g, b, 0).m_5752_();
            buf.m_252986_(m, x + c1 * rad, y, z + s1 * rad).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /** Nahe Sparks: sieben aufsteigende Funken um die Säule. */
    private static void sparks(BufferBuilder buf, Matrix4f m, float x, float y, float z,
                               float t, float phase, float r, float g, float b,
                               float a, Vector3f left, Vector3f up) {
        if (a <= 0.003f) return;
        for (int i = 0; i < 7; i++) {
            // Each spark has its own period (70 to 124 ticks) and start offset so they do not move
            // in step.
            float period = 70f + i * 9f;
            float f = ((t + phase + i * 37f) % period) / period;
            float ang = i * 2.4f + f * 2.6f;
            float rad = 0.16f + 0.10f * Mth.m_14031_(i * 1.7f);
            float sx = x + Mth.m_14089_(ang) * rad, sy = y + 0.2f + f * 9f, sz = z + Mth.m_14031_(ang) * rad;
            float size = 0.05f + 0.025f * (i % 3); // kompakte, körnige Flimmer-Flecken
            // sin(f * pi) is 0 at the start and end of the rise, so sparks appear and vanish
            // smoothly.
            blob(buf, m, sx, sy, sz, size, left, up, r, g, b, a * 0.9f * Mth.m_14031_(f * 3.1415927f));
        }
    }

    /** Kamera-zugewandter Stern-Fleck mit leuchtender Mitte. */
    private static void blob(BufferBuilder buf, Matrix4f m, float x, float y, float z, float s,
                             Vector3f left, Vector3f up, float r, float g, float b, float a) {
        if (a <= 0.003f) return;
        float lx = left.x() * s, ly = left.y() * s, lz = left.z() * s;
        float ux = up.x() * s, uy = up.y() * s, uz = up.z() * s;
        float d = 0.7f; // Einzug zwischen den Spitzen
        // Tips up, left, down, right; each quad is centre, tip, notch, next tip.
        float[][] e = {{ux, uy, uz}, {lx, ly, lz}, {-ux, -uy, -uz}, {-lx, -ly, -lz}};
        for (int i = 0; i < 4; i++) {
            float[] p = e[i];
            float[] q = e[(i + 1) % 4];
            buf.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, x + p[0], y + p[1], z + p[2]).m_85950_(r, g, b, 0).m_5752_();
            // The notch lies at about 0.99 * s from the centre (sqrt(2) * 0.7).
            buf.m_252986_(m, x + (p[0] + q[0]) * d, y + (p[1] + q[1]) * d, z + (p[2] + q[2]) * d)
                    .m_85950_(r, g, b, 0).m_5752_();
            buf.m_252986_(m, x + q[0], y + q[1], z + q[2]).m_85950_(r, g, b, 0).m_5752_();
        }
    }

    /** Farbe aus RGB-Int; dunkle Farben werden aufgehellt. */
    private static float[] color(int c) {
        // Only the low 24 bits are used; any alpha byte is ignored.
        float r = ((c >> 16) & 255) / 255f, g = ((c >> 8) & 255) / 255f, b = (c & 255) / 255f;
        float max = Math.max(r, Math.max(g, b));
        // Near-black would be invisible under additive-looking glow, so it becomes light grey.
        if (max < 0.05f) return new float[]{0.8f, 0.8f, 0.8f}; // pures Schwarz unsichtbar
        if (max < 0.75f) { // auf 0,75 Helligkeit heben
            // Keeps the hue ratio; e.g. 0x402000 gives r 0.251, k ≈ 2.99, r 0.75, g 0.376.
            float k = 0.75f / max;
            r *= k;
            g *= k;
            b *= k;
        }
        return new float[]{r, g, b};
    }

    private static float mix(float a, float b, float f) {
        return a + (b - a) * f;
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        // Smoothstep: 0 below 0, 1 above 1, zero slope at both ends.
        return x * x * (3 - 2 * x);
    }
}
