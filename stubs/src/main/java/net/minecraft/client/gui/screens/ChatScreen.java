// Stand-in for Minecraft's ChatScreen: a chat line that Enter sends as a command (leading slash) or chat message.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    private final String initial;
    private EditBox input;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void m_7856_() {
        input = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.m_237115_("chat.editBox"));
        input.m_94199_(256);
        input.m_94144_(initial);
        m_142416_(input);
        m_264313_(input);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) return super.m_7933_(key, scanCode, modifiers);
        // Unlike the game, a sent line is not added to the chat history.
        String text = input.m_94155_().trim();
        LocalPlayer player = f_96541_.f_91074_;
        if (!text.isEmpty() && player != null) {
            if (text.startsWith("/")) player.f_108617_.m_246623_(text.substring(1));
            else player.f_108617_.m_246175_(text);
        }
        f_96541_.m_91152_(null);
        return true;
    }
}
