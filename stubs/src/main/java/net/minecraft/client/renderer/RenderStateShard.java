// Stand-in for Minecraft's RenderStateShard: named pieces of GL state that make up a render type (inert).
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Shards here hold only a name, which toString returns; unlike Minecraft's, they set up and clear
 * no GL state, and ShaderStateShard ignores the shader supplier it is given instead of binding
 * that shader.
 */
public abstract class RenderStateShard {
    protected final String name;

    protected RenderStateShard(String name) {
        this.name = name;
    }

    protected static final ShaderStateShard f_173091_ = new ShaderStateShard();
    protected static final ShaderStateShard f_285573_ = new ShaderStateShard();
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency");
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency");
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always");
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=");
    protected static final CullStateShard f_110110_ = new CullStateShard("no_cull");
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard("color_write");

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        /** No shader. */
        public ShaderStateShard() {
            super("shader[none]");
        }

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader");
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + ", blur=" + blur + ", mipmap=" + mipmap + "]");
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) {
            super("depth_test[" + name + "]");
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) {
            super(name);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) {
            super(name);
        }
    }
}
