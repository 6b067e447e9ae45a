// Stand-in for Minecraft's RecipeManager (net.minecraft.world.item.crafting): recipes added with add(), listed by type.
package net.minecraft.world.item.crafting;

import java.util.*;

public class RecipeManager {
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new HashMap<>();

    public void add(RecipeType<?> type, RecipeHolder<?> recipe) { byType.computeIfAbsent(type, t -> new ArrayList<>()).add(recipe); }
    @SuppressWarnings("unchecked")
    public <T> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) { return (List<RecipeHolder<T>>) (List<?>) byType.getOrDefault(type, List.of()); }
}
