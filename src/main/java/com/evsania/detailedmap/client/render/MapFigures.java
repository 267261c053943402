/*
 * Renders a living entity as a small figure on the map by running the entity renderer inside the
 * GUI pose, with an optional colored outline ring first. draw() pins the entity's body, head and
 * pitch fields to one yaw. It renders once into a Silhouette collector when the highlight has
 * alpha and draws that outline, then renders again into the GUI buffers, and restores every field
 * and renderer flag in finally. Non-player yaw comes from mapYaw, which smooths heading per entity
 * in a weak map. A throw during rendering adds the entity type to BROKEN, after which canDraw and
 * draw return false for that type.
 */
package com.evsania.detailedmap.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.evsania.detailedmap.RaffmansMap;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

/**
 * Zeichnet lebende Wesen als Karten-Figur mit dem echten Entity-Renderer.
 */
public final class MapFigures
{
    /** Gesetzt, solange draw() rendert. */
    public static volatile boolean drawing;

    /**
     * Entity types whose render threw once; this class only adds to it, in draw's catch block, and
     * never removes from it, so such a type stays on the fallback.
     */
    private static final Set<EntityType<?>> BROKEN = new HashSet<>();

    private MapFigures()
    {}

    /**
     * Lets callers choose the head icon up front for types already in BROKEN, without attempting a
     * render.
     */
    public static boolean canDraw(LivingEntity e)
    {
        return !BROKEN.contains(e.m_6095_());
    }

