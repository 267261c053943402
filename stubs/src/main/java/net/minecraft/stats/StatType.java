// Stand-in for Minecraft's StatType: a group of statistics (e.g. minecraft:custom) keyed by values of T.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class StatType<T> {
    final ResourceLocation id;

    StatType(ResourceLocation id) { this.id = id; }
}
