// Stand-in for Minecraft's WorldData: the saved settings of a world; here only its name.
package net.minecraft.world.level.storage;

public interface WorldData {
    String m_5462_();
}
