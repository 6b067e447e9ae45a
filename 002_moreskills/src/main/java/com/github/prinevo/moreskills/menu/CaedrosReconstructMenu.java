/*
 * Decodes a read-only snapshot from the opening buffer: guilt and ep doubles, a var-int count,
 * then for each entry a string followed by its guilt cost and ep cost. The writer must use this
 * exact order. The two cost lists run parallel to entries, so index i in all three refers to the
 * same entry. A null buffer gives zero totals and no entries. The menu has no slots and never
 * closes itself.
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

  public CaedrosReconstructMenu(int id, Inventory inv, FriendlyByteBuf buf) {
    super(ModMenus.CAEDROS_RECONSTRUCT_MENU.get(), id);
    guilt = buf == null ? 0 : buf.readDouble();
    ep = buf == null ? 0 : buf.readDouble();
    int size = buf == null ? 0 : buf.readVarInt();
    entries = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      entries.add(buf.readUtf());
      // The cost lists are declared below the constructor, but Java runs field initializers before
      // the constructor body, so both lists already exist here.
      guiltCosts.add(buf.readDouble());
      epCosts.add(buf.readDouble());
    }
  }

  private final List<Double> guiltCosts = new ArrayList<>();
  private final List<Double> epCosts = new ArrayList<>();

  /**
   * An index outside the list returns 0 instead of throwing; for example, with two entries, index
   * 2 or -1 gives 0. epCost follows the same rule.
   */
  public double guiltCost(int index) {
    return index >= 0 && index < guiltCosts.size() ? guiltCosts.get(index) : 0;
  }

  public double epCost(int index) {
    return index >= 0 && index < epCosts.size() ? epCosts.get(index) : 0;
  }

  public List<String> entries() {
    return entries;
  }

  public double guilt() {
    return guilt;
  }

  public double ep() {
    return ep;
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
