// Stand-in for Tensura's TensuraRecipes (io.github.manasmods.tensura.registry.recipe): Tensura's recipe types (a
// RecipeManager lists recipes by these).
package io.github.manasmods.tensura.registry.recipe;

import io.github.manasmods.tensura.recipe.KilnMixingRecipe;
import io.github.manasmods.tensura.recipe.RefiningRecipe;
import io.github.manasmods.tensura.recipe.SmithingBenchRecipe;
import net.minecraft.world.item.crafting.RecipeType;

import java.util.function.Supplier;

public class TensuraRecipes {
    public static final Supplier<RecipeType<SmithingBenchRecipe>> SMITHING_BENCH_TYPE = type("tensura:smithing_bench");
    public static final Supplier<RecipeType<RefiningRecipe>> REFINING_TYPE = type("tensura:refining");
    public static final Supplier<RecipeType<KilnMixingRecipe>> KILN_MIXING_TYPE = type("tensura:kiln_mixing");

    private static <T> Supplier<RecipeType<T>> type(String name) {
        RecipeType<T> type = RecipeType.simple(name);
        return () -> type;
    }
}
