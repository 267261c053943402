// Stand-in for Minecraft's BaseFireBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(MapColor color) { super(color); }
}
