// Stand-in for Minecraft's InventoryScreen (net.minecraft.client.gui.screens.inventory): only the entity preview helper (draws nothing).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int x1, int y1, int x2, int y2, int scale,
                                                          float yOffset, float mouseX, float mouseY, LivingEntity entity) {}
}
