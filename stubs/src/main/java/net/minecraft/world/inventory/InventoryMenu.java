// Stand-in for Minecraft's InventoryMenu (net.minecraft.world.inventory): the player's own menu (no slots here).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    /**
     * Unlike Minecraft, adds no crafting, armour, inventory or offhand slots.
     */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) { super(null, 0); this.owner = owner; }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
