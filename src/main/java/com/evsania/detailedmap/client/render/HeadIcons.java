/*
 * Draws a framed square icon of a living entity's head, framed in a color chosen by hostility.
 * `draw` first tries MobFaces, then uses a per-entity-type method remembered in MODES. That method
 * is either rendering only the model's head part (`drawPart`), or clipping a full-body render to
 * the square (`drawCropped`). If both fail, a small dot is drawn. Types are only ever downgraded,
 * never promoted back.
 */
package com.evsania.detailedmap.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evsania.detailedmap.client.gui.Gfx;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HeadIcons {
    /**
     * PART renders the head model part alone, CROP clips a full-entity render, and DOT draws just
     * a marker.
     */
    private enum Mode {PART, CROP, DOT}

    /**
     * A missing entry means the type is untried; entries are shared by all entities of that type.
     */
    private static final Map<EntityType<?>, Mode> MODES = new HashMap<>();

    private HeadIcons() {}

    public static int frameColor(LivingEntity e) {
        // Enemy is checked before NeutralMob, so a type that is both gets the red frame.
        if (e instanceof Enemy) return 0xFFE5534B;
        if (e instanceof NeutralMob) return 0xFFF2B33D;
        return 0xFF5CCB78;
    }

    public static void draw(GuiGraphics g, LivingEntity e, float cx, float cy, int size, int frame) {
        int x0 = Math.round(cx - size / 2f);
        int y0 = Math.round(cy - size / 2f);
        g.m_280509_(x0 - 1, y0 - 1, x0 + size + 1, y0 + size + 1, frame);
        g.m_280509_(x0, y0, x0 + size, y0 + size, 0xFF1A1E26);
        try {
            // Errors from MobFaces are swallowed so that drawing falls through to the model-based
            // methods.
            if (MobFaces.has(e) && MobFaces.draw(g, e, x0 + size / 2f, y0 + size / 2f, size - 1, 1f)) return;
        } catch (Throwable ignored) {}
        Mode mode = MODES.get(e.m_6095_());
        try {
            // An untried or PART type tries the head part first. A false return demotes it to CROP
            // and falls through, so an icon is still drawn this call.
            if (mode == null || mode == Mode.PART) {
                if (drawPart(g, e, x0, y0, size)) {
                    MODES.put(e.m_6095_(), Mode.PART);
                    return;
                }
                MODES.put(e.m_6095_(), Mode.CROP);
                mode = Mode.CROP;
            }
            if (mode == Mode.CROP) {
                drawCropped(g, e, x0, y0, size);
                return;
            }
        } catch (Throwable ex) {
            MODES.put(e.m_6095_(), Mode.DOT);
        }
        Gfx.fill(g, x0 + size / 2f - 2, y0 + size / 2f - 2, x0 + size / 2f + 2, y0 + size / 2f + 2, frame);
    }

    @Nullable
    private static ModelPart headOf(EntityModel<?> model) {
        // Headed models expose their head directly, and hierarchical ones are searched for a child
        // named "head". Any other model gives null, which makes `drawPart` return false.
        if (model instanceof HeadedModel hm) return hm.m_5585_();
        if (model instanceof HierarchicalModel<?> h) return h.m_233393_("head").orElse(null);
        return null;
    }

    private static boolean drawPart(GuiGraphics g, LivingEntity e, int x0, int y0, int size) {
        Minecraft mc = Minecraft.m_91087_();
        EntityRenderer<?> r = mc.m_91290_().m_114382_(e);
        if (!(r instanceof LivingEntityRenderer<?, ?> lr)) return false;
        EntityModel<?> model = lr.m_7200_();
        ModelPart head = headOf(model);
        if (head == null || !head.f_104207_) return false;
        ResourceLocation tex = ((LivingEntityRenderer<LivingEntity, ?>) r).m_5478_(e);
        RenderType type = model.m_103119_(tex);
        // Saves the pose, resets it and zeroes the rotations so the icon shows an unposed head
        // whatever the animation is. Both return paths below restore the saved pose.
        PartPose saved = head.m_171308_();
        head.m_233569_();
        head.f_104203_ = 0;
        head.f_104204_ = 0;
        head.f_104205_ = 0;
        // bounding box of the head cubes in model space
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        Vector3f v = new Vector3f();
        // Visits each cube with its pose and transforms its 8 corners; bits 0-2 of i pick min or
        // max per axis. Dividing by 16 converts model pixels to model units.
        head.m_171309_(new PoseStack(), (pose, path, idx, cube) -> {
            for (int i = 0; i < 8; i++) {
                float px = ((i & 1) == 0 ? cube.f_104335_ : cube.f_104338_) / 16f;
                float py = ((i & 2) == 0 ? cube.f_104336_ : cube.f_104339_) / 16f;
                float pz = ((i & 4) == 0 ? cube.f_104337_ : cube.f_104340_) / 16f;
                pose.m_252922_().transformPosition(px, py, pz, v);
                b[0] = Math.min(b[0], v.x);
                b[1] = Math.min(b[1], v.y);
                b[2] = Math.min(b[2], v.z);
                b[3] = Math.max(b[3], v.x);
                b[4] = Math.max(b[4], v.y);
                b[5] = Math.max(b[5], v.z);
            }
        });
        float w = b[3] - b[0], h = b[4] - b[1];
        // Rejects flat or oversized boxes. If no cube was visited, the box stays at ±MAX_VALUE, so
        // w is negative infinity and the check fails.
        if (!(w > 0.01f) || !(h > 0.01f) || w > 4f || h > 4f) {
            head.m_171322_(saved);
            return false;
        }
        // Fits the larger side into size-1 pixels; an 8-pixel head (0.5 units) in a 17-pixel icon
        // gives k = 32.
        float k = (size - 1) / Math.max(w, h);
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(x0 + size / 2f, y0 + size / 2f, 150f);
        ps.m_85841_(k, k, -k);
        // After the move to the icon center and the scale with flipped z, this shifts the box
        // center to the origin so the head sits centered in the square.
        ps.m_252880_(-(b[0] + b[3]) / 2f, -(b[1] + b[4]) / 2f, -(b[2] + b[5]) / 2f);
        Lighting.m_84930_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        // 0xF000F0 is full-bright light, and the batch is flushed before the pose pop so the
        // transforms still apply.
        head.m_104301_(ps, buf.m_6299_(type), 0xF000F0, OverlayTexture.f_118083_);
        buf.m_109911_();
        Lighting.m_84931_();
        ps.m_85849_();
        head.m_171322_(saved);
        return true;
    }

    private static void drawCropped(GuiGraphics g, LivingEntity e, int x0, int y0, int size) {
        // Clamps 0.75 × entity width to [0.45, 2.5] blocks as the visible span. For width 0.6 the
        // span is 0.45, and a 16-pixel icon gets scale 36.
        float crop = Math.max(0.45f, Math.min(2.5f, e.m_20205_() * 0.75f));
        int scale = Math.max(1, Math.round(size / crop));
        float eye = e.m_20192_();
        // Places the feet one eye height below the icon center, so the eyes land at the center.
        int feetY = Math.round(y0 + size / 2f + eye * scale);

        // Saves the current and previous body, head and view rotations. They are forced to face
        // the viewer level, and the finally block restores them even if rendering throws, since
        // these are fields of the live entity.
        float bodyO = e.f_20884_, body = e.f_20883_, yRot = e.m_146908_(), yRotO = e.f_19859_;
        float xRot = e.m_146909_(), xRotO = e.f_19860_, head = e.f_20885_, headO = e.f_20886_;
        e.f_20884_ = 180f;
        e.f_20883_ = 180f;
        e.m_146922_(180f);
        e.f_19859_ = 180f;
        e.m_146926_(0f);
        e.f_19860_ = 0f;
        e.f_20886_ = 180f;
        e.f_20885_ = 180f;
        // Clips the render to the icon square; the clip is removed in the finally block.
        g.m_280588_(x0, y0, x0 + size, y0 + size);
        try {
            Quaternionf pose = new Quaternionf().rotateZ(3.1415927f);
            InventoryScreen.m_280432_(g, Math.round(x0 + size / 2f), feetY, scale, pose, null, e);
        } finally {
            g.m_280618_();
            e.f_20884_ = bodyO;
            e.f_20883_ = body;
            e.m_146922_(yRot);
            e.f_19859_ = yRotO;
            e.m_146926_(xRot);
            e.f_19860_ = xRotO;
            e.f_20885_ = head;
            e.f_20886_ = headO;
        }
    }
}
