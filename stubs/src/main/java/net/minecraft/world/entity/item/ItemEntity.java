// Stand-in for Minecraft's ItemEntity (net.minecraft.world.entity.item): a dropped stack (type minecraft:item). It
// doesn't move; each tick its pickup delay runs down (an empty one goes), and a player that touches it once that is over takes what fits
// into the inventory (the entity goes when nothing is left).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    /** Sets the age back so the item lasts longer before despawning (as Minecraft does, by 6000 ticks). */
    public void setExtendedLifetime() { age = -6000; }

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { super(EntityType.ITEM, level); setPos(x, y, z); item = stack; }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public void setPickUpDelay(int t) { pickupDelay = t; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    @Override public void tick() {
        super.tick();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        age++;
    }

    @Override public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || item.isEmpty()) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
}
