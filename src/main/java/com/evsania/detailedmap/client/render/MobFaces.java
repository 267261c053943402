package com.evsania.detailedmap.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Mob avatars drawn from the head region of the entity's own vanilla texture, looked up
 * in a flat table keyed by entity type.
 */
public final class MobFaces {

    /**
     * A head rectangle of {@code w x h} at UV {@code u,v} in a {@code texW x texH} texture,
     * with optional hat and feature overlays drawn on top of it.
     */
    record Face(
            int texW,
            int texH,
            int u,
            int v,
            int w,
            int h,
            @Nullable Piece hat,
            @Nullable Piece feature
    ) {
        /** A face with no hat/feature overlay (the common case). */
        Face(final int texW, final int texH, final int u, final int v, final int w, final int h) {
            this(texW, texH, u, v, w, h, null, null);
        }
    }

    /** A textured cube-net rectangle drawn over a face at {@code dx,dy}, sized {w x h}. */
    record Piece(int u, int v, int w, int h, int dx, int dy) {}

    /**
     * Filled only in the static block and only read after that. Several types share one Face
     * instance, so records must stay immutable.
     */
    private static final Map<EntityType<?>, Face> FACES = new HashMap<>();

    /** Entity -> last texture lookup, refreshed every {@link #REFRESH_TICKS} ticks. */
    private static final Map<Entity, Looked> TEXTURES = new WeakHashMap<>();

    private static final int REFRESH_TICKS = 40;

    /**
     * age is the entity's f_19797_ value at the time texture was looked up.
     */
    private record Looked(@Nullable ResourceLocation texture, int age) {}

    /** Shared hat and nose overlay rects. */
    private static final Piece HUMANOID_HAT = new Piece(40, 8, 8, 8, 0, 0);
    private static final Piece VILLAGER_HAT = new Piece(40, 8, 8, 10, 0, 0);
    /**
     * The dx,dy offsets are in face pixels from the face's top-left. This 2x3 nose at (3,7) ends
     * on row 10, the bottom of a 10-tall face.
     */
    private static final Piece VILLAGER_NOSE = new Piece(26, 2, 2, 3, 3, 7);

    static {
        // Head UV rects per entity type, with their overlays where the texture has them.
        final Face zombie = new Face(64, 64, 8, 8, 8, 8, HUMANOID_HAT, null);
        FACES.put(EntityType.f_20501_, zombie);
        FACES.put(EntityType.f_20458_, zombie);
        FACES.put(EntityType.f_20562_, zombie);
        final Face villager = new Face(64, 64, 8, 8, 8, 10, VILLAGER_HAT, VILLAGER_NOSE);
        FACES.put(EntityType.f_20530_, villager);
        final Face skeleton = new Face(64, 32, 8, 8, 8, 8, HUMANOID_HAT, null);
        FACES.put(EntityType.f_20524_, skeleton);
        FACES.put(EntityType.f_20481_, skeleton);
        FACES.put(EntityType.f_20497_, skeleton);
        FACES.put(EntityType.f_20558_, new Face(64, 32, 8, 8, 8, 8));
        final Face spider = new Face(64, 32, 40, 12, 8, 8);
        FACES.put(EntityType.f_20479_, spider);
        FACES.put(EntityType.f_20554_, spider);
        FACES.put(EntityType.f_20566_, new Face(64, 32, 8, 8, 8, 8));
        FACES.put(EntityType.f_20495_, new Face(64, 128, 8, 8, 8, 10, null, VILLAGER_NOSE));
        FACES.put(EntityType.f_20551_, new Face(64, 32, 8, 8, 8, 8));
        // This face is 10 wide. Its 4x4 feature at (3,4) stays inside the 10x8 rectangle.
        final Face piglin = new Face(64, 64, 8, 8, 10, 8, null, new Piece(32, 2, 4, 4, 3, 4));
        FACES.put(EntityType.f_20511_, piglin);
        FACES.put(EntityType.f_20512_, piglin);
        FACES.put(EntityType.f_20531_, piglin);
        final Face illager = new Face(64, 64, 8, 8, 8, 10, null, VILLAGER_NOSE);
        FACES.put(EntityType.f_20513_, illager);
        FACES.put(EntityType.f_20493_, illager);
        FACES.put(EntityType.f_20568_, illager);
        FACES.put(EntityType.f_20459_, illager);
        FACES.put(EntityType.f_20518_, new Face(128, 128, 16, 16, 16, 20));
        FACES.put(EntityType.f_20492_, new Face(64, 64, 8, 8, 8, 10, VILLAGER_HAT, VILLAGER_NOSE));
        FACES.put(EntityType.f_20494_, new Face(64, 64, 8, 8, 8, 10, VILLAGER_HAT, VILLAGER_NOSE));
        FACES.put(EntityType.f_20460_, new Face(128, 128, 8, 8, 8, 10, null, VILLAGER_NOSE));

        final Face cow = new Face(64, 32, 6, 6, 8, 8);
        FACES.put(EntityType.f_20557_, cow);
        FACES.put(EntityType.f_20504_, cow);
        FACES.put(EntityType.f_20510_, new Face(64, 32, 8, 8, 8, 8, null, new Piece(17, 17, 4, 3, 2, 4)));
        FACES.put(EntityType.f_20520_, new Face(64, 32, 8, 8, 6, 6));
        FACES.put(EntityType.f_20555_, new Face(64, 32, 3, 3, 4, 6, null, new Piece(16, 2, 4, 2, 0, 2)));
        FACES.put(EntityType.f_20499_, new Face(64, 32, 4, 4, 6, 6));
        FACES.put(EntityType.f_20553_, new Face(64, 32, 5, 5, 5, 4));
        FACES.put(EntityType.f_20505_, new Face(64, 32, 5, 5, 5, 4));
        FACES.put(EntityType.f_20452_, new Face(48, 32, 7, 11, 8, 6, null, new Piece(9, 21, 4, 2, 2, 4)));
        FACES.put(EntityType.f_20517_, new Face(64, 32, 37, 5, 5, 4));
        FACES.put(EntityType.f_20514_, new Face(128, 64, 7, 7, 7, 7));
        FACES.put(EntityType.f_20507_, new Face(64, 64, 9, 15, 13, 10, null, new Piece(47, 18, 7, 5, 3, 5)));
        FACES.put(EntityType.f_217014_, new Face(32, 32, 5, 5, 5, 5));
        FACES.put(EntityType.f_20559_, new Face(64, 64, 6, 6, 8, 7));
        FACES.put(EntityType.f_20550_, new Face(64, 64, 10, 10, 7, 7));
        FACES.put(EntityType.f_147039_, new Face(64, 64, 5, 6, 8, 5));
        FACES.put(EntityType.f_20482_, new Face(64, 128, 16, 16, 16, 14));
    }

