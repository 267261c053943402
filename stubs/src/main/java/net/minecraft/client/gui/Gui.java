// Stand-in for Minecraft's Gui: the in-game chat and action bar; lines go to the local player's message output.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent(this);

    public ChatComponent m_93076_() { return chat; }

    /** Shows the line above the hotbar. */
    public void m_93063_(Component message, boolean animate) { show(message, true); }

    /** Chat (actionBar false) and action-bar lines reach the host through the local player. */
    public void show(Component message, boolean actionBar) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) player.m_5661_(message, actionBar);
    }
}
