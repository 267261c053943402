// Stand-in for Minecraft's ChatComponent: the chat box; a line added is shown through the Gui.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final Gui gui;

    public ChatComponent(Gui gui) { this.gui = gui; }

    public void m_93785_(Component message) { gui.show(message, false); }
}
