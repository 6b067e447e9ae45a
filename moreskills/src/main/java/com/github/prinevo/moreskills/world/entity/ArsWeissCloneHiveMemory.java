/*
 * Keeps one Hive per owner, holding a list of discoveries ordered from least to most recently
 * updated and a map from clone id to that clone's last reported position. touch records positions,
 * remember merges a find into a nearby one of the same type or appends it, and nearest ranks finds
 * in one dimension by distance, stored score and query match. prune expires entries by game time
 * and discards a hive once it is empty. When a cap is reached, the code prunes first and only then
 * refuses the clone or evicts the oldest discovery.
 */
package com.github.prinevo.moreskills.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Hive-mind memory shared by all clones owned by the same player.
 *
 * Held in memory only, bounded and expiring. It keeps recent clone positions and
 * discoveries; any clone can then look up an item/block/mob another clone recently found.
 */
public final class ArsWeissCloneHiveMemory {
    private static final Map<UUID, Hive> HIVES = new HashMap<>();
    private static final int MAX_DISCOVERIES = 40;
    private static final int MAX_CLONES = 32;
    /**
     * 20 × 60 × 4 = 4800 ticks for discoveries; the clone limit below is 20 × 120 = 2400 ticks.
     */
    private static final long DISCOVERY_TTL = 20L * 60L * 4L;
    private static final long CLONE_TTL = 20L * 120L;

    private ArsWeissCloneHiveMemory() {
    }

    public static void touch(UUID owner, UUID cloneId, String dimension, BlockPos pos, long gameTime) {
        if (owner == null || cloneId == null || pos == null) {
            return;
        }
        Hive hive = HIVES.computeIfAbsent(owner, ignored -> new Hive());
        // The limit applies only to clone ids not yet known; known clones always get their trace
        // updated.
        if (hive.clones.size() >= MAX_CLONES && !hive.clones.containsKey(cloneId)) {
            prune(owner, gameTime);
            // prune may have removed an emptied hive from the map, so it is put back before the
            // new trace is added to it.
            HIVES.put(owner, hive);
            if (hive.clones.size() >= MAX_CLONES) {
                return;
            }
        }
        hive.clones.put(cloneId, new CloneTrace(dimension == null ? "" : dimension, pos.immutable(), gameTime));
    }

    public static void remember(UUID owner, String type, String query, String dimension, BlockPos pos, int score, long gameTime) {
        if (owner == null || pos == null || type == null || type.isBlank()) {
            return;
        }
        Hive hive = HIVES.computeIfAbsent(owner, ignored -> new Hive());
        String cleanType = clean(type);
        String cleanQuery = clean(query);
        String cleanDimension = dimension == null ? "" : dimension;

        // Counts as the same find when the type and dimension are equal and the stored position is
        // within 4 blocks (squared distance ≤ 16).
        for (Discovery old : hive.discoveries) {
            if (old.type.equals(cleanType)
                    && old.dimension.equals(cleanDimension)
                    && old.pos.distSqr(pos) <= 16.0) {
                old.query = mergeQuery(old.query, cleanQuery);
                old.score = Math.max(old.score, score);
                old.gameTime = gameTime;
                // Moving the entry to the end keeps the list ordered by last update; the loop
                // exits right away, so changing the list here does not disturb the iteration.
                hive.discoveries.remove(old);
                hive.discoveries.add(old);
                return;
            }
        }

        if (hive.discoveries.size() >= MAX_DISCOVERIES) {
            prune(owner, gameTime);
            HIVES.put(owner, hive);
            // Evicts from the head, which is the least recently updated find, until there is room
            // for one more.
            while (hive.discoveries.size() >= MAX_DISCOVERIES) {
                hive.discoveries.remove(0);
            }
        }
        hive.discoveries.add(new Discovery(cleanType, cleanQuery, cleanDimension, pos.immutable(), score, gameTime));
    }

