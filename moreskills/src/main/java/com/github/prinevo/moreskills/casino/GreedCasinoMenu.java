/*
 * Backs a screen with no item slots whose only synced value is the player's casino chip count. On
 * the server the count is read from MammonCasinoUltimateSkill when the menu is built and again on
 * every broadcastChanges, so the client reads updates through getChipsClient.
 */
package com.github.prinevo.moreskills.casino;

import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;
import com.github.prinevo.moreskills.registry.menu.ModMenus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public class GreedCasinoMenu extends AbstractContainerMenu {
    private final Player player;
    private final DataSlot chips = DataSlot.standalone();

    public GreedCasinoMenu(int id, Inventory inventory) {
        super(ModMenus.GREED_CASINO.get(), id);
        this.player = inventory.player;
        this.addDataSlot(this.chips);
        // Only the server-side menu holds a ServerPlayer, so only it fills the slot; the client
        // copy waits for synced values.
        if (this.player instanceof ServerPlayer serverPlayer) {
            this.chips.set(MammonCasinoUltimateSkill.getChips(serverPlayer));
        }
    }

    public int getChipsClient() {
        return this.chips.get();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (this.player instanceof ServerPlayer serverPlayer) {
            // Because the value is set after the parent has compared and sent data slots, a
            // changed chip count reaches the client on the following broadcast.
            this.chips.set(MammonCasinoUltimateSkill.getChips(serverPlayer));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to shift-click, so the empty stack ends any transfer.
        return ItemStack.EMPTY;
    }
}
