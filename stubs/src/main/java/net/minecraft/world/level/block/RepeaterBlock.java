// Stand-in for Minecraft's RepeaterBlock: the placeable kind of DiodeBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class RepeaterBlock extends DiodeBlock {
    public RepeaterBlock(MapColor color) { super(color); }
}
