/*
 * Keeps a player's limbo session in one compound tag inside the player's persistent data, plus a
 * list of used killer keys stored beside that compound. set starts a session with the killer,
 * return position and rotation, reroll count, cards and weighted pool, and clears any pending
 * result. setLimboPosition then records the room's dimension and center. The readers parse the
 * same tag names back and drop entries whose skill id fails to parse. clear deletes the session
 * compound but keeps the killer list, which copyPermanentData carries from an old player object to
 * a new one.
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
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class IWantLimboData {
    private static final String ROOT = "TensuraMoreSkillsIWantLimbo";
    private static final String USED_KILLER_KEYS = "TensuraMoreSkillsIWantUsedKillerKeys";

    /**
     * Each color is an ARGB int with alpha 0xFF. The enum name is what gets saved, so renaming a
     * constant makes stored cards of that rarity read back as BRONZE.
     */
    public enum Rarity { BRONZE(0xFFC47B3A), SILVER(0xFFCAD7E8), GOLD(0xFFFFD66A); private final int color; Rarity(int color){this.color=color;} public int color(){return color;} }
    public record StoredCard(int id, ResourceLocation skill, Rarity rarity) {}
    public record StoredPoolCard(ResourceLocation skill, Rarity rarity, int weight) {}
    /**
     * ready turns true only when a countdown reaches zero. none and waiting both return (false,
     * false), so use hasPending to tell "nothing pending" from "still counting".
     */
    public record PendingResult(boolean ready, boolean success){ public static PendingResult none(){return new PendingResult(false,false);} public static PendingResult waiting(){return new PendingResult(false,false);} }

    private IWantLimboData() {}

    /**
     * The compound is created on first access, and writes to the returned tag change the player's
     * data directly, so every method below shares one live tag.
     */
    public static CompoundTag root(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(ROOT)) persistent.put(ROOT, new CompoundTag());
        return persistent.getCompound(ROOT);
    }

    public static boolean isActive(ServerPlayer player) { return root(player).getBoolean("Active"); }

    /**
     * Clearing the pending keys here stops a result left from an earlier session from firing in
     * the new one. Rerolls are clamped at zero, and the card and pool lists replace any earlier
     * ones.
     */
    public static void set(ServerPlayer player, UUID killer, List<StoredCard> cards, List<StoredPoolCard> pool, int rerollsLeft, Vec3 originalPosition, ResourceKey<Level> originalDimension, float originalYaw, float originalPitch) {
        CompoundTag root = root(player);
        root.putBoolean("Active", true);
        root.putUUID("Killer", killer);
        root.putString("OriginalDimension", originalDimension.location().toString());
        root.putDouble("OriginalX", originalPosition.x);
        root.putDouble("OriginalY", originalPosition.y);
        root.putDouble("OriginalZ", originalPosition.z);
        root.putFloat("OriginalYaw", originalYaw);
        root.putFloat("OriginalPitch", originalPitch);
        root.putInt("RerollsLeft", Math.max(0, rerollsLeft));
        root.remove("PendingSkill");
        root.remove("PendingTicks");
        root.remove("PendingSuccess");
        putCards(root, cards);
        putPool(root, pool);
    }


    public static void setLimboPosition(ServerPlayer player, ResourceKey<Level> dimension, BlockPos center) {
        CompoundTag root = root(player);
        root.putString("LimboDimension", dimension.location().toString());
        root.putLong("LimboCenter", center.asLong());
    }

    /**
     * If the stored id does not parse, this falls back to the dimension the player is in now.
     */
    public static ResourceKey<Level> limboDimension(ServerPlayer player) {
        CompoundTag root = root(player);
        String id = root.getString("LimboDimension");
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? player.level().dimension() : ResourceKey.create(Registries.DIMENSION, rl);
    }

    /**
     * Until setLimboPosition has run, this returns the player's current block position; otherwise
     * BlockPos.of unpacks the value that asLong packed.
     */
    public static BlockPos limboCenter(ServerPlayer player) {
        CompoundTag root = root(player);
        if (!root.contains("LimboCenter")) return player.blockPosition();
        return BlockPos.of(root.getLong("LimboCenter"));
    }

    /**
     * Entries with an unparsable skill are skipped and unknown rarity names become BRONZE. Id is
     * read as stored, so a card's id can differ from its index in the result.
     */
    public static List<StoredCard> cards(ServerPlayer player) {
        List<StoredCard> result = new ArrayList<>();
        ListTag list = root(player).getList("Cards", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag card = list.getCompound(i);
            ResourceLocation skill = ResourceLocation.tryParse(card.getString("Skill"));
            if (skill != null) {
                Rarity rarity;
                try { rarity = Rarity.valueOf(card.getString("Rarity")); } catch (IllegalArgumentException ex) { rarity = Rarity.BRONZE; }
                result.add(new StoredCard(card.getInt("Id"), skill, rarity));
            }
        }
        return result;
    }

    /**
     * Follows the same skip and BRONZE rules as cards. A missing Weight reads as 0.
     */
    public static List<StoredPoolCard> pool(ServerPlayer player) {
        List<StoredPoolCard> result = new ArrayList<>();
        ListTag list = root(player).getList("Pool", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag card = list.getCompound(i);
            ResourceLocation skill = ResourceLocation.tryParse(card.getString("Skill"));
            if (skill != null) {
                Rarity rarity;
                try { rarity = Rarity.valueOf(card.getString("Rarity")); } catch (IllegalArgumentException ex) { rarity = Rarity.BRONZE; }
                result.add(new StoredPoolCard(skill, rarity, card.getInt("Weight")));
            }
        }
        return result;
    }

    /**
     * Replaces only the Cards list and leaves the pool, rerolls and pending state as they are.
     */
    public static void updateCards(ServerPlayer player, List<StoredCard> cards) { putCards(root(player), cards); }

    /**
     * A new list is built on every call, so the saved Cards list holds exactly the given cards in
     * order.
     */
    private static void putCards(CompoundTag root, List<StoredCard> cards) {
        ListTag list = new ListTag();
        for (StoredCard card : cards) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", card.id());
            tag.putString("Skill", card.skill().toString());
            tag.putString("Rarity", card.rarity().name());
            list.add(tag);
        }
        root.put("Cards", list);
    }

    private static void putPool(CompoundTag root, List<StoredPoolCard> pool) {
        ListTag list = new ListTag();
        for (StoredPoolCard card : pool) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Skill", card.skill().toString());
            tag.putString("Rarity", card.rarity().name());
            tag.putInt("Weight", card.weight());
            list.add(tag);
        }
        root.put("Pool", list);
    }

    /**
     * A missing key reads as 0. consumeReroll never goes below zero: a stored 1 becomes 0, and 0
     * stays 0.
     */
    public static int rerollsLeft(ServerPlayer player) { return Math.max(0, root(player).getInt("RerollsLeft")); }
    public static void consumeReroll(ServerPlayer player) { CompoundTag root = root(player); root.putInt("RerollsLeft", Math.max(0, root.getInt("RerollsLeft") - 1)); }


    /**
     * Does a linear scan of the saved keys. The list sits outside ROOT, so clear does not reset
     * it.
     */
    public static boolean hasUsedKiller(ServerPlayer player, Entity killer) {
        String key = killerKey(killer);
        ListTag list = player.getPersistentData().getList(USED_KILLER_KEYS, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) if (key.equals(list.getString(i))) return true;
        return false;
    }

    /**
     * A key already present is not added twice. The put back is needed because when the key is
     * absent, getList returns a fresh list that is not attached to the player's data.
     */
    public static void markKillerUsed(ServerPlayer player, Entity killer) {
        String key = killerKey(killer);
        ListTag list = player.getPersistentData().getList(USED_KILLER_KEYS, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) if (key.equals(list.getString(i))) return;
        list.add(StringTag.valueOf(key));
        player.getPersistentData().put(USED_KILLER_KEYS, list);
    }

    /**
     * Only the used-killer list crosses over, and it is copied so the two players do not share one
     * tag. The session compound is not carried over.
     */
    public static void copyPermanentData(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        CompoundTag oldData = oldPlayer.getPersistentData();
        CompoundTag newData = newPlayer.getPersistentData();
        if (oldData.contains(USED_KILLER_KEYS)) newData.put(USED_KILLER_KEYS, oldData.getList(USED_KILLER_KEYS, Tag.TAG_STRING).copy());
    }

    /**
     * Players are keyed by UUID, so each player counts on their own. Every other entity is keyed
     * by its type id, so all zombies share "mob:minecraft:zombie". If the registry has no key, the
     * type's toString is used instead.
     */
    private static String killerKey(Entity killer) {
        if (killer instanceof ServerPlayer) return "player:" + killer.getUUID();
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType());
        return "mob:" + (id == null ? killer.getType().toString() : id.toString());
    }
    /**
     * Ticks are clamped to at least 1, so a result can never be ready before tickPending has been
     * called once.
     */
    public static void setPending(ServerPlayer player, ResourceLocation skill, int ticks, boolean success) { CompoundTag root = root(player); root.putString("PendingSkill", skill.toString()); root.putInt("PendingTicks", Math.max(1, ticks)); root.putBoolean("PendingSuccess", success); }
    public static boolean hasPending(ServerPlayer player) { return root(player).contains("PendingSkill"); }
    /**
     * Each call decrements the stored count. Starting from 3, the calls return waiting, waiting,
     * then ready with the saved success flag. The keys stay in place afterwards, so later calls
     * keep returning ready until set or clear removes them.
     */
    public static PendingResult tickPending(ServerPlayer player) {
        CompoundTag root = root(player);
        if (!root.contains("PendingSkill")) return PendingResult.none();
        int ticks = root.getInt("PendingTicks") - 1;
        root.putInt("PendingTicks", ticks);
        if (ticks > 0) return PendingResult.waiting();
        boolean success = root.getBoolean("PendingSuccess");
        return new PendingResult(true, success);
    }

    public static void clear(ServerPlayer player) { player.getPersistentData().remove(ROOT); }
}
