// Stand-in for Minecraft's Screen: a GUI page with its widgets, focus, and mouse and key dispatch.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.f_96539_ = title; }

    /** Opens the screen at the given size: drops old widgets and builds them anew. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_232761_();
    }

    protected void m_232761_() {
        renderables.clear();
        children.clear();
        m_7522_(null);
        m_7856_();
    }

    protected void m_7856_() { }

    public void m_7861_() { }

    public void m_86600_() { }

    public void m_7379_() { f_96541_.m_91152_(null); }

    public boolean m_7043_() { return true; }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(renderables)) w.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Adds a widget that is drawn and takes input. */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        renderables.add(widget);
        return m_7787_(widget);
    }

    /** Adds a widget that takes input but is drawn by the screen itself. */
    protected <T extends GuiEventListener> T m_7787_(T listener) {
        children.add(listener);
        return listener;
    }

    protected void m_169411_(GuiEventListener listener) {
        renderables.remove(listener);
        children.remove(listener);
        if (focused == listener) m_7522_(null);
    }

    public List<? extends GuiEventListener> m_6702_() { return children; }

    public GuiEventListener m_7222_() { return focused; }

    /** Moves the keyboard focus; the old holder loses it and the new one gains it. */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    protected void m_264313_(GuiEventListener listener) { m_7522_(listener); }

    public static boolean m_96638_() {
        return InputConstants.m_84830_(0L, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.m_84830_(0L, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /** The first widget under the mouse that takes the click gets the focus and any drag. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener c : List.copyOf(children)) {
            if (c.m_6375_(mouseX, mouseY, button)) {
                m_7522_(c);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        for (GuiEventListener c : List.copyOf(children)) {
            if (c.m_5953_(mouseX, mouseY)) return c.m_6348_(mouseX, mouseY, button);
        }
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener c : List.copyOf(children)) {
            if (c.m_5953_(mouseX, mouseY)) return c.m_6050_(mouseX, mouseY, delta);
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }
}
