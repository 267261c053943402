// Stand-in for Minecraft's Component: chat/GUI text, literal or translated, with style and appended parts.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text: translations filled in from the en_us language files, then the appended parts. */
    String getString();

    Style m_7383_();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, false, new Object[0]);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key, true, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(key, true, args);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
