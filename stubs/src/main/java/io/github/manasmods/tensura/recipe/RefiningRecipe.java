// Stand-in for Tensura's RefiningRecipe (io.github.manasmods.tensura.recipe): a refining recipe: the input item, extra
// ingredients and the result.
package io.github.manasmods.tensura.recipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class RefiningRecipe {
    private final ItemStack input;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public RefiningRecipe(ItemStack input, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.input = input; this.ingredients = ingredients; this.result = result;
    }

    public ItemStack getInput() { return input; }
    public NonNullList<Ingredient> getIngredients() { return ingredients; }
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
}
