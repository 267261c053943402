// Stand-in for Minecraft's Fluids: the fluid kinds.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid f_76191_ = new Fluid(Set.of(), null);
    public static final Fluid f_76193_ = new Fluid(Set.of(FluidTags.f_13131_), null);
    public static final Fluid f_76192_ = new Fluid(Set.of(FluidTags.f_13131_), f_76193_);
    public static final Fluid f_76195_ = new Fluid(Set.of(FluidTags.f_13132_), null);
    public static final Fluid f_76194_ = new Fluid(Set.of(FluidTags.f_13132_), f_76195_);
}
