/*
 * Runs the combat behaviour of a fused entity on the server. Every fifth tick it picks an enemy
 * for its owner, turns and paths toward it, strikes when it is close, and tries to fire one of the
 * entity's learned skills. All state is kept in one compound tag inside the entity's persistent
 * data: a global cast delay, a rotating cast index, per-skill cooldowns, failure counts, bans, the
 * last target and a count of uncaught errors. Each skill mode is tried as a press, then a short
 * and a long hold-release. A cast counts as a success only when an observed effect (health, hurt
 * time or cooldown) shows it did something.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NaberiusFusionCombatController {

    /**
     * Key of the compound that holds every other tag below. Each tag is read from and written back
     * into this compound, never directly into the persistent data.
     */
    private static final String TAG_AI = "tms_naberius_fusion_ai";
    private static final String TAG_GLOBAL_CD = "global_cd";
    private static final String TAG_CAST_INDEX = "cast_index";
    private static final String TAG_FAILS = "fails";
    private static final String TAG_BANNED = "banned";
    private static final String TAG_SKILL_CDS = "skill_cds";
    private static final String TAG_LAST_TARGET = "last_target";
    private static final String TAG_FATALS = "fatals";

    /**
     * The logic runs only when tickCount is divisible by this. Every countdown here also subtracts
     * this amount per run, so stored values stay in game ticks; for example 240 lasts 48 runs.
     */
    private static final int TICK_RATE = 5;
    /**
     * Set after a successful cast. The next run lowers it from 5 to 0 and returns early, so
     * exactly one run is skipped, about 10 ticks between casts.
     */
    private static final int GLOBAL_CAST_DELAY = 5;

    private static final int FAILED_SKILL_CD = 240;   // 12 sec
    private static final int SUCCESS_SKILL_CD = 40;   // 2 sec
    private static final int SOFT_FAIL_CD = 15;       // 0.75 sec

    /**
     * Number of crashes a skill may cause before it is banned for this entity. Nothing in this
     * class removes a ban.
     */
    private static final int HARD_FAIL_LIMIT = 6;
    private static final int HARD_FATAL_LIMIT = 8;

    private static final int MAX_CAST_ATTEMPTS_PER_TICK = 24;
    private static final int MAX_SKILLS_SCANNED_PER_TICK = 64;
    private static final int MAX_MODES_PER_SKILL = 12;

    /**
     * Used as the search box inflation, the maximum allowed distance for a target, and the length
     * of the owner's look ray.
     */
    private static final double TARGET_RANGE = 96.0D;
    private static final double EMERGENCY_MELEE_RANGE = 6.0D;

    private NaberiusFusionCombatController() {
    }

    /**
     * Public entry point. Any Throwable from the real tick is swallowed and counted in the fatal
     * counter. The counter is reset only by a successful cast, so eight errors without a cast in
     * between discard the entity.
     */
    public static void tick(ServerPlayer owner, LivingEntity fusion) {
        try {
            tickSafe(owner, fusion);
        } catch (Throwable ignored) {
            try {
                CompoundTag ai = getAi(fusion);
                int fatals = ai.getInt(TAG_FATALS) + 1;
                ai.putInt(TAG_FATALS, fatals);
                fusion.getPersistentData().put(TAG_AI, ai);

                if (fatals >= HARD_FATAL_LIMIT) {
                    fusion.discard();
                }
            } catch (Throwable ignoredAgain) {
            }
        }
    }

    private static void tickSafe(ServerPlayer owner, LivingEntity fusion) {
        if (!(fusion.level() instanceof ServerLevel level)) return;
        if (!fusion.isAlive()) return;
        // tickCount is already a multiple of 5 past this line. The melee check below on tickCount
        // % 10 therefore fires on every other run.
        if (fusion.tickCount % TICK_RATE != 0) return;

        CompoundTag ai = getAi(fusion);
        // Per-skill cooldowns count down even while the global delay blocks casting, so they keep
        // ticking during that pause.
        tickDownCooldowns(ai);

        int globalCd = ai.getInt(TAG_GLOBAL_CD);

        if (globalCd > 0) {
            ai.putInt(TAG_GLOBAL_CD, Math.max(0, globalCd - TICK_RATE));
            fusion.getPersistentData().put(TAG_AI, ai);
            return;
        }

        // The target can be null when no valid entity exists. In that case only the cooldown
        // changes are saved.
        LivingEntity target = resolveTarget(owner, fusion, level, ai);

        if (target == null || !target.isAlive()) {
            fusion.getPersistentData().put(TAG_AI, ai);
            return;
        }

        prepareCaster(fusion, target);

        if (fusion.distanceTo(target) <= EMERGENCY_MELEE_RANGE && fusion.tickCount % 10 == 0) {
            safeMelee(fusion, target);
        }

        boolean casted = tryCastActiveSkill(fusion, target, ai);

        if (casted) {
            ai.putInt(TAG_GLOBAL_CD, GLOBAL_CAST_DELAY);
            // A cast that completes normally means the tick is healthy again, so the fatal counter
            // starts over.
            ai.putInt(TAG_FATALS, 0);
        }

        fusion.getPersistentData().put(TAG_AI, ai);
    }

    /**
     * getCompound returns a fresh empty tag when the key is absent. Putting it straight back
     * attaches that instance, so later writes to the returned tag reach the entity's data.
     */
    private static CompoundTag getAi(LivingEntity fusion) {
        CompoundTag data = fusion.getPersistentData();
        CompoundTag ai = data.getCompound(TAG_AI);
        data.put(TAG_AI, ai);
        return ai;
    }

    /**
     * Target priority: the mob's own current target, then the remembered last target, then whoever
     * last hurt the owner, then what the owner is looking at, then the nearest valid entity within
     * range. Whichever wins is remembered and pushed to the mob's AI.
     */
    private static LivingEntity resolveTarget(
            ServerPlayer owner,
            LivingEntity fusion,
            ServerLevel level,
            CompoundTag ai
    ) {
        LivingEntity target = null;

        if (fusion instanceof Mob mob) {
            target = mob.getTarget();
            if (isValidTarget(owner, fusion, target)) {
                ai.putUUID(TAG_LAST_TARGET, target.getUUID());
                return target;
            }
        }

        if (ai.hasUUID(TAG_LAST_TARGET)) {
            // level.getEntity returns null when the stored UUID is not loaded, so a stale last
            // target silently falls through to the next source.
            Entity entity = level.getEntity(ai.getUUID(TAG_LAST_TARGET));

            if (entity instanceof LivingEntity living && isValidTarget(owner, fusion, living)) {
                target = living;
            }
        }

        if (target == null) {
            LivingEntity hurtBy = owner.getLastHurtByMob();
            if (isValidTarget(owner, fusion, hurtBy)) {
                target = hurtBy;
            }
        }

        if (target == null) {
            LivingEntity ownerTarget = getOwnerLookTarget(owner, level);
            if (isValidTarget(owner, fusion, ownerTarget)) {
                target = ownerTarget;
            }
        }

        if (target == null) {
            AABB box = fusion.getBoundingBox().inflate(TARGET_RANGE);

            List<LivingEntity> candidates = level.getEntitiesOfClass(
                    LivingEntity.class,
                    box,
                    e -> isValidTarget(owner, fusion, e)
            );

            // Squared distance keeps the same order as true distance without the square roots. The
            // closest candidate ends up at index 0.
            candidates.sort(Comparator.comparingDouble(fusion::distanceToSqr));

            if (!candidates.isEmpty()) {
                target = candidates.get(0);
            }
        }

        if (target != null) {
            ai.putUUID(TAG_LAST_TARGET, target.getUUID());

            if (fusion instanceof Mob mob) {
                try {
                    mob.setTarget(target);
                    mob.setLastHurtByMob(target);
                    mob.getNavigation().moveTo(target, 1.45D);
                } catch (Throwable ignored) {
                }
            }
        }

        return target;
    }

    /**
     * First asks the Tensura selection helper for the owner's target. If that fails or yields
     * nothing alive, it scans along the owner's look ray instead.
     */
    private static LivingEntity getOwnerLookTarget(ServerPlayer owner, ServerLevel level) {
        try {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, TARGET_RANGE, false);
            if (target != null && target.isAlive()) {
                return target;
            }
        } catch (Throwable ignored) {
        }

        try {
            Vec3 start = owner.getEyePosition();
            Vec3 look = owner.getLookAngle().normalize();
            Vec3 end = start.add(look.scale(TARGET_RANGE));

            // The box covers the owner's body swept along the whole look vector, then widened by 5
            // blocks on every side. This keeps the entity query roughly bounded to the ray.
            AABB box = owner.getBoundingBox()
                    .expandTowards(look.scale(TARGET_RANGE))
                    .inflate(5.0D);

            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;

            for (LivingEntity entity : level.getEntitiesOfClass(
                    LivingEntity.class,
                    box,
                    LivingEntity::isAlive
            )) {
                if (entity == owner) continue;

                // Distance is measured from the entity's vertical middle, not its feet.
                Vec3 center = entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
                double dist = distancePointToSegment(center, start, end);
                double ownerDist = owner.distanceToSqr(entity);

                // Entities within 5 blocks of the ray qualify, and the one nearest the owner wins.
                // The result is not checked with isValidTarget here; resolveTarget does that.
                if (dist <= 5.0D && ownerDist < bestDist) {
                    bestDist = ownerDist;
                    best = entity;
                }
            }

            return best;
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Projects the point onto the line and clamps the projection to the segment. Example: start
     * (0,0,0), end (10,0,0), point (15,3,0) gives t = 150/100 = 1.5, clamped to 1. The projection
     * is then (10,0,0) and the distance is √34 ≈ 5.83.
     */
    private static double distancePointToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 line = end.subtract(start);
        double lenSq = line.lengthSqr();

        // A segment of near-zero length would divide by about zero, so the distance to the start
        // point is used instead.
        if (lenSq <= 1.0E-5D) {
            return point.distanceTo(start);
        }

        double t = point.subtract(start).dot(line) / lenSq;
        t = Math.max(0.0D, Math.min(1.0D, t));

        Vec3 projection = start.add(line.scale(t));
        return point.distanceTo(projection);
    }

    private static boolean isValidTarget(ServerPlayer owner, LivingEntity fusion, LivingEntity target) {
        if (target == null) return false;
        if (!target.isAlive()) return false;
        if (target == owner) return false;
        if (target == fusion) return false;
        if (NaberiusSkill.isNaberiusSummon(target)) return false;
        if (target.isAlliedTo(owner) || owner.isAlliedTo(target)) return false;
        if (target.distanceTo(fusion) > TARGET_RANGE) return false;

        try {
            // A summoned entity is a valid target only when its summoner is someone other than the
            // owner. If the storage lookup throws, the entity is treated as valid.
            if (TensuraStorages.getExistenceFrom(target).getSummoner() != null) {
                return !owner.getUUID().equals(TensuraStorages.getExistenceFrom(target).getSummoner());
            }
        } catch (Throwable ignored) {
        }

        return true;
    }

    private static void prepareCaster(LivingEntity fusion, LivingEntity target) {
        try {
            fusion.lookAt(
                    EntityAnchorArgument.Anchor.EYES,
                    target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D)
            );

            // lookAt turns the entity's rotation; copying yaw to head and body keeps the visible
            // facing in step with it.
            fusion.setYHeadRot(fusion.getYRot());
            fusion.setYBodyRot(fusion.getYRot());
        } catch (Throwable ignored) {
        }

        if (fusion instanceof Mob mob) {
            try {
                mob.setTarget(target);
                mob.setLastHurtByMob(target);
                mob.getNavigation().moveTo(target, 1.45D);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Damage is the larger of 12 and 1.35 × attack damage. For example, base 10 gives 13.5, while
     * base 5 gives 6.75 and is raised to 12. Errors, including a missing attack attribute, just
     * skip the strike.
     */
    private static void safeMelee(LivingEntity fusion, LivingEntity target) {
        try {
            double base = fusion.getAttributeValue(Attributes.ATTACK_DAMAGE);
            float damage = (float) Math.max(12.0D, base * 1.35D);

            target.hurt(fusion.damageSources().mobAttack(fusion), damage);
            fusion.swing(InteractionHand.MAIN_HAND, true);

            fusion.level().playSound(
                    null,
                    fusion.blockPosition(),
                    SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.HOSTILE,
                    1.0F,
                    0.65F
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Collects the learned skills (excluding NaberiusSkill) and walks them starting at the stored
     * cast index. Each skill is filtered by ban, local cooldown and combat filter, then its modes
     * are tried in turn. The first success sets a 40–64 tick cooldown, clears the skill's fail
     * count, advances the index past it and returns true.
     */
    private static boolean tryCastActiveSkill(LivingEntity fusion, LivingEntity target, CompoundTag ai) {
        Skills skills;

        try {
            skills = SkillAPI.getSkillsFrom(fusion);
        } catch (Throwable ignored) {
            return false;
        }

        if (skills == null) return false;

        List<ManasSkillInstance> learned = new ArrayList<>();

        try {
            for (ManasSkillInstance instance : skills.getLearnedSkills()) {
                if (instance == null || instance.getSkill() == null) continue;
                if (instance.getSkill() instanceof NaberiusSkill) continue;

                learned.add(instance);
            }
        } catch (Throwable ignored) {
            return false;
        }

        if (learned.isEmpty()) return false;

        int cursor = Math.max(0, ai.getInt(TAG_CAST_INDEX));
        int scanned = 0;
        int attempts = 0;

        // The scan stops after one full pass or 64 skills, whichever comes first.
        for (int offset = 0; offset < learned.size() && scanned < MAX_SKILLS_SCANNED_PER_TICK; offset++) {
            int index = (cursor + offset) % learned.size();
            ManasSkillInstance instance = learned.get(index);

            scanned++;

            ManasSkill skill = instance.getSkill();
            ResourceLocation id = getSkillId(instance, skill);

            if (id == null) continue;

            String key = id.toString();

            if (isBanned(ai, key)) continue;
            if (getSkillCd(ai, key) > 0) continue;
            if (!isCombatCandidate(instance, key)) continue;

            int modes = safeModes(skill, instance);
            // A skill reporting zero or negative modes is still tried once, as mode 0. Anything
            // above 12 is capped.
            if (modes <= 0) modes = 1;

            modes = Math.min(modes, MAX_MODES_PER_SKILL);

            // The cast index also seeds the mode order. For example, index 7 with 3 modes tries
            // mode 1 first, then 0 and 2.
            List<Integer> modeOrder = buildModeOrder(modes, ai.getInt(TAG_CAST_INDEX));

            for (int mode : modeOrder) {
                // When the attempt budget runs out, the cursor is set to the next skill so the
                // following run resumes there instead of restarting.
                if (attempts >= MAX_CAST_ATTEMPTS_PER_TICK) {
                    ai.putInt(TAG_CAST_INDEX, (index + 1) % learned.size());
                    return false;
                }

                // The counter rises before the cooldown and energy check, so modes skipped for
                // those reasons still use up the per-tick budget.
                attempts++;

                if (!canAttemptMode(fusion, instance, mode)) continue;

                CastResult result = safeCastAggressive(fusion, target, instance, mode);

                if (result == CastResult.SUCCESS) {
                    setSkillCd(ai, key, SUCCESS_SKILL_CD + fusion.getRandom().nextInt(25));
                    ai.putInt(TAG_CAST_INDEX, (index + 1) % learned.size());
                    resetFails(ai, key);
                    return true;
                }

                // A crash adds a fail. At six fails the skill is banned and also given the long
                // cooldown; below that it gets a 2-second cooldown.
                if (result == CastResult.CRASH) {
                    addFail(ai, key);

                    if (getFails(ai, key) >= HARD_FAIL_LIMIT) {
                        ban(ai, key);
                        setSkillCd(ai, key, FAILED_SKILL_CD);
                    } else {
                        setSkillCd(ai, key, SUCCESS_SKILL_CD);
                    }
                } else {
                    // A plain FAIL gives a short cooldown to the whole skill key. This is read
                    // only from the next run on, so the remaining modes of this skill are still
                    // tried now.
                    setSkillCd(ai, key, SOFT_FAIL_CD);
                }
            }
        }

        // Reached when nothing was cast. For example, 5 skills with cursor 2 and all 5 scanned
        // give (2+5+1) % 5 = 3. The max(1, …) guards the modulo.
        ai.putInt(TAG_CAST_INDEX, (cursor + scanned + 1) % Math.max(1, learned.size()));
        return false;
    }

    /**
     * Returns every index from 0 to modes−1 exactly once, with floorMod(seed, modes) moved to the
     * front. A list of size 12 or less keeps the contains checks cheap.
     */
    private static List<Integer> buildModeOrder(int modes, int seed) {
        List<Integer> out = new ArrayList<>();

        if (modes <= 0) {
            out.add(0);
            return out;
        }

        int first = Math.floorMod(seed, modes);
        out.add(first);

        for (int i = 0; i < modes; i++) {
            if (!out.contains(i)) {
                out.add(i);
            }
        }

        return out;
    }

    /**
     * Checks range and cooldown, then snapshots the target's health, its hurt time and the mode's
     * cooldown. It then tries a press, a 10-tick hold and a 25-tick hold, checking after each one
     * whether anything changed. A crash in any step returns CRASH at once, and no later steps are
     * tried.
     */
    private static CastResult safeCastAggressive(
            LivingEntity fusion,
            LivingEntity target,
            ManasSkillInstance instance,
            int mode
    ) {
        try {
            if (target == null || !target.isAlive()) return CastResult.FAIL;
            if (fusion.distanceTo(target) > TARGET_RANGE) return CastResult.FAIL;

            prepareCaster(fusion, target);

            if (isCooldownBlocked(instance, mode)) return CastResult.FAIL;

            // All three checks compare against this one snapshot taken before the first attempt.
            // An effect from any earlier step still counts when judged after a later step.
            float beforeHealth = target.getHealth();
            int beforeHurtTime = target.hurtTime;
            int beforeCd = getCooldownSafe(instance, mode);

            // Attempt 1: tap.
            CastResult press = tryPress(fusion, target, instance, mode);
            if (press == CastResult.CRASH) return CastResult.CRASH;

            if (looksSuccessful(target, beforeHealth, beforeHurtTime, beforeCd, instance, mode)) {
                return CastResult.SUCCESS;
            }

            // Attempt 2: charge-then-release.
            CastResult shortHold = tryHoldRelease(fusion, target, instance, mode, 10);
            if (shortHold == CastResult.CRASH) return CastResult.CRASH;

            if (looksSuccessful(target, beforeHealth, beforeHurtTime, beforeCd, instance, mode)) {
                return CastResult.SUCCESS;
            }

            // Attempt 3: longer charge-then-release.
            CastResult longHold = tryHoldRelease(fusion, target, instance, mode, 25);
            if (longHold == CastResult.CRASH) return CastResult.CRASH;

            if (looksSuccessful(target, beforeHealth, beforeHurtTime, beforeCd, instance, mode)) {
                return CastResult.SUCCESS;
            }

            return CastResult.FAIL;
        } catch (Throwable ignored) {
            return CastResult.CRASH;
        }
    }

    /**
     * Returns SUCCESS whenever onPressed does not throw. Whether the press actually did anything
     * is decided by looksSuccessful afterwards.
     */
    private static CastResult tryPress(
            LivingEntity fusion,
            LivingEntity target,
            ManasSkillInstance instance,
            int mode
    ) {
        try {
            prepareCaster(fusion, target);

            fusion.swing(InteractionHand.MAIN_HAND, true);
            instance.onPressed(fusion, 0, mode);

            afterCast(fusion, instance);
            return CastResult.SUCCESS;
        } catch (Throwable ignored) {
            return CastResult.CRASH;
        }
    }

    /**
     * Simulates holding in steps of TICK_RATE. For 10 ticks onHeld gets t = 1 and 6; for 25 ticks
     * it gets 1, 6, 11, 16 and 21. onRelease is then called with the full held time.
     */
    private static CastResult tryHoldRelease(
            LivingEntity fusion,
            LivingEntity target,
            ManasSkillInstance instance,
            int mode,
            int heldTicks
    ) {
        try {
            prepareCaster(fusion, target);

            boolean heldOk = false;

            for (int t = 1; t <= heldTicks; t += TICK_RATE) {
                prepareCaster(fusion, target);

                try {
                    if (instance.onHeld(fusion, t, mode)) {
                        heldOk = true;
                    }
                } catch (Throwable crash) {
                    return CastResult.CRASH;
                }
            }

            // One more held call at the full charge time if no earlier call reported success.
            if (!heldOk && heldTicks >= 10) {
                try {
                    instance.onHeld(fusion, heldTicks, mode);
                } catch (Throwable crash) {
                    return CastResult.CRASH;
                }
            }

            prepareCaster(fusion, target);

            fusion.swing(InteractionHand.MAIN_HAND, true);

            try {
                // The release passes the full hold duration and the same key number 0 used by the
                // press.
                instance.onRelease(fusion, heldTicks, 0, mode);
            } catch (Throwable crash) {
                return CastResult.CRASH;
            }

            afterCast(fusion, instance);
            return CastResult.SUCCESS;
        } catch (Throwable ignored) {
            return CastResult.CRASH;
        }
    }

    /**
     * Runs after every attempt that did not crash, even one later judged unsuccessful. A single
     * mode can therefore gain up to three mastery points in one call. Each step is guarded
     * separately so a failure in one does not skip the others.
     */
    private static void afterCast(LivingEntity fusion, ManasSkillInstance instance) {
        try {
            instance.addMasteryPoint(fusion);
        } catch (Throwable ignored) {
        }

        try {
            instance.markDirty();
        } catch (Throwable ignored) {
        }

        try {
            if (fusion.level() instanceof ServerLevel serverLevel) {
                serverLevel.playSound(
                        null,
                        fusion.blockPosition(),
                        SoundEvents.EVOKER_CAST_SPELL,
                        SoundSource.HOSTILE,
                        1.2F,
                        0.75F
                );
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * This is intentionally broad.
     * We do not know if a skill needs "press" or "release", so several signals count as success.
     */
    private static boolean looksSuccessful(
            LivingEntity target,
            float beforeHealth,
            int beforeHurtTime,
            int beforeCd,
            ManasSkillInstance instance,
            int mode
    ) {
        // Any one of the signals is enough: the target lost health, its hurt time went up, the
        // mode's cooldown grew, or the mode is now on cooldown.
        try {
            if (target.getHealth() < beforeHealth) return true;
            if (target.hurtTime > beforeHurtTime) return true;
            if (getCooldownSafe(instance, mode) > beforeCd) return true;
            // Modes already on cooldown were rejected before the snapshot, so being on cooldown
            // now means one of this call's attempts started it.
            if (instance.onCoolDown(mode)) return true;
        } catch (Throwable ignored) {
        }

        // Without any of the signals, the attempt does not count as a success.
        return false;
    }

    /**
     * A mode is allowed unless it is on cooldown or the energy helper reports the caster lacks
     * energy. If the energy check throws, the attempt is allowed.
     */
    private static boolean canAttemptMode(LivingEntity fusion, ManasSkillInstance instance, int mode) {
        if (isCooldownBlocked(instance, mode)) return false;

        try {
            return !EnergyHelper.isOutOfEnergy(fusion, instance, mode);
        } catch (Throwable ignored) {
        }

        return true;
    }

    /**
     * Either a positive cooldown value or the instance's own on-cooldown flag blocks the mode. If
     * both checks throw, the mode is not blocked.
     */
    private static boolean isCooldownBlocked(ManasSkillInstance instance, int mode) {
        try {
            if (instance.getCoolDown(mode) > 0) return true;
        } catch (Throwable ignored) {
        }

        try {
            return instance.onCoolDown(mode);
        } catch (Throwable ignored) {
        }

        return false;
    }

    private static int getCooldownSafe(ManasSkillInstance instance, int mode) {
        try {
            return instance.getCoolDown(mode);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Skips any skill whose full id, namespace or path, contains one of the listed words in any
     * letter case. It also skips temporary skills and those with negative mastery.
     */
    private static boolean isCombatCandidate(ManasSkillInstance instance, String key) {
        String lower = key.toLowerCase();

        if (lower.contains("menu")) return false;
        if (lower.contains("archive")) return false;
        if (lower.contains("creation")) return false;
        if (lower.contains("craft")) return false;
        if (lower.contains("storage")) return false;
        if (lower.contains("recipe")) return false;
        if (lower.contains("config")) return false;

        try {
            if (instance.isTemporarySkill()) return false;
        } catch (Throwable ignored) {
        }

        try {
            return !(instance.getMastery() < 0.0D);
        } catch (Throwable ignored) {
        }

        return true;
    }

    private static int safeModes(ManasSkill skill, ManasSkillInstance instance) {
        try {
            return skill.getModes(instance);
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Tries the instance's id, then the skill registry, then the skill's own registry name. A null
     * result makes the caller skip the skill entirely.
     */
    private static ResourceLocation getSkillId(ManasSkillInstance instance, ManasSkill skill) {
        try {
            ResourceLocation id = instance.getSkillId();
            if (id != null) return id;
        } catch (Throwable ignored) {
        }

        try {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id != null) return id;
        } catch (Throwable ignored) {
        }

        try {
            return skill.getRegistryName();
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * The keys are copied first because entries are removed during the loop. Values of 5 or less
     * are dropped. For example, a soft-fail cooldown of 15 becomes 10, then 5, then is removed, so
     * it blocks the next two runs.
     */
    private static void tickDownCooldowns(CompoundTag ai) {
        CompoundTag cds = ai.getCompound(TAG_SKILL_CDS);
        List<String> keys = new ArrayList<>(cds.getAllKeys());

        for (String key : keys) {
            int cd = cds.getInt(key);

            if (cd <= TICK_RATE) {
                cds.remove(key);
            } else {
                cds.putInt(key, cd - TICK_RATE);
            }
        }

        ai.put(TAG_SKILL_CDS, cds);
    }

    private static int getSkillCd(CompoundTag ai, String key) {
        return ai.getCompound(TAG_SKILL_CDS).getInt(key);
    }

    /**
     * Stored values are at least 1. A value of 5 or less is still cleared by the next run's
     * countdown before it is ever read.
     */
    private static void setSkillCd(CompoundTag ai, String key, int cd) {
        CompoundTag cds = ai.getCompound(TAG_SKILL_CDS);
        cds.putInt(key, Math.max(1, cd));
        ai.put(TAG_SKILL_CDS, cds);
    }

    private static int getFails(CompoundTag ai, String key) {
        return ai.getCompound(TAG_FAILS).getInt(key);
    }

    private static void addFail(CompoundTag ai, String key) {
        CompoundTag fails = ai.getCompound(TAG_FAILS);
        fails.putInt(key, fails.getInt(key) + 1);
        ai.put(TAG_FAILS, fails);
    }

    private static void resetFails(CompoundTag ai, String key) {
        CompoundTag fails = ai.getCompound(TAG_FAILS);
        fails.remove(key);
        ai.put(TAG_FAILS, fails);
    }

    private static boolean isBanned(CompoundTag ai, String key) {
        return ai.getCompound(TAG_BANNED).getBoolean(key);
    }

    private static void ban(CompoundTag ai, String key) {
        CompoundTag banned = ai.getCompound(TAG_BANNED);
        banned.putBoolean(key, true);
        ai.put(TAG_BANNED, banned);
    }

    /**
     * SUCCESS means an effect was observed; FAIL means nothing visible happened; CRASH means the
     * skill threw. Only CRASH counts toward the ban limit.
     */
    private enum CastResult {
        SUCCESS,
        FAIL,
        CRASH
    }
}
