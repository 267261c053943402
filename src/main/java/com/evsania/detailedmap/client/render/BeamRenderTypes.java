/*
 * Declares two quad render types for drawing beams, GLOW and CORE, which differ only in their
 * transparency state. Both are built by one factory call with the same vertex format, a 65536
 * buffer size, and no sorting.
 */
package com.evsania.detailedmap.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

final class BeamRenderTypes extends RenderType {
    /**
     * Private and not called here; the class extends RenderType to reach its protected factory and
     * state constants.
     */
    private BeamRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    static final RenderType GLOW = m_173215_("raffmansmap_beam_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
            65536, false, false,
            RenderType.CompositeState.m_110628_().m_173292_(f_173091_).m_110685_(f_110139_).m_110687_(f_110115_).m_110661_(f_110110_).m_110691_(false));
    static final RenderType CORE = m_173215_("raffmansmap_beam_core", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
            65536, false, false,
            RenderType.CompositeState.m_110628_().m_173292_(f_173091_).m_110685_(f_110136_).m_110687_(f_110115_).m_110661_(f_110110_).m_110691_(false));
}
