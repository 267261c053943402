// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** One buffer per render type, begun on first use and ended (drawn, inertly) by endBatch. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder buffer = buffers.computeIfAbsent(type, t -> new BufferBuilder(256));
            if (!buffer.m_85732_()) buffer.m_166779_(type.m_173186_(), type.m_110508_());
            return buffer;
        }

        public void m_109911_() {
            buffers.forEach((type, buffer) -> type.m_276775_(buffer, VertexSorting.f_276450_));
            buffers.clear();
        }
    }
}
