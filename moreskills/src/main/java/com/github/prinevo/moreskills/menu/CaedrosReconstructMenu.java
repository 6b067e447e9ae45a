/*
 * A client-side view that carries a guilt value, an ep value and a list of text entries received
 * over the network. It has no slots, so its accessors exist only to hand these values to whatever
 * displays the menu.
 */
package com.github.prinevo.moreskills.menu;

import com.github.prinevo.moreskills.registry.menu.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class CaedrosReconstructMenu extends AbstractContainerMenu {

    private final List<String> entries;
    private final double guilt;
    private final double ep;

    public CaedrosReconstructMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        super(ModMenus.CAEDROS_RECONSTRUCT_MENU.get(), containerId);

        // The buffer fields are read in a fixed order: guilt, ep, an entry count, then that many
        // strings. This order must match the writer. A null buffer gives zeros and an empty list.
        this.guilt = buf == null ? 0.0D : buf.readDouble();
        this.ep = buf == null ? 0.0D : buf.readDouble();
        int count = buf == null ? 0 : buf.readVarInt();

        this.entries = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            this.entries.add(buf.readUtf());
        }
    }

    public List<String> entries() {
        return this.entries;
    }

    public double guilt() {
        return this.guilt;
    }

    public double ep() {
        return this.ep;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
