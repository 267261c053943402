// Stand-in for Minecraft's EntityModel: a model of an entity; drawing is inert.
package net.minecraft.client.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    /** The render type the model is drawn with for a texture. */
    public RenderType m_103119_(ResourceLocation texture) {
        return RenderType.m_110446_(texture);
    }
}
