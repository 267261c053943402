// Stand-in for blaze3d's Lighting: light setups for GUI model drawing, all inert.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void m_84930_() {
    }

    public static void m_84931_() {
    }

    public static void m_166384_() {
    }
}
