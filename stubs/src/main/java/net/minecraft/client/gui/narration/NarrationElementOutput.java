// Stand-in for Minecraft's NarrationElementOutput: where a widget would put its screen-reader text; unused here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
