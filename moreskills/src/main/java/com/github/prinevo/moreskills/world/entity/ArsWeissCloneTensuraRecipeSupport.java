/*
 * Given an item a clone wants, builds the list of input stacks needed to make it. Hardcoded rules
 * run first: reset scroll, magic stone and the ingot chain. They match on the item id and display
 * name. After that, Tensura's smithing bench, refining and kiln mixing recipes are searched in the
 * server's recipe manager. Every helper appends to the shared out list, and the emptiness check
 * after each step decides whether the next step runs, so the first step that yields anything wins.
 * Items that the registry doesn't contain are silently skipped, which means the result can be
 * partial or empty.
 */
package com.github.prinevo.moreskills.world.entity;

import io.github.manasmods.tensura.recipe.KilnMixingRecipe;
import io.github.manasmods.tensura.recipe.RefiningRecipe;
import io.github.manasmods.tensura.recipe.SmithingBenchRecipe;
import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

public final class ArsWeissCloneTensuraRecipeSupport {
    private ArsWeissCloneTensuraRecipeSupport() {}

    /**
     * Returns an empty list when owner is null or wanted is empty. The hardcoded rules come before
     * the recipe data, so they take precedence over it.
     */
    public static List<ItemStack> expandTensuraRecipe(ServerPlayer owner, ItemStack wanted) {
        List<ItemStack> out = new ArrayList<>();
        if (owner == null || wanted.isEmpty()) return out;
        // The hardcoded helpers report a match only if at least one item resolved. A matched rule
        // whose items are all missing from the registry falls through to the next step.
        if (tryHardcodedResetScroll(wanted, out)) return out;
        if (tryHardcodedMagicStone(wanted, out)) return out;
        if (tryHardcodedMagisteelChain(wanted, out)) return out;
        RecipeManager manager = owner.getServer().getRecipeManager();

        // Each recipe step returns after its first result match. An empty out here therefore means
        // either that no recipe exists or that the matching recipe produced no usable ingredient.
        trySmithing(owner, manager, wanted, out);
        if (!out.isEmpty()) return out;

        tryRefining(owner, manager, wanted, out);
        if (!out.isEmpty()) return out;

        tryKilnMixing(owner, manager, wanted, out);
        return out;
    }

    /**
     * Requires both "reset" and "scroll" in the item text. Counts scale with the stack size n,
     * which is at least 1, so 2 scrolls need 6 paper, 6 ingots, 2 magic stones and 4 leather.
     * Mithril is tested after orichalcum, so text containing both picks mithril.
     */
    private static boolean tryHardcodedResetScroll(ItemStack wanted, List<ItemStack> out) {
        String text = itemText(wanted);
        if (!text.contains("reset") || !text.contains("scroll")) return false;
        int n = Math.max(1, wanted.getCount());
        String mat = "pure_magisteel_ingot";
        if (text.contains("orichalcum")) mat = "orichalcum_ingot";
        if (text.contains("mithril")) mat = "mithril_ingot";
        addResolved(out, "minecraft", "paper", 3 * n);
        addResolved(out, "tensura", mat, 3 * n);
        addResolved(out, "tensura", "magic_stone", 1 * n);
        addResolved(out, "tensura", "monster_leather_a", 2 * n);
        return !out.isEmpty();
    }

    /**
     * Matches "magic stone" after underscores have become spaces. One stone needs 1 low magisteel
     * ingot and 8 crystals.
     */
    private static boolean tryHardcodedMagicStone(ItemStack wanted, List<ItemStack> out) {
        String text = itemText(wanted);
        if (!text.contains("magic stone")) return false;
        int n = Math.max(1, wanted.getCount());
        addResolved(out, "tensura", "low_magisteel_ingot", n);
        addResolved(out, "tensura", "low_quality_magic_crystal", 8 * n);
        return !out.isEmpty();
    }

