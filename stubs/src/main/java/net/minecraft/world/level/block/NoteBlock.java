// Stand-in for Minecraft's NoteBlock: a block kind the mod tells apart by its class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class NoteBlock extends Block {
    public NoteBlock(MapColor color) { super(color); }
}
