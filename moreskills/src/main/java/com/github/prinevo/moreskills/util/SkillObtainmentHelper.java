/*
 * Decides whether an entity may gain a skill. It has to have max magicule above a cost scaled by
 * the MP skill cost game rule, and hold each prerequisite skill as a non-temporary instance with
 * mastery of at least 0, mastered when required. evaluateForMob lets a player-only check run for a
 * mob. It sets a thread-local context, and any call here that passes the probe player is then
 * answered for the mob instead. It also records whether that redirect happened and which mastered
 * prerequisites passed. Contexts nest, and the outer one is restored afterwards.
 */
package com.github.prinevo.moreskills.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public final class SkillObtainmentHelper {
    /**
     * This is held per thread, so a redirect only affects checks run on the thread that set it.
     */
    private static final ThreadLocal<MobContext> MOB_CONTEXT = new ThreadLocal<>();

    private SkillObtainmentHelper() {
    }

    public static boolean hasRequiredSkill(Player entity, String id, boolean mustBeMastered) {
        return hasRequiredSkill((LivingEntity) entity, id, mustBeMastered);
    }

    /**
     * The redirect runs before the id checks, so even a blank id marks helperUsed. A null or blank
     * id means no prerequisite and passes. An unparsable id, a null entity, or a skill missing
     * from the registry fails.
     */
    public static boolean hasRequiredSkill(LivingEntity entity, String id, boolean mustBeMastered) {
        // While a mob is being evaluated, checks against the probe player are redirected to the mob
        MobContext context = MOB_CONTEXT.get();
        if (context != null && entity == context.probe) {
            entity = context.mob;
            context.helperUsed = true;
        }

        if (id == null || id.isBlank()) {
            return true;
        }

        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null || entity == null) {
            return false;
        }

        ManasSkill required = SkillAPI.getSkillRegistry().get(location);
        if (required == null) {
            return false;
        }

        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(entity).getSkill(required);
        boolean allowed = instance.isPresent()
                && instance.get().getMastery() >= 0.0D
                && !instance.get().isTemporarySkill()
                && (!mustBeMastered || instance.get().isMastered(entity));
        // Only mastered checks that resolved to the context's mob are recorded, so a check of some
        // other entity inside the context adds nothing.
        if (allowed && mustBeMastered && context != null && entity == context.mob) {
            context.masteredPrerequisites.add(location);
        }
        return allowed;
    }

    public static boolean hasAcquirementMagiculeCapacity(Player entity, double baseCost) {
        return hasAcquirementMagiculeCapacity((LivingEntity) entity, baseCost);
    }

    public static boolean hasAcquirementMagiculeCapacity(LivingEntity entity, double baseCost) {
        return hasAcquirementMagiculeCapacity(entity, baseCost, false);
    }

    /**
     * With inclusive, equal magicule is enough; canAcquire uses the strict form and canAcquireAll
     * the inclusive one. A NaN or infinite cost fails. A zero or negative cost, or an entity with
     * infinite materials, passes before the attribute is read.
     */
    private static boolean hasAcquirementMagiculeCapacity(LivingEntity entity, double baseCost, boolean inclusive) {
        MobContext context = MOB_CONTEXT.get();
        if (context != null && entity == context.probe) {
            entity = context.mob;
            context.helperUsed = true;
        }

        if (entity == null || !Double.isFinite(baseCost)) {
            return false;
        }
        if (baseCost <= 0 || entity.hasInfiniteMaterials()) {
            return true;
        }

        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (magicule == null) {
            return false;
        }

        // The cost is scaled by the MP skill cost game rule, given in percent
        double cost = baseCost * entity.level().getGameRules().getInt(TensuraGameRules.MP_SKILL_COST) / 100.0D;
        // For example, a baseCost of 1000 with the rule at 150 gives a cost of 1500. Max magicule
        // of exactly 1500 then fails the strict test but passes the inclusive one.
        return Double.isFinite(cost) && (inclusive ? magicule.getValue() >= cost : magicule.getValue() > cost);
    }

    public static boolean canAcquire(Player entity, double baseCost, String requiredId, boolean mustBeMastered) {
        return canAcquire((LivingEntity) entity, baseCost, requiredId, mustBeMastered);
    }

    public static boolean canAcquire(LivingEntity entity, double baseCost, String requiredId, boolean mustBeMastered) {
        // Capacity is checked first and && short-circuits, so when it fails the prerequisite is
        // never checked and nothing is recorded for it.
        return hasAcquirementMagiculeCapacity(entity, baseCost) && hasRequiredSkill(entity, requiredId, mustBeMastered);
    }

    /**
     * The whole cost is checked once, inclusively, then each id in order. The method stops at the
     * first missing prerequisite, so later ids are never recorded. With no ids, only capacity
     * decides.
     */
    public static boolean canAcquireAll(LivingEntity entity, double totalBaseCost, boolean mustBeMastered, String... requiredIds) {
        if (!hasAcquirementMagiculeCapacity(entity, totalBaseCost, true)) {
            return false;
        }

        for (String id : requiredIds) {
            if (!hasRequiredSkill(entity, id, mustBeMastered)) {
                return false;
            }
        }
        return true;
    }

    public static MobAcquirement evaluateForMob(
            Player probe,
            Mob mob,
            BooleanSupplier check,
            boolean subordinateStorageCopied
    ) {
        if (probe == null || mob == null || check == null) {
            throw new IllegalArgumentException("Missing mob probe context");
        }

        MobContext previous = MOB_CONTEXT.get();
        MobContext context = new MobContext(probe, mob);
        MOB_CONTEXT.set(context);
        try {
            boolean allowed = check.getAsBoolean();
            boolean helperUsed = context.helperUsed;
            // A passing check counts only if storage was copied or this helper was consulted.
            // Otherwise a check that ignored the mob would grant by default. The prerequisite set
            // is copied so later changes to the context do not leak out.
            return new MobAcquirement(allowed && (subordinateStorageCopied || helperUsed), Set.copyOf(context.masteredPrerequisites), helperUsed);
        } finally {
            // Restoring rather than always clearing keeps an outer evaluateForMob's context intact
            // when calls nest, even if the check throws.
            if (previous == null) {
                MOB_CONTEXT.remove();
            } else {
                MOB_CONTEXT.set(previous);
            }
        }
    }

    /**
     * Holds the outcome of evaluateForMob: the final verdict, the mastered prerequisites confirmed
     * on the mob, and whether any redirect occurred.
     */
    public record MobAcquirement(
            boolean allowed,
            Set<ResourceLocation> masteredPrerequisites,
            boolean helperUsed
    ) {
    }

    /**
     * Holds the mutable state for one evaluateForMob call. helperUsed and masteredPrerequisites
     * are only ever filled by redirected calls on the same thread.
     */
    private static final class MobContext {
        final Player probe;
        final Mob mob;
        final Set<ResourceLocation> masteredPrerequisites = new LinkedHashSet<>();
        boolean helperUsed;

        MobContext(Player probe, Mob mob) {
            this.probe = probe;
            this.mob = mob;
        }
    }
}