    /**
     * The ingot tiers are tested in order and the first match wins. Each needs a fixed amount of
     * magic ore per ingot plus an optional secondary input, so 2 mithril ingots need 6 magic ore
     * and 2 raw silver.
     */
    private static boolean tryHardcodedMagisteelChain(ItemStack wanted, List<ItemStack> out) {
        String text = itemText(wanted);
        int n = Math.max(1, wanted.getCount());
        if (text.contains("low magisteel ingot")) {
            addResolved(out, "tensura", "magic_ore", n);
            addResolved(out, "minecraft", "raw_iron", n);
            return !out.isEmpty();
        }
        if (text.contains("high magisteel ingot")) {
            addResolved(out, "tensura", "magic_ore", Math.max(1, n * 4));
            addResolved(out, "minecraft", "raw_iron", Math.max(1, n));
            return !out.isEmpty();
        }
        if (text.contains("pure magisteel ingot")) {
            addResolved(out, "tensura", "magic_ore", Math.max(1, n * 5));
            return !out.isEmpty();
        }
        if (text.contains("mithril ingot")) {
            addResolved(out, "tensura", "magic_ore", Math.max(1, n * 3));
            addResolved(out, "tensura", "raw_silver", Math.max(1, n));
            return !out.isEmpty();
        }
        if (text.contains("orichalcum ingot")) {
            addResolved(out, "tensura", "magic_ore", Math.max(1, n * 3));
            addResolved(out, "minecraft", "raw_gold", Math.max(1, n));
            return !out.isEmpty();
        }
        if (text.contains("adamantite ingot")) {
            addResolved(out, "tensura", "magic_ore", Math.max(1, n * 8));
            addResolved(out, "minecraft", "diamond", Math.max(1, n));
            return !out.isEmpty();
        }
        if (text.contains("hihiirokane ingot")) {
            addResolved(out, "tensura", "magic_ore", Math.max(1, n * 12));
            addResolved(out, "minecraft", "raw_gold", Math.max(1, n * 2));
            return !out.isEmpty();
        }
        return false;
    }

