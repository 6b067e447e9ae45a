/*
 * Stores a player's limbo session in the player's persistent tag data and reads it back. The
 * session lives under one root compound: an active flag, where the player came from, the offered
 * cards and weighted pool, the reroll count, the elapsed-tick timeout and an optional pending
 * skill countdown. `set` starts a session, the tick methods advance it each tick, and `clear` ends
 * it. A separate list of used killer keys sits outside the root, so `clear` keeps it, and
 * `copyPermanentData` carries it to a new player instance.
 */
package com.github.prinevo.moreskills.limbo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class IWantLimboData {
    /**
     * Each rarity carries a fixed packed colour int, read through `color()`.
     */
    public enum Rarity {
        BRONZE(-3900614), SILVER(-3483672), GOLD(-10646);

        private final int color;
        Rarity(int color) { this.color = color; }
        public int color() { return this.color; }
    }

    public record StoredCard(int id, ResourceLocation skill, Rarity rarity) {}
    public record StoredPoolCard(ResourceLocation skill, Rarity rarity, int weight) {}
    public record PendingResult(boolean ready, boolean success) {
        public static PendingResult none() { return new PendingResult(false, false); }
        public static PendingResult waiting() { return new PendingResult(false, false); }
    }

    private static final String ROOT = "TensuraMoreSkillsIWantLimbo";
    private static final String USED_KILLER_KEYS = "TensuraMoreSkillsIWantUsedKillerKeys";

    private IWantLimboData() {}

    /**
     * Creates the root compound on first use, so callers can write straight into the returned
     * compound, which is the one stored under ROOT.
     */
    public static CompoundTag root(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(ROOT)) {
            data.put(ROOT, new CompoundTag());
        }
        return data.getCompound(ROOT);
    }

    public static boolean isActive(ServerPlayer player) {
        return root(player).getBoolean("Active");
    }

    /**
     * Starts a session. It resets the tick timeout, clamps rerolls to zero or more, drops any
     * pending skill left from an earlier session and replaces both card lists as a whole.
     */
    public static void set(ServerPlayer player, UUID killer, List<StoredCard> cards, List<StoredPoolCard> pool,
                           int rerolls, Vec3 originalPos, ResourceKey<Level> originalDim,
                           float originalYaw, float originalPitch) {
        CompoundTag data = root(player);
        data.putBoolean("Active", true);
        data.putInt("ElapsedTicks", 0);
        data.putUUID("Killer", killer);
        data.putString("OriginalDimension", originalDim.location().toString());
        data.putDouble("OriginalX", originalPos.x);
        data.putDouble("OriginalY", originalPos.y);
        data.putDouble("OriginalZ", originalPos.z);
        data.putFloat("OriginalYaw", originalYaw);
        data.putFloat("OriginalPitch", originalPitch);
        data.putInt("RerollsLeft", Math.max(0, rerolls));
        data.remove("PendingSkill");
        data.remove("PendingTicks");
        data.remove("PendingSuccess");
        putCards(data, cards);
        putPool(data, pool);
    }

    public static void setLimboPosition(ServerPlayer player, ResourceKey<Level> dimension, BlockPos center) {
        CompoundTag data = root(player);
        data.putString("LimboDimension", dimension.location().toString());
        data.putLong("LimboCenter", center.asLong());
    }

    /**
     * Falls back to the player's current dimension when no id is stored, as before
     * `setLimboPosition` has run, or when tryParse of the stored id yields null.
     */
    public static ResourceKey<Level> limboDimension(ServerPlayer player) {
        CompoundTag data = root(player);
        ResourceLocation dimensionId = data.contains("LimboDimension")
                ? ResourceLocation.tryParse(data.getString("LimboDimension")) : null;
        return dimensionId == null ? player.level().dimension()
                : ResourceKey.create(Registries.DIMENSION, dimensionId);
    }

    /**
     * When no center has been recorded, the player's own block position is used instead.
     */
    public static BlockPos limboCenter(ServerPlayer player) {
        CompoundTag data = root(player);
        return data.contains("LimboCenter") ? BlockPos.of(data.getLong("LimboCenter"))
                : player.blockPosition();
    }

    public static List<StoredCard> cards(ServerPlayer player) {
        List<StoredCard> cards = new ArrayList<>();
        // Tag type 10 selects compound entries.
        ListTag list = root(player).getList("Cards", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag card = list.getCompound(index);
            ResourceLocation skill = ResourceLocation.tryParse(card.getString("Skill"));
            // Entries whose skill id fails to parse are dropped, so the returned list can be
            // shorter than the stored one.
            if (skill != null) {
                Rarity rarity;
                try {
                    rarity = Rarity.valueOf(card.getString("Rarity"));
                } catch (IllegalArgumentException ignored) {
                    // An unknown or missing rarity name reads back as BRONZE, not as an error.
                    rarity = Rarity.BRONZE;
                }
                cards.add(new StoredCard(card.getInt("Id"), skill, rarity));
            }
        }
        return cards;
    }

    public static List<StoredPoolCard> pool(ServerPlayer player) {
        List<StoredPoolCard> cards = new ArrayList<>();
        ListTag list = root(player).getList("Pool", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            ResourceLocation skill = ResourceLocation.tryParse(entry.getString("Skill"));
            if (skill != null) {
                Rarity rarity;
                try {
                    rarity = Rarity.valueOf(entry.getString("Rarity"));
                } catch (IllegalArgumentException ignored) {
                    rarity = Rarity.BRONZE;
                }
                // A missing weight reads as 0.
                cards.add(new StoredPoolCard(skill, rarity, entry.getInt("Weight")));
            }
        }
        return cards;
    }

    /**
     * Overwrites only the offered cards. The pool, rerolls and other session fields are left as
     * they are.
     */
    public static void updateCards(ServerPlayer player, List<StoredCard> cards) {
        putCards(root(player), cards);
    }

    private static void putCards(CompoundTag data, List<StoredCard> cards) {
        ListTag list = new ListTag();
        for (StoredCard card : cards) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Id", card.id());
            entry.putString("Skill", card.skill().toString());
            entry.putString("Rarity", card.rarity().name());
            list.add(entry);
        }
        data.put("Cards", list);
    }

    private static void putPool(CompoundTag data, List<StoredPoolCard> cards) {
        ListTag list = new ListTag();
        for (StoredPoolCard card : cards) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Skill", card.skill().toString());
            entry.putString("Rarity", card.rarity().name());
            entry.putInt("Weight", card.weight());
            list.add(entry);
        }
        data.put("Pool", list);
    }

    public static int rerollsLeft(ServerPlayer player) {
        return Math.max(0, root(player).getInt("RerollsLeft"));
    }

    /**
     * Decrements but never goes below zero. Calling this at 0 leaves 0.
     */
    public static void consumeReroll(ServerPlayer player) {
        CompoundTag data = root(player);
        data.putInt("RerollsLeft", Math.max(0, data.getInt("RerollsLeft") - 1));
    }

    /**
     * Tag type 8 selects string entries. Any earlier kill by the same player UUID, or by any mob
     * of the same entity type, counts as a match.
     */
    public static boolean hasUsedKiller(ServerPlayer player, Entity killer) {
        String key = killerKey(killer);
        ListTag used = player.getPersistentData().getList(USED_KILLER_KEYS, 8);
        for (int index = 0; index < used.size(); index++) {
            if (key.equals(used.getString(index))) return true;
        }
        return false;
    }

    /**
     * Skips duplicates. The list is put back afterwards so that a newly created empty list
     * actually gets stored in the persistent data.
     */
    public static void markKillerUsed(ServerPlayer player, Entity killer) {
        String key = killerKey(killer);
        ListTag used = player.getPersistentData().getList(USED_KILLER_KEYS, 8);
        for (int index = 0; index < used.size(); index++) {
            if (key.equals(used.getString(index))) return;
        }
        used.add(StringTag.valueOf(key));
        player.getPersistentData().put(USED_KILLER_KEYS, used);
    }

    /**
     * Only the used-killer keys are carried over. The limbo session root is not copied, so an
     * active session does not follow the player to the new instance.
     */
    public static void copyPermanentData(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        CompoundTag oldData = oldPlayer.getPersistentData();
        CompoundTag newData = newPlayer.getPersistentData();
        if (oldData.contains(USED_KILLER_KEYS)) {
            newData.put(USED_KILLER_KEYS, oldData.getList(USED_KILLER_KEYS, 8).copy());
        }
    }

    /**
     * Players are keyed by UUID and every other entity by its registered type id, so two zombies
     * share one key. When the type has no registry key, its toString stands in.
     */
    private static String killerKey(Entity killer) {
        if (killer instanceof ServerPlayer) {
            return "player:" + killer.getUUID();
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType());
        return "mob:" + (id == null ? killer.getType().toString() : id.toString());
    }

    /**
     * Ticks are clamped to at least 1, so the result is reported by a later `tickPending` call at
     * the earliest.
     */
    public static void setPending(ServerPlayer player, ResourceLocation skill, int ticks, boolean success) {
        CompoundTag data = root(player);
        data.putString("PendingSkill", skill.toString());
        data.putInt("PendingTicks", Math.max(1, ticks));
        data.putBoolean("PendingSuccess", success);
    }

    public static boolean hasPending(ServerPlayer player) {
        return root(player).contains("PendingSkill");
    }

    /**
     * The stored count is clamped to 0..3600 before incrementing, so it stops growing once it
     * reaches the limit. For example, a stored 3599 becomes 3600 and returns true, and a stored
     * 3601 is clamped to 3600, becomes 3601 again and returns true on every later call.
     */
    public static boolean tickTimeout(ServerPlayer player) {
        CompoundTag data = root(player);
        int elapsed = Math.max(0, Math.min(3600, data.getInt("ElapsedTicks"))) + 1;
        data.putInt("ElapsedTicks", elapsed);
        return elapsed >= 3600;
    }

    /**
     * Counts down once per call. With ticks 3, calls return waiting, waiting, then ready. The
     * pending keys are not removed here, so later calls keep returning ready with the same success
     * flag until `set` or `clear` runs.
     */
    public static PendingResult tickPending(ServerPlayer player) {
        CompoundTag data = root(player);
        if (!data.contains("PendingSkill")) return PendingResult.none();
        int ticks = data.getInt("PendingTicks") - 1;
        data.putInt("PendingTicks", ticks);
        if (ticks > 0) return PendingResult.waiting();
        boolean success = data.getBoolean("PendingSuccess");
        return new PendingResult(true, success);
    }

    /**
     * Removes the whole session, including the active flag. The used-killer list is stored outside
     * ROOT and survives.
     */
    public static void clear(ServerPlayer player) {
        player.getPersistentData().remove(ROOT);
    }
}
