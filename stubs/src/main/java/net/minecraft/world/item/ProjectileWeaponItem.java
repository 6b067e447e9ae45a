// Stand-in for Minecraft's ProjectileWeaponItem (net.minecraft.world.item).
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) { super(properties); }
}
