// Stand-in for Tensura's KilnMixingRecipe (io.github.manasmods.tensura.recipe): a kiln mixing recipe: two molten material
// inputs (ids) with their amounts, and the result.
package io.github.manasmods.tensura.recipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class KilnMixingRecipe {
    private final ResourceLocation leftInput, rightInput;
    private final int leftAmount, rightAmount;
    private final ItemStack result;

    public KilnMixingRecipe(ResourceLocation leftInput, int leftAmount, ResourceLocation rightInput, int rightAmount, ItemStack result) {
        this.leftInput = leftInput; this.leftAmount = leftAmount; this.rightInput = rightInput; this.rightAmount = rightAmount; this.result = result;
    }

    public ResourceLocation getLeftInput() { return leftInput; }
    public int getLeftAmount() { return leftAmount; }
    public ResourceLocation getRightInput() { return rightInput; }
    public int getRightAmount() { return rightAmount; }
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
}
