/*
 * Hooks chunk block writes so that, in client levels only, each real state change is passed to
 * DioramaSession.blockChanged along with the old and new states.
 */
package com.evsania.detailedmap.mixin;

import com.evsania.detailedmap.client.diorama.DioramaSession;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 监听客户端世界中的单个方块更改，并通知 {@link DioramaSession}。
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {

    /**
     * require = 0 lets loading go on if the target is not found. At RETURN the return value is the
     * replaced state, and a null or identical instance means there is nothing to forward.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"), require = 0)
    private void raffmansmap$blockChanged(BlockPos pos, BlockState state, boolean moved,
                                          CallbackInfoReturnable<BlockState> cir) {
        BlockState old = cir.getReturnValue();
        if (old == null || old == state) return; // 无更改 -> 无操作
        LevelChunk self = (LevelChunk) (Object) this;
        if (!(self.m_62953_() instanceof ClientLevel level)) return;
        try {
            DioramaSession.blockChanged(level, pos.m_7949_(), old, state);
        } catch (Throwable ignored) {
            // 永不破坏方块放置。
        }
    }
}
