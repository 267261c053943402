// Stand-in for Minecraft's Tooltip: the text shown while the mouse is over a widget.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public record Tooltip(Component message) {
    public static Tooltip m_257550_(Component message) { return new Tooltip(message); }
}
