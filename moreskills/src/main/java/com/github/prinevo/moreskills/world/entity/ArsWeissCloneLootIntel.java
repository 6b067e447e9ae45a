/*
 * Normalizes free-text item and mob queries and answers loot questions about Tensura content.
 * itemAlias maps a phrase to one canonical item name, structureHint names structures that may hold
 * such an item, and the two matches methods test whether entity text fits a wanted drop or a loose
 * mob query. Every public method first passes its inputs through clean, and has cleans each needle
 * the same way, so ids such as "tensura:monster_leather_a" and names such as "Monster Leather A"
 * compare by plain substring. All lookups are ordered if-chains where the first hit wins, and the
 * class keeps no state.
 */
package com.github.prinevo.moreskills.world.entity;

public final class ArsWeissCloneLootIntel {
    private ArsWeissCloneLootIntel() {
    }

    /**
     * Returns the canonical name of the first phrase found in the query, or the cleaned query
     * itself when none matches; null or blank input gives an empty string. For example
     * "Low_Quality-Magic Crystal" cleans to "low quality magic crystal" and returns that name,
     * while "Oak Log" matches nothing and returns "oak log".
     */
    public static String itemAlias(String query) {
        String q = clean(query);
        if (q.isBlank()) return "";
        // Most checks are substring tests, so a phrase counts anywhere in the query, and the order
        // of the checks decides which alias wins when several phrases are present.
        if (has(q, "reset scroll", "character reset")) return "character reset scroll";
        // Each crystal grade has its own full and short phrase, so a bare "magic crystal" matches
        // none of these three checks.
        if (has(q, "low quality magic crystal", "low magic crystal")) return "low quality magic crystal";
        if (has(q, "medium quality magic crystal", "medium magic crystal")) return "medium quality magic crystal";
        if (has(q, "high quality magic crystal", "high magic crystal")) return "high quality magic crystal";
        // Magisteel gear is tested before the ingots, because "low magisteel gear" also contains
        // "low magisteel".
        if (has(q, "low magisteel gear")) return "low magisteel gear";
        if (has(q, "pure magisteel gear")) return "pure magisteel gear";
        if (has(q, "low magisteel")) return "low magisteel ingot";
        if (has(q, "pure magisteel")) return "pure magisteel ingot";
        // A bare metal name is enough here, so "mithril sword" maps to "mithril ingot".
        if (has(q, "mithril")) return "mithril ingot";
        if (has(q, "orichalcum")) return "orichalcum ingot";
        // The rank phrases must occur as whole words, so "leather armor" does not map to rank A
        // leather.
        if (hasWord(q, "monster leather a", "leather a", "rank a leather")) return "monster leather a";
        if (hasWord(q, "monster leather b", "leather b", "rank b leather")) return "monster leather b";
        if (hasWord(q, "monster leather c", "leather c", "rank c leather")) return "monster leather c";
        if (hasWord(q, "monster leather d", "leather d", "rank d leather")) return "monster leather d";
        if (has(q, "sticky thread")) return "sticky thread";
        if (has(q, "steel thread")) return "steel thread";
        if (has(q, "spider fang")) return "spider fang";
        if (has(q, "giant ant carapace", "ant carapace")) return "giant ant carapace";
        if (has(q, "knight spider carapace")) return "knight spider carapace";
        if (has(q, "armorsaurus scale")) return "armorsaurus scale";
        if (has(q, "armorsaurus shell")) return "armorsaurus shell";
        if (has(q, "charybdis scale")) return "charybdis scale";
        if (has(q, "daemon essence", "demon essence")) return "daemon essence";
        if (has(q, "dragon essence")) return "dragon essence";
        if (has(q, "elemental essence")) return "elemental essence";
        if (has(q, "battlewill manual", "battle will manual")) return "battlewill manual";
        // "unbound tome" is tested first, because it also contains the bare "tome" phrase that
        // returns "magic tome".
        if (has(q, "unbound tome")) return "unbound tome";
        if (has(q, "magic tome", "tome")) return "magic tome";
        if (has(q, "grimoire")) return "grimoire";
        if (has(q, "battlewill manual", "battle will manual")) return "battlewill manual";
        // Schematic phrases and bare gear phrases give the same result, so "iron gear schematic"
        // and "iron gear" both return "iron gear".
        if (has(q, "iron gear schematic", "iron gear")) return "iron gear";
        if (has(q, "gold gear schematic", "gold gear")) return "gold gear";
        if (has(q, "silver gear schematic", "silver gear")) return "silver gear";
        if (has(q, "low magisteel gear")) return "low magisteel gear";
        if (has(q, "high magisteel gear")) return "high magisteel gear";
        if (has(q, "pure magisteel gear")) return "pure magisteel gear";
        // Only "basic bows" or "bow schematic" match, so a query with just "bow" is not mapped
        // here.
        if (has(q, "basic bows", "bow schematic")) return "basic bows";
        if (has(q, "short sword schematic", "short sword")) return "short sword";
        if (has(q, "long sword schematic", "long sword")) return "long sword";
        if (has(q, "great sword schematic", "great sword")) return "great sword";
        if (has(q, "spear schematic", "spear")) return "spear";
        // "monster leather gear" contains "leather gear", so it is tested first.
        if (has(q, "monster leather gear")) return "monster leather gear";
        if (has(q, "leather gear")) return "leather gear";
        if (has(q, "magic staff")) return "magic staff";
        if (has(q, "hunting knife")) return "hunting knife";
        if (has(q, "japanese sword")) return "japanese sword";
        if (has(q, "charybdis scalemail", "scalemail gear")) return "charybdis scalemail gear";
        if (has(q, "anti magic mask")) return "anti magic mask";
        if (has(q, "spatial blade")) return "spatial blade";
        if (has(q, "bronze coin")) return "bronze coin";
        if (has(q, "silver coin")) return "silver coin";
        if (has(q, "gold coin")) return "gold coin";
        if (has(q, "dwargon banner")) return "dwargon banner pattern";
        if (has(q, "thatch")) return "thatch";
        if (has(q, "hipokute seed", "hipokute seeds")) return "hipokute seeds";
        if (has(q, "hipokute flower")) return "hipokute flower";
        if (has(q, "baffledil")) return "baffledil";
        if (has(q, "magic stone")) return "magic stone";
        if (has(q, "magic ore")) return "magic ore";
        // An unmatched query comes back cleaned rather than as given, so the caller always gets
        // lowercase words separated by single spaces.
        return q;
    }

