// Stand-in for Minecraft's Inventory (net.minecraft.world.entity.player): 36 main slots, 4 armour, 1 offhand and the
// selected hotbar slot; add() stacks onto matching stacks then fills empty slots.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }
    public static int getSelectionSize() { return 9; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() { for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> l : compartments) { if (slot < l.size()) return l.get(slot); slot -= l.size(); }
        return ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> l : compartments) { if (slot < l.size()) { l.set(slot, stack); return; } slot -= l.size(); }
    }
    @Override public ItemStack removeItem(int slot, int count) { ItemStack s = getItem(slot); return s.isEmpty() ? ItemStack.EMPTY : s.split(count); }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItem(slot); setItem(slot, ItemStack.EMPTY); return s; }
    @Override public void setChanged() {}
    /**
     * Always true, while Minecraft checks that the owner is still within reach.
     */
    @Override public boolean stillValid(Player p) { return true; }
    @Override public void clearContent() { for (NonNullList<ItemStack> l : compartments) l.clear(); }

    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }
    public boolean add(ItemStack stack) { return add(-1, stack); }
    /**
     * Returns false when only part of the stack fits and refuses an occupied given slot, while
     * Minecraft tops up the held and offhand stacks first and reports any partial add as success.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) { if (!items.get(slot).isEmpty()) return false; items.set(slot, stack.copyAndClear()); return true; }
        for (ItemStack s : items) {
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move); stack.shrink(move);
                if (stack.isEmpty()) return true;
            }
        }
        int free = getFreeSlot();
        if (free < 0) return false;
        items.set(free, stack.copyAndClear());
        return true;
    }
    public void placeItemBackInInventory(ItemStack stack) { if (!add(stack) && !stack.isEmpty()) player.drop(stack, false); }
    public boolean contains(ItemStack stack) {
        for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(items.get(i), stack)) return i;
        return -1;
    }
    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            // Writes the flat index as an int, with armour at 36-39 and offhand at 40; Minecraft
            // writes a byte, armour from 100 and offhand at 150.
            t.putInt("Slot", i);
            list.add(s.save(player.registryAccess(), t));
        }
        return list;
    }
    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            setItem(t.getInt("Slot"), ItemStack.parseOptional(player.registryAccess(), t));
        }
    }
}