    /**
     * Zeichnet die echte Figur.
     * Gibt false zurueck (Aufrufer nutzt Kopf-Icon), wenn das Modell nicht
     * gerendert werden kann.
     */
    public static boolean draw(GuiGraphics g, LivingEntity e,
                               float sx, float sy, float scale,
                               int highlight,
                               float tiltDeg, float yawOffset,
                               float partialTick, boolean small)
    {
        // Scales at or below 0.01 are rejected here, and so is NaN because it fails the > test,
        // before any render state is touched.
        if (BROKEN.contains(e.m_6095_()) || !(scale > 0.01f)) return false;

        float k = scale;
        Minecraft mc = Minecraft.m_91087_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        boolean hitBoxes = dispatcher.m_114377_();
        PoseStack pose = g.m_280168_();

        // Originals of every entity field overwritten below; finally writes them back however the
        // try block exits.
        float headYRot = e.f_20885_;
        float headYRotO = e.f_20886_;
        float xRot = e.m_146909_();
        float xRotO = e.f_19860_;
        float bodyYRot = e.f_20883_;
        float bodyYRotO = e.f_20884_;
        // Spieler: interpolierte Koerperdrehung, sonst geglaettete Richtung.
        float pinned = (e instanceof Player)
                ? Mth.m_14189_(partialTick, bodyYRotO, bodyYRot)
                : mapYaw(e, partialTick);

        g.m_280262_(); // GUI-Quads vorher raus
        // Paired with m_85849_ in finally, so the transforms applied below never leak into the
        // caller's pose.
        pose.m_85836_();
        // Set only around the render calls and cleared in finally, so it reads false again after
        // any exit, including a throw.
        drawing = true;
        try
        {
            // All four yaw fields get the same value, so body and head face one way and there is
            // nothing to interpolate between old and new values; pitch and its previous value are
            // zeroed the same way.
            e.f_20883_ = pinned;
            e.f_20884_ = pinned;
            e.f_20885_ = pinned;
            e.f_20886_ = pinned;
            e.m_146926_(0f);
            e.f_19860_ = 0f;

            // Moves to the screen point at z 100, then scales with z negated; the rotation applies
            // a half turn about Z, then about Y, then tiltDeg about X, then yawOffset negated
            // about Y, with degrees converted to radians.
            pose.m_252880_(sx, sy, 100f);
            pose.m_85841_(k, k, -k);
            pose.m_252781_(new Quaternionf()
                    .rotateZ((float) Math.PI)
                    .rotateY((float) Math.PI)
                    .rotateX((float) Math.toRadians(tiltDeg))
                    .rotateY((float) Math.toRadians(-yawOffset)));

            // Paired with Lighting.m_84931_ in finally; both dispatcher flags cleared here are
            // restored there, the second one to the value saved in hitBoxes.
            Lighting.m_166384_();
            dispatcher.m_114468_(false);
            dispatcher.m_114473_(false);

            // Silhouetten-Outline vor dem Modell.
            if (highlight >>> 24 != 0) {
                // highlight is ARGB, unpacked the same way in Silhouette.draw, and this pass runs
                // only when its top byte is nonzero, so 0x00FF0000 skips it; SILHOUETTE is one
                // shared collector, so reset drops the previous figure's quads.
                Silhouette sil = SILHOUETTE;
                sil.reset();
                // Waehrend des Outline-Passes gehen nur Quads an die Silhouette.
                MultiBufferSource outline = t ->
                        t.m_173186_() == VertexFormat.Mode.QUADS ? sil : MapFigures.Noop.INSTANCE;
                // First of two renders of the same entity; the outline is drawn right after it and
                // before the body render, so the body ends up over the ring.
                RenderSystem.runAsFancy(() -> dispatcher.m_114384_(e, 0, 0, 0, pinned,
                        partialTick, pose, outline, 0xF000F0));
                // Ringbreite in echten Bildschirmpixeln.
                float px = (float) (1.0 / Math.max(1.0, mc.m_91268_().m_85449_()));
                // px is 1 divided by the window value, which is at least 1: with 3 the solid ring
                // is offset 0.333 units and the soft ring 0.667.
                sil.draw(highlight, px, px * 2f);
            }

            // Eine Schicht wird verworfen, der Rest geht an die GUI-Buffer.
            MultiBufferSource.BufferSource buffers = g.m_280091_();
            // Everything goes to the GUI buffer source except the single type returned by
            // RenderType.m_110475_, which Noop swallows.
            MultiBufferSource body = t ->
                    t == RenderType.m_110475_() ? MapFigures.Noop.INSTANCE : buffers.m_6299_(t);
            RenderSystem.runAsFancy(() -> dispatcher.m_114384_(e, 0, 0, 0, pinned,
                    partialTick, pose, body, 0xF000F0));
            // Flushes the figure's vertices now, while the pinned rotations and the pose are still
            // in place.
            g.m_280262_();
        }
        catch (Throwable t)
        {
            // Marks the type so canDraw and later draw calls skip it; finally still restores the
            // entity before false reaches the caller.
            BROKEN.add(e.m_6095_());
            RaffmansMap.LOG.warn("Karten-Figur fuer {} nicht moeglich, nutze Kopf-Icon: {}",
                    EntityType.m_20613_(e.m_6095_()), t.toString());
            // Second flush attempt for whatever was buffered; its own failure is ignored so the
            // fallback result still gets returned.
            try { g.m_280262_(); } catch (Throwable ignored) {}
            return false;
        }
        finally
        {
            e.f_20883_ = bodyYRot;
            e.f_20884_ = bodyYRotO;
            e.f_20885_ = headYRot;
            e.f_20886_ = headYRotO;
            e.m_146926_(xRot);
            e.f_19860_ = xRotO;
            drawing = false;
            dispatcher.m_114468_(true);
            dispatcher.m_114473_(hitBoxes);
            pose.m_85849_();
            Lighting.m_84931_();
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
        return true;
    }

    // --- Geglaettete Blickrichtung fuer Nicht-Spieler ---
    // Nachgefuehrt wird nur bei Bewegung, Schlag oder Treffer.
    private static final Map<LivingEntity, Heading> YAW = new WeakHashMap<>();

    /**
     * Last smoothed yaw in degrees and the Util.m_137550_ time it was computed; mapYaw divides
     * time differences by 1000 to get seconds.
     */
    private static final class Heading
    {
        float yaw;
        long at;

        Heading(float yaw, long at)
        {
            this.yaw = yaw;
            this.at = at;
        }
    }

    private static final double MOVING = 0.03; // Bewegungsschwelle pro Tick

    /**
     * The first call stores and returns the interpolated body yaw; later calls ease toward it only
     * while the entity counts as active and otherwise return the stored value unchanged;
     * WeakHashMap entries vanish once the entity is no longer strongly referenced.
     */
    private static float mapYaw(LivingEntity e, float t)
    {
        float body = Mth.m_14189_(t, e.f_20884_, e.f_20883_);
        long now = Util.m_137550_();
        Heading h = YAW.get(e);
        if (h == null)
        {
            YAW.put(e, new Heading(body, now));
            return body;
        }
        // Horizontal displacement since the previous position; 0.0009 is 0.03 squared, so dx 0.02
        // and dz 0.02 give 0.0008, which counts as idle unless one of the other two conditions
        // holds.
        double dx = e.m_20185_() - e.f_19854_, dz = e.m_20189_() - e.f_19856_;
        // 0.0009 = MOVING zum Quadrat
        boolean active = dx * dx + dz * dz > 0.0009 || e.f_20911_ || e.f_20916_ > 0;
        // Elapsed seconds, capped at 0.5; at is updated even while idle, so a long pause does not
        // turn into one large catch-up step.
        float dt = Math.min(0.5f, (now - h.at) / 1000f);
        h.at = now;
        // Exponential easing: after 0.05 s the weight is 1 - e^-0.5 ≈ 0.39, so a 40-degree
        // difference shrinks by about 15.7; at the 0.5 s cap the weight is about 0.993.
        if (active) h.yaw = Mth.m_14177_(h.yaw
                + Mth.m_14177_(body - h.yaw) * (1f - (float) Math.exp(-dt * 10f)));
        return h.yaw;
    }

    /**
     * Sammelt die Quads des Modells ein und zeichnet daraus versetzte
     * Kontur-Ringe in der Highlight-Farbe.
     */
    private static final class Silhouette implements VertexConsumer
    {
        /**
         * Flat x,y,z triples of accepted quads, 12 floats per quad, split by winding; cur holds
         * the four vertices of the quad being received, indexed by n.
         */
        private final FloatArrayList front = new FloatArrayList(4096);
        private final FloatArrayList back = new FloatArrayList(4096);
        private final float[] cur = new float[12];
        private int n;
        private float frontArea, backArea;

        void reset()
        {
            front.clear();
            back.clear();
            backArea = frontArea = 0;
            n = 0;
        }

        /**
         * Only the position is kept; the colour, UV, light and normal calls below are accepted and
         * ignored.
         */
        public VertexConsumer m_5483_(double x, double y, double z)
        {
            cur[n * 3] = (float) x;
            cur[n * 3 + 1] = (float) y;
            cur[n * 3 + 2] = (float) z;
            return this;
        }

        @Override
        public void m_5752_()
        {
            // Counts finished vertices and evaluates the quad on the fourth, so input must arrive
            // in whole groups of four.
            if (++n < 4) return;
            n = 0;
            float[] c = cur;
            // Shoelace-Vorzeichen: Vorderseite > 0, Rueckseite < 0.
            float area = c[0] * c[4] - c[3] * c[1] + c[3] * c[7]
                    - c[6] * c[4] + c[6] * c[10] - c[9] * c[7]
                    + c[9] * c[1] - c[0] * c[10];
            // The sum uses x and y only and is twice the signed area: the square
            // (0,0),(1,0),(1,1),(0,1) gives 2 and goes to front; quads within 1e-4 of zero are
            // edge-on and dropped, and backArea adds the magnitude so both totals stay positive.
            if (area > 1e-4f)
            {
                front.addElements(front.size(), c, 0, 12);
                frontArea += area;
            }
            else if (area < -1e-4f)
            {
                back.addElements(back.size(), c, 0, 12);
                backArea -= area;
            }
        }

        void draw(int argb, float solid, float soft)
        {
            // Nothing collected, so no buffer is begun or drawn.
            if (front.isEmpty() && back.isEmpty()) return;
            // Etwa gleich grosse Vorder- und Rueckflaeche: geschlossenes Modell,
            // dann genuegt die Vorderseite.
            boolean closed = Math.abs(frontArea - backArea) <= 0.25f * Math.max(frontArea, backArea);
            // For example, front 10 and back 8 differ by 2, which is within 25% of 10, so the
            // model counts as closed, while front 10 and back 2 does not; with alpha 255 the soft
            // alpha becomes 76.
            int a = argb >>> 24, r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
            BufferBuilder bb = SILHOUETTE_BUF;
            // Begun with the same QUADS mode and vertex format as MapRenderTypes.SILHOUETTE, which
            // receives this buffer at the end.
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            int softA = Math.max(1, a * 30 / 100);
            if (closed)
            {
                // A closed model draws only its front faces, with each alpha raised to what two
                // stacked layers give, 76 becoming 129; the wider soft ring goes first so the
                // solid ring lies over it.
                ring(bb, front, soft, r, g, b, twoLayers(softA));
                ring(bb, front, solid, r, g, b, twoLayers(a));
            }
            else // sonst beide Seiten
            {
                ring(bb, front, soft, r, g, b, softA);
                ring(bb, back, soft, r, g, b, softA);
                ring(bb, front, solid, r, g, b, a);
                ring(bb, back, solid, r, g, b, a);
            }
            // Hands the finished buffer to the SILHOUETTE type, with the given vertex sorting,
            // before draw() renders the body.
            MapRenderTypes.SILHOUETTE.m_276775_(bb, VertexSorting.f_276450_);
        }

        // Deckkraft zweier uebereinander liegender Lagen: 1 - (1 - a)^2.
        private static int twoLayers(int a)
        {
            // t is the transparency left by one layer: alpha 76 gives t 0.702, and 1 - t² ≈ 0.507
            // rounds to 129.
            float t = 1f - a / 255f;
            return Math.min(255, Math.round(255f * (1f - t * t)));
        }

        private static void ring(BufferBuilder bb, FloatArrayList quads, float d,
                                 int r, int g, int b, int a)
        {
            // n counts floats, so the loop steps 3 per vertex; quads are stored in 12-float
            // blocks, so each offset copy keeps whole quads, and the eight directions give 32
            // vertices per source quad, all at z 0.
            float[] q = quads.elements();
            int n = quads.size();
            if (n == 0) return;
            for (float[] dir : DIRS)
            {
                float dx = dir[0] * d, dy = dir[1] * d;
                for (int i = 0; i < n; i += 3)
                    bb.m_5483_(q[i] + dx, q[i + 1] + dy, 0).m_6122_(r, g, b, a).m_5752_();
            }
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a)
        {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v)
        {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v)
        {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v)
        {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z)
        {
            return this;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a)
        {}

        @Override
        public void m_141991_()
        {}
    }

    /** Verwirft alle Vertices. */
    private static final class Noop implements VertexConsumer
    {
        /**
         * Stateless, so one shared instance serves both the outline filter and the body filter.
         */
        static final Noop INSTANCE = new Noop();

        public VertexConsumer m_5483_(double x, double y, double z)
        {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a)
        {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v)
        {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v)
        {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v)
        {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z)
        {
            return this;
        }

        @Override
        public void m_5752_()
        {}

        @Override
        public void m_7404_(int r, int g, int b, int a)
        {}

        @Override
        public void m_141991_()
        {}
    }

    /** 8 Richtungen (Kontur + Diagonalen) für den Silhouetten-Ring. */
    private static final float[][] DIRS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {0.71f, 0.71f}, {-0.71f, 0.71f}, {0.71f, -0.71f}, {-0.71f, -0.71f}
    };

    /**
     * Shared builder reused by every Silhouette.draw call; 65536 is its initial capacity.
     */
    private static final BufferBuilder SILHOUETTE_BUF =
            new BufferBuilder(65536);

    /**
     * Single collector, reset at the start of each outline pass in draw().
     */
    private static final Silhouette SILHOUETTE = new Silhouette();
}
