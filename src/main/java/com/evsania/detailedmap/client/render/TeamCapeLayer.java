package com.evsania.detailedmap.client.render;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.TeamArtTextures;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a team cape on players who wear their team's cape, through the player model's cape part.
 * The pixel editor sets {@link #previewTexture} for {@link #previewPlayer} while a cape is being
 * drawn, which wins over any team cape.
 */
public class TeamCapeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    @Nullable public static ResourceLocation previewTexture;
    @Nullable public static UUID previewPlayer;

    public TeamCapeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** The cape texture this player gets, or null for none. */
    @Nullable
    static ResourceLocation capeFor(AbstractClientPlayer player) {
        UUID id = player.m_20148_();
        if (previewTexture != null && id.equals(previewPlayer)) return previewTexture;
        // The local player's own switch takes effect at once, before the server's wearer list;
        // the setting only hides other players' capes.
        var me = Minecraft.m_91087_().f_91074_;
        boolean mine = me != null && id.equals(me.m_20148_());
        if (mine ? !ClientState.myWearCape : !RAConfig.CLIENT.showTeamCapes.get()) return null;
        return TeamArtTextures.cape(ClientState.capeWearers.get(id));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        if (player.m_20145_()) return;
        ResourceLocation tex = capeFor(player);
        if (tex == null) return;
        pose.m_85836_();
        // Hangs from the shoulders, a little behind the body and tilted back.
        pose.m_252880_(0.0f, 0.0f, 0.125f);
        pose.m_252781_(Axis.f_252529_.m_252977_(6.0f));
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f));
        m_117386_().m_103411_(pose, buffers.m_6299_(RenderType.m_110446_(tex)), light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
