/*
 * Provides a slotless menu that lists NaberiusSkill archive entries together with a count of alive
 * active summons and a page mode. The server constructor builds the entries straight from
 * NaberiusSkill. writeExtraData sends the mode, the count and the entries, which the buffer
 * constructor reads in the same order on the client. The page mode sits in a DataSlot registered
 * with the menu, so it goes through the container's data-slot sync as well.
 */
package com.github.prinevo.moreskills.menu;

import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;
import com.github.prinevo.moreskills.registry.menu.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public class NaberiusMenu extends AbstractContainerMenu {
    private final Player player;
    /**
     * A standalone slot that holds the current page mode as an int.
     */
    private final DataSlot pageMode = DataSlot.standalone();
    private final List<Entry> entries = new ArrayList<>();
    private int activeCount = 0;

    /**
     * Client constructor. A null buffer gives mode 1, an active count of 0 and no entries.
     */
    public NaberiusMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        super(ModMenus.NABERIUS_MENU.get(), id);
        this.player = inventory.player;
        this.addDataSlot(this.pageMode);
        int mode = buf != null ? buf.readVarInt() : 1;
        this.pageMode.set(mode);
        this.activeCount = buf != null ? buf.readVarInt() : 0;
        int size = buf != null ? buf.readVarInt() : 0;
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so these reads follow the write order:
            // index, name, hp, ep, count, selected, player.
            this.entries.add(new Entry(buf.readVarInt(), buf.readUtf(), buf.readDouble(), buf.readDouble(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));
        }
    }

    public NaberiusMenu(int id, Inventory inventory, int initialMode) {
        super(ModMenus.NABERIUS_MENU.get(), id);
        this.player = inventory.player;
        this.addDataSlot(this.pageMode);
        this.pageMode.set(initialMode);
        this.rebuildEntries();
    }

    /**
     * Refills the list only for a ServerPlayer. For any other player it leaves the list empty and
     * the count at 0, so calling it on a client menu discards the data read from the buffer.
     */
    public void rebuildEntries() {
        this.entries.clear();
        this.activeCount = 0;
        if (this.player instanceof ServerPlayer sp) {
            this.activeCount = NaberiusSkill.getAliveActiveSummonCount(sp);
            for (NaberiusSkill.ArchiveEntryView view : NaberiusSkill.getArchiveEntries(sp)) {
                this.entries.add(new Entry(view.index(), view.name(), view.hp(), view.ep(), view.count(), view.selected(), view.player()));
            }
        }
    }

    public static void writeExtraData(ServerPlayer player, FriendlyByteBuf buf, int mode) {
        buf.writeVarInt(mode);
        buf.writeVarInt(NaberiusSkill.getAliveActiveSummonCount(player));
        List<NaberiusSkill.ArchiveEntryView> entries = NaberiusSkill.getArchiveEntries(player);
        buf.writeVarInt(entries.size());
        for (NaberiusSkill.ArchiveEntryView view : entries) {
            buf.writeVarInt(view.index());
            buf.writeUtf(view.name());
            buf.writeDouble(view.hp());
            buf.writeDouble(view.ep());
            buf.writeVarInt(view.count());
            buf.writeBoolean(view.selected());
            buf.writeBoolean(view.player());
        }
    }

    public Player getPlayer() {
        return this.player;
    }

    public int getPageMode() {
        return this.pageMode.get();
    }

    public List<Entry> getEntries() {
        return this.entries;
    }

    public int getActiveCount() {
        return this.activeCount;
    }

    /**
     * Always returns true, so the menu never closes itself.
     */
    public boolean stillValid(Player player) {
        return true;
    }

    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public record Entry(int index, String name, double hp, double ep, int count, boolean selected, boolean player) {
    }
}
