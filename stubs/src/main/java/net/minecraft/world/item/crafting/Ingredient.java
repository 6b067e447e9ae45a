// Stand-in for Minecraft's Ingredient (net.minecraft.world.item.crafting): a set of matching stacks.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) { this.items = items; }
    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new)); }
    public static Ingredient of(ItemStack... stacks) { return new Ingredient(stacks.clone()); }
    public ItemStack[] getItems() { return items; }
    public boolean isEmpty() { return items.length == 0; }
    /**
     * An empty ingredient matches no stack here, unlike Minecraft, where it matches an empty
     * stack.
     */
    @Override public boolean test(ItemStack stack) { for (ItemStack s : items) if (s.is(stack.getItem())) return true; return false; }
}
