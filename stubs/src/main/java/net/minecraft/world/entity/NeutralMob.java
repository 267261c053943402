// Stand-in for Minecraft's NeutralMob: marks mobs that attack only when provoked.
package net.minecraft.world.entity;

public interface NeutralMob {
}
