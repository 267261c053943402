// Stand-in for Minecraft's SnowLayerBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class SnowLayerBlock extends Block {
    public SnowLayerBlock(MapColor color) { super(color); }
}