    public static BlockPos nearest(UUID owner, String dimension, String query, BlockPos origin, int maxDistance) {
        if (owner == null || origin == null) {
            return null;
        }
        Hive hive = HIVES.get(owner);
        if (hive == null || hive.discoveries.isEmpty()) {
            return null;
        }

        String cleanQuery = clean(query);
        String cleanDimension = dimension == null ? "" : dimension;
        Discovery best = null;
        double bestScore = Double.MAX_VALUE;
        // The radius is clamped to 16–256 blocks and then squared: 10 becomes 16 and then 256, and
        // 1000 becomes 256 and then 65536.
        double maxSq = Math.min(256, Math.max(16, maxDistance));
        maxSq *= maxSq;

        for (Discovery d : hive.discoveries) {
            if (!d.dimension.equals(cleanDimension)) {
                continue;
            }
            double dist = d.pos.distSqr(origin);
            if (dist > maxSq) {
                continue;
            }
            // Each stored score point is worth 64 squared blocks, and a query match subtracts
            // 4096: a find 20 blocks away with score 3 gives 400 − 192 = 208, or −3888 when it
            // matches.
            double score = dist - d.score * 64.0;
            // Matches when either cleaned query contains the other, or when any word of four or
            // more characters in the wanted query appears in the stored one.
            if (!cleanQuery.isBlank() && (d.query.contains(cleanQuery) || cleanQuery.contains(d.query) || containsUsefulPart(d.query, cleanQuery))) {
                score -= 4096.0;
            }
            if (best == null || score < bestScore) {
                best = d;
                bestScore = score;
            }
        }
        return best == null ? null : best.pos.immutable();
    }

    public static int discoveryCount(UUID owner) {
        Hive hive = owner == null ? null : HIVES.get(owner);
        return hive == null ? 0 : hive.discoveries.size();
    }

    public static int cloneCount(UUID owner) {
        Hive hive = owner == null ? null : HIVES.get(owner);
        return hive == null ? 0 : hive.clones.size();
    }

    /**
     * Drops discoveries older than 4800 ticks and clone traces older than 2400, then removes the
     * whole hive once both are empty.
     */
    public static void prune(UUID owner, long gameTime) {
        Hive hive = owner == null ? null : HIVES.get(owner);
        if (hive == null) {
            return;
        }
        Iterator<Discovery> discoveries = hive.discoveries.iterator();
        while (discoveries.hasNext()) {
            if (gameTime - discoveries.next().gameTime > DISCOVERY_TTL) {
                discoveries.remove();
            }
        }
        Iterator<Map.Entry<UUID, CloneTrace>> clones = hive.clones.entrySet().iterator();
        while (clones.hasNext()) {
            if (gameTime - clones.next().getValue().gameTime > CLONE_TTL) {
                clones.remove();
            }
        }
        if (hive.discoveries.isEmpty() && hive.clones.isEmpty()) {
            HIVES.remove(owner);
        }
    }

    /**
     * Registry id and display name are joined and cleaned, e.g. "minecraft:iron_ingot Iron Ingot"
     * becomes "minecraft:iron ingot iron ingot"; an empty stack gives "".
     */
    public static String itemQuery(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String registry = id == null ? "" : id.toString();
        String name = stack.getHoverName().getString();
        return clean(registry + " " + name);
    }

    public static String entityQuery(LivingEntity entity) {
        if (entity == null) {
            return "";
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String registry = id == null ? "" : id.toString();
        String name = entity.getName().getString();
        return clean(registry + " " + name);
    }

    /**
     * Parts come from splitting on single spaces; parts under four characters are ignored so short
     * words alone never count as a match.
     */
    private static boolean containsUsefulPart(String existing, String wanted) {
        for (String part : wanted.split(" ")) {
            if (part.length() >= 4 && existing.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The new query is appended only if it is not already contained, and the result is cut to 180
     * characters.
     */
    private static String mergeQuery(String oldQuery, String newQuery) {
        if (newQuery == null || newQuery.isBlank() || oldQuery.contains(newQuery)) {
            return oldQuery;
        }
        if (oldQuery.isBlank()) {
            return newQuery;
        }
        String merged = oldQuery + " " + newQuery;
        return merged.length() <= 180 ? merged : merged.substring(0, 180);
    }

    /**
     * Lowercases in the root locale, turns underscores, hyphens and any character other than a–z,
     * 0–9, colon and space into spaces, then collapses runs of whitespace and trims.
     */
    private static String clean(String input) {
        return input == null ? "" : input.toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replace('-', ' ')
                .replaceAll("[^a-z0-9: ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static final class Hive {
        private final List<Discovery> discoveries = new ArrayList<>();
        private final Map<UUID, CloneTrace> clones = new HashMap<>();
    }

    /**
     * The type, dimension and position are fixed at creation; query, score and time change when a
     * later find is merged in.
     */
    private static final class Discovery {
        private final String type;
        private String query;
        private final String dimension;
        private final BlockPos pos;
        private int score;
        private long gameTime;

        private Discovery(String type, String query, String dimension, BlockPos pos, int score, long gameTime) {
            this.type = type;
            this.query = query;
            this.dimension = dimension;
            this.pos = pos;
            this.score = score;
            this.gameTime = gameTime;
        }
    }

    /**
     * The last reported dimension, position and game time of one clone; prune reads the time.
     */
    private record CloneTrace(String dimension, BlockPos pos, long gameTime) {
    }
}
