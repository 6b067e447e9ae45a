/*
 * Keeps a player's Greed Chips count in a data slot of the menu so the casino screen can read it
 * through getChipsClient. On the server, the count is loaded from MammonCasinoUltimateSkill when
 * the menu is built and loaded again each time the overridden m_38946_ runs. The menu adds no item
 * slots.
 */
package com.github.prinevo.moreskills.casino;

import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class GreedCasinoMenu extends AbstractContainerMenu {

    @Nullable
    public static MenuType<GreedCasinoMenu> TYPE;

    private final Player player;
    private final DataSlot chips = DataSlot.m_39401_();

    public GreedCasinoMenu(int id, Inventory inv) {
        super(TYPE, id);
        this.player = inv.f_35978_;

        // The slot is registered with the menu before it is filled, so the value set next is part
        // of what the menu tracks.
        this.m_38895_(chips);

        // Server: load current chips for display
        if (player instanceof ServerPlayer sp) {
            chips.m_6422_(MammonCasinoUltimateSkill.getChips(sp));
        }
    }

    public int getChipsClient() {
        return chips.m_6501_();
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // Reloading on the server here lets the shown count follow chip changes made while the
        // screen stays open.
        if (player instanceof ServerPlayer sp) {
            chips.m_6422_(MammonCasinoUltimateSkill.getChips(sp));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /**
     * With no item slots there is nothing to move, so an empty stack is always returned.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
