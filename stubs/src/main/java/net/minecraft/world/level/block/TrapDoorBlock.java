// Stand-in for Minecraft's TrapDoorBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(MapColor color) { super(color); }
}
