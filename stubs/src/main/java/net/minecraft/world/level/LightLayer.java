// Stand-in for Minecraft's LightLayer: the sky and block light channels.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
