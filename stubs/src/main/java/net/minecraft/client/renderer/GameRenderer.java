// Stand-in for Minecraft's GameRenderer: holds the main camera; its shaders do not exist here.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() { return mainCamera; }

    public static ShaderInstance m_172811_() { return null; }

    public static ShaderInstance m_172820_() { return null; }
}
