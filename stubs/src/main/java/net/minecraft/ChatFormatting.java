// Stand-in for Minecraft's ChatFormatting: the chat colours and styles the mod uses, and § code stripping.
package net.minecraft;

import java.util.regex.Pattern;
import javax.annotation.Nullable;

public enum ChatFormatting {
    DARK_GREEN(0x00AA00), DARK_RED(0xAA0000), GOLD(0xFFAA00), GRAY(0xAAAAAA), DARK_GRAY(0x555555),
    GREEN(0x55FF55), RED(0xFF5555), YELLOW(0xFFFF55), WHITE(0xFFFFFF), BOLD(null);

    private static final Pattern CODE = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");
    /** RGB colour, or null for a style such as BOLD. */
    @Nullable
    public final Integer color;

    ChatFormatting(@Nullable Integer color) {
        this.color = color;
    }

    /** Text with all § formatting codes removed. */
    @Nullable
    public static String m_126649_(@Nullable String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }
}
