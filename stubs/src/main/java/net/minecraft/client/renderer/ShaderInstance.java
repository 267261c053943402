// Stand-in for Minecraft's ShaderInstance: a shader program handle; there are no shaders here.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
