// Stand-in for Minecraft's ClipContext: a ray and what it may stop at.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    /** Which block shapes stop the ray: OUTLINE, the shape a player aims at (every block but air and liquids). */
    public enum Block { OUTLINE }

    /** Which fluids stop the ray. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    final Vec3 from, to;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    /** Whether the ray stops at a block of this state. */
    boolean accepts(BlockState state) {
        if (!state.m_60795_() && !(state.m_60734_() instanceof LiquidBlock)) return true;
        FluidState f = state.m_60819_();
        return fluid == Fluid.ANY ? !f.m_76178_() : fluid == Fluid.SOURCE_ONLY && f.m_76170_();
    }
}