    /**
     * Returns a fixed text naming structures that may hold the queried item; null or blank input
     * gives an empty string and anything unmatched gives "tensura structure". Groups are tested in
     * order and the earliest wins, so "silver gear" hits the "gear" needle of the smithy group
     * before the metals group, and "leather gear" also lands in the smithy group rather than the
     * leather group.
     */
    public static String structureHint(String query) {
        String q = clean(query);
        if (q.isBlank()) return "";
        // Magic items are tested first, so "magic manual" goes here and never reaches the dojo
        // group that also lists "manual".
        if (has(q, "magic tome", "unbound tome", "grimoire", "magic trainer", "magic manual",
                "low quality magic crystal", "magic stone", "amethyst", "red candle", "white candle", "lapis", "redstone", "glowstone")) {
            return "dwarf magic trainer or wizard tower";
        }
        // The bare word "manual" sends every other manual here, since magic manuals were already
        // taken by the group above.
        if (has(q, "battlewill manual", "battle will manual", "dojo", "manual")) return "dwarf dojo or lizardman bedroom";
        // "scroll" catches "character reset scroll", which contains no needle from the groups
        // above.
        if (has(q, "book", "paper", "library", "ink sac", "bookshelf", "writable book", "scroll", "map")) {
            return "dwarf library or dwarf home";
        }
        if (has(q, "schematic", "gear", "short sword", "long sword", "great sword", "spear", "basic bows", "magic staff", "hunting knife", "japanese sword", "anti magic mask", "spatial blade")) {
            return "dwarf smithy, goblin tower, lizardman smithy or wizard tower";
        }
        if (has(q, "coin", "bronze coin", "silver coin", "gold coin", "merchant", "dwargon banner")) {
            return "dwarf merchant, dwarf royal tower or lizardman throne";
        }
        // "ingot" catches ingots not matched above, e.g. "mithril ingot" lands here.
        if (has(q, "silver", "iron", "gold", "copper", "ingot", "nugget", "diamond", "emerald", "trident")) {
            return "dwarf smithy, dwarf market, lizardman throne or lizardman smithy";
        }
        if (has(q, "leather", "monster leather", "horse armor", "saddle")) {
            return "dwarf guard, dwarf market, goblin village or lizardman bedroom";
        }
        if (has(q, "wheat", "carrot", "potato", "beetroot", "melon", "pumpkin", "seed", "apple", "berry", "food", "bread", "cookie")) {
            return "dwarf farm, dwarf home, dwarf market or goblin village";
        }
        if (has(q, "log", "wood", "plank", "sapling", "stick", "palm", "thatch")) return "dwarf lumberjack or goblin village";
        if (has(q, "fish", "cod", "salmon", "pufferfish", "seagrass", "sea pickle", "fishing rod", "lily pad", "mud")) {
            return "dwarf fisherman or lizardman village";
        }
        // "moth silk" sends "hell moth silk" to hell ruins before the spider group below can match
        // it on "silk".
        if (has(q, "daemon", "demon", "hell", "netherite", "moth silk")) return "hell ruins";
        if (has(q, "sticky thread", "steel thread", "spider fang", "spider", "web", "silk", "carapace")) return "spider nest or goblin tower";
        if (has(q, "goblin", "club", "bow")) return "goblin village or goblin tower";
        if (has(q, "orc")) return "orc storage or orc tent";
        if (has(q, "lizard", "dragon essence", "serpent", "trident")) return "lizardman storage, lizardman throne or lizardman smithy";
        // Fallback when no group matches.
        return "tensura structure";
    }

