// Stand-in for Minecraft's FireBlock: the placeable kind of BaseFireBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class FireBlock extends BaseFireBlock {
    public FireBlock(MapColor color) { super(color); }
}
