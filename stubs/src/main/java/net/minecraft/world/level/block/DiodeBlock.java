// Stand-in for Minecraft's DiodeBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public abstract class DiodeBlock extends Block {
    protected DiodeBlock(MapColor color) { super(color); }
}