    /**
     * Tells whether entity text names a known source of the wanted drop: the first drop group the
     * wanted text contains decides which mob names are checked, and a wanted item in no group
     * gives false. For example wanted "Monster Leather C" and entity "tensura:direwolf" clean to
     * "monster leather c" and "tensura direwolf"; the C group matches and "direwolf" is found, so
     * the result is true.
     */
    public static boolean matchesLootMob(String wanted, String entityText) {
        String w = clean(wanted);
        String e = clean(entityText);
        if (has(w, "monster leather a", "leather a", "blade tiger tail")) return has(e, "blade tiger");
        if (has(w, "monster leather b")) return has(e, "basilisk", "hover lizard", "leech lizard", "feathered serpent", "tempest serpent");
        if (has(w, "monster leather c")) return has(e, "barghest", "direwolf", "hound dog", "giant bear", "horned bear");
        if (has(w, "monster leather d")) return has(e, "cattledeer", "horned rabbit");
        if (has(w, "armorsaurus scale", "armorsaurus shell", "raw armorsaurus meat")) return has(e, "armorsaurus");
        if (has(w, "charybdis scale", "charybdis meat", "dragon essence")) return has(e, "charybdis", "dragon peacock", "feathered serpent", "tempest serpent");
        if (has(w, "giant ant carapace", "giant ant leg", "ant carapace")) return has(e, "giant ant");
        if (has(w, "sticky thread", "steel thread", "spider fang", "knight spider carapace", "spider eye")) return has(e, "black spider", "knight spider", "spider");
        if (has(w, "daemon essence", "demon essence")) return has(e, "arch daemon", "greater daemon", "lesser daemon", "daemon");
        // Besides slimes and elementals, this accepts any entity text containing "tensura", which
        // every id in the tensura namespace contains once clean turns "tensura:" into a word.
        if (has(w, "low quality magic crystal", "medium quality magic crystal", "high quality magic crystal", "magic crystal", "magic stone")) {
            return has(e, "slime", "metal slime", "supermassive slime", "elemental", "akash", "ifrit", "undine", "sylphide", "gnome", "colossus", "tensura");
        }
        if (has(w, "elemental essence", "elemental shard", "fire elemental", "water elemental", "earth elemental", "wind elemental")) {
            return has(e, "akash", "ifrit", "undine", "sylphide", "beast gnome", "war gnome", "elemental colossus", "aqua frog");
        }
        if (has(w, "slime chunk", "chilled slime", "slime")) return has(e, "slime", "metal slime", "supermassive slime");
        if (has(w, "hell moth silk", "gehenna moth silk")) return has(e, "hell moth", "hell caterpillar");
        if (has(w, "bat wing", "raw giant bat meat")) return has(e, "giant bat");
        if (has(w, "invisible feather")) return has(e, "one eyed owl", "winged cat");
        if (has(w, "dragon peacock feather")) return has(e, "dragon peacock");
        if (has(w, "centipede stinger")) return has(e, "evil centipede");
        if (has(w, "raw serpent meat", "serpent scale")) return has(e, "tempest serpent", "feathered serpent");
        // No drop group matched the wanted text.
        return false;
    }

