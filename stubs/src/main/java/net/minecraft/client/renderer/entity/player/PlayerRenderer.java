// Stand-in for Minecraft's PlayerRenderer: the renderer of client players, with a player model and layers.
package net.minecraft.client.renderer.entity.player;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Adds no layers, and the model has only empty head and cloak parts.
 */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer() {
        super(new PlayerModel<>(new ModelPart(List.of(), Map.of(
                "head", new ModelPart(List.of(), Map.of()),
                "cloak", new ModelPart(List.of(), Map.of())))));
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return player.m_108560_();
    }
}
