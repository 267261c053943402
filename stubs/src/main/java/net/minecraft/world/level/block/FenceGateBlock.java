// Stand-in for Minecraft's FenceGateBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class FenceGateBlock extends Block {
    public FenceGateBlock(MapColor color) { super(color); }
}
