/*
 * A container menu with no slots that holds a fixed snapshot of the player's reincarnation
 * archive. The server side builds it from NirvanaData directly, and the client side builds it from
 * the snapshot written into the opening buffer. Karma, sort, lives and unlock strings are final,
 * so showing another sort takes a new menu.
 */
package com.github.prinevo.moreskills.nirvana;

import com.github.prinevo.moreskills.registry.menu.ModMenus;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class NirvanaMenu extends AbstractContainerMenu {
    private final Player player;
    private final long karma;
    private final NirvanaData.Sort sort;
    private final List<CompoundTag> lives;
    private final List<String> unlocked;

    public static NirvanaMenu server(int id, Inventory inv, Player player) {
        return server(id, inv, player, NirvanaData.Sort.NEWEST);
    }

    public static NirvanaMenu server(int id, Inventory inv, Player player, NirvanaData.Sort sort) {
        // Uses the same NirvanaData calls and sort as writeMenuSnapshot, so server and client
        // menus list lives in the same order.
        return new NirvanaMenu(id, inv, player, NirvanaData.getKarma(player), sort, NirvanaData.sortedLives(player, sort), NirvanaData.unlockedStrings(player));
    }

    private NirvanaMenu(int id, Inventory inv, Player player, long karma, NirvanaData.Sort sort, List<CompoundTag> lives, List<String> unlocked) {
        super(ModMenus.NIRVANA_ARCHIVE_MENU.get(), id);
        this.player = player;
        this.karma = karma;
        this.sort = sort;
        this.lives = lives;
        this.unlocked = unlocked;
    }

    /**
     * Client-side constructor; the buffer must carry the layout written by writeMenuSnapshot.
     */
    public NirvanaMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, inv.player, com.github.prinevo.moreskills.nirvana.NirvanaData.readMenuSnapshot(buf));
    }

    private NirvanaMenu(int id, Inventory inv, Player player, com.github.prinevo.moreskills.nirvana.NirvanaData.Snapshot snapshot) {
        this(id, inv, player, snapshot.karma(), snapshot.sort(), snapshot.lives(), snapshot.unlocked());
    }

    public long getKarma() { return karma; }
    public NirvanaData.Sort getSort() { return sort; }
    public List<CompoundTag> getLives() { return lives; }
    public List<String> getUnlocked() { return unlocked; }
    /**
     * Builds lifeId|skill|mode, the form unlockedStrings returns; a life without an Id is never
     * unlocked.
     */
    public boolean isUnlocked(CompoundTag life, String skill, int mode) {
        if (!life.hasUUID("Id")) return false;
        String key = life.getUUID("Id") + "|" + skill + "|" + mode;
        return unlocked.contains(key);
    }

    /**
     * There are no slots, so shift-click moving does nothing.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * Stays valid only for the exact player instance it was built for.
     */
    @Override
    public boolean stillValid(Player player) { return this.player == player; }
}
