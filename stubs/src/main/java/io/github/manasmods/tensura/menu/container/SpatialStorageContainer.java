// Stand-in for Tensura's SpatialStorageContainer (io.github.manasmods.tensura.menu.container): a skill's item storage
// (slots with a per-slot stack limit) loaded from / saved to an NBT list of {Slot, item} compounds.
package io.github.manasmods.tensura.menu.container;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class SpatialStorageContainer extends SimpleContainer {
    private final int maxStackSize;

    public SpatialStorageContainer(int size, int maxStackSize) { super(size); this.maxStackSize = maxStackSize; }

    @Override public int getMaxStackSize() { return maxStackSize; }

    public void fromTag(ListTag list, HolderLookup.Provider provider) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getInt("Slot");
            if (slot >= 0 && slot < getContainerSize()) setItem(slot, ItemStack.parseOptional(provider, tag));
        }
    }

    public ListTag createTag(HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag tag = (CompoundTag) stack.save(provider, new CompoundTag());
            tag.putInt("Slot", i);
            list.add(tag);
        }
        return list;
    }
}
