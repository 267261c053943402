/*
 * Defines the GUI render types the map draws with: fixed colored quad, triangle and silhouette
 * types, and textured quad, triangle and additive variants built per texture through functions
 * wrapped by Util.m_143827_. Extending RenderType lets the static initializers use inherited shard
 * constants; no instance is created here. Colored types use vertex format f_85815_ and textured
 * ones f_85819_. SILHOUETTE differs from COLOR_QUAD in its m_110663_ shard and an extra m_110687_
 * shard, and its format has to match the builder begun in MapFigures.Silhouette.draw.
 */
package com.evsania.detailedmap.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * GUI-RenderTypes der Karte.
 */
public final class MapRenderTypes extends RenderType
{
    /**
     * Private and never called in this class; the superclass constructor needs arguments, so it
     * gets a placeholder name and two empty actions.
     */
    private MapRenderTypes()
    {
        super("raffmansmap_dummy", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    /**
     * Shader shard shared by the three textured families; the colored types use the inherited
     * f_285573_ shard instead.
     */
    private static final RenderStateShard.ShaderStateShard GUI_TEX_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172820_);

    /**
     * 1048576, passed as the buffer size of every type defined here.
     */
    private static final int BUFFER = 1 << 20;

    /** Farbiges GUI-Quad. */
    public static final RenderType COLOR_QUAD = RenderType.m_173215_(
            "raffmansmap_gui_quad", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, BUFFER, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_285573_)
                    .m_110685_(f_110139_)
                    .m_110663_(f_110113_)
                    .m_110661_(f_110110_)
                    .m_110691_(false));

    /** Farbiges GUI-Dreieck. */
    public static final RenderType COLOR_TRI = RenderType.m_173215_(
            "raffmansmap_gui_tri", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.TRIANGLES, BUFFER, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_285573_)
                    .m_110685_(f_110139_)
                    .m_110663_(f_110113_)
                    .m_110661_(f_110110_)
                    .m_110691_(false));

    /** Farbige Quads fuer die Silhouette der Karten-Figur. */
    public static final RenderType SILHOUETTE = RenderType.m_173215_(
            "raffmansmap_silhouette", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, BUFFER, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_285573_)
                    .m_110685_(f_110139_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110691_(false));

    /**
     * Record equality over all three components makes keys built from the same arguments equal
     * inputs to the wrapped TEX_QUAD function.
     */
    private record TexKey(ResourceLocation texture, boolean blur, boolean mipmap)
    {}

    /**
     * The texture shard receives the key's blur and mipmap flags; apart from that and the shader,
     * the state matches COLOR_QUAD.
     */
    private static final Function<TexKey, RenderType> TEX_QUAD = Util.m_143827_(key ->
            RenderType.m_173215_(
                    "raffmansmap_gui_tex", DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS, BUFFER, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(GUI_TEX_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(
                                    key.texture, key.blur, key.mipmap))
                            .m_110685_(f_110139_)
                            .m_110663_(f_110113_)
                            .m_110661_(f_110110_)
                            .m_110691_(false)));

    /** Texturierte Dreiecke, gefiltert, ohne Mipmaps. */
    private static final Function<ResourceLocation, RenderType> TEX_TRI = Util.m_143827_(tex ->
            RenderType.m_173215_(
                    "raffmansmap_gui_tex_tri", DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.TRIANGLES, BUFFER, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(GUI_TEX_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(tex, true, false))
                            .m_110685_(f_110139_)
                            .m_110663_(f_110113_)
                            .m_110661_(f_110110_)
                            .m_110691_(false)));

    /** Texturiertes Quad ohne Blur und Mipmaps. */
    public static RenderType texQuad(ResourceLocation texture)
    {
        return texQuad(texture, false, false);
    }

    public static RenderType texQuad(ResourceLocation texture, boolean blur, boolean mipmap)
    {
        return TEX_QUAD.apply(new TexKey(texture, blur, mipmap));
    }

    /** Additiv gemischte texturierte Quads, gefiltert, mit Mipmaps. */
    private static final Function<ResourceLocation, RenderType> TEX_ADD = Util.m_143827_(tex ->
            RenderType.m_173215_(
                    "raffmansmap_gui_tex_add", DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS, BUFFER, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(GUI_TEX_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(tex, true, true))
                            .m_110685_(f_110136_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110661_(f_110110_)
                            .m_110691_(false)));

    /**
     * Differs from the other textured types in its m_110685_ shard, f_110136_, and in the added
     * m_110687_ shard.
     */
    public static RenderType texQuadAdditive(ResourceLocation texture)
    {
        return TEX_ADD.apply(texture);
    }

    public static RenderType texTri(ResourceLocation texture)
    {
        // Blur is fixed on and mipmap off, so unlike texQuad the caller cannot choose the
        // filtering.
        return TEX_TRI.apply(texture);
    }
}
