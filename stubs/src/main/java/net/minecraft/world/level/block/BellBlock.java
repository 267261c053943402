// Stand-in for Minecraft's BellBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class BellBlock extends Block {
    public BellBlock(MapColor color) { super(color); }
}