    private MobFaces() {
    }

    /** Whether this entity's type has a face entry. */
    public static boolean has(final Entity entity) {
        return FACES.containsKey(entity.m_6095_());
    }

    /**
     * Draws the entity's face centred at ({@code cx},{@code cy}), scaled to fit a
     * {@code size} square, at {@code alpha}. Returns false (drawing nothing) when the entity
     * has no face entry or no texture could be found for it.
     */
    public static boolean draw(final GuiGraphics g, final Entity entity, final float cx, final float cy,
            final float size, final float alpha) {
        final Face face = FACES.get(entity.m_6095_());
        // The texture is fetched only for types in FACES, so entities without an entry never add
        // to TEXTURES.
        final ResourceLocation texture = face == null ? null : texture(entity);
        if (face == null || texture == null) {
            return false;
        }
        // Fit the longer side to size. A 10x8 face drawn at size 20 gives scale 2 and a 20x16
        // image.
        final float scale = size / Math.max(face.w(), face.h());
        final float w = face.w() * scale;
        final float h = face.h() * scale;
        g.m_280168_().m_85836_();
        // The top-left corner sits half the scaled width left of cx and half the scaled height
        // above cy. For a 20x16 image that is (cx-10, cy-8).
        g.m_280168_().m_252880_(cx - w / 2f, cy - h / 2f, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Tint with the requested alpha; the shader colour is reset after drawing.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        g.m_280163_(texture, 0, 0, face.u(), face.v(), face.w(), face.h(), face.texW(), face.texH());
        if (face.feature() != null) {
            final Piece feature = face.feature();
            g.m_280163_(texture, feature.dx(), feature.dy(), feature.u(), feature.v(), feature.w(), feature.h(),
                    face.texW(), face.texH());
        }
        // The hat is drawn after the feature, so it covers the feature wherever the two overlap.
        if (face.hat() != null) {
            final Piece hat = face.hat();
            g.m_280163_(texture, hat.dx(), hat.dy(), hat.u(), hat.v(), hat.w(), hat.h(), face.texW(), face.texH());
        }
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        g.m_280168_().m_85849_();
        return true;
    }

    private static @Nullable ResourceLocation texture(final Entity entity) {
        Looked looked = TEXTURES.get(entity);
        final int age = entity.f_19797_;
        // Refresh when there is no entry, when 40 or more ticks have passed since the stored
        // lookup, or when the tick value is below the stored one. A lookup at 100 is reused
        // through 139 and redone at 140.
        if (looked == null || age - looked.age() >= REFRESH_TICKS || age < looked.age()) {
            looked = new Looked(lookUp(entity), age);
            TEXTURES.put(entity, looked); // null results keep re-checking on the same cadence
        }
        return looked.texture();
    }

    @SuppressWarnings("unchecked")
    private static @Nullable ResourceLocation lookUp(final Entity entity) {
        final EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
        if (renderer instanceof LivingEntityRenderer<?, ?> living) {
            try {
                // A failing cast throws a ClassCastException, which is a RuntimeException, so it
                // is caught below and also yields null.
                return ((LivingEntityRenderer<LivingEntity, ?>) living).m_5478_((LivingEntity) entity);
            } catch (final RuntimeException re) {
                return null; // a failing texture lookup just means no face
            }
        }
        return null;
    }
}
