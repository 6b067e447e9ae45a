/*
 * Holds a read-only snapshot that the constructor decodes from the opening buffer: an int aspect
 * ordinal, a var-int count with that many strings, then an optional lock string and var-int form.
 * The writer must emit the fields in exactly this order, since each read moves the buffer cursor.
 * A null buffer yields ordinal -1, no entries, an empty lock and form 0. The menu has no slots, so
 * shift-click moves nothing and the menu never closes itself.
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

public class CaedrosAspectMenu extends AbstractContainerMenu {
  private final List<String> entries;
  private final int currentAspectOrdinal;
  private final int form;
  private final String lock;

  public CaedrosAspectMenu(int id, Inventory inv, FriendlyByteBuf buf) {
    super(ModMenus.CAEDROS_ASPECT_MENU.get(), id);
    currentAspectOrdinal = buf == null ? -1 : buf.readInt();
    int size = buf == null ? 0 : buf.readVarInt();
    entries = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      entries.add(buf.readUtf());
    }
    // Lock and form are read only while bytes remain, so a buffer that ends right after the
    // entries still decodes and falls back to the defaults.
    lock = buf != null && buf.isReadable() ? buf.readUtf() : "";
    form = buf != null && buf.isReadable() ? buf.readVarInt() : 0;
  }

  public int form() {
    return form;
  }

  public String lock() {
    return lock;
  }

  public List<String> entries() {
    return entries;
  }

  public int currentAspectOrdinal() {
    return currentAspectOrdinal;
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
