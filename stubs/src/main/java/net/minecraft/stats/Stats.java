// Stand-in for Minecraft's Stats: the statistics the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>(new ResourceLocation("minecraft", "custom"));
    public static final ResourceLocation f_12935_ = new ResourceLocation("minecraft", "deaths");
}
