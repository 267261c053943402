// Stand-in for blaze3d's RenderSystem: GL state calls are inert; only the fog range is kept.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    private static float fogStart = 0f;
    private static float fogEnd = 1f;

    public static void assertOnRenderThreadOrInit() {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static void clear(int mask, boolean onOsx) {
    }

    /** Runs the task at once; there is no graphics mode to switch. */
    public static void runAsFancy(Runnable task) {
        task.run();
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }
}
