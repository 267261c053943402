// Stand-in for Minecraft's NbtAccounter: the read budget passed to NbtIo (here only the unlimited one).
package net.minecraft.nbt;

public class NbtAccounter {
    public static final NbtAccounter f_128917_ = new NbtAccounter();
}
