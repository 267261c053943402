// Stand-in for Minecraft's RenderType: a named vertex format and mode with its state; drawing a batch is inert.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Render types here keep only a name, vertex format and mode; unlike Minecraft's, they drop the
 * buffer size, the crumbling and sorting flags, and the setup and clear actions.
 */
public class RenderType extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> ENTITY = new ConcurrentHashMap<>();
    private static final RenderType FIXED = m_173215_("fixed", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 256, false, false, CompositeState.m_110628_().m_110691_(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    protected static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                          boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
    }

    /** The entity type for a texture: one instance per texture. */
    public static RenderType m_110446_(ResourceLocation texture) {
        return ENTITY.computeIfAbsent(texture, t -> m_173215_("entity[" + t + "]", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, false, CompositeState.m_110628_().m_110691_(true)));
    }

    /** A fixed type without texture: the same instance on every call. */
    public static RenderType m_110475_() {
        return FIXED;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    public VertexFormat m_110508_() {
        return format;
    }

    /** Ends the batch in the buffer and draws it (drawing is inert). */
    public void m_276775_(BufferBuilder buffer, VertexSorting sorting) {
        if (buffer.m_85732_()) buffer.m_231175_().m_231200_();
    }

    /** The shards of a render type, collected by its builder (inert). */
    public static final class CompositeState {
        private CompositeState() {
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        /**
         * The builder keeps none of the shards it is given, unlike Minecraft's, which collects
         * them into the built state.
         */
        public static class CompositeStateBuilder {
            public CompositeStateBuilder m_173292_(ShaderStateShard shader) {
                return this;
            }

            public CompositeStateBuilder m_173290_(TextureStateShard texture) {
                return this;
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard transparency) {
                return this;
            }

            public CompositeStateBuilder m_110663_(DepthTestStateShard depthTest) {
                return this;
            }

            public CompositeStateBuilder m_110661_(CullStateShard cull) {
                return this;
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard writeMask) {
                return this;
            }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
