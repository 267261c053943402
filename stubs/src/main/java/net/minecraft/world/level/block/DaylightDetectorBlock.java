// Stand-in for Minecraft's DaylightDetectorBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class DaylightDetectorBlock extends Block {
    public DaylightDetectorBlock(MapColor color) { super(color); }
}
