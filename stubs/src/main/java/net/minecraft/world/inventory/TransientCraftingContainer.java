// Stand-in for Minecraft's TransientCraftingContainer (net.minecraft.world.inventory): a crafting grid of width x height
// slots that belongs to a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer {
    private final AbstractContainerMenu menu;
    private final int width, height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) { super(width * height); this.menu = menu; this.width = width; this.height = height; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
