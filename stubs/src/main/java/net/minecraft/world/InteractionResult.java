// Stand-in for Minecraft's InteractionResult: the outcome of a right click.
package net.minecraft.world;

public enum InteractionResult {
    PASS,
    FAIL
}
