// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a player gets by UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/alex.png");

    public static ResourceLocation m_118627_(UUID id) {
        return (id.hashCode() & 1) == 0 ? STEVE : ALEX;
    }
}
