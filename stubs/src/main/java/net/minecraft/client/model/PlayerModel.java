// Stand-in for Minecraft's PlayerModel: the player model's head and cape parts.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends EntityModel<T> implements HeadedModel {
    private final ModelPart head;
    private final ModelPart cloak;

    /** The root must have the children "head" and "cloak". */
    public PlayerModel(ModelPart root) {
        head = root.m_171324_("head");
        cloak = root.m_171324_("cloak");
    }

    @Override
    public ModelPart m_5585_() {
        return head;
    }

    /** Draws the cape part. */
    public void m_103411_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        cloak.m_104301_(pose, consumer, light, overlay);
    }
}
