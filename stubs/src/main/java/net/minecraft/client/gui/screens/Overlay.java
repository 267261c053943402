// Stand-in for Minecraft's Overlay: a loading overlay over the game; none is ever shown here.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
