// Stand-in for Minecraft's Enchantment (net.minecraft.world.item.enchantment): an opaque enchantment with a description.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final Component description;
    private final int maxLevel;

    public Enchantment(Component description, int maxLevel) { this.description = description; this.maxLevel = maxLevel; }
    public Component description() { return description; }
    public int getMaxLevel() { return maxLevel; }
    /**
     * Any non-empty stack is accepted here, where Minecraft checks the enchantment's supported
     * items.
     */
    public boolean canEnchant(ItemStack stack) { return !stack.isEmpty(); }
}
