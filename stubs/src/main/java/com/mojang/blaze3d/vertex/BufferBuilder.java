// Stand-in for blaze3d's BufferBuilder: keeps the begin/end state and counts vertices; the vertex data is discarded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;

    /**
     * The capacity is ignored, unlike the real builder, which reserves a buffer of that size.
     */
    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        vertices = 0;
    }

    public boolean m_85732_() {
        return building;
    }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(vertices);
    }

    /**
     * Vertex data is dropped, unlike the real builder, which stores it; only m_5752_ counts
     * vertices so that m_231199_ can report an empty batch.
     */
    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }

    /** The finished batch of a begin/end pair. */
    public static class RenderedBuffer {
        private final int vertices;

        RenderedBuffer(int vertices) {
            this.vertices = vertices;
        }

        public boolean m_231199_() {
            return vertices == 0;
        }

        public void m_231200_() {
        }
    }
}
