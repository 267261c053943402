// Stand-in for Minecraft's AbstractContainerMenu: a player's open inventory menu (no slots in the stand-in).
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /** Resends the menu to the client; there is nothing to resend in the stand-in. */
    public void m_150429_() {}
}
