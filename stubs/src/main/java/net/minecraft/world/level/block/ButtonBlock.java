// Stand-in for Minecraft's ButtonBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class ButtonBlock extends Block {
    public ButtonBlock(MapColor color) { super(color); }
}
