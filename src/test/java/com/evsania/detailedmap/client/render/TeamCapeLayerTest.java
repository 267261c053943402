/*
 * Checks which cape texture the team cape layer draws. Each player is rendered through the game's
 * entity renderer into a buffer source that records every render type requested. The cases are the
 * local wearer, a player with no mapping, a player mapped to the team, the client setting that
 * hides other players' capes, and the static preview override for one player.
 */
package com.evsania.detailedmap.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.evsania.detailedmap.GameHost;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.TeamArtTextures;
import com.evsania.detailedmap.network.RANetwork;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Players wearing their team's cape get its texture through the layer added at AddLayers. */
class TeamCapeLayerTest {
    /**
     * Fresh temporary folder that holds the hosted game for each test.
     */
    @TempDir Path dir;

    /** Renders the player as the game does and returns the render types the layers asked for. */
    private static List<RenderType> render(AbstractClientPlayer p) {
        // Render types are collected in the order the layers request them, and each request is
        // forwarded to the game's real buffers so drawing proceeds normally.
        List<RenderType> asked = new ArrayList<>();
        MultiBufferSource.BufferSource real = Minecraft.m_91087_().m_91269_().m_110104_();
        MultiBufferSource buffers = type -> {
            asked.add(type);
            return real.m_6299_(type);
        };
        // Draws at the origin with zero rotation and partial tick, using the packed
        // full-brightness light value.
        Minecraft.m_91087_().m_91290_().m_114384_(p, 0, 0, 0, 0f, 0f, new PoseStack(), buffers, 0xF000F0);
        return asked;
    }

    @Test
    void wearerNonWearerAndPreviewGetTheirTextures() {
        try (GameHost h = new GameHost(dir)) {
            h.run("/rmap team create Red", "tick");
            // 160 pixels all set to one opaque colour make up the cape art sent with the team.art
            // action.
            int[] cape = new int[160];
            Arrays.fill(cape, 0xFFAA2222);
            CompoundTag art = new CompoundTag();
            art.m_128385_("cape", cape);
            RANetwork.action("team.art", art);
            // The tick lets the server store the art and sync it back before the texture is looked
            // up.
            h.run("tick");
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer me = mc.f_91074_;
            ResourceLocation teamCape = TeamArtTextures.cape(com.evsania.detailedmap.client.ClientState.team.id);
            assertNotNull(teamCape);
            // Equality with a one-element list means the cape's render type is the only one
            // requested.
            assertEquals(List.of(RenderType.m_110446_(teamCape)), render(me));

            LocalPlayer other = new LocalPlayer(mc.f_91073_, new GameProfile(UUID.randomUUID(), "Bob"), mc.m_91403_());
            // Bob has no cape mapping yet, so no layer asks for any buffer.
            assertEquals(List.of(), render(other));
            // Mapping Bob's UUID to the team id is what makes his cape appear.
            com.evsania.detailedmap.client.ClientState.capeWearers.put(other.m_20148_(),
                    com.evsania.detailedmap.client.ClientState.team.id);
            assertEquals(List.of(RenderType.m_110446_(teamCape)), render(other));

            // The setting hides the others' capes, not your own.
            RAConfig.CLIENT.showTeamCapes.set(false);
            // Turning the setting off still leaves the local player's own cape drawn.
            assertEquals(List.of(RenderType.m_110446_(teamCape)), render(me));
            assertEquals(List.of(), render(other));
            ResourceLocation preview = new ResourceLocation("raffmansmap", "preview_cape");
            // With the preview texture and player set, that texture replaces the team cape for the
            // named player.
            TeamCapeLayer.previewTexture = preview;
            TeamCapeLayer.previewPlayer = me.m_20148_();
            assertEquals(List.of(RenderType.m_110446_(preview)), render(me));
            // Both static fields are cleared so that later renders return to the normal path.
            TeamCapeLayer.previewTexture = null;
            TeamCapeLayer.previewPlayer = null;
        }
    }
}
