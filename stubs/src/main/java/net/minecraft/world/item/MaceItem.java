// Stand-in for Minecraft's MaceItem (net.minecraft.world.item).
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Properties properties) { super(properties); }
}
