// Stand-in for Minecraft's ItemEntity (net.minecraft.world.entity.item): a dropped stack.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
}
