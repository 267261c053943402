// Stand-in for Minecraft's Style: the colour and boldness of a text component (null = inherited).
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public class Style {
    static final Style EMPTY = new Style(null, null);
    @Nullable
    final Integer color;
    @Nullable
    final Boolean bold;

    private Style(@Nullable Integer color, @Nullable Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public Style m_178520_(int rgb) {
        return new Style(rgb, bold);
    }

    public Style m_131136_(@Nullable Boolean bold) {
        return new Style(color, bold);
    }

    Style apply(ChatFormatting f) {
        return f.color != null ? m_178520_(f.color) : f == ChatFormatting.BOLD ? m_131136_(true) : this;
    }

    /** This style laid over base: what this sets wins, the rest comes from base. */
    Style over(Style base) {
        return new Style(color != null ? color : base.color, bold != null ? bold : base.bold);
    }
}
