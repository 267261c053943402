// Stand-in for Minecraft's BucketItem: a bucket holding a fluid (or empty).
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid fluid;

    public BucketItem(Fluid fluid) { this.fluid = fluid; }

    public Fluid getFluid() { return fluid; }
}
