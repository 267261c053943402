// Stand-in for Minecraft's ConfirmScreen: a question with Yes and No buttons that answer its callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void m_7856_() {
        int y = f_96544_ / 6 + 96;
        m_142416_(new Button(f_96543_ / 2 - 155, y, 150, 20, Component.m_237115_("gui.yes"),
                b -> callback.accept(true), Button.f_252438_));
        m_142416_(new Button(f_96543_ / 2 + 5, y, 150, 20, Component.m_237115_("gui.no"),
                b -> callback.accept(false), Button.f_252438_));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 70, 0xFFFFFF);
        // The message is drawn as one line. The game wraps it to the screen's width and draws a
        // background first.
        g.m_280653_(f_96547_, message, f_96543_ / 2, 90, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Escape answers no. */
    @Override
    public void m_7379_() { callback.accept(false); }
}