    /**
     * Tells whether entity text fits a loose mob query: broad words such as "wolf" or "spirit"
     * expand to fixed families of mob names, and any other query matches when the entity text
     * contains it. A blank query never matches.
     */
    public static boolean matchesTensuraEntityAlias(String query, String entityText) {
        String q = clean(query);
        String e = clean(entityText);
        if (q.isBlank()) return false;

        // The needle "tensura:slime" cleans to "tensura slime", so it matches the same text as the
        // first needle.
        if (has(q, "slime")) return has(e, "tensura slime", "metal slime", "supermassive slime", "tensura:slime");
        if (has(q, "daemon", "demon")) return has(e, "arch daemon", "greater daemon", "lesser daemon");
        if (has(q, "spider")) return has(e, "black spider", "knight spider");
        if (has(q, "bear")) return has(e, "giant bear", "horned bear");
        if (has(q, "wolf")) return has(e, "direwolf", "hound dog");
        if (has(q, "lizard")) return has(e, "hover lizard", "leech lizard", "lizardman");
        if (has(q, "serpent")) return has(e, "feathered serpent", "tempest serpent");
        if (has(q, "orc")) return has(e, "orc", "orc lord", "orc disaster");
        if (has(q, "gnome")) return has(e, "beast gnome", "war gnome");
        // Reached only when no branch above matched, so "gnome spirit" is handled by the gnome
        // branch and only accepts the two gnome names.
        if (has(q, "spirit", "elemental")) return has(e, "akash", "ifrit", "undine", "sylphide", "gnome", "elemental colossus");
        String compact = q.replace(" ", "_");
        // Example: query "Horned Rabbit" cleans to "horned rabbit", matches no family above, and
        // is found in entity text "tensura:horned_rabbit", which cleans to "tensura horned
        // rabbit".
        return e.contains(q) || e.contains(compact);
    }

    // Normalizes ids and names to lowercase words separated by single spaces.
    private static String clean(String value) {
        // Lowercasing happens first so "MINECRAFT:" is also stripped, and the namespace rules run
        // before the catch-all replacement; because that replacement keeps colons, other
        // namespaces stay joined, e.g. "Other:Blade_Tiger" becomes "other:blade tiger". Null
        // becomes the empty string.
        return value == null ? "" : value.toLowerCase()
                .replace('_', ' ')
                .replace('-', ' ')
                .replace("minecraft:", "")
                .replace("tensura:", "tensura ")
                .replaceAll("[^a-z0-9: ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Returns true on the first cleaned needle found anywhere in the text, and false when there
     * are no needles.
     */
    private static boolean has(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(clean(needle))) return true;
        }
        return false;
    }

    // True if any cleaned needle occurs in the text as whole words.
    private static boolean hasWord(String text, String... needles) {
        for (String needle : needles) {
            // Padding both strings with spaces lets a phrase at the start or end of the text
            // count, e.g. "leather a" is found in "leather a" but not in "leather armor".
            if ((" " + text + " ").contains(" " + clean(needle) + " ")) return true;
        }
        return false;
    }
}
