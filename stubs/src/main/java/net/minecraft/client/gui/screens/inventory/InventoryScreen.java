// Stand-in for Minecraft's InventoryScreen: only its entity-in-a-box drawing, which does nothing here.
package net.minecraft.client.gui.screens.inventory;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public class InventoryScreen {
    public static void m_280432_(GuiGraphics g, int x, int y, int scale, Quaternionf pose,
                                 @Nullable Quaternionf cameraOrientation, LivingEntity entity) { }
}
