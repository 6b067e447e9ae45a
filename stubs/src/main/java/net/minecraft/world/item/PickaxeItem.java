// Stand-in for Minecraft's PickaxeItem (net.minecraft.world.item): a tiered item for type checks; no mining speed.
package net.minecraft.world.item;

public class PickaxeItem extends TieredItem {
    public PickaxeItem(Tier tier, Properties properties) { super(tier, properties); }
}
