package com.evsania.detailedmap.client.diorama;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.evsania.detailedmap.RaffmansMap;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.nio.IntBuffer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.system.MemoryUtil;

/**
 * A square RGBA tile texture with mip levels, registered with the texture manager under a
 * recycled slot id. Pixels are uploaded directly via glTexSubImage2D from a shared
 * off-heap staging buffer.
 */
public final class TileTexture extends AbstractTexture {

    /**
     * Slots freed by dispose() are reused before nextSlot grows, so the number of distinct tile
     * locations stays at the peak count of live textures.
     */
    private static final IntArrayFIFOQueue FREE_SLOTS = new IntArrayFIFOQueue();
    private static int nextSlot;

    private final int size;
    private final int levels;
    /** Recycled slot number, part of {@link #location}. */
    private final int slot;
    private final ResourceLocation location;

    private boolean crisp;
    private boolean disposed;

    /**
     * Both buffers are shared by every instance and only ever grow; a larger one replaces and
     * frees the old, so uploads from different instances must not interleave.
     */
    @Nullable private static IntBuffer staging;
    @Nullable private static IntBuffer zeros;

    /** Allocates a {@code size} x {@code size} texture with {@code levels} mip levels and registers it. */
    public TileTexture(int size, int levels) {
        this.size = size;
        this.levels = levels;
        RenderSystem.assertOnRenderThreadOrInit();
        // levels counts level 0, so the highest mip index passed here is levels - 1 and levels
        // must be at least 1.
        TextureUtil.prepareImage(this.m_117963_(), levels - 1, size, size);
        m_117966_();
        m_117960_(true, levels > 1);
        GlStateManager._texParameter(3553, 10242, 33071);
        GlStateManager._texParameter(3553, 10243, 33071);
        this.crisp = false;

        this.slot = FREE_SLOTS.isEmpty()
                ? nextSlot++
                : FREE_SLOTS.dequeueInt();
        this.location = RaffmansMap.id("tile/" + this.slot);
        Minecraft.m_91087_().m_91097_().m_118495_(location, this);
    }

    /** The ResourceLocation this texture is registered under in the texture manager. */
    public ResourceLocation location() {
        return location;
    }

    /**
     * Nothing to load: contents come only from write() and clear().
     */
    @Override
    public void m_6704_(ResourceManager manager) {
    }

    private static IntBuffer staging(int pixels) {
        if (staging == null || staging.capacity() < pixels) {
            if (staging != null) {
                MemoryUtil.memFree(staging);
            }
            staging = MemoryUtil.memAllocInt(pixels);
        }
        // Resets the position so put() fills from index 0, which is the address upload() reads
        // from.
        staging.clear();
        return staging;
    }

    /**
     * Uploads an {@code edge} x {@code edge} block of {@code pixels} (length at least
     * edge*edge) at (x, y) into mip {@code level}.
     */
    public void write(int level, int x, int y, int edge, int[] pixels) {
        if (edge <= 0 || this.disposed) {
            return;
        }
        // pixels shorter than edge*edge makes put() throw before anything is uploaded.
        IntBuffer buf = staging(edge * edge);
        buf.put(pixels, 0, edge * edge);
        upload(level, x, y, edge, MemoryUtil.memAddress(buf, 0));
    }

    /** Fills mip {@code level} with fully transparent pixels. */
    public void clear(int level) {
        // Each mip halves the edge, e.g. size 256 at level 3 gives 32; a level past the last mip
        // gives 0 and does nothing.
        final int edge = this.size >> level;
        if (edge <= 0 || this.disposed) {
            return;
        }
        if (zeros == null || zeros.capacity() < edge * edge) {
            if (zeros != null) {
                MemoryUtil.memFree(zeros);
            }
            // Sized for level 0 so one allocation serves every level; calloc memory is never
            // written afterwards, so it stays zero.
            zeros = MemoryUtil.memCallocInt(this.size * this.size);
        }
        upload(level, 0, 0, edge, MemoryUtil.memAddress(zeros, 0));
    }

    private void upload(int level, int x, int y, int edge, long address) {
        // Binding first makes the sub-image upload land in this texture.
        this.m_117966_();
        /* Tightly packed rows, no skipped pixels or rows, alignment 4. */
        GlStateManager._pixelStore(3314, 0);
        GlStateManager._pixelStore(3316, 0);
        GlStateManager._pixelStore(3315, 0);
        GlStateManager._pixelStore(3317, 4);
        GlStateManager._texSubImage2D(3553, level, x, y, edge, edge, 6408, 5121, address);
    }

    /**
     * Switches the filter: true = NEAREST (pixels stay crisp), false = linear filtering.
     * Mipmapping stays on when there is more than one level.
     */
    public void crisp(boolean nearest) {
        // The cached flag skips GL work when the filter already matches.
        if (this.crisp == nearest || this.disposed) {
            return;
        }
        this.crisp = nearest;
        this.m_117966_();
        this.m_117960_(!nearest, this.levels > 1);
    }

    public int size() {
        return this.size;
    }

    /** Releases the GL texture and returns the slot for reuse. */
    public void dispose() {
        if (this.disposed) {
            return;
        }
        // Set first so a second dispose() and any later write, clear or crisp call are no-ops.
        this.disposed = true;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            mc.m_91097_().m_118513_(this.location);
        } else {
            /* No texture manager available: release the GL id directly. */
            this.m_117964_();
        }
        // The slot is enqueued only after this texture is released, so a new texture reusing the
        // location does not overlap this one.
        FREE_SLOTS.enqueue(this.slot);
    }

    @Override
    public void close() {
        /* Intentionally empty: the texture is released through dispose(). */
    }
}
