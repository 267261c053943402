// Stand-in for Minecraft's ChestBlockEntity: the chest's item container.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;

public class ChestBlockEntity extends BlockEntity implements Container {
}
