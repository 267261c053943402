// Stand-in for Minecraft's Items: the item kinds of the stand-in.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluids;

public class Items {
    public static final Item f_41852_ = new Item();
    public static final Item f_42447_ = new BucketItem(Fluids.f_76193_);
    public static final Item f_42448_ = new BucketItem(Fluids.f_76195_);
    public static final Item f_42584_ = new Item();
    public static final Item f_42730_ = new Item();
}
