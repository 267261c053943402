// Stand-in for Minecraft's EntityRenderDispatcher: finds the renderer of an entity and renders it at a position.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    /** Renderers of non-player entities by type; the host may register some. */
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    /** Player renderers by skin model name ("default", "slim"), as handed to EntityRenderersEvent.AddLayers. */
    public final Map<String, EntityRenderer<?>> playerRenderers = new LinkedHashMap<>();
    private boolean renderHitBoxes;

    public EntityRenderDispatcher() {
        playerRenderers.put("default", new PlayerRenderer());
        playerRenderers.put("slim", new PlayerRenderer());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T>) playerRenderers.get("default");
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        pose.m_85836_();
        pose.m_252880_((float) x, (float) y, (float) z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    /** Shadows are not drawn here. */
    public void m_114468_(boolean renderShadow) {
    }

    public void m_114473_(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public boolean m_114377_() {
        return renderHitBoxes;
    }
}
