// Stand-in for Minecraft's VoxelShape: a block's collision shape, either empty or a full cube.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(), BLOCK = new VoxelShape();

    private VoxelShape() {}

    public boolean m_83281_() { return this == EMPTY; }
}
