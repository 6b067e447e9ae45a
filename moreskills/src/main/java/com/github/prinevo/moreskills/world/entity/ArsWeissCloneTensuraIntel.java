/*
 * Turns free-text item or target names into human-readable hints: where such loot tends to be
 * found, and a short description of the recipe. Both public methods normalize the input with clean
 * and then test keyword groups top to bottom. They return the text of the first group that
 * matches, or an empty string when none match. Because the checks are ordered, "magic manual"
 * gives the trainer hint, while "battlewill manual" misses the first group and gives the dojo.
 */
package com.github.prinevo.moreskills.world.entity;

public final class ArsWeissCloneTensuraIntel {
    private ArsWeissCloneTensuraIntel() {}

    public static String bestLootPlace(String target) {
        String t = clean(target);
        // Blank or null input returns empty right away. recipeHint reaches the same empty result
        // because no keyword occurs in an empty string.
        if (t.isBlank()) return "";
        if (has(t, "magic tome", "unbound tome", "grimoire", "magic stone", "low quality magic crystal", "spell", "magic manual")) return "dwarf magic trainer or wizard tower";
        if (has(t, "battlewill", "manual", "battle will")) return "dwarf dojo";
        if (has(t, "schematic", "ingot", "silver", "magisteel", "mithril", "orichalcum", "sword", "spear", "gear")) return "dwarf smithy";
        if (has(t, "paper", "book", "ink", "bookshelf", "scroll", "reset")) return "dwarf library or wizard tower";
        if (has(t, "wheat", "carrot", "potato", "beetroot", "melon", "pumpkin", "seed")) return "dwarf farm";
        if (has(t, "log", "wood", "sapling", "apple")) return "dwarf lumberjack";
        if (has(t, "coin", "bronze", "merchant")) return "dwarf merchant";
        if (has(t, "spider", "thread", "fang", "carapace")) return "spider nest";
        if (has(t, "daemon", "demon", "hell", "netherite")) return "hell ruins";
        if (has(t, "goblin")) return "goblin village or goblin tower";
        if (has(t, "orc")) return "orc storage or orc tent";
        if (has(t, "lizard", "serpent")) return "lizardman storage or lizardman smithy";
        return "";
    }

    /**
     * The more specific keys are checked first, so "reset scroll" wins over "magic stone".
     * "tensura:low_magisteel_ingot" is cleaned to "tensura:low magisteel ingot" and yields "magic
     * ore plus iron".
     */
    public static String recipeHint(String target) {
        String t = clean(target);
        if (has(t, "reset scroll", "character reset")) return "paper, magic stone, monster leather A and high-tier magisteel chain";
        if (has(t, "low magisteel")) return "magic ore plus iron";
        if (has(t, "pure magisteel")) return "magic ore refined or molten magisteel";
        if (has(t, "mithril")) return "magic ore plus silver";
        if (has(t, "orichalcum")) return "magic ore plus gold";
        if (has(t, "magic stone")) return "low magisteel and low quality magic crystals";
        return "";
    }

    /**
     * Each keyword is cleaned the same way as the text, and the match is a plain substring match
     * rather than a whole-word match.
     */
    private static boolean has(String text, String... values) {
        for (String v : values) if (text.contains(clean(v))) return true;
        return false;
    }

    /**
     * Lowercases the text, turns underscores and hyphens into spaces, replaces anything other than
     * a-z, digits, colon and space with a space, collapses runs of whitespace and trims. For
     * example, "Magic_Stone!" becomes "magic stone", and null becomes "".
     */
    private static String clean(String text) {
        return text == null ? "" : text.toLowerCase().replace('_', ' ').replace('-', ' ').replaceAll("[^a-z0-9: ]", " ").replaceAll("\\s+", " ").trim();
    }
}
