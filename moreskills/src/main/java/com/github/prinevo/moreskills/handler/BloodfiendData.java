/*
 * Keeps one entity's race state as static helpers over a single sub-tag in its persistent data.
 * The state covers a blood pool, lifetime drain and turn totals, a generation, two timed flags, a
 * master UUID, a pending consent request and a surge cooldown. Getters go through rootOptional, so
 * reading never creates the sub-tag. Setters go through root, which creates it on demand. Timers
 * only move when tickTimedData runs, one step per call. copyTo carries the whole sub-tag to
 * another entity, and clearRaceDataAfterRaceLoss deletes it.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class BloodfiendData {
    /**
     * Every key below is stored inside the sub-tag named here, not directly in persistent data, so
     * hasBloodfiendData reports whether any setter has ever run.
     */
    private static final String ROOT = "MoreskillsBloodfiend";
    private static final String WAS_BLOODFIEND = "WasBloodfiend";
    private static final String BLOOD = "Blood";
    private static final String TOTAL_BLOOD = "TotalBloodDrained";
    private static final String TOTAL_THRALLS = "TotalThrallsTurned";
    private static final String GENERATION = "Generation";
    private static final String GUARD = "CrimsonGuard";
    private static final String GUARD_TIME = "CrimsonGuardTime";
    private static final String BRAND = "BloodBrand";
    private static final String BRAND_TIME = "BloodBrandTime";
    private static final String MASTER = "Master";
    private static final String CONSENT_OWNER = "ConsentOwner";
    private static final String CONSENT_TIME = "ConsentTime";
    private static final String SURGE_COST_TIME = "SurgeCostTime";
    /**
     * Holds the entity's tickCount at the last recorded save, which savePlayerProgress compares
     * against to throttle.
     */
    private static final String LAST_PROGRESS_SAVE = "LastProgressSave";

    private BloodfiendData() {
    }

    public static boolean hasBloodfiendData(LivingEntity entity) {
        return entity.getPersistentData().contains(ROOT);
    }

    /**
     * Adds an empty sub-tag when absent, so even a setter writing a zero makes hasBloodfiendData
     * return true afterwards.
     */
    private static CompoundTag root(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(ROOT)) {
            persistent.put(ROOT, new CompoundTag());
        }
        return persistent.getCompound(ROOT);
    }

    /**
     * Returns empty instead of creating the sub-tag, letting getters fall back to 0, false or
     * config defaults without side effects.
     */
    private static java.util.Optional<CompoundTag> rootOptional(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(ROOT)) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(persistent.getCompound(ROOT));
    }

    public static boolean wasBloodfiend(LivingEntity entity) {
        return rootOptional(entity).map(tag -> tag.getBoolean(WAS_BLOODFIEND)).orElse(false);
    }

    public static void markBloodfiend(LivingEntity entity) {
        root(entity).putBoolean(WAS_BLOODFIEND, true);
    }

    /**
     * Removes the whole sub-tag, including the WasBloodfiend marker; entities with no stored state
     * are left untouched.
     */
    public static void clearRaceDataAfterRaceLoss(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(ROOT)) {
            return;
        }

        persistent.remove(ROOT);
        savePlayerProgress(entity, true);
    }

    public static int getBlood(LivingEntity entity) {
        return rootOptional(entity).map(tag -> tag.getInt(BLOOD)).orElse(0);
    }

    public static void setBlood(LivingEntity entity, int value) {
        root(entity).putInt(BLOOD, Math.max(0, value));
    }

    /**
     * Caps the sum at max and then floors it at 0, e.g. old 8, value 5, max 10 stores 10;
     * non-positive amounts change nothing.
     */
    public static void addBlood(LivingEntity entity, int value, int max) {
        if (value <= 0) {
            return;
        }

        CompoundTag tag = root(entity);
        int old = tag.getInt(BLOOD);
        int next = Math.min(max, old + value);
        tag.putInt(BLOOD, Math.max(0, next));
    }

    /**
     * All or nothing: with blood 3 and value 5 it returns false and leaves 3 stored. A
     * non-positive value returns true even when no state exists; a positive value with no sub-tag
     * returns false.
     */
    public static boolean consumeBlood(LivingEntity entity, int value) {
        if (value <= 0) {
            return true;
        }

        CompoundTag tag = rootOptional(entity).orElse(null);
        if (tag == null) {
            return false;
        }

        int blood = tag.getInt(BLOOD);
        if (blood < value) {
            return false;
        }

        tag.putInt(BLOOD, blood - value);
        return true;
    }

    /**
     * Grows the lifetime total, not the spendable pool, and asks for a throttled save.
     */
    public static void addBloodDrainProgress(LivingEntity entity, int amount) {
        if (amount <= 0) {
            return;
        }

        CompoundTag tag = root(entity);
        tag.putInt(TOTAL_BLOOD, tag.getInt(TOTAL_BLOOD) + amount);
        savePlayerProgress(entity, false);
    }

    public static int getTotalBloodDrained(LivingEntity entity) {
        return rootOptional(entity).map(tag -> tag.getInt(TOTAL_BLOOD)).orElse(0);
    }

    /**
     * Unlike blood drain progress, each turn requests an immediate save.
     */
    public static void addThrallTurn(LivingEntity entity) {
        CompoundTag tag = root(entity);
        tag.putInt(TOTAL_THRALLS, tag.getInt(TOTAL_THRALLS) + 1);
        savePlayerProgress(entity, true);
    }

    public static int getTotalThrallsTurned(LivingEntity entity) {
        return rootOptional(entity).map(tag -> tag.getInt(TOTAL_THRALLS)).orElse(0);
    }

    /**
     * Mob turns and thrall turns share one counter, so both pairs of methods read and grow the
     * same value.
     */
    public static void addMobTurn(LivingEntity entity) {
        addThrallTurn(entity);
    }

    public static int getTotalMobsTurned(LivingEntity entity) {
        return getTotalThrallsTurned(entity);
    }

    /**
     * Unlike getGenerationOrDefault, this writes the configured default into the tag when the
     * stored value is 0 or below, creating the sub-tag if needed. The default is stored as is,
     * without setGeneration's clamp.
     */
    public static int getGeneration(LivingEntity entity) {
        CompoundTag tag = root(entity);
        int generation = tag.getInt(GENERATION);
        if (generation <= 0) {
            generation = MoreskillsRaceConfig.get().Blood.defaultNaturalGeneration.get();
            tag.putInt(GENERATION, generation);
        }
        return generation;
    }

    /**
     * Read-only counterpart of getGeneration: same fallback, nothing written.
     */
    public static int getGenerationOrDefault(LivingEntity entity) {
        CompoundTag tag = rootOptional(entity).orElse(null);
        if (tag == null) {
            return MoreskillsRaceConfig.get().Blood.defaultNaturalGeneration.get();
        }

        int generation = tag.getInt(GENERATION);
        if (generation <= 0) {
            return MoreskillsRaceConfig.get().Blood.defaultNaturalGeneration.get();
        }

        return generation;
    }

    /**
     * Clamps into 1..max, e.g. with max 10, 0 becomes 1 and 15 becomes 10; if max is below 1 the
     * result is 1.
     */
    public static void setGeneration(LivingEntity entity, int generation) {
        int max = MoreskillsRaceConfig.get().Blood.maxGeneration.get();
        root(entity).putInt(GENERATION, Math.max(1, Math.min(max, generation)));
    }

    /**
     * Flag and counter are written together; ticks of 0 or less clear the flag and store 0.
     */
    public static void setCrimsonGuard(LivingEntity entity, int ticks) {
        CompoundTag tag = root(entity);
        tag.putBoolean(GUARD, ticks > 0);
        tag.putInt(GUARD_TIME, Math.max(0, ticks));
    }

    /**
     * Needs both the flag and a positive counter, so a flag left true with an expired counter
     * still reads as false.
     */
    public static boolean hasCrimsonGuard(LivingEntity entity) {
        CompoundTag tag = rootOptional(entity).orElse(null);
        return tag != null && tag.getBoolean(GUARD) && tag.getInt(GUARD_TIME) > 0;
    }

    public static void setBloodBrand(LivingEntity entity, int ticks) {
        CompoundTag tag = root(entity);
        tag.putBoolean(BRAND, ticks > 0);
        tag.putInt(BRAND_TIME, Math.max(0, ticks));
    }

    public static boolean hasBloodBrand(LivingEntity entity) {
        CompoundTag tag = rootOptional(entity).orElse(null);
        return tag != null && tag.getBoolean(BRAND) && tag.getInt(BRAND_TIME) > 0;
    }

    public static Optional<UUID> getMaster(LivingEntity entity) {
        CompoundTag tag = rootOptional(entity).orElse(null);
        if (tag == null || !tag.hasUUID(MASTER)) {
            return Optional.empty();
        }
        return Optional.of(tag.getUUID(MASTER));
    }

    public static void setMaster(LivingEntity entity, UUID uuid) {
        root(entity).putUUID(MASTER, uuid);
    }

    public static void clearMaster(LivingEntity entity) {
        rootOptional(entity).ifPresent(tag -> tag.remove(MASTER));
    }

    /**
     * Replaces any earlier request, and a counter of at least 1 keeps the request valid until
     * tickTimedData next runs.
     */
    public static void requestTurningConsent(LivingEntity target, LivingEntity owner, int ticks) {
        CompoundTag tag = root(target);
        tag.putUUID(CONSENT_OWNER, owner.getUUID());
        tag.putInt(CONSENT_TIME, Math.max(1, ticks));
    }

    /**
     * True only while the countdown is positive and the stored requester matches owner's UUID.
     */
    public static boolean hasTurningConsent(LivingEntity target, LivingEntity owner) {
        CompoundTag tag = rootOptional(target).orElse(null);
        return tag != null
                && tag.getInt(CONSENT_TIME) > 0
                && tag.hasUUID(CONSENT_OWNER)
                && tag.getUUID(CONSENT_OWNER).equals(owner.getUUID());
    }

    /**
     * Result depends only on the stored countdown: true with no state or when it is 0 or less.
     */
    public static boolean canPaySurgeCost(LivingEntity entity, int interval) {
        return rootOptional(entity).map(tag -> tag.getInt(SURGE_COST_TIME) <= 0).orElse(true);
    }

    public static void setSurgeCostTime(LivingEntity entity, int ticks) {
        root(entity).putInt(SURGE_COST_TIME, Math.max(0, ticks));
    }

    /**
     * Each positive counter drops by one per call. Guard and brand clear their flag on reaching 0,
     * and consent drops its owner UUID. For example, setCrimsonGuard(e, 2) followed by two calls
     * leaves time 0 and the flag false.
     */
    public static void tickTimedData(LivingEntity entity) {
        CompoundTag tag = rootOptional(entity).orElse(null);
        if (tag == null) {
            return;
        }

        int guard = tag.getInt(GUARD_TIME);
        if (guard > 0) {
            int next = guard - 1;
            tag.putInt(GUARD_TIME, next);
            if (next <= 0) {
                tag.putBoolean(GUARD, false);
            }
        }

        int brand = tag.getInt(BRAND_TIME);
        if (brand > 0) {
            int next = brand - 1;
            tag.putInt(BRAND_TIME, next);
            if (next <= 0) {
                tag.putBoolean(BRAND, false);
            }
        }

        int consent = tag.getInt(CONSENT_TIME);
        if (consent > 0) {
            int next = consent - 1;
            tag.putInt(CONSENT_TIME, next);
            if (next <= 0) {
                tag.remove(CONSENT_OWNER);
            }
        }

        // The surge cooldown has no flag; canPaySurgeCost reads the counter directly.
        int surge = tag.getInt(SURGE_COST_TIME);
        if (surge > 0) {
            tag.putInt(SURGE_COST_TIME, surge - 1);
        }
    }

    /**
     * Stores a copy, so later edits to either entity's sub-tag stay separate. When the old entity
     * has none, the new one's is removed so stale state does not carry over.
     */
    public static void copyTo(LivingEntity oldEntity, LivingEntity newEntity) {
        CompoundTag oldPersistent = oldEntity.getPersistentData();
        CompoundTag newPersistent = newEntity.getPersistentData();

        if (!oldPersistent.contains(ROOT)) {
            newPersistent.remove(ROOT);
            return;
        }

        newPersistent.put(ROOT, oldPersistent.getCompound(ROOT).copy());
    }

    /**
     * Does nothing without stored state; an immediate save always records the current tick.
     */
    public static void savePlayerProgress(LivingEntity entity, boolean immediate) {
        CompoundTag tag = rootOptional(entity).orElse(null);
        if (tag == null) {
            return;
        }

        // tickCount is per entity, so after copyTo the new entity may start below the copied
        // value. For example, last 150 and now 20 give a negative gap, so non-immediate saves skip
        // until tick 250.
        int now = entity.tickCount;
        int last = tag.getInt(LAST_PROGRESS_SAVE);
        // Non-immediate saves are throttled to once every 100 ticks
        if (!immediate && now - last < 100) {
            return;
        }

        // Recording the tick is the only write made here.
        tag.putInt(LAST_PROGRESS_SAVE, now);
    }

    /**
     * Overwrites both totals instead of adding, flooring negatives at 0.
     */
    public static void setClientSyncedProgress(LivingEntity entity, int totalBloodDrained, int totalThrallsTurned) {
        CompoundTag tag = root(entity);
        tag.putInt(TOTAL_BLOOD, Math.max(0, totalBloodDrained));
        tag.putInt(TOTAL_THRALLS, Math.max(0, totalThrallsTurned));
    }

    /**
     * Ignores 0 or less, leaving the stored value; unlike setGeneration, no upper clamp applies.
     */
    public static void setClientSyncedGeneration(LivingEntity entity, int generation) {
        if (generation <= 0) {
            return;
        }
        root(entity).putInt(GENERATION, generation);
    }

    /**
     * Overwrites the pool with only a floor at 0, without addBlood's cap.
     */
    public static void setClientSyncedBlood(LivingEntity entity, int blood) {
        root(entity).putInt(BLOOD, Math.max(0, blood));
    }
}
