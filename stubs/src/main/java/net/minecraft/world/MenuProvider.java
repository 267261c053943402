// Stand-in for Minecraft's MenuProvider: something that opens a screen when used.
package net.minecraft.world;

public interface MenuProvider {
}
