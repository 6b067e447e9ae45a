// Stand-in for Minecraft's ShieldItem (net.minecraft.world.item): a plain Item subclass for type checks.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) { super(properties.durability(336)); }
}
