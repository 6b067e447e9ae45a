// Stand-in for Minecraft's AbstractContainerMenu (net.minecraft.world.inventory): slots, data slots and the carried
// stack; moveItemStackTo does Minecraft's merge-then-fill move; clicked does a slot click's PICKUP (take, place, merge or
// swap with the carried stack) and QUICK_MOVE (quickMoveStack until the slot is done). On the server, broadcastChanges
// hands the slots, data slots and carried stack that changed since the last time to the player's synchronizer.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private ItemStack remoteCarried;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i)); }
    public Slot getSlot(int index) { return slots.get(index); }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        // Minecraft calls sendAllDataToRemote here; this stub lets broadcastChanges send
        // everything as separate changes instead.
        broadcastChanges();
    }
    public void broadcastChanges() {
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (i < remoteSlots.size() && ItemStack.matches(remoteSlots.get(i), now)) continue;
            if (i < remoteSlots.size()) remoteSlots.set(i, now.copy()); else remoteSlots.add(now.copy());
            synchronizer.sendSlotChange(this, i, now.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int now = dataSlots.get(i).get();
            if (i < remoteData.size() && remoteData.get(i) == now) continue;
            if (i < remoteData.size()) remoteData.set(i, now); else remoteData.add(now);
            synchronizer.sendDataChange(this, i, now);
        }
        if (remoteCarried == null || !ItemStack.matches(remoteCarried, carried)) synchronizer.sendCarriedChange(this, (remoteCarried = carried.copy()).copy());
    }
    /**
     * Empty here; Minecraft sends every slot, the carried stack and all data values to the
     * synchronizer at once.
     */
    public void sendAllDataToRemote() {}
    public void slotsChanged(Container container) { broadcastChanges(); }
    public abstract boolean stillValid(Player player);
    public abstract ItemStack quickMoveStack(Player player, int index);
    public boolean clickMenuButton(Player player, int id) { return false; }
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Out-of-range ids do nothing here, whereas Minecraft drops the carried stack on a click
        // outside the window.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack in = slot.getItem();
        // Only QUICK_MOVE and PICKUP are handled; Minecraft also handles SWAP, CLONE, THROW,
        // QUICK_CRAFT and PICKUP_ALL, which do nothing here.
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); )
                moved = quickMoveStack(player, slotId);
        } else if (type == ClickType.PICKUP) {
            if (in.isEmpty() && !carried.isEmpty() && slot.mayPlace(carried)) {
                slot.setByPlayer(carried.split(Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried))));
            } else if (!in.isEmpty() && carried.isEmpty() && slot.mayPickup(player)) {
                carried = slot.remove(button == 0 ? in.getCount() : (in.getCount() + 1) / 2);
                slot.onTake(player, carried);
            } else if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, carried) && slot.mayPlace(carried)) {
                int n = Math.max(0, Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - in.getCount()));
                in.grow(n);
                carried.shrink(n);
            } else if (!in.isEmpty() && slot.mayPickup(player) && slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.setByPlayer(carried);
                carried = in;
            }
            slot.setChanged();
        }
    }
    public void removed(Player player) {
        // Any player gets the stack back here; Minecraft does this only for a server player and
        // drops it if the player is removed or disconnected.
        if (!carried.isEmpty()) { player.getInventory().placeItemBackInInventory(carried); carried = ItemStack.EMPTY; }
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack in = slot.getItem();
                if (!in.isEmpty() && ItemStack.isSameItemSameComponents(stack, in)) {
                    int max = slot.getMaxStackSize(in), total = in.getCount() + stack.getCount();
                    if (total <= max) { stack.setCount(0); in.setCount(total); slot.setChanged(); moved = true; }
                    else if (in.getCount() < max) { stack.shrink(max - in.getCount()); in.setCount(max); slot.setChanged(); moved = true; }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(n));
                moved = true;
                break;
            }
        }
        return moved;
    }
}
