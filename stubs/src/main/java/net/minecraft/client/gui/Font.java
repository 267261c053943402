// Stand-in for Minecraft's Font: text widths at 6 px a character, line splitting, and text drawing recorded by GuiGraphics.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    /** Width of every glyph including its 1 px gap, about the default font's average. */
    static final int CHAR_WIDTH = 6;

    public enum DisplayMode { NORMAL }

    /** Width in pixels; formatting codes (section sign and the following character) take no room. */
    public int m_92895_(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\u00a7') i++;
            else w += CHAR_WIDTH;
        }
        return w;
    }

    public int m_92852_(Component text) { return m_92895_(text.getString()); }

    /** The longest start of s that is at most maxWidth wide. */
    public String m_92834_(String s, int maxWidth) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\u00a7') { i++; continue; }
            w += CHAR_WIDTH;
            if (w > maxWidth) return s.substring(0, i);
        }
        return s;
    }

    /** Word-wraps the text into lines at most maxWidth wide; a word too long for a line is cut. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (m_92895_(joined) <= maxWidth) { line = joined; continue; }
                if (!line.isEmpty()) lines.add(seq(line));
                while (m_92895_(word) > maxWidth && word.length() > 1) {
                    String part = m_92834_(word, maxWidth);
                    if (part.isEmpty()) part = word.substring(0, 1);
                    lines.add(seq(part));
                    word = word.substring(part.length());
                }
                line = word;
            }
            lines.add(seq(line));
        }
        return lines;
    }

    private static FormattedCharSequence seq(String text) { return () -> text; }

    /** Draws text into the buffers; the GuiGraphics owning them records it. Returns the end x. */
    public int m_271703_(String s, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        int w = m_92895_(s);
        GuiGraphics.record(buffers, s, matrix, x, y, w, color);
        return (int) x + w + (shadow ? 1 : 0);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return m_271703_(text.getString(), x, y, color, shadow, matrix, buffers, mode, background, light);
    }
}
