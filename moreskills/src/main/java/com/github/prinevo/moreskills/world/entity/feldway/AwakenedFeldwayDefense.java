/*
 * Keeps a boss entity alive against damage, direct health writes, death and removal until its
 * health has sat at or below a "gate" level since an earlier tick, and only then lets a final
 * death through. Per-entity GuardState, kept in a static map keyed by UUID, tracks a 20-tick
 * damage budget, the tick the gate was armed, an anti-one-shot countdown and a flag that marks
 * this class's own health writes. The external hooks (tick, modifyIncomingDamage, afterDamage,
 * guardSetHealth, shouldStopDeath, shouldBlockRemoval) consult canOpenTrueDeath and call
 * beginFinalDeath when it holds. Otherwise they clamp health losses to per-hit and per-window caps
 * and restore health through triggerLethalSafeguard when it is zero or not finite. Once a second,
 * tick also re-teaches skills, and several paths keep aura, magicule and spiritual health above
 * configured floors.
 */
package com.github.prinevo.moreskills.world.entity.feldway;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class AwakenedFeldwayDefense {

    // ============================================================
    // Static Config
    // ============================================================

    private static EntityConfigs.AwakenedFeldwayConfig cfg() {
        // Reads the live config object on each call, unlike the static constants near the end of
        // the class, which capture their values once when the class initializes.
        return EntityConfigs.ENTITY.awakenedFeldway;
    }

    // ============================================================
    // Guard State
    // ============================================================

    private static final Map<UUID, GuardState> GUARDS = new ConcurrentHashMap<>();

    private AwakenedFeldwayDefense() {
    }

    // ============================================================
    // External Hooks
    // ============================================================

    public static void tick(FeldwayAwakenedEntity boss) {
        // Server-side per-tick hook; the order matters, since the cap window is advanced and final
        // death checked before effects are cleansed and the gate is armed.
        if (boss == null || boss.level().isClientSide()) return;

        GuardState guard = guard(boss);

        // Safe to call from several hooks in one tick: normalizeCapWindow advances the window at
        // most once per tickCount value.
        normalizeCapWindow(boss, guard);

        // Zeroing the hurt counters every tick keeps the entity's invulnerability window from
        // swallowing hits, so every hit reaches the damage hooks and their caps.
        boss.invulnerableTime = 0;
        boss.hurtTime = 0;

        // After final death has begun, all protection below is skipped so the death can complete.
        if (guard.finalDeathStarted) {
            boss.invulnerableTime = 0;
            boss.hurtTime = 0;
            return;
        }

        cleanseEffects(boss);
        // Reset each tick so the gate can only open through the armed-tick rule in
        // canOpenTrueDeath or an already-started final death.
        guard.allowTrueDeath = false;

        // Zero or non-finite health either becomes the real death, when the gate is open, or is
        // reversed by the safeguard.
        if (!isFinite(boss.getHealth()) || boss.getHealth() <= 0.0F) {
            if (canOpenTrueDeath(boss, guard)) {
                beginFinalDeath(boss, guard);
                return;
            }

            triggerLethalSafeguard(boss, guard);
            boss.clearFire();
            return;
        }

        /*
         * Arm the final death gate only after the health has actually reached it.
         * This prevents the same frame that crosses the gate from opening final death.
         */
        if (boss.getHealth() <= trueDeathGateHealth(boss)) {
            // armDeathGate records only the first arming tick, and canOpenTrueDeath requires a
            // later tick, so the gate armed at tick 100 can open at tick 101 at the earliest.
            armDeathGate(boss, guard);
            // Snaps health to exactly the gate, lifting it if it had fallen below;
            // setGuardedHealth marks the write as internal so guardSetHealth passes it through
            // unchanged.
            setGuardedHealth(boss, guard, trueDeathGateHealth(boss));

            boss.deathTime = 0;
            boss.hurtTime = 0;
            boss.invulnerableTime = 0;
        } else if (boss.getHealth() > trueDeathGateHealth(boss) + 2.0F) {
            // Hysteresis: the arm is dropped only when health rises more than 2 above the gate, so
            // small heals near the gate keep it armed.
            guard.deathGateArmed = false;
            guard.deathGateArmedTick = -1;
        }

        enforceExistence(boss);

        // While this countdown is positive, modifyIncomingDamage scales damage to 35%; a new
        // GuardState starts it at 80 ticks.
        if (guard.antiOneShotTicks > 0) {
            guard.antiOneShotTicks--;
        }

        guard.capImmuneTicks = 0;
        guard.hardIFrameTicks = 0;

        // Records current health as the last safe value unless that was already done this tick.
        refreshLastSafeHealth(boss, guard);

        // 1秒1回 (20 tick ごと) の低頻度処理。
        if (boss.tickCount % 20 == 0) {
            giveAndToggleShadeSkills(boss);
            giveResistanceSkills(boss);

            guard.lastSafeHealth = boss.getHealth();
            guard.lastSafeHealthTick = boss.tickCount;
        }

        boss.clearFire();
    }

    /**
     * Answers false for every effect, whatever the arguments.
     */
    public static boolean canBeAffected(FeldwayAwakenedEntity boss, MobEffectInstance instance) {
        return false;
    }

    /**
     * Returns true to cancel: on the client, for a null source, a removed boss, or a non-positive
     * or non-finite amount; once the gate is open nothing is cancelled, and otherwise only damage
     * from the boss itself or its allies is.
     */
    public static boolean shouldCancelDamage(FeldwayAwakenedEntity boss, DamageSource source, float amount) {
        if (boss == null || boss.level().isClientSide()) return true;
        if (source == null) return true;
        if (boss.isRemoved()) return true;
        // The explicit NaN test is needed because amount <= 0 is false for NaN.
        if (amount <= 0.0F || Float.isNaN(amount) || Float.isInfinite(amount)) return true;

        GuardState guard = guard(boss);

        if (canOpenTrueDeath(boss, guard)) {
            return false;
        }

        return isOwnDamage(boss, source);
    }

    /**
     * Returns the damage to apply: the gate check first, then the emergency cap for bypass-like
     * sources, then the anti-one-shot scaling, then the per-hit and per-window caps, and finally a
     * clamp that stops at the gate.
     */
    public static float modifyIncomingDamage(FeldwayAwakenedEntity boss, DamageSource source, float amount) {
        if (boss == null || boss.level().isClientSide()) return 0.0F;
        if (source == null) return 0.0F;

        if (amount <= 0.0F || Float.isNaN(amount) || Float.isInfinite(amount)) {
            return 0.0F;
        }

        GuardState guard = guard(boss);
        normalizeCapWindow(boss, guard);
        refreshLastSafeHealth(boss, guard);

        float before = boss.getHealth();
        float gate = trueDeathGateHealth(boss);

        boss.invulnerableTime = 0;
        boss.hurtTime = 0;

        // Once the gate is open, the returned damage is at least gate + 10, so a boss at or under
        // the gate is pushed below zero; with gate 101 the minimum is 111.
        if (canOpenTrueDeath(boss, guard)) {
            beginFinalDeath(boss, guard);
            return Math.max(amount, gate + 10.0F);
        }

        guard.allowTrueDeath = false;

        if (!isFinite(before) || before <= 0.0F) {
            triggerLethalSafeguard(boss, guard);
            return 0.0F;
        }

        enforceExistence(boss);

        // At or below the gate, damage is refused but the gate is armed, so canOpenTrueDeath can
        // succeed on a later tick.
        if (before <= gate) {
            armDeathGate(boss, guard);
            return 0.0F;
        }

        // Sources whose message id matches isDangerousBypassSource are first limited to the
        // emergency cap.
        if (isDangerousBypassSource(source)) {
            amount = Math.min(amount, emergencyDamageCap(boss));
        }

        if (guard.antiOneShotTicks > 0) {
            amount *= 0.35F;
        }

        // Budget left in the current 20-tick window; once it is spent, every further hit in that
        // window deals 0.
        float remaining = perSecondCap(boss) - guard.capDamageTaken;
        if (remaining <= 0.0F) {
            return 0.0F;
        }

        // With max health 1000, a per-hit cap of 50 and 30 left in the window, a 400 hit is cut to
        // 50 and then to 30.
        float perHit = Math.min(maxDamagePerHit(boss), emergencyDamageCap(boss));
        amount = Math.min(amount, perHit);
        amount = Math.min(amount, remaining);

        // A hit that would cross the gate is shortened to land exactly on it: before 120 with gate
        // 101 turns 50 damage into 19, and the gate is armed.
        if (before - amount <= gate) {
            amount = Math.max(0.0F, before - gate);
            armDeathGate(boss, guard);
        }

        return Math.max(0.0F, amount);
    }

    /**
     * Runs after damage was applied and reconciles the real health loss against the allowed damage
     * and the caps, rolling health back when too much was lost.
     */
    public static void afterDamage(FeldwayAwakenedEntity boss, float beforeHealth, float allowedDamage) {
        if (boss == null || boss.level().isClientSide()) return;

        GuardState guard = guard(boss);
        normalizeCapWindow(boss, guard);

        if (guard.finalDeathStarted) {
            boss.invulnerableTime = 0;
            boss.hurtTime = 0;
            return;
        }

        float after = boss.getHealth();
        float gate = trueDeathGateHealth(boss);
        // The actual loss can differ from allowedDamage because health may have changed by other
        // means between the two hooks.
        float actualLoss = Math.max(0.0F, beforeHealth - after);

        boss.invulnerableTime = 0;
        boss.hurtTime = 0;

        // During a hit, the final death starts here only if health really reached zero.
        if (canOpenTrueDeath(boss, guard) && after <= 0.0F) {
            beginFinalDeath(boss, guard);
            return;
        }

        guard.allowTrueDeath = false;

        if (!isFinite(after) || after <= 0.0F) {
            triggerLethalSafeguard(boss, guard);
            return;
        }

        float maxAllowedLoss = Math.min(Math.max(0.0F, allowedDamage), maxDamagePerHit(boss));
        // The window allowance is widened by this hit's own loss, so a loss already added to
        // capDamageTaken by guardSetHealth during the same hit does not shrink its own allowance.
        maxAllowedLoss = Math.min(maxAllowedLoss, Math.max(0.0F, perSecondCap(boss) - guard.capDamageTaken + actualLoss));

        // Rollback example: before 500, allowed 50 and after 300 give fixed 450; the result is
        // never set below the gate.
        if (actualLoss > maxAllowedLoss) {
            float fixed = Math.max(gate, beforeHealth - maxAllowedLoss);
            setGuardedHealth(boss, guard, fixed);
            after = boss.getHealth();
            actualLoss = Math.max(0.0F, beforeHealth - after);
        }

        if (after <= gate) {
            setGuardedHealth(boss, guard, gate);
            boss.deathTime = 0;
            boss.hurtTime = 0;
            boss.invulnerableTime = 0;

            armDeathGate(boss, guard);

            // The loss counted toward the window is recomputed from the gate, because health was
            // raised to the gate above.
            actualLoss = Math.max(0.0F, beforeHealth - gate);
        }

        guard.capDamageTaken += Math.max(0.0F, actualLoss);

        // Capping the taken amount keeps perSecondCap minus capDamageTaken from going negative.
        if (guard.capDamageTaken > perSecondCap(boss)) {
            guard.capDamageTaken = perSecondCap(boss);
        }

        enforceExistence(boss);
        guard.lastSafeHealth = boss.getHealth();
        guard.lastSafeHealthTick = boss.tickCount;
    }

    /**
     * Filter for every setHealth write once the boss is in the level; the return value is the health
     * actually stored. Writes made while loading, before the boss is added, pass through. Non-finite
     * requests keep current health, with a minimum of 1.
     */
    public static float guardSetHealth(FeldwayAwakenedEntity boss, float value) {
        if (boss == null || boss.level().isClientSide()) return value;

        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return Math.max(1.0F, boss.getHealth());
        }

        if (value < 0.0F) value = 0.0F;

        // Saved health restored while the boss is loaded or moved between dimensions is not damage.
        if (boss.level().getEntity(boss.getId()) != boss) {
            return value;
        }

        GuardState guard = guard(boss);

        // Set only while setGuardedHealth runs, so this class's own writes are not capped again.
        if (guard.internalHealthSet) {
            return value;
        }

        if (guard.finalDeathStarted) {
            return value;
        }

        normalizeCapWindow(boss, guard);

        float before = boss.getHealth();
        float gate = trueDeathGateHealth(boss);

        if (canOpenTrueDeath(boss, guard)) {
            beginFinalDeath(boss, guard);
            return value;
        }

        guard.allowTrueDeath = false;

        // A non-finite current health is replaced with the recovery level instead of the requested
        // value.
        if (!isFinite(before)) {
            return Math.max(oneShotGuardRecoverTo(boss), gate + 1.0F);
        }

        enforceExistence(boss);

        /*
         * Current and requested health both at zero:
         * hold the boss at the final death gate instead.
         */
        if (before <= 0.0F && value <= 0.0F) {
            return Math.max(gate, 1.0F);
        }

        // Increases always pass; leaving the gate range by more than 2 disarms it, matching the
        // hysteresis in tick.
        if (value >= before) {
            if (value > gate + 2.0F) {
                guard.deathGateArmed = false;
                guard.deathGateArmedTick = -1;
            }

            return value;
        }

        // With the window budget spent, health does not drop; a boss already below the gate is
        // lifted to it.
        float remaining = perSecondCap(boss) - guard.capDamageTaken;
        if (remaining <= 0.0F) {
            boss.deathTime = 0;
            boss.hurtTime = 0;
            boss.invulnerableTime = 0;
            return Math.max(before, gate);
        }

        // Example: before 800, request 0, per-hit cap 50, 200 left in the window; the drop is 50,
        // so 750 is stored and 50 is counted.
        float maxDrop = Math.min(maxDamagePerHit(boss), emergencyDamageCap(boss));
        maxDrop = Math.min(maxDrop, remaining);

        float wantedDrop = before - value;
        float actualDrop = Math.min(wantedDrop, maxDrop);

        float fixed = before - actualDrop;

        if (fixed <= gate) {
            fixed = gate;
            armDeathGate(boss, guard);
        }

        if (fixed <= 0.0F) {
            fixed = gate;
            armDeathGate(boss, guard);
        }

        float counted = Math.max(0.0F, before - fixed);
        guard.capDamageTaken += counted;

        if (guard.capDamageTaken > perSecondCap(boss)) {
            guard.capDamageTaken = perSecondCap(boss);
        }

        // Any accepted health decrease starts or extends the 35% damage scaling for at least 80
        // ticks.
        guard.antiOneShotTicks = Math.max(guard.antiOneShotTicks, 80);

        guard.lastSafeHealth = fixed;
        guard.lastSafeHealthTick = boss.tickCount;

        boss.deathTime = 0;
        boss.hurtTime = 0;
        boss.invulnerableTime = 0;

        return fixed;
    }

    /**
     * Returns true to stop the death, restoring health through the safeguard, unless the gate is
     * open, in which case final death begins and the death proceeds.
     */
    public static boolean shouldStopDeath(FeldwayAwakenedEntity boss, DamageSource source) {
        if (boss == null || boss.level().isClientSide()) return false;

        GuardState guard = guard(boss);

        if (canOpenTrueDeath(boss, guard)) {
            beginFinalDeath(boss, guard);
            return false;
        }

        triggerLethalSafeguard(boss, guard);
        return true;
    }

    /**
     * Returns true to block the removal; unloading and dimension changes always pass and keep the
     * guard entry, so state is kept when the entity returns.
     */
    public static boolean shouldBlockRemoval(FeldwayAwakenedEntity boss, Entity.RemovalReason reason) {
        if (boss == null || boss.level().isClientSide()) return false;

        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER
                || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            return false;
        }

        GuardState guard = guard(boss);

        // The guard entry is discarded only when removal goes ahead as part of the final death.
        if (guard.finalDeathStarted) {
            GUARDS.remove(boss.getUUID());
            return false;
        }

        if (canOpenTrueDeath(boss, guard)) {
            beginFinalDeath(boss, guard);
            GUARDS.remove(boss.getUUID());
            return false;
        }

        // Any other removal reason is blocked and health restored as if a lethal hit had landed.
        triggerLethalSafeguard(boss, guard);
        return true;
    }

    /**
     * Answers false for every source, whatever the arguments.
     */
    public static boolean isInvulnerableTo(FeldwayAwakenedEntity boss, DamageSource source) {
        return false;
    }

    // ============================================================
    // Skills
    // ============================================================

    private static void giveAndToggleShadeSkills(FeldwayAwakenedEntity boss) {
        GuardState guard = guard(boss);
        // Stops re-granting once the gate can open, so the final death is not disturbed.
        if (guard.finalDeathStarted || canOpenTrueDeath(boss, guard)) return;

        learnAndToggle(boss, ShadeSkills.NABERIUS.get());
        learnAndToggle(boss, ShadeSkills.ISTAROTH.get());
    }

    /**
     * Teaches the skill, then makes sure its instance is toggled on with non-negative mastery and
     * marks it dirty; the two try blocks are separate, so a failed learn call still lets an
     * already-known skill be toggled.
     */
    private static void learnAndToggle(FeldwayAwakenedEntity boss, ManasSkill skill) {
        if (skill == null) return;

        try {
            SkillHelper.learnSkill(boss, skill);
        } catch (Throwable ignored) {
        }

        try {
            Skills skills = SkillAPI.getSkillsFrom(boss);
            ManasSkillInstance instance = skills.getSkill(skill).orElse(null);

            if (instance == null) return;

            if (instance.getMastery() < 0.0D) {
                instance.setMastery(0.0D);
            }

            if (!instance.isToggled()) {
                instance.setToggled(true);
            }

            instance.markDirty();
            skills.markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Re-teaches the full resistance list every second; each learnSafe call swallows its own
     * failure, so one bad entry does not stop the rest.
     */
    private static void giveResistanceSkills(FeldwayAwakenedEntity boss) {
        GuardState guard = guard(boss);
        if (guard.finalDeathStarted || canOpenTrueDeath(boss, guard)) return;

        learnSafe(boss, ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.COLD_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.CORROSION_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.HEAT_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.MAGIC_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.PAIN_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.PARALYSIS_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.PIERCE_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.POISON_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.WATER_ATTACK_NULLIFICATION.get());
        learnSafe(boss, ResistanceSkills.WIND_ATTACK_NULLIFICATION.get());
    }

    private static void learnSafe(FeldwayAwakenedEntity boss, ManasSkill skill) {
        if (skill == null) return;

        try {
            SkillHelper.learnSkill(boss, skill);
        } catch (Throwable ignored) {
        }
    }

    // ============================================================
    // Existence
    // ============================================================

    private static void enforceExistence(FeldwayAwakenedEntity boss) {
        // Floors aura, magicule and spiritual health; the spiritual floor is the larger of the
        // configured minimum and max health times the configured multiplier, and NaN or infinite
        // values are replaced by the floor.
        GuardState guard = guard(boss);
        if (guard.finalDeathStarted || canOpenTrueDeath(boss, guard)) return;

        try {
            IExistence ex = TensuraStorages.getExistenceFrom(boss);

            double minSpiritual = Math.max(
                    MIN_SPIRITUAL_HEALTH,
                    boss.getMaxHealth() * cfg().minimumSpiritualHealthMaxHealthMultiplier.get().doubleValue()
            );

            ex.setAura(safeAtLeast(ex.getAura(), MIN_AURA));
            ex.setMagicule(safeAtLeast(ex.getMagicule(), MIN_MAGICULE));
            ex.setSpiritualHealth(safeAtLeast(ex.getSpiritualHealth(), minSpiritual));

            ex.markDirty();
        } catch (Throwable ignored) {
        }
    }

    // ============================================================
    // Effects
    // ============================================================

    private static void cleanseEffects(FeldwayAwakenedEntity boss) {
        // Each removal step has its own try, so a failure in one does not skip the others or the
        // fire clearing.
        try {
            boss.removeAllEffects();
        } catch (Throwable ignored) {
        }

        try {
            TensuraStorages.resetEffect(boss);
        } catch (Throwable ignored) {
        }

        boss.clearFire();
    }

    // ============================================================
    // Source Checks
    // ============================================================

    private static boolean isOwnDamage(FeldwayAwakenedEntity boss, DamageSource source) {
        // Counts as own damage when the attacker or direct entity is the boss, or is a living
        // entity allied with it in either direction; any exception counts as not own.
        try {
            EntitySourcePair pair = new EntitySourcePair(source.getEntity(), source.getDirectEntity());

            if (pair.attacker == boss || pair.direct == boss) {
                return true;
            }

            if (pair.attacker instanceof LivingEntity livingAttacker) {
                if (livingAttacker.isAlliedTo(boss) || boss.isAlliedTo(livingAttacker)) {
                    return true;
                }
            }

            if (pair.direct instanceof LivingEntity livingDirect) {
                if (livingDirect.isAlliedTo(boss) || boss.isAlliedTo(livingDirect)) {
                    return true;
                }
            }

            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches by substring on the lowercased message id, so the test is broad; any id containing
     * "true" or "death", for example, matches.
     */
    private static boolean isDangerousBypassSource(DamageSource source) {
        try {
            String id = source.getMsgId();
            if (id == null) return false;

            String s = id.toLowerCase();

            return s.contains("out_of_world")
                    || s.contains("void")
                    || s.contains("true")
                    || s.contains("kill")
                    || s.contains("delete")
                    || s.contains("erase")
                    || s.contains("execute")
                    || s.contains("remove")
                    || s.contains("despawn")
                    || s.contains("bypass")
                    || s.contains("absolute")
                    || s.contains("spiritual")
                    || s.contains("death")
                    || s.contains("severance")
                    || s.contains("disintegration")
                    || s.contains("existence");
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ============================================================
    // Safeguards
    // ============================================================

    private static void triggerLethalSafeguard(FeldwayAwakenedEntity boss, GuardState guard) {
        // If the gate is already open, the lethal event becomes the final death instead of being
        // reversed.
        if (guard.finalDeathStarted || canOpenTrueDeath(boss, guard)) {
            beginFinalDeath(boss, guard);
            return;
        }

        // oneShotGuardRecoverTo is already at least gate + 1; the result is then capped at max
        // health, so with max 1000 and a 0.5 recover percent, health returns to 500.
        float restore = Math.max(oneShotGuardRecoverTo(boss), trueDeathGateHealth(boss) + 1.0F);

        setGuardedHealth(boss, guard, Math.min(boss.getMaxHealth(), restore));

        boss.deathTime = 0;
        boss.hurtTime = 0;
        boss.invulnerableTime = 0;

        guard.capImmuneTicks = 0;
        guard.hardIFrameTicks = 0;
        // A restored boss takes only 35% damage for at least 100 ticks afterwards.
        guard.antiOneShotTicks = Math.max(guard.antiOneShotTicks, 100);
        guard.allowTrueDeath = false;
        // All gate state is cleared, so a restored boss must fall to the gate and stay there again
        // before it can die.
        guard.finalDeathStarted = false;
        guard.deathGateArmed = false;
        guard.deathGateArmedTick = -1;

        guard.lastSafeHealth = boss.getHealth();
        guard.lastSafeHealthTick = boss.tickCount;

        enforceExistence(boss);
        cleanseEffects(boss);
    }

    /**
     * Setting both flags makes canOpenTrueDeath true in every hook from here on, so damage, death
     * and removal pass through; the window budget and damage scaling are cleared.
     */
    private static void beginFinalDeath(FeldwayAwakenedEntity boss, GuardState guard) {
        guard.allowTrueDeath = true;
        guard.finalDeathStarted = true;
        guard.capImmuneTicks = 0;
        guard.hardIFrameTicks = 0;
        guard.antiOneShotTicks = 0;
        guard.capDamageTaken = 0.0F;

        boss.invulnerableTime = 0;
        boss.hurtTime = 0;

        boss.clearFire();

        try {
            boss.removeAllEffects();
        } catch (Throwable ignored) {
        }
    }

    // ============================================================
    // Helpers
    // ============================================================

    private static void refreshLastSafeHealth(FeldwayAwakenedEntity boss, GuardState guard) {
        // 同じ tick での二重処理を防ぐ。
        if (boss.tickCount == guard.lastSafeHealthTick) return;

        // The tick is recorded even when health is not stored, so a zero or non-finite value is
        // never saved as safe.
        guard.lastSafeHealthTick = boss.tickCount;

        float hp = boss.getHealth();
        if (hp > 0.0F && isFinite(hp)) {
            guard.lastSafeHealth = hp;
        }
    }

    /**
     * Counts down once per distinct tick on which it is called; on the 20th such tick it restarts
     * the window and clears the taken damage, so the budget renews every 20 counted ticks.
     */
    private static void normalizeCapWindow(FeldwayAwakenedEntity boss, GuardState guard) {
        if (guard.capWindowLastTick == boss.tickCount) return;

        guard.capWindowLastTick = boss.tickCount;

        if (guard.capWindowTicks > 0) {
            guard.capWindowTicks--;
        }

        if (guard.capWindowTicks <= 0) {
            guard.capWindowTicks = 20;
            guard.capDamageTaken = 0.0F;
        }
    }

    /**
     * Repeat calls keep the first arming tick, so staying at the gate does not push the opening
     * tick further back.
     */
    private static void armDeathGate(FeldwayAwakenedEntity boss, GuardState guard) {
        if (!guard.deathGateArmed) {
            guard.deathGateArmed = true;
            guard.deathGateArmedTick = boss.tickCount;
        }
    }

    /**
     * Opens when final death has started or is allowed, or when health is at or under the gate and
     * was armed on an earlier tick: armed at tick 100, it opens on tick 101.
     */
    private static boolean canOpenTrueDeath(FeldwayAwakenedEntity boss, GuardState guard) {
        if (boss == null || guard == null) return false;
        if (guard.finalDeathStarted) return true;
        if (guard.allowTrueDeath) return true;

        return boss.getHealth() <= trueDeathGateHealth(boss)
                && guard.deathGateArmed
                && guard.deathGateArmedTick >= 0
                && boss.tickCount > guard.deathGateArmedTick;
    }

    /**
     * The finally block clears the flag even if setHealth throws, so later outside writes are
     * still capped; negative targets are stored as 0.
     */
    private static void setGuardedHealth(FeldwayAwakenedEntity boss, GuardState guard, float health) {
        guard.internalHealthSet = true;

        try {
            boss.setHealth(Math.max(0.0F, health));
        } finally {
            guard.internalHealthSet = false;
        }
    }

    private static GuardState guard(FeldwayAwakenedEntity boss) {
        // A new entry starts from the current health and tick.
        return GUARDS.computeIfAbsent(boss.getUUID(), id -> new GuardState(boss.getHealth(), boss.tickCount));
    }

    /**
     * These are read once when the class initializes, after GUARDS in declaration order, so later
     * config changes do not affect them.
     */
    private static final float TRUE_DEATH_HP_PERCENT = cfg().trueDeathHpPercent.get().floatValue();
    private static final float TRUE_DEATH_GATE_BUFFER = cfg().trueDeathGateBuffer.get().floatValue();
    private static final float MAX_DAMAGE_PER_SECOND_PERCENT = cfg().maxDamagePerSecondPercent.get().floatValue();
    private static final float MAX_DAMAGE_PER_HIT_PERCENT = cfg().maxDamagePerHitPercent.get().floatValue();
    private static final float EMERGENCY_DAMAGE_PERCENT = cfg().emergencyDamagePercent.get().floatValue();
    private static final float SAFEGUARD_RECOVER_PERCENT = cfg().safeguardRecoverPercent.get().floatValue();

    private static final double MIN_AURA = cfg().minimumAura.get();
    private static final double MIN_MAGICULE = cfg().minimumMagicule.get();
    private static final double MIN_SPIRITUAL_HEALTH = cfg().minimumSpiritualHealth.get();

    private static float trueDeathThresholdHealth(FeldwayAwakenedEntity boss) {
        // Example: max health 1000 with a 0.1 percent gives a threshold of 100; the threshold
        // never goes under 1.
        return Math.max(1.0F, boss.getMaxHealth() * TRUE_DEATH_HP_PERCENT);
    }

    private static float trueDeathGateHealth(FeldwayAwakenedEntity boss) {
        // With threshold 100 and buffer 1, health is held at 101.
        return trueDeathThresholdHealth(boss) + TRUE_DEATH_GATE_BUFFER;
    }

    private static float oneShotGuardRecoverTo(FeldwayAwakenedEntity boss) {
        return Math.max(trueDeathGateHealth(boss) + 1.0F, boss.getMaxHealth() * SAFEGUARD_RECOVER_PERCENT);
    }

    /**
     * Like the per-hit and emergency caps, this scales with max health and is never under 1.
     */
    private static float perSecondCap(FeldwayAwakenedEntity boss) {
        return Math.max(1.0F, boss.getMaxHealth() * MAX_DAMAGE_PER_SECOND_PERCENT);
    }

    private static float maxDamagePerHit(FeldwayAwakenedEntity boss) {
        return Math.max(1.0F, boss.getMaxHealth() * MAX_DAMAGE_PER_HIT_PERCENT);
    }

    private static float emergencyDamageCap(FeldwayAwakenedEntity boss) {
        return Math.max(1.0F, boss.getMaxHealth() * EMERGENCY_DAMAGE_PERCENT);
    }

    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static double safeAtLeast(double value, double min) {
        // NaN or infinite stored values fall back to the floor instead of propagating.
        if (Double.isNaN(value) || Double.isInfinite(value)) return min;
        return Math.max(value, min);
    }

    // ============================================================
    // State
    // ============================================================

    private static final class GuardState {
        /**
         * Ticks left in the current damage window; capWindowLastTick stops a second countdown
         * within the same tick.
         */
        int capWindowTicks = 20;
        int capWindowLastTick;

        float capDamageTaken = 0.0F;

        int capImmuneTicks = 0;
        int hardIFrameTicks = 0;
        /**
         * Gives a newly tracked boss 80 ticks of 35% damage scaling.
         */
        int antiOneShotTicks = 80;

        boolean allowTrueDeath = false;
        boolean finalDeathStarted = false;
        boolean deathGateArmed = false;
        /**
         * -1 means not armed; canOpenTrueDeath also requires it to be non-negative.
         */
        int deathGateArmedTick = -1;
        boolean internalHealthSet = false;

        float lastSafeHealth;
        int lastSafeHealthTick;

        GuardState(float health, int tick) {
            this.lastSafeHealth = health;
            this.lastSafeHealthTick = tick;
            this.capWindowLastTick = tick;
        }
    }

    /**
     * Holds the source's causing entity and direct entity for the checks in isOwnDamage.
     */
    private record EntitySourcePair(Entity attacker, Entity direct) {
    }
}
