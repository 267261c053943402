// Stand-in for Minecraft's DoorBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class DoorBlock extends Block {
    public DoorBlock(MapColor color) { super(color); }
}
