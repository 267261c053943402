// Stand-in for Minecraft's ChestBlock: a block whose block entity is a Container.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.MapColor;

public class ChestBlock extends Block {
    public ChestBlock(MapColor color) { super(color); }

    @Override
    public BlockEntity newBlockEntity() { return new ChestBlockEntity(); }
}
