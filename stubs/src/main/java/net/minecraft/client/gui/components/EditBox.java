// Stand-in for Minecraft's EditBox: a one-line text field with cursor, max length, filter and change responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { return value; }

    /** Sets the text if the filter accepts it, cut to the max length; the cursor goes to the end. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94201_();
        changed();
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    public void m_94153_(Predicate<String> filter) { this.filter = filter; }

    public void m_257771_(Component hint) { this.hint = hint; }

    public void m_94201_() { cursor = value.length(); }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Puts the text in at the cursor, as far as the max length allows, if the filter accepts the result. */
    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += text.length();
        changed();
    }

    /** Removes the characters between the two positions if the filter accepts the result. */
    private void delete(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    private boolean takesInput() { return f_93624_ && m_93696_(); }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!takesInput()) return false;
        // Only these six keys act. Selection, clipboard shortcuts and Ctrl word jumps from the
        // game's EditBox do nothing here.
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> delete(cursor - 1, cursor);
            case GLFW.GLFW_KEY_DELETE -> delete(cursor, cursor + 1);
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> m_94201_();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!takesInput() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insert(String.valueOf(c));
        return true;
    }

    /** A click puts the cursor at the clicked character. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The offset counts from the start of the text, because this box never scrolls; the game
        // adds its scroll position.
        cursor = font.m_92834_(value, (int) mouseX - m_252754_() - 4).length();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No border, cursor or selection is drawn, and the whole text is drawn even past the box's
        // width, unlike the game.
        int ty = m_252907_() + (f_93619_ - 8) / 2;
        if (value.isEmpty()) {
            if (hint != null && !m_93696_()) g.m_280614_(font, hint, m_252754_() + 4, ty, 0xFF707070, true);
        } else {
            g.m_280056_(font, value, m_252754_() + 4, ty, 0xFFE0E0E0, true);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) { }
}
