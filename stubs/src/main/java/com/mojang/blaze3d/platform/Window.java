// Stand-in for Minecraft's Window: a window size and the GUI scale maths, with no real window.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private double guiScale = 1;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        m_85378_(1);
    }

    /** Largest scale up to the wanted one (0 = no limit) that still leaves at least 320x240; even if unicode. */
    public int m_85385_(int wanted, boolean forceUnicode) {
        int s = 1;
        while (s != wanted && s < width && s < height && width / (s + 1) >= 320 && height / (s + 1) >= 240) s++;
        if (forceUnicode && s % 2 != 0) s++;
        return s;
    }

    public void m_85378_(double scale) {
        guiScale = scale;
        guiScaledWidth = (int) Math.ceil(width / scale);
        guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public double m_85449_() { return guiScale; }

    public int m_85441_() { return width; }

    public int m_85442_() { return height; }

    public int m_85445_() { return guiScaledWidth; }

    public int m_85446_() { return guiScaledHeight; }

    /** The GLFW window handle; there is no native window here. */
    public long m_85439_() { return 0L; }
}
