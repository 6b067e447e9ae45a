// Stand-in for Minecraft's BowItem (net.minecraft.world.item).
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) { super(properties); }
}
