/*
 * Static substring heuristics that decide what a clone worker gathers and where it gets it. Items,
 * blocks and entities are turned into lowercase text built from their registry ids, with display
 * names added for items and entities, and most checks test whether that text contains keywords.
 * Planned materials are ordered with materialPriority. Mob candidates are filtered by
 * isMaterialMobTarget and ranked by mobScore, and blocks are rated by blockSourceScore.
 * ArsWeissCloneTensuraSupport and ArsWeissCloneLootIntel are consulted along the way, and no state
 * is kept between calls.
 */
package com.github.prinevo.moreskills.world.entity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class ArsWeissCloneWorkerBrain {
    private ArsWeissCloneWorkerBrain() {
    }

    public static void sortPlannedMaterials(List<ItemStack> stacks) {
        // Sorts the list in place by priority, then alphabetically by item text, so items with the
        // same priority always come out in the same order.
        stacks.sort(Comparator.comparingInt(ArsWeissCloneWorkerBrain::materialPriority).thenComparing(ArsWeissCloneWorkerBrain::itemText));
    }

    // Lower values are gathered first: mob drops, then plants, wood, ores, stone, everything else.
    public static int materialPriority(ItemStack stack) {
        // The text holds both the registry id and the display name, so a renamed stack can land in
        // a different bucket.
        String text = itemText(stack);
        if (isLikelyMobDropText(text)) {
            return 0;
        }
        // Mob drops are checked first, so they beat any Tensura priority; a Tensura result of 50
        // or more has no effect and falls through to the checks below.
        int tensuraPriority = ArsWeissCloneTensuraSupport.materialPriority(stack);
        if (tensuraPriority < 50) {
            return tensuraPriority;
        }
        if (isPlantText(text)) return 1;
        if (isWoodText(text)) return 2;
        if (isOreMaterialText(text)) return 3;
        // Redstone never reaches this line because isOreMaterialText already matched it and gave
        // it 3, but glowstone does reach it and gets 4.
        if (text.contains("stone") || text.contains("cobblestone") || text.contains("deepslate")) return 4;
        return 5;
    }

    public static boolean isLikelyMobDrop(ItemStack stack) {
        return isLikelyMobDropText(itemText(stack));
    }

    public static boolean isLikelyMobDropText(String want) {
        // Matching is by substring anywhere in the id or display name, so an id such as bone_block
        // also counts as a drop because it contains "bone".
        return containsAny(want,
                "leather", "beef", "pork", "mutton", "chicken", "feather", "wool", "string", "spider_eye", "bone",
                "arrow", "rotten_flesh", "ender_pearl", "blaze_rod", "gunpowder", "slime", "slime_ball",
                "ghast_tear", "phantom_membrane", "rabbit", "ink_sac", "prismarine", "shulker_shell", "magma_cream")
                || ArsWeissCloneTensuraSupport.isLikelyTensuraMobDropText(want);
    }

    public static boolean isMaterialMobTarget(ServerPlayer owner, LivingEntity entity, String want) {
        // Rejects dead entities, the owner, any clone and anything allied with the owner.
        if (!entity.isAlive() || entity == owner || entity instanceof ArsWeissCloneEntity || entity.isAlliedTo(owner)) {
            return false;
        }
        // Catches a different Player object that carries the owner's UUID, which the identity
        // check above would miss.
        if (entity instanceof Player player && player.getUUID().equals(owner.getUUID())) {
            return false;
        }

        String mob = entityText(entity);
        // Checks run from most to least specific: loot data, then the Tensura entity query, then
        // the fixed table below, and finally the Tensura fallback.
        if (ArsWeissCloneLootIntel.matchesLootMob(want, mob)) {
            return true;
        }
        if (ArsWeissCloneTensuraSupport.matchesTensuraEntityQuery(entity, want)) {
            return true;
        }
        // Example: want "minecraft:leather leather" and mob "minecraft:cow cow" match on "leather"
        // and "cow", so the method returns true.
        if (containsAny(want, "leather", "beef") && containsAny(mob, "cow", "mooshroom", "horse", "llama", "hoglin")) return true;
        if (want.contains("pork") && containsAny(mob, "pig", "hoglin")) return true;
        if (containsAny(want, "mutton", "wool") && mob.contains("sheep")) return true;
        if (containsAny(want, "chicken", "feather") && mob.contains("chicken")) return true;
        if (containsAny(want, "string", "spider_eye") && mob.contains("spider")) return true;
        if (containsAny(want, "bone", "arrow") && mob.contains("skeleton")) return true;
        if (want.contains("rotten_flesh") && containsAny(mob, "zombie", "drowned", "husk")) return true;
        if (want.contains("ender_pearl") && mob.contains("enderman")) return true;
        if (want.contains("blaze_rod") && mob.contains("blaze")) return true;
        if (want.contains("gunpowder") && containsAny(mob, "creeper", "witch", "ghast")) return true;
        if (containsAny(want, "slime", "slime_ball") && mob.contains("slime")) return true;
        if (want.contains("ghast_tear") && mob.contains("ghast")) return true;
        if (want.contains("phantom_membrane") && mob.contains("phantom")) return true;
        if (want.contains("rabbit") && mob.contains("rabbit")) return true;
        if (want.contains("ink_sac") && containsAny(mob, "squid", "glow_squid")) return true;
        if (want.contains("magma_cream") && mob.contains("magma_cube")) return true;
        if (want.contains("shulker_shell") && mob.contains("shulker")) return true;
        if (want.contains("prismarine") && containsAny(mob, "guardian", "elder_guardian")) return true;
        return ArsWeissCloneTensuraSupport.isTensuraMaterialMobTarget(owner, entity, want);
    }

    // Lower score means a better target: starts from squared distance and subtracts bonuses.
    public static double mobScore(LivingEntity entity, ItemStack wanted, LivingEntity clone) {
        String want = itemText(wanted);
        String mobText = entityText(entity);
        // The base is squared distance, so the bonuses are in squared blocks. Example: an
        // exact-name mob 80 blocks away scores 6400 - 10000 = -3600, which beats a plain mob 10
        // blocks away at 100.
        double score = clone.distanceToSqr(entity);
        // The wanted item's text must name the mob itself, as "spider_eye" contains "spider".
        if (isMaterialMobTargetNameExact(want, mobText)) {
            score -= 10000.0D;
        }
        // A mob already targeting this clone loses 500, which is worth about 22 blocks of distance
        // at that range.
        if (entity instanceof Mob targetMob && targetMob.getTarget() == clone) {
            score -= 500.0D;
        }
        if (ArsWeissCloneTensuraSupport.isTensuraText(want) && mobText.contains("tensura")) {
            score -= 6000.0D;
        }
        return score;
    }

    /**
     * Only these eight mob names are recognised; other wanted items never get the 10000 bonus.
     */
    private static boolean isMaterialMobTargetNameExact(String want, String mob) {
        if (want.contains("cow") && mob.contains("cow")) return true;
        if (want.contains("sheep") && mob.contains("sheep")) return true;
        if (want.contains("spider") && mob.contains("spider")) return true;
        if (want.contains("skeleton") && mob.contains("skeleton")) return true;
        if (want.contains("zombie") && mob.contains("zombie")) return true;
        if (want.contains("enderman") && mob.contains("enderman")) return true;
        if (want.contains("blaze") && mob.contains("blaze")) return true;
        if (want.contains("creeper") && mob.contains("creeper")) return true;
        return false;
    }

    // Higher score means the block is a better source for the target item; 0 means unsuitable.
    public static int blockSourceScore(BlockState state, ItemStack target) {
        // Air or an empty target scores 0 straight away, before any registry lookup.
        if (state.isAir() || target.isEmpty()) return 0;

        String block = blockText(state);
        String item = itemText(target);
        String path = itemPath(target);

        // Each rule below can only raise the score through Math.max, so the highest matching rule
        // wins and the order of the rules does not change the result.
        int score = ArsWeissCloneTensuraSupport.blockSourceScore(state, target);
        // The path has no namespace, so item "oak_log" matches block "minecraft:oak_log" and
        // scores 100.
        if (block.contains(path)) score = Math.max(score, 100);

        if (isOreMaterialText(item)) score = Math.max(score, oreScore(block, path, item));
        if (isWoodText(item)) score = Math.max(score, woodScore(block));
        if (isPlantText(item)) score = Math.max(score, plantScore(block, item));

        if (containsAny(item, "sand") && block.contains("sand")) score = Math.max(score, 85);
        if (item.contains("gravel") && block.contains("gravel")) score = Math.max(score, 85);
        if (item.contains("clay") && block.contains("clay")) score = Math.max(score, 85);
        if (containsAny(item, "dirt", "mud") && containsAny(block, "dirt", "mud")) score = Math.max(score, 70);
        // Redstone and glowstone are excluded because they contain "stone"; the ore and glowstone
        // rules handle them instead.
        if (containsAny(item, "cobblestone", "stone") && !containsAny(item, "redstone", "glowstone")
                && containsAny(block, "stone", "deepslate")
                && !block.contains("bedrock")) {
            // Example: cobblestone from "minecraft:stone" ends with "stone" and scores 82; from
            // "minecraft:deepslate" it scores 65.
            score = Math.max(score, item.contains("cobblestone") && block.endsWith("stone") ? 82 : 65);
        }
        if (item.contains("obsidian") && block.contains("obsidian")) score = Math.max(score, 100);
        // "slice" is excluded because an item such as melon_slice contains "ice".
        if (containsAny(item, "ice", "snow") && !item.contains("slice") && containsAny(block, "ice", "snow")) score = Math.max(score, 85);
        if (item.contains("netherrack") && block.contains("netherrack")) score = Math.max(score, 90);
        if (item.contains("end_stone") && block.contains("end_stone")) score = Math.max(score, 90);
        if (item.contains("glowstone") && block.contains("glowstone")) score = Math.max(score, 90);
        return score;
    }

    /**
     * Example: path "raw_iron" reduces to "iron", so "minecraft:deepslate_iron_ore" scores 95.
     * "minecraft:iron_block" scores 60 only for items without "raw_".
     */
    private static int oreScore(String block, String path, String item) {
        String material = materialName(path);
        if (material.isBlank()) return 0;
        // Ancient debris has no "ore" in its id, so it is allowed through by material name
        // instead.
        if ((containsAny(block, "ore", "deepslate") || material.equals("ancient_debris")) && block.contains(material)) return 95;
        if (block.contains(material + "_block") && !item.contains("raw_")) return 60;
        return 0;
    }

    /**
     * The score ignores which wood item is wanted, so any log or stem ranks 95 for every wood-like
     * item.
     */
    private static int woodScore(String block) {
        if (containsAny(block, "log", "stem")) return 95;
        if (block.contains("wood") && !block.contains("planks")) return 90;
        if (block.contains("hyphae")) return 90;
        if (block.contains("mushroom_stem")) return 70;
        return 0;
    }

    /**
     * Returns the first matching rule. Paper, books and maps come from cane, bamboo or
     * bookshelves, and apples from oak leaves score 50.
     */
    private static int plantScore(String block, String item) {
        if (containsAny(item, "paper", "book", "map") && containsAny(block, "sugar_cane", "bamboo", "bookshelf", "chiseled_bookshelf")) return 95;
        if (item.contains("wheat") && containsAny(block, "wheat", "hay_block")) return 95;
        if (item.contains("carrot") && block.contains("carrot")) return 95;
        if (item.contains("potato") && block.contains("potato")) return 95;
        if (item.contains("beetroot") && block.contains("beetroot")) return 95;
        if (item.contains("sugar_cane") && block.contains("sugar_cane")) return 95;
        if (item.contains("cactus") && block.contains("cactus")) return 95;
        if (item.contains("bamboo") && block.contains("bamboo")) return 95;
        if (item.contains("kelp") && block.contains("kelp")) return 95;
        if (item.contains("chorus") && block.contains("chorus")) return 95;
        // grass_block and seagrass are ruled out because both contain "grass".
        if (containsAny(item, "seed", "seeds") && containsAny(block, "wheat", "grass", "fern")
                && !containsAny(block, "grass_block", "seagrass")) return 65;
        if (item.contains("apple") && containsAny(block, "oak_leaves", "dark_oak_leaves")) return 50;
        return 0;
    }

    public static boolean matchesLegacyBlockText(String blockText, String itemPath, String want) {
        // Uses only the text rules, without the Tensura score or the sand, stone and ice rules,
        // and treats any positive score as a match.
        return blockSourceScoreText(blockText, itemPath, want) > 0;
    }

    private static int blockSourceScoreText(String block, String path, String item) {
        // Unlike blockSourceScore, this returns the first category that applies rather than the
        // highest score; for example "stick" is wood text, so it goes to woodScore.
        if (block.contains(path)) return 100;
        if (isOreMaterialText(item)) return oreScore(block, path, item);
        if (isWoodText(item)) return woodScore(block);
        if (isPlantText(item)) return plantScore(block, item);
        return 0;
    }

    private static boolean isOreMaterialText(String text) {
        // Matching is by substring, so any id or display name containing one of these words counts
        // as ore material.
        return containsAny(text, "ore", "raw_", "gem", "coal", "diamond", "emerald", "quartz", "redstone", "lapis",
                "copper", "iron", "gold", "netherite", "ancient_debris", "tin", "lead", "silver", "nickel",
                "aluminum", "aluminium", "uranium", "zinc", "osmium", "magic_ore", "magic ore");
    }

    private static boolean isWoodText(String text) {
        // The exclusions stop "chest" from matching chestplate and "door"/"trapdoor" from matching
        // iron variants.
        return containsAny(text, "log", "wood", "stem", "hyphae", "plank", "stick", "crafting_table", "chest", "barrel", "fence", "door", "trapdoor", "boat", "sign")
                && !containsAny(text, "chestplate", "iron_door", "iron_trapdoor");
    }

    private static boolean isPlantText(String text) {
        return containsAny(text, "paper", "book", "map", "wheat", "carrot", "potato", "beetroot", "seed", "sugar_cane", "cactus", "bamboo", "kelp", "chorus", "apple", "sapling", "flower", "mushroom", "nether_wart", "hipokute", "baffledil", "night_lily");
    }

    // Strips item form affixes to get the base material name used to match ore and storage blocks.
    private static String materialName(String path) {
        // Example: "deepslate_gold_ore" loses "_ore" and then "deepslate_" to become "gold", and
        // "raw_copper" becomes "copper".
        String material = path;
        material = material.replace("raw_", "");
        material = material.replace("_ingot", "");
        material = material.replace("_gem", "");
        material = material.replace("_dust", "");
        material = material.replace("_nugget", "");
        material = material.replace("_ore", "");
        material = material.replace("deepslate_", "");
        // Collapses names that keep extra words, such as "lapis_lazuli" to "lapis", so they match
        // ore ids like "lapis_ore".
        if (material.contains("diamond")) return "diamond";
        if (material.contains("emerald")) return "emerald";
        if (material.contains("redstone")) return "redstone";
        if (material.contains("lapis")) return "lapis";
        if (material.contains("quartz")) return "quartz";
        if (material.contains("coal")) return "coal";
        // Netherite items map to "ancient_debris" so that oreScore can point them at the debris
        // block.
        if (material.contains("ancient_debris") || material.contains("netherite")) return "ancient_debris";
        return material;
    }

    private static String itemText(ItemStack stack) {
        // An empty stack yields "", which contains none of the keywords, so it falls to the
        // default branches.
        if (stack.isEmpty()) return "";
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String registry = id == null ? "" : id.toString();
        return (registry + " " + stack.getHoverName().getString()).toLowerCase();
    }

    private static String itemPath(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only the path is returned, without the namespace, so the result matches block ids from
        // any namespace.
        return id == null ? "" : id.getPath().toLowerCase();
    }

    private static String blockText(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id == null ? "" : id.toString().toLowerCase();
    }

    private static String entityText(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String type = id == null ? "" : id.toString();
        // Type id and display name are joined, so a custom-named mob can match keywords from its
        // name as well.
        return (type + " " + entity.getName().getString()).toLowerCase();
    }

    private static boolean containsAny(String text, String... parts) {
        // Stops at the first part found; with no parts it returns false.
        for (String part : parts) {
            if (text.contains(part)) return true;
        }
        return false;
    }
}
