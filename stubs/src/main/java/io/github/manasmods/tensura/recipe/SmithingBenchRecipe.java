// Stand-in for Tensura's SmithingBenchRecipe (io.github.manasmods.tensura.recipe): a smithing bench recipe: ingredients with
// their amounts (paired by index) and the result.
package io.github.manasmods.tensura.recipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class SmithingBenchRecipe {
    private final NonNullList<Ingredient> ingredients;
    private final NonNullList<Integer> amounts;
    private final ItemStack result;

    public SmithingBenchRecipe(NonNullList<Ingredient> ingredients, NonNullList<Integer> amounts, ItemStack result) {
        this.ingredients = ingredients; this.amounts = amounts; this.result = result;
    }

    public NonNullList<Ingredient> getIngredients() { return ingredients; }
    public NonNullList<Integer> getIngredientAmount() { return amounts; }
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
}
