// Stand-in for Minecraft's TridentItem (net.minecraft.world.item).
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }
}
