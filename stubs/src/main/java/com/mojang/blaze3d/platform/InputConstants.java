// Stand-in for Minecraft's InputConstants: key identities and the keys the host holds down.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    public static final Key f_84822_ = new Key("key.keyboard.unknown", Type.KEYSYM, -1);
    /** GLFW key codes the host holds down; nothing is held unless the host adds it. */
    public static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    public static boolean m_84830_(long window, int key) { return HELD.contains(key); }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        public Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() { return type; }

        public int m_84873_() { return value; }

        public String m_84874_() { return name; }
    }
}
