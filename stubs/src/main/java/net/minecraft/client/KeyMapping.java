// Stand-in for Minecraft's KeyMapping: a named key binding with a queue of presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        boolean printable = keyCode >= 32 && keyCode < 127;
        String keyName = keyCode < 0 ? "key.keyboard.unknown"
                : "key.keyboard." + (printable ? String.valueOf((char) keyCode).toLowerCase() : String.valueOf(keyCode));
        this.key = new InputConstants.Key(keyName, type, keyCode);
    }

    public String m_90860_() { return name; }

    public InputConstants.Key getKey() { return key; }

    /** Host: one press and release of this binding. */
    public synchronized void click() { clickCount++; }

    /** Takes one queued press, if any. */
    public synchronized boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Whether a key event (GLFW key code, scan code) is this binding's key. */
    public boolean m_90832_(int keyCode, int scanCode) {
        if (key.m_84873_() < 0) return false;
        return key.m_84868_() == InputConstants.Type.KEYSYM ? key.m_84873_() == keyCode : key.m_84873_() == scanCode;
    }

    /** The bound key's name as shown in the controls list. */
    public Component m_90863_() {
        int v = key.m_84873_();
        if (key.m_84868_() == InputConstants.Type.KEYSYM && v > 32 && v < 127) {
            return Component.m_237113_(String.valueOf((char) v));
        }
        return Component.m_237115_(key.m_84874_());
    }
}
