// Stand-in for Tensura's SlottingHelper (io.github.manasmods.tensura.enchantment): items slotted into a weapon; slotting
// is not modelled here, so every item holds none.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.world.item.ItemStack;

public class SlottingHelper {
    public static int getContentSize(ItemStack stack) { return 0; }
}
