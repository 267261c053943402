// Stand-in for Minecraft's LeverBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class LeverBlock extends Block {
    public LeverBlock(MapColor color) { super(color); }
}
