// Stand-in for Minecraft's RecipeType (net.minecraft.world.item.crafting): a named recipe kind.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
    static <T> RecipeType<T> simple(String name) { return new RecipeType<>() { public String toString() { return name; } }; }
}