    /**
     * Skips any id that isn't registered or resolves to air, and clamps the count to at least 1.
     */
    private static void addResolved(List<ItemStack> out, String namespace, String path, int count) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        if (!BuiltInRegistries.ITEM.containsKey(id)) return;
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) return;
        out.add(new ItemStack(item, Math.max(1, count)));
    }

    /**
     * Joins the registry id and the hover name, lowercased with underscores turned into spaces, so
     * a renamed stack can also match. For example, the magic stone item gives "tensura:magic stone
     * magic stone".
     */
    private static String itemText(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String base = id == null ? "" : id.toString();
        return (base + " " + stack.getHoverName().getString()).toLowerCase().replace('_', ' ');
    }

    /**
     * Uses the first smithing bench recipe whose result is the same item; stack counts are not
     * compared. For each ingredient it copies the first listed option with the paired amount.
     * Amounts are not multiplied by the wanted count.
     */
    private static void trySmithing(ServerPlayer owner, RecipeManager manager, ItemStack wanted, List<ItemStack> out) {
        RecipeType<?> type = (RecipeType<?>) TensuraRecipes.SMITHING_BENCH_TYPE.get();
        for (Object raw : manager.getAllRecipesFor((RecipeType) type)) {
            RecipeHolder<?> holder = (RecipeHolder<?>) raw;
            Object value = holder.value();
            if (!(value instanceof SmithingBenchRecipe recipe)) continue;
            if (!ItemStack.isSameItem(recipe.getResultItem(owner.registryAccess()), wanted)) continue;
            NonNullList<Ingredient> ingredients = recipe.getIngredients();
            NonNullList<Integer> amounts = recipe.getIngredientAmount();
            // Ingredients and amounts are paired by index, and only the shorter list's length is
            // walked.
            for (int i = 0; i < ingredients.size() && i < amounts.size(); i++) {
                Ingredient ingredient = ingredients.get(i);
                // Negative amounts are clamped to zero and then skipped together with empty
                // ingredients.
                int amount = Math.max(0, amounts.get(i));
                if (ingredient.isEmpty() || amount <= 0) continue;
                ItemStack[] options = ingredient.getItems();
                if (options.length > 0 && !options[0].isEmpty()) {
                    out.add(options[0].copyWithCount(amount));
                }
            }
            return;
        }
    }

    /**
     * Uses the first refining recipe with a matching result. It adds the reflective input stack,
     * if available, and then one of the first option of each non-empty ingredient.
     */
    private static void tryRefining(ServerPlayer owner, RecipeManager manager, ItemStack wanted, List<ItemStack> out) {
        RecipeType<?> type = (RecipeType<?>) TensuraRecipes.REFINING_TYPE.get();
        for (Object raw : manager.getAllRecipesFor((RecipeType) type)) {
            RecipeHolder<?> holder = (RecipeHolder<?>) raw;
            Object value = holder.value();
            if (!(value instanceof RefiningRecipe recipe)) continue;
            if (!ItemStack.isSameItem(recipe.getResultItem(owner.registryAccess()), wanted)) continue;
            // The input accessor is looked up reflectively; missing or failing lookups are skipped.
            try {
                ItemStack input = (ItemStack) recipe.getClass().getMethod("getInput").invoke(recipe);
                if (!input.isEmpty()) out.add(input.copy());
            } catch (Throwable ignored) {
            }
            for (Ingredient ingredient : recipe.getIngredients()) {
                if (ingredient.isEmpty()) continue;
                ItemStack[] options = ingredient.getItems();
                if (options.length > 0 && !options[0].isEmpty()) out.add(options[0].copyWithCount(1));
            }
            return;
        }
    }

    /**
     * Kiln mixing inputs are material ids rather than items, so each side is converted to a solid
     * item by addMoltenProxy.
     */
    private static void tryKilnMixing(ServerPlayer owner, RecipeManager manager, ItemStack wanted, List<ItemStack> out) {
        RecipeType<?> type = (RecipeType<?>) TensuraRecipes.KILN_MIXING_TYPE.get();
        for (Object raw : manager.getAllRecipesFor((RecipeType) type)) {
            RecipeHolder<?> holder = (RecipeHolder<?>) raw;
            Object value = holder.value();
            if (!(value instanceof KilnMixingRecipe recipe)) continue;
            if (!ItemStack.isSameItem(recipe.getResultItem(owner.registryAccess()), wanted)) continue;
            // Only the path is kept, and the namespace is dropped before the item lookup.
            String left = recipe.getLeftInput().getPath();
            String right = recipe.getRightInput().getPath();
            addMoltenProxy(out, left, recipe.getLeftAmount());
            addMoltenProxy(out, right, recipe.getRightAmount());
            return;
        }
    }

    private static void addMoltenProxy(List<ItemStack> out, String materialPath, int amount) {
        // Skips empty or air materials and non-positive amounts, so a one-sided mix adds a single
        // stack.
        if (materialPath == null || materialPath.isBlank() || materialPath.equals("air") || amount <= 0) return;
        // Molten amounts are counted in units of 144 per item, rounded up.
        int units = Math.max(1, (int) Math.ceil(amount / 144.0));
        // For example, 288 gives 2 items and 200 gives ceil(1.39), which is 2.
        ItemStack ingot = resolveMaterial(materialPath, units);
        if (!ingot.isEmpty()) out.add(ingot);
    }

    /**
     * Strips "molten_" and turns spaces into underscores, then tries fixed suffix guesses in
     * Tensura's namespace. For "molten_silver" the first guess is "silver_ingot". Failing that, it
     * scans Tensura items whose path contains the name and one of the words ingot, ore, crystal or
     * stone. When several items qualify, the pick depends on registry iteration order, and EMPTY
     * means nothing matched.
     */
    private static ItemStack resolveMaterial(String materialPath, int count) {
        String clean = materialPath.toLowerCase().replace("molten_", "").replace(" ", "_");
        String[] guesses = new String[] {clean + "_ingot", clean + "_ore", "raw_" + clean, clean + "_gem", clean + "_crystal", clean};
        for (String guess : guesses) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", guess);
            if (BuiltInRegistries.ITEM.containsKey(id)) {
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item != Items.AIR) return new ItemStack(item, count);
            }
        }
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if (!id.getNamespace().equals("tensura")) continue;
            String path = id.getPath();
            if (path.contains(clean) && (path.contains("ingot") || path.contains("ore") || path.contains("crystal") || path.contains("stone"))) {
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item != Items.AIR) return new ItemStack(item, count);
            }
        }
        return ItemStack.EMPTY;
    }
}
