/*
 * Runs the server-side state of two ultimate abilities: a held time stop that freezes projectiles,
 * falling blocks and enemies, released as one damaging burst, and a timed countdown that ends in a
 * collapse. State for each caster lives in static maps keyed by the caster's UUID, and the
 * lingering silence, rejection and verdict states are keyed by the target's UUID and carry their
 * owner. tick advances the tornado once per dimension per server tick, the target-keyed maps once
 * per server tick, and the caster's own timers on every call. Force gathered from frozen
 * projectiles, debt and escapes is summed per caster and spent by clockbreakRelease or
 * collapseLastSecond. clearOwner and cleanupFinalSecondAfterEnd empty the maps, restore gravity
 * and strip the effects.
 */
package com.github.prinevo.moreskills.handler.Istaroth;

import com.github.prinevo.moreskills.ability.skill.shades.IstarothSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Истарот — финальный слой.
 *
 * World of Still Seconds:
 * - удержание навыка останавливает время вокруг;
 * - снаряды зависают намертво;
 * - враги почти не могут двигаться и копят временной долг;
 * - Clockbreak Release взрывает время накопленным давлением.
 *
 * Last Second of Creation:
 * - запускает отсчёт остановки с торнадо в радиусе last second;
 * - pressure копит силу до развязки;
 * - в конце выбирается главная цель (по макс. здоровью и долгу) и получает усиленный удар.
 */
public final class IstarothUltimate {
    /**
     * Values are read through the read helpers at each use, so each calculation sees the current
     * config value rather than a copy taken at class load.
     */
    private static final MoreSkillsConfigs.IstarothConfig CONFIG = MoreSkillsConfigs.GRAND.istaroth;
    /**
     * Caster to remaining grace ticks. worldOfStillSeconds resets it to 14 on every call and
     * tickWorldStopTimer counts it down, so the hold drops out about 15 tick calls after the last
     * use.
     */
    private static final Map<UUID, Integer> WORLD_STOP = new HashMap<>();
    /**
     * Caster to the heldTicks value from the latest worldOfStillSeconds call; clockbreakRelease
     * reads it to scale its held power and projectile launch speed.
     */
    private static final Map<UUID, Integer> WORLD_STOP_HELD = new HashMap<>();
    /**
     * Caster to remaining countdown ticks of Last Second of Creation; the collapse fires when it
     * reaches zero.
     */
    private static final Map<UUID, Integer> LAST_SECOND = new HashMap<>();
    /**
     * Target to silence state. A target holds one entry, and each new application replaces the
     * previous one along with its owner and timer.
     */
    private static final Map<UUID, EventSilenceState> EVENT_SILENCE = new HashMap<>();
    /**
     * Target to future-rejection state, replaced on each application just like the silence map.
     */
    private static final Map<UUID, FutureRejectionState> FUTURE_REJECTION = new HashMap<>();
    /**
     * Target to verdict state. Entries are read and expired here and removed by owner during
     * cleanup.
     */
    private static final Map<UUID, TimelineVerdictState> TIMELINE_VERDICT = new HashMap<>();
    /**
     * Force summed while holding the time stop, with no cap here. clockbreakRelease caps its
     * contribution and removes the entry.
     */
    private static final Map<UUID, Float> FROZEN_WORLD_FORCE = new HashMap<>();
    /**
     * Force summed for the final collapse; addLastSecondForce keeps it at or below 12000.
     */
    private static final Map<UUID, Float> LAST_SECOND_FORCE = new HashMap<>();
    /**
     * Entities whose gravity the countdown phases switched off, kept per caster so cleanup can
     * find them even after they leave the sweep area.
     */
    private static final Map<UUID, Set<UUID>> FLOATED = new HashMap<>();
    /**
     * Dimension to the server tick on which the tornado was last advanced. Several casters in one
     * dimension then advance it only once per server tick.
     */
    private static final Map<ResourceKey<Level>, Integer> TORNADO_TICKED = new HashMap<>();
    /**
     * Starts at -1 so the first call to tick counts as a new server tick.
     */
    private static int lastSharedTick = -1;

    private IstarothUltimate() {
    }

    /**
     * Unboxes a config value on every call; the other read helpers do the same with a float
     * conversion for use in float arithmetic.
     */
    private static double readDouble(ModConfigSpec.DoubleValue value) {
        return value.get();
    }

    private static int readInt(ModConfigSpec.IntValue value) {
        return value.get();
    }

    private static float readFloat(ModConfigSpec.DoubleValue value) {
        return value.get().floatValue();
    }

    private static float readFloat(ModConfigSpec.IntValue value) {
        return value.get().floatValue();
    }

    /**
     * Delegates setup to the tornado helper; no map here needs initialising.
     */
    public static void init() {
        IstarothDoomTornado.init();
    }

    /**
     * True when the entity has an entry in any map or an active tornado. The silence, rejection
     * and verdict maps are keyed by target, so for them this checks whether the entity is itself
     * under one of those states, not whether it owns one.
     */
    public static boolean hasActiveState(LivingEntity entity) {
        UUID id = entity.getUUID();
        return WORLD_STOP.containsKey(id)
                || WORLD_STOP_HELD.containsKey(id)
                || LAST_SECOND.containsKey(id)
                || EVENT_SILENCE.containsKey(id)
                || FUTURE_REJECTION.containsKey(id)
                || TIMELINE_VERDICT.containsKey(id)
                || IstarothDoomTornado.hasTornado(id);
    }

    /**
     * Only the grace-timer map counts. A held value left in WORLD_STOP_HELD alone does not make
     * this true.
     */
    public static boolean isHoldingWorldStop(LivingEntity entity) {
        return WORLD_STOP.containsKey(entity.getUUID());
    }

    /**
     * Counts the tornado as well as the countdown, because the tornado can remain for a while
     * after LAST_SECOND is emptied.
     */
    public static boolean isLastSecondActive(LivingEntity entity) {
        return LAST_SECOND.containsKey(entity.getUUID()) || IstarothDoomTornado.hasTornado(entity.getUUID());
    }

    /**
     * Drops every entry tied to the caster. Target-keyed states are matched on their owner field,
     * so states other casters placed on this entity stay in place.
     */
    public static void clearOwner(LivingEntity entity) {
        UUID id = entity.getUUID();
        WORLD_STOP.remove(id);
        WORLD_STOP_HELD.remove(id);
        LAST_SECOND.remove(id);
        FROZEN_WORLD_FORCE.remove(id);
        LAST_SECOND_FORCE.remove(id);
        EVENT_SILENCE.entrySet().removeIf(entry -> id.equals(entry.getValue().owner));
        FUTURE_REJECTION.entrySet().removeIf(entry -> id.equals(entry.getValue().owner));
        TIMELINE_VERDICT.entrySet().removeIf(entry -> id.equals(entry.getValue().owner));
        IstarothDoomTornado.clear(id);

        // Снимаем остатки поля Last Second of Creation вокруг владельца.
        if (entity.level() instanceof ServerLevel level) {
            // The sweep reaches 120 blocks beyond the countdown radius and also strips the time
            // effects from every living entity in that cube, not only from this caster's targets.
            cleanupFinalSecondAfterEnd(level, id, entity.position(), readInt(CONFIG.lastSecondRadius) + 120.0, true);
        }
    }

    /**
     * Unlike clearOwner, this leaves the countdown, its force, the tornado and any target states
     * untouched.
     */
    public static void clearNonFinalOwner(LivingEntity entity) {
        // Обнуляет только обычный hold, не трогая Last Second.
        UUID id = entity.getUUID();
        WORLD_STOP.remove(id);
        WORLD_STOP_HELD.remove(id);
        // Clearing the stored force means the next release only counts what is frozen after this
        // point.
        FROZEN_WORLD_FORCE.remove(id);
    }

    /**
     * Per-caster entry point, expected once per caster per server tick. The order matters:
     * tornado, then hold timer, then shared target states, then the countdown, so the collapse
     * sees states already advanced this tick.
     */
    public static void tick(IstarothSkill skill, ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level().isClientSide()) return;
        boolean sharedTick = false;
        if (owner.level() instanceof ServerLevel level) {
            int serverTick = level.getServer().getTickCount();
            // put returns the tick recorded before, so the tornado advances only when this
            // dimension has not yet been handled in the current server tick.
            Integer lastLevelTick = TORNADO_TICKED.put(level.dimension(), serverTick);
            if (lastLevelTick == null || lastLevelTick != serverTick) {
                IstarothDoomTornado.tick(level);
            }
            // The target-keyed maps hold entries from every caster, so they advance only on the
            // first call in a server tick. Without this, three casters would age each state three
            // times as fast.
            sharedTick = serverTick != lastSharedTick;
            lastSharedTick = serverTick;
        }
        tickWorldStopTimer(owner);
        if (sharedTick) {
            tickEventSilence(owner.level());
            tickFutureRejection(owner.level());
            tickTimelineVerdict(owner.level());
        }
        tickLastSecond(skill, instance, owner);
    }

    /**
     * Called for each tick the skill is held, with heldTicks counting up from zero. Each call
     * renews the grace timer and reapplies the freeze to everything in the radius.
     */
    public static void worldOfStillSeconds(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        UUID ownerId = entity.getUUID();
        int radius = instance.isMastered(entity) ? readInt(CONFIG.worldStopRadiusMastered) : readInt(CONFIG.worldStopRadius);
        // Renewing to 14 keeps the hold alive between calls. Once calls stop, the timer lapses and
        // the held count is dropped.
        WORLD_STOP.put(ownerId, 14);
        WORLD_STOP_HELD.put(ownerId, heldTicks);

        // Visual and sound cues are throttled, every 6 held ticks for the circle and every 18 for
        // the heavier cues, since this method runs every tick.
        if (heldTicks == 0 || heldTicks % 6 == 0) {
            IstarothFx.clockCircle(entity, radius, 30, MagicCircleVariant.SPACE);
        }
        if (heldTicks == 0 || heldTicks % 18 == 0) {
            IstarothFx.overheadClock(entity, radius * 0.62f, 40);
            IstarothFx.timeStopScreen(entity, radius, 42, 3);
            IstarothFx.sound(entity, SoundEvents.BEACON_AMBIENT, 0.65f, 0.25f);
            IstarothFx.cameraShake(entity, radius + 4.0, 0.035f, 7);
        }

        AABB area = entity.getBoundingBox().inflate(radius);
        int frozenProjectiles = 0;
        // The caster's own projectiles are skipped. Force per projectile is min(140, speed*28 +
        // width*18 + 14). For example, speed 1.5 and width 0.25 give 42 + 4.5 + 14 = 60.5.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area, p -> p.getOwner() != entity)) {
            float force = (float) Math.min(140.0, projectile.getDeltaMovement().length() * 28.0 + projectile.getBbWidth() * 18.0 + 14.0);
            FROZEN_WORLD_FORCE.put(ownerId, FROZEN_WORLD_FORCE.getOrDefault(ownerId, 0.0f) + force);
            IstarothPassives.freezeProjectileHard(projectile, entity, readInt(CONFIG.worldStopProjectileFreezeTicks), true);
            IstarothFx.frozenProjectileAura(projectile);
            frozenProjectiles++;
        }
        // Falling blocks are halted on every call rather than once, because their motion would
        // otherwise build up again between calls.
        for (FallingBlockEntity falling : level.getEntitiesOfClass(FallingBlockEntity.class, area)) {
            falling.setDeltaMovement(Vec3.ZERO);
            falling.hurtMarked = true;
            IstarothFx.grayPulse(falling, 1.0f);
        }

        int frozenTargets = 0;
        // A higher resistance factor gives a lower amplifier: above 0.85 gives 2, above 0.65 gives
        // 3, otherwise 5. It also keeps more speed: factor 0.5 keeps 0.006 + 0.08 = 8.6% of
        // velocity.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> IstarothCommon.validEnemy(entity, e))) {
            double resistance = IstarothCommon.resistanceFactor(target, entity);
            int amplifier = resistance > 0.85 ? 2 : resistance > 0.65 ? 3 : 5;
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.WORLD_OF_STILL_SECONDS), 60, amplifier, false, false, true));
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER), 70, 2, false, false, true));
            target.setDeltaMovement(target.getDeltaMovement().scale(0.006 + resistance * 0.16));
            target.hurtMarked = true;
            // Reapplying every call replaces the stored states, so the silence and rejection
            // anchors follow the target's current spot instead of an old one.
            applyEventSilence(entity, target, 55, amplifier);
            // Rejection power is one below the amplifier but at least 2, so amplifiers 2 and 3
            // both give power 2, and 5 gives 4.
            applyFutureRejection(entity, target, 55, Math.max(2, amplifier - 1));

            // Every 16 held ticks, starting at tick 0, adds debt: 24, or 38 when mastered. The
            // same amount goes into the frozen force, so long holds build both the per-target and
            // the shared damage.
            if (heldTicks % 16 == 0) {
                float debt = instance.isMastered(entity) ? 38.0f : 24.0f;
                IstarothCommon.addTemporalDebt(target, debt, ownerId);
                FROZEN_WORLD_FORCE.put(ownerId, FROZEN_WORLD_FORCE.getOrDefault(ownerId, 0.0f) + debt);
                decayBeneficialEffectsHard(target, 60);
                IstarothFx.clockDust(target, 1.8f, 24);
            }
            if (heldTicks % 12 == 0) {
                IstarothFx.verdictClock(target, Math.max(2.3f, target.getBbWidth() * 3.4f), 28);
            }
            frozenTargets++;
        }
        // The report skips tick 0 and then appears every 40 held ticks, counting only what was
        // frozen on this call.
        if (heldTicks % 40 == 0 && heldTicks > 0) {
            entity.sendSystemMessage(Component.literal("World of Still Seconds | Frozen targets: " + frozenTargets + " | Frozen projectiles: " + frozenProjectiles)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Spends the hold. The held count and force are read before their entries are removed, and the
     * method stops with a message when neither a grace entry nor a positive held count existed.
     */
    public static void clockbreakRelease(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        UUID ownerId = entity.getUUID();
        int held = WORLD_STOP_HELD.getOrDefault(ownerId, 0);
        boolean wasHolding = WORLD_STOP.containsKey(ownerId) || held > 0;
        WORLD_STOP.remove(ownerId);
        WORLD_STOP_HELD.remove(ownerId);
        if (!wasHolding) {
            entity.sendSystemMessage(Component.literal("No stopped world exists to release. Hold the skill first.").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // The release reaches 4 blocks beyond the freeze radius, so targets near the edge of the
        // freeze are still caught.
        int radius = instance.isMastered(entity) ? readInt(CONFIG.worldStopRadiusMastered) + 4 : readInt(CONFIG.worldStopRadius) + 4;
        float frozenForce = FROZEN_WORLD_FORCE.getOrDefault(ownerId, 0.0f);
        FROZEN_WORLD_FORCE.remove(ownerId);

        DamageSource source = IstarothCommon.damageSource(entity);
        AABB area = entity.getBoundingBox().inflate(radius);
        int hit = 0;
        int projectileCount = 0;

        // Only projectiles carrying the frozen flag are relaunched. Speed is 2.4 + min(3.2,
        // held*0.016), so a 100-tick hold gives 4.0 and anything from 200 ticks up reaches the 5.6
        // ceiling.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area, p -> p.getPersistentData().getBoolean("IstarothFrozenProjectile"))) {
            projectileCount++;
            Vec3 away = projectile.position().subtract(entity.position());
            // A projectile sitting at the caster's position would normalise a zero vector, so it
            // uses the look direction instead.
            if (away.lengthSqr() < 0.01) away = entity.getLookAngle();
            projectile.setNoGravity(false);
            projectile.setDeltaMovement(away.normalize().scale(2.4 + Math.min(3.2, held * 0.016)));
            projectile.hurtMarked = true;
            projectile.getPersistentData().remove("IstarothFrozenProjectile");
            IstarothFx.clockShatter(projectile, 1.6f);
        }

        // Damage adds up the base damage, the debt given by consumeDebt, held power min(cap,
        // held*multiplier), projectile power min(cap, force*multiplier) and a share of max health.
        // Player targets then get the extra player multiplier.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> IstarothCommon.validEnemy(entity, e))) {
            float debt = IstarothCommon.consumeDebt(target, ownerId);
            float heldPower = Math.min(readFloat(CONFIG.clockbreakHeldPowerCap), held * (instance.isMastered(entity) ? readFloat(CONFIG.clockbreakHeldPowerMultiplierMastered) : readFloat(CONFIG.clockbreakHeldPowerMultiplier)));
            float projectilePower = Math.min(readFloat(CONFIG.clockbreakProjectilePowerCap), frozenForce * readFloat(CONFIG.clockbreakProjectilePowerMultiplier));
            float maxDamage = target instanceof Player ? target.getMaxHealth() * readFloat(CONFIG.clockbreakPlayerMaxHealthDamage) : target.getMaxHealth() * readFloat(CONFIG.clockbreakMobMaxHealthDamage);
            float damage = (instance.isMastered(entity) ? readFloat(CONFIG.clockbreakBaseDamageMastered) : readFloat(CONFIG.clockbreakBaseDamage)) + debt + heldPower + projectilePower + maxDamage;
            if (target instanceof Player) damage *= readFloat(CONFIG.clockbreakPlayerDamageMultiplier);
            // Resetting the hurt cooldown lets this hit land even if the target was damaged in the
            // last few ticks.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER), 160, 3, false, false, true));
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.EVENT_SILENCE), 120, 3, false, false, true));
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.FUTURE_REJECTION), 120, 3, false, false, true));
            // Silence and rejection are stored at power 4 for 100 ticks, replacing the weaker
            // states that the hold kept renewing.
            applyEventSilence(entity, target, 100, 4);
            applyFutureRejection(entity, target, 100, 4);
            decayBeneficialEffectsHard(target, 120);
            IstarothFx.causalityPillar(target, Math.max(2.8f, target.getBbWidth() * 3.7f), 18);
            IstarothFx.clockShatter(target, 4.6f);
            hit++;
        }

        // Отдача владельца вдоль взгляда, растущая с числом поражённых целей и снарядов.
        Vec3 acceleration = entity.getLookAngle().normalize().scale(Math.min(4.8, 1.0 + hit * 0.22 + projectileCount * 0.13));
        // The recoil is capped at 4.8. For example, 5 targets and 4 projectiles give 1 + 1.1 +
        // 0.52 = 2.62 added to the caster's velocity.
        entity.setDeltaMovement(entity.getDeltaMovement().add(acceleration));
        entity.hurtMarked = true;
        IstarothFx.finalCollapseScreen(entity, radius);
        IstarothFx.finalRuptureExplosion(entity, radius * 0.72f);
        IstarothFx.clockShatter(entity, radius);
        IstarothFx.cameraShake(entity, radius + 14.0, 0.14f, 28);
        entity.sendSystemMessage(Component.literal("Clockbreak Release shattered " + hit + " timelines.").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Starts the countdown. A running countdown or a tornado that still exists blocks a second
     * start, so each caster has at most one collapse pending.
     */
    public static void lastSecondOfCreation(IstarothSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        UUID ownerId = entity.getUUID();
        if (LAST_SECOND.containsKey(ownerId) || IstarothDoomTornado.hasTornado(ownerId)) {
            entity.sendSystemMessage(Component.literal("The final second is already being counted.").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        int ticks = readInt(CONFIG.lastSecondTicks);
        int radius = readInt(CONFIG.lastSecondRadius);
        // Force starts at zero, so a collapse only counts what is gathered from this start onward.
        LAST_SECOND.put(ownerId, ticks);
        LAST_SECOND_FORCE.put(ownerId, 0.0f);
        entity.sendSystemMessage(Component.literal("Istaroth declares the final second.").withStyle(ChatFormatting.GRAY));
        entity.sendSystemMessage(Component.literal("The future will collapse in thirty seconds.").withStyle(ChatFormatting.DARK_GRAY));

        // The tornado is centred on the middle of the caster's block column at the caster's
        // height.
        Vec3 tornadoCenter = new Vec3(Mth.floor(entity.getX()) + 0.5, entity.getY(), Mth.floor(entity.getZ()) + 0.5);
        IstarothDoomTornado.start(level, ownerId, tornadoCenter, ticks, radius);
        IstarothFx.timeStopScreen(entity, radius, ticks, 6);
        IstarothFx.finalClock(entity, radius, ticks);
        IstarothFx.finalChargeScreen(entity, radius);
        IstarothFx.grayPulse(entity, radius);
        IstarothFx.cameraShake(entity, radius + 16.0, 0.10f, 34);
        IstarothFx.sound(entity, SoundEvents.WARDEN_SONIC_CHARGE, 2.3f, 0.13f);

        AABB area = entity.getBoundingBox().inflate(radius);
        // The opening sweep freezes foreign projectiles for the whole countdown and adds force of
        // speed*42 + 24 each; each falling block adds 26.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area, p -> p.getOwner() != entity)) {
            addLastSecondForce(ownerId, projectile.getDeltaMovement().length() * 42.0 + 24.0);
            IstarothPassives.freezeProjectileHard(projectile, entity, ticks, true);
            IstarothFx.frozenProjectileAura(projectile);
        }
        for (FallingBlockEntity falling : level.getEntitiesOfClass(FallingBlockEntity.class, area)) {
            falling.setDeltaMovement(Vec3.ZERO);
            falling.hurtMarked = true;
            addLastSecondForce(ownerId, 26.0);
            IstarothFx.grayPulse(falling, 1.5f);
        }
        // Each enemy in range gets 190 debt and adds 130 force, and its beneficial effects are cut
        // by 320 ticks, so the collapse starts with a large stock of both.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> IstarothCommon.validEnemy(entity, e))) {
            applyEventSilence(entity, target, ticks, 5);
            applyFutureRejection(entity, target, ticks, 5);
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.EVENT_SILENCE), ticks, 5, false, false, true));
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.FUTURE_REJECTION), ticks, 5, false, false, true));
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.WORLD_OF_STILL_SECONDS), 220, 4, false, false, true));
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER), 220, 4, false, false, true));
            decayBeneficialEffectsHard(target, 320);
            IstarothCommon.addTemporalDebt(target, 190.0f, ownerId);
            addLastSecondForce(ownerId, 130.0);
            IstarothFx.verdictClock(target, Math.max(3.2f, target.getBbWidth() * 5.5f), 150);
            IstarothFx.judgementStreak(target, 16.0f, 14);
        }
    }

    /**
     * Only has an effect while the countdown entry exists, not during tornado-only time. A
     * 40-damage hit adds 46 debt and 34 force.
     */
    public static void onIstarothHitTarget(LivingEntity owner, LivingEntity target, float damage) {
        if (!LAST_SECOND.containsKey(owner.getUUID())) return;
        IstarothCommon.addTemporalDebt(target, damage * 1.15f, owner.getUUID());
        addLastSecondForce(owner.getUUID(), damage * 0.85f);
        applyEventSilence(owner, target, 65, 3);
        applyFutureRejection(owner, target, 65, 4);
        IstarothFx.clockDust(target, 1.9f, 18);
    }

    /**
     * Stores the target's position and health at this moment; tickEventSilence measures escapes
     * and healing against them. Velocity is cut to 2.5% at once.
     */
    public static void applyEventSilence(LivingEntity owner, LivingEntity target, int ticks, int power) {
        EVENT_SILENCE.put(target.getUUID(), new EventSilenceState(owner.getUUID(), ticks, power, target.position(), target.getHealth()));
        target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.EVENT_SILENCE), ticks, power, false, false, true));
        target.setDeltaMovement(target.getDeltaMovement().scale(0.025));
        target.hurtMarked = true;
        // Stutter is added only from power 2, with its duration capped at 120 ticks and its
        // amplifier at 5.
        if (power >= 2) {
            target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER), Math.min(ticks, 120), Math.min(5, power), false, false, true));
        }
    }

    /**
     * Predicts where the target is heading. Above 0.1 blocks per tick it projects along the
     * velocity by 7.5 + 3*power, otherwise along the look direction by 3.8 + 1.25*power. At power
     * 4 that is 19.5 or 8.8 blocks.
     */
    public static void applyFutureRejection(LivingEntity owner, LivingEntity target, int ticks, int power) {
        Vec3 velocity = target.getDeltaMovement();
        Vec3 lookFuture = target.getLookAngle().normalize().scale(3.8 + power * 1.25);
        Vec3 moveFuture = velocity.lengthSqr() > 0.01 ? velocity.normalize().scale(7.5 + power * 3.0) : lookFuture;
        Vec3 future = target.position().add(moveFuture);
        FUTURE_REJECTION.put(target.getUUID(), new FutureRejectionState(owner.getUUID(), ticks, power, target.position(), future, target.getHealth()));
        target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.FUTURE_REJECTION), ticks, power, false, false, true));
        IstarothFx.rejectedFutureAfterimage(target, future);
    }

    /**
     * Zero and negative amounts are ignored. The sum is capped at 12000, so further gains after
     * the cap are lost.
     */
    private static void addLastSecondForce(UUID owner, double amount) {
        if (amount <= 0.0) return;
        LAST_SECOND_FORCE.put(owner, Math.min(12_000.0f, LAST_SECOND_FORCE.getOrDefault(owner, 0.0f) + (float) amount));
    }

    /**
     * A timer of 14 reaches 0 after 14 calls, and the 15th call removes both hold entries.
     */
    private static void tickWorldStopTimer(LivingEntity owner) {
        UUID id = owner.getUUID();
        Integer ticks = WORLD_STOP.get(id);
        if (ticks == null) return;
        if (ticks <= 0) {
            WORLD_STOP.remove(id);
            WORLD_STOP_HELD.remove(id);
        } else {
            WORLD_STOP.put(id, ticks - 1);
        }
    }

    /**
     * Runs the countdown in three phases by remaining ticks: pressure above 160, reverse gravity
     * from 160 down to 41, and zero second from 40 to 1. At 0 it collapses, and the finally block
     * removes the countdown even if the collapse throws.
     */
    private static void tickLastSecond(IstarothSkill skill, ManasSkillInstance instance, LivingEntity owner) {
        UUID id = owner.getUUID();
        Integer ticks = LAST_SECOND.get(id);
        if (ticks == null) return;
        // A countdown whose caster is not on a server level is dropped without a collapse.
        if (!(owner.level() instanceof ServerLevel level)) {
            LAST_SECOND.remove(id);
            LAST_SECOND_FORCE.remove(id);
            return;
        }
        if (ticks <= 0) {
            try {
                collapseLastSecond(skill, instance, owner);
            } finally {
                LAST_SECOND.remove(id);
                // Остальные карты очищает cleanupFinalSecondAfterEnd внутри collapseLastSecond.
            }
            return;
        }

        int radius = readInt(CONFIG.lastSecondRadius);
        // Shake grows with progress and gains extra steps at 120, 80, 40 and 20 ticks left. With a
        // 600-tick countdown at 20 ticks left: 0.045 + 0.967*0.115 + 0.045 + 0.05 + 0.075 + 0.095,
        // about 0.42.
        if (ticks % 5 == 0) {
            int elapsed = readInt(CONFIG.lastSecondTicks) - ticks;
            float progress = Mth.clamp(elapsed / (float) readInt(CONFIG.lastSecondTicks), 0.0f, 1.0f);
            float shake = 0.045f + progress * 0.115f;
            if (ticks <= 120) shake += 0.045f;
            if (ticks <= 80) shake += 0.050f;
            if (ticks <= 40) shake += 0.075f;
            if (ticks <= 20) shake += 0.095f;
            IstarothFx.cameraShake(owner, radius + 38.0, shake, 9);
        }
        if (ticks % 20 == 0) {
            // On these whole-second ticks, seconds is ticks/20. In the last five seconds the shake
            // goes from 0.13 at 5 to about 0.26 at 1 and the chime's pitch drops.
            int seconds = Math.max(0, Mth.ceil(ticks / 20.0f));
            IstarothFx.timeStopScreen(owner, radius, ticks + 1, ticks <= 40 ? 7 : 6);
            if (seconds <= 5) {
                IstarothFx.cameraShake(owner, radius + 28.0, 0.13f + (5 - seconds) * 0.033f, 18);
                IstarothFx.sound(owner, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.65f, 0.10f + seconds * 0.025f);
            } else {
                IstarothFx.sound(owner, SoundEvents.BEACON_AMBIENT, 0.62f, 0.20f);
            }
        }
        if (ticks % 50 == 0) {
            IstarothFx.overheadClock(owner, radius * 0.72f, 85);
            IstarothFx.clockCircle(owner, radius * 0.62f, 80, MagicCircleVariant.SPACE);
        }
        if (ticks <= 120 && ticks % 10 == 0) {
            IstarothFx.finalChargeScreen(owner, radius + 18.0f);
        }
        if (ticks <= 60 && ticks % 6 == 0) {
            IstarothFx.finalCollapseScreen(owner, radius + 8.0f);
        }

        // The phase is picked by the remaining ticks after the cues above, so each tick runs
        // exactly one field.
        if (ticks <= 40) {
            tickZeroSecondSequence(level, owner, ticks, radius);
        } else if (ticks <= 160) {
            tickReverseGravityField(level, owner, ticks, radius);
        } else {
            tickFinalPressureField(level, owner, ticks, radius);
        }
        // Decrementing after the work means the phases see every value from the start down to 1
        // and the collapse sees 0.
        LAST_SECOND.put(id, ticks - 1);
    }

    /**
     * Runs only while more than 160 ticks remain. Foreign projectiles are refrozen for 100 ticks
     * on every tick, adding speed*22 + 12 force each time.
     */
    private static void tickFinalPressureField(ServerLevel level, LivingEntity owner, int ticks, int radius) {
        UUID id = owner.getUUID();
        AABB area = owner.getBoundingBox().inflate(radius);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area, p -> p.getOwner() != owner)) {
            addLastSecondForce(id, projectile.getDeltaMovement().length() * 22.0 + 12.0);
            IstarothPassives.freezeProjectileHard(projectile, owner, 100, true);
            if (ticks % 10 == 0) IstarothFx.frozenProjectileAura(projectile);
        }
        for (FallingBlockEntity falling : level.getEntitiesOfClass(FallingBlockEntity.class, area)) {
            falling.setDeltaMovement(Vec3.ZERO);
            falling.hurtMarked = true;
            // Falling blocks are held every tick but add 16 force only every 20 ticks.
            if (ticks % 20 == 0) addLastSecondForce(id, 16.0);
        }
        // Enemies keep 0.3% plus 12% of the resistance factor of their speed each tick. Every 20
        // ticks they get 52 debt, which is also added to the force.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> IstarothCommon.validEnemy(owner, e))) {
            double resistance = IstarothCommon.resistanceFactor(target, owner);
            target.setDeltaMovement(target.getDeltaMovement().scale(0.003 + resistance * 0.12));
            target.hurtMarked = true;
            if (ticks % 20 == 0) {
                float debt = ticks <= 100 ? 92.0f : 52.0f;
                IstarothCommon.addTemporalDebt(target, debt, owner.getUUID());
                addLastSecondForce(id, debt);
                applyEventSilence(owner, target, 95, ticks <= 100 ? 6 : 5);
                applyFutureRejection(owner, target, 95, ticks <= 100 ? 6 : 5);
                decayBeneficialEffectsHard(target, ticks <= 100 ? 240 : 125);
            }
            if (ticks % 12 == 0) IstarothFx.clockDust(target, 2.6f, 32);
            if (ticks % 35 == 0) IstarothFx.judgementStreak(target, 17.5f, ticks <= 100 ? 20 : 12);
            if (ticks <= 120 && ticks % 10 == 0) IstarothFx.causalityPillar(target, Math.max(3.3f, target.getBbWidth() * 4.6f), 18);
            if (ticks <= 40 && ticks % 8 == 0) IstarothFx.finalRuptureExplosion(target, Math.max(4.0f, target.getBbWidth() * 5.0f));
        }
    }

    /**
     * Lifts and spins every living entity except the caster and creative players, items and
     * projectiles included, enemy or not. Progress rises from 0 at 160 ticks left to about 0.74
     * when the phase hands over at 40.
     */
    private static void tickReverseGravityField(ServerLevel level, LivingEntity owner, int ticks, int radius) {
        UUID ownerId = owner.getUUID();
        Vec3 center = owner.position();
        double progress = Mth.clamp((160.0 - ticks) / 160.0, 0.0, 1.0);
        // The box reaches 28 blocks further sideways and 90 further vertically than the countdown
        // radius, so lifted entities stay inside it as they rise.
        AABB area = owner.getBoundingBox().inflate(radius + 28.0, radius + 90.0, radius + 28.0);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e -> e.isAlive() && e != owner)) {
            if (entity instanceof Player player && player.isCreative()) continue;
            Vec3 offset = entity.position().subtract(center);
            // The floor of 1 keeps the pull from growing without bound for entities right at the
            // centre.
            double horizontalDistance = Math.max(1.0, offset.horizontalDistance());
            Vec3 inward = new Vec3(center.x - entity.getX(), 0.0, center.z - entity.getZ());
            // The tangent is the inward vector turned 90 degrees in the horizontal plane, which
            // gives the swirl. It is built before the inward fallback, so an entity exactly at the
            // centre gets a zero tangent and falls back to +X.
            Vec3 tangent = new Vec3(-inward.z, 0.0, inward.x);
            if (inward.lengthSqr() < 0.01) inward = owner.getLookAngle();
            if (tangent.lengthSqr() < 0.01) tangent = new Vec3(1.0, 0.0, 0.0);
            // Gravity is switched off and the entity recorded in FLOATED, so cleanup can switch it
            // back on wherever the entity ends up.
            entity.setNoGravity(true);
            FLOATED.computeIfAbsent(ownerId, k -> new HashSet<>()).add(entity.getUUID());
            // Pull is (radius + 20) / distance, clamped to 4. With radius 40, an entity 30 blocks
            // out gets 2 and one 15 blocks out gets 4.
            double pull = Mth.clamp((radius + 20.0) / horizontalDistance, 0.0, 4.0);
            Vec3 motion = inward.normalize().scale(0.025 + progress * 0.100 + pull * 0.018)
                    .add(tangent.normalize().scale(0.050 + progress * 0.160))
                    .add(0.0, 0.050 + progress * 0.200, 0.0);
            // Keeping 78% of old velocity and adding the new push lets motion build toward a
            // steady spiral. At progress 0.5 the lift alone is 0.15 per tick.
            entity.setDeltaMovement(entity.getDeltaMovement().scale(0.78).add(motion));
            entity.hurtMarked = true;
            // Projectiles caught here are flagged as frozen so the collapse and cleanup recognise
            // them, and each adds speed*18 + 18 force per tick.
            if (entity instanceof Projectile projectile) {
                projectile.getPersistentData().putBoolean("IstarothFrozenProjectile", true);
                addLastSecondForce(ownerId, projectile.getDeltaMovement().length() * 18.0 + 18.0);
            }
            // Every 10 ticks each enemy gets 38 + 80*progress debt and adds 50 + 110*progress
            // force. At progress 0.5 that is 78 debt and 105 force.
            if (entity instanceof LivingEntity living && IstarothCommon.validEnemy(owner, living) && ticks % 10 == 0) {
                IstarothCommon.addTemporalDebt(living, 38.0f + (float) (progress * 80.0), ownerId);
                addLastSecondForce(ownerId, 50.0 + progress * 110.0);
                living.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.WORLD_OF_STILL_SECONDS), 45, 5, false, false, true));
                living.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER), 65, 5, false, false, true));
                IstarothFx.clockDust(living, 2.4f, 26);
            }
        }
        // 160 is the first tick this phase runs, so that cue marks its start.
        if (ticks == 160 || ticks == 120 || ticks == 80) {
            IstarothFx.finalChargeScreen(owner, radius + 24.0f);
            IstarothFx.sound(owner, SoundEvents.BEACON_DEACTIVATE, 2.0f, 0.08f);
        }
    }

    /**
     * Covers an even larger box, 44 blocks sideways and 130 vertically beyond the radius, and
     * holds every entity in it except the caster and creative players still in the air.
     */
    private static void tickZeroSecondSequence(ServerLevel level, LivingEntity owner, int ticks, int radius) {
        UUID ownerId = owner.getUUID();
        AABB area = owner.getBoundingBox().inflate(radius + 44.0, radius + 130.0, radius + 44.0);
        if (ticks == 40) {
            owner.sendSystemMessage(Component.literal("Zero second begins.").withStyle(ChatFormatting.DARK_GRAY));
            IstarothFx.finalCollapseScreen(owner, radius + 18.0f);
            IstarothFx.cameraShake(owner, radius + 44.0, 0.24f, 36);
            IstarothFx.sound(owner, SoundEvents.BEACON_DEACTIVATE, 3.4f, 0.04f);
        }
        if (ticks == 20) {
            IstarothFx.finalCollapseScreen(owner, radius + 32.0f);
            IstarothFx.finalRuptureExplosion(owner, radius * 0.95f);
            IstarothFx.cameraShake(owner, radius + 60.0, 0.34f, 42);
            IstarothFx.sound(owner, SoundEvents.WARDEN_SONIC_CHARGE, 3.8f, 0.06f);
        }
        if (ticks <= 10 && ticks % 2 == 0) {
            IstarothFx.finalCollapseScreen(owner, radius + 42.0f);
            IstarothFx.sound(owner, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.6f, 0.05f);
        }
        for (Entity entity : level.getEntitiesOfClass(Entity.class, area, e -> e.isAlive() && e != owner)) {
            if (entity instanceof Player player && player.isCreative()) continue;
            entity.setNoGravity(true);
            FLOATED.computeIfAbsent(ownerId, k -> new HashSet<>()).add(entity.getUUID());
            // Velocity is cut to 18% each tick and set to zero from 12 ticks left, freezing
            // everything just before the collapse.
            entity.setDeltaMovement(entity.getDeltaMovement().scale(ticks <= 12 ? 0.0 : 0.18));
            entity.hurtMarked = true;
            if (entity instanceof Projectile projectile) {
                projectile.getPersistentData().putBoolean("IstarothFrozenProjectile", true);
                addLastSecondForce(ownerId, 42.0);
            }
            if (entity instanceof FallingBlockEntity) addLastSecondForce(ownerId, 35.0);
            if (entity instanceof LivingEntity living && IstarothCommon.validEnemy(owner, living)) {
                living.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN), 45, 7, false, false, true));
                living.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.WORLD_OF_STILL_SECONDS), 45, 7, false, false, true));
                living.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER), 55, 7, false, false, true));
                // Every 5 ticks an enemy gets 95 debt, or 180 in the last 20 ticks, and the same
                // amount is added to force.
                if (ticks % 5 == 0) {
                    float debt = ticks <= 20 ? 180.0f : 95.0f;
                    IstarothCommon.addTemporalDebt(living, debt, ownerId);
                    addLastSecondForce(ownerId, debt);
                    decayBeneficialEffectsHard(living, 500);
                    IstarothFx.causalityPillar(living, Math.max(4.0f, living.getBbWidth() * 5.8f), 18);
                }
            }
        }
        // The caster's own screen effect is short and renewed each tick. The collapse cleanup
        // removes it because screen effects are removed there.
        owner.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN), 45, 7, false, false, true));
    }

    /**
     * Reads the gathered force first, then detonates the tornado and picks the primary target. The
     * finally block runs cleanup over radius + 140 even if part of the collapse throws.
     */
    private static void collapseLastSecond(IstarothSkill skill, ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        UUID ownerId = owner.getUUID();
        Vec3 center = owner.position();
        int radius = readInt(CONFIG.lastSecondCollapseRadius);
        DamageSource source = IstarothCommon.damageSource(owner);
        float accumulatedForce = LAST_SECOND_FORCE.getOrDefault(ownerId, 0.0f);
        try {
            IstarothDoomTornado.detonate(level, ownerId);

            // The primary is the enemy within the collapse radius with the largest max health plus
            // debt, taken before any debt is consumed. For example, 100 max health with 300 debt
            // (400) beats 300 with 50 (350).
            Optional<LivingEntity> selected = IstarothCommon.nearbyLiving(owner, radius).stream()
                    .filter(e -> IstarothCommon.validEnemy(owner, e))
                    .max(Comparator.comparingDouble(e -> e.getMaxHealth() + IstarothCommon.getDebt(e)));
            int judged = 0;
            int erased = 0;

            AABB area = owner.getBoundingBox().inflate(radius + 30.0, radius + 90.0, radius + 30.0);
            // Foreign projectiles are thrown outward at 7.5 with 1.6 lift, and falling blocks
            // outward at 5.8 and down at 2.6. Gravity is switched back on for both.
            for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area, p -> p.getOwner() != owner)) {
                Vec3 away = projectile.position().subtract(center);
                if (away.lengthSqr() < 0.01) away = owner.getLookAngle();
                projectile.setNoGravity(false);
                projectile.setDeltaMovement(away.normalize().scale(7.5).add(0.0, 1.6, 0.0));
                projectile.hurtMarked = true;
                projectile.getPersistentData().remove("IstarothFrozenProjectile");
                IstarothFx.clockShatter(projectile, 2.4f);
            }
            for (FallingBlockEntity falling : level.getEntitiesOfClass(FallingBlockEntity.class, area)) {
                Vec3 away = falling.position().subtract(center);
                if (away.lengthSqr() < 0.01) away = owner.getLookAngle();
                falling.setNoGravity(false);
                falling.setDeltaMovement(away.normalize().scale(5.8).add(0.0, -2.6, 0.0));
                falling.hurtMarked = true;
                IstarothFx.clockShatter(falling, 2.0f);
            }

            // Damage reaches 24 blocks beyond the radius used to pick the primary, so targets just
            // outside that radius are hit as secondary targets.
            for (LivingEntity target : IstarothCommon.nearbyLiving(owner, radius + 24)) {
                if (!IstarothCommon.validEnemy(owner, target)) continue;
                boolean primary = selected.isPresent() && selected.get() == target;
                float debt = IstarothCommon.consumeDebt(target, ownerId);
                float maxHealthDamage = target instanceof Player ? target.getMaxHealth() * readFloat(CONFIG.lastSecondPlayerMaxHealthDamage) : target.getMaxHealth() * readFloat(CONFIG.lastSecondMobMaxHealthDamage);
                float forceDamage = Math.min(primary ? readFloat(CONFIG.lastSecondPrimaryForceCap) : readFloat(CONFIG.lastSecondForceCap), accumulatedForce * (primary ? readFloat(CONFIG.lastSecondPrimaryForceMultiplier) : readFloat(CONFIG.lastSecondForceMultiplier)));
                float baseDamage = instance.isMastered(owner) ? readFloat(CONFIG.lastSecondBaseDamageMastered) : readFloat(CONFIG.lastSecondBaseDamage);
                // Damage adds the base, debt times a multiplier, a share of max health, and
                // min(cap, force*multiplier), where the primary uses its own cap and multipliers.
                // The primary multiplier applies next, then the player multiplier, so a primary
                // player gets both.
                float damage = baseDamage + debt * (primary ? readFloat(CONFIG.lastSecondPrimaryDebtMultiplier) : readFloat(CONFIG.lastSecondDebtMultiplier)) + maxHealthDamage + forceDamage;
                if (primary) damage *= target instanceof Player ? readFloat(CONFIG.lastSecondPrimaryPlayerMultiplier) : readFloat(CONFIG.lastSecondPrimaryMobMultiplier);
                if (target instanceof Player) damage *= readFloat(CONFIG.lastSecondPlayerDamageMultiplier);

                target.invulnerableTime = 0;
                target.hurt(source, damage);

                // The outward and downward slam is stronger for the primary: 8.0 out and 5.6 down
                // versus 5.8 and 4.0. Gravity is restored so the push lands.
                Vec3 away = target.position().subtract(center);
                if (away.lengthSqr() < 0.01) away = owner.getLookAngle();
                Vec3 slam = away.normalize().scale(primary ? 8.0 : 5.8).add(0.0, primary ? -5.6 : -4.0, 0.0);
                target.setNoGravity(false);
                target.setDeltaMovement(slam);
                target.hurtMarked = true;

                target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TIMELINE_VERDICT), 40, primary ? 7 : 6, false, false, true));
                target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.EVENT_SILENCE), 40, primary ? 6 : 5, false, false, true));
                target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.FUTURE_REJECTION), 40, primary ? 6 : 5, false, false, true));
                target.addEffect(new MobEffectInstance(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER), 40, primary ? 7 : 6, false, false, true));
                // Only the primary is moved back, to the position in the snapshot that
                // getOldSnapshot returns for 100, and only when one exists.
                IstarothCommon.Snapshot bad = IstarothCommon.getOldSnapshot(target, 100);
                if (bad != null && primary) bad.restorePositionOnly(target);
                decayBeneficialEffectsHard(target, 900);
                IstarothFx.judgementStreak(target, 22.0f, primary ? 34 : 22);
                IstarothFx.causalityPillar(target, Math.max(4.6f, target.getBbWidth() * 6.4f), primary ? 34 : 24);
                IstarothFx.finalRuptureExplosion(target, primary ? 16.0f : 10.0f);
                IstarothFx.clockShatter(target, primary ? 9.0f : 6.2f);

                // A non-player below 45% of max health after the hit takes a second hit of max
                // health*8 + 500, which is 2100 for a 200-health mob, and is counted as erased.
                if (!(target instanceof Player) && target.getHealth() < target.getMaxHealth() * 0.45f) {
                    target.invulnerableTime = 0;
                    target.hurt(source, target.getMaxHealth() * 8.0f + 500.0f);
                    erased++;
                }
                judged++;
            }

            IstarothFx.finalCollapseScreen(owner, radius);
            IstarothFx.finalRuptureExplosion(owner, radius * 1.05f);
            IstarothFx.clockShatter(owner, radius);
            IstarothFx.cameraShake(owner, radius + 36.0, 0.28f, 52);
            IstarothFx.sound(owner, SoundEvents.WARDEN_SONIC_BOOM, 4.0f, 0.08f);
            IstarothFx.sound(owner, SoundEvents.GENERIC_EXPLODE.value(), 4.0f, 0.18f);
            IstarothFx.sound(owner, SoundEvents.END_PORTAL_SPAWN, 3.2f, 0.06f);
            owner.sendSystemMessage(Component.literal("The future collapses into one wound. Targets judged: " + judged + " | erased: " + erased).withStyle(ChatFormatting.DARK_GRAY));
        } finally {
            // Гарантированная очистка: даже если один target/эффект вызвал исключение,
            // Last Second не должен оставить людей с Temporal Screen/World Stop навсегда.
            cleanupFinalSecondAfterEnd(level, ownerId, center, radius + 140.0, true);
        }
    }

    /**
     * Empties every map for the caster, drops target states it owns, and restores gravity on each
     * recorded floated entity in any level. It then sweeps a cube around the center and strips the
     * time effects from every living entity there, whoever applied them.
     */
    private static void cleanupFinalSecondAfterEnd(ServerLevel level, UUID ownerId, Vec3 center, double radius, boolean removeScreenEffects) {
        LAST_SECOND.remove(ownerId);
        LAST_SECOND_FORCE.remove(ownerId);
        FROZEN_WORLD_FORCE.remove(ownerId);
        WORLD_STOP.remove(ownerId);
        WORLD_STOP_HELD.remove(ownerId);
        EVENT_SILENCE.entrySet().removeIf(entry -> ownerId.equals(entry.getValue().owner));
        FUTURE_REJECTION.entrySet().removeIf(entry -> ownerId.equals(entry.getValue().owner));
        TIMELINE_VERDICT.entrySet().removeIf(entry -> ownerId.equals(entry.getValue().owner));
        Set<UUID> floated = FLOATED.remove(ownerId);
        if (floated != null) {
            for (UUID floatedId : floated) {
                Entity floatedEntity = findEntity(level, floatedId);
                if (floatedEntity != null) {
                    floatedEntity.setNoGravity(false);
                    floatedEntity.hurtMarked = true;
                }
            }
        }

        // A zero-size box at the center grown by the radius in each direction gives a cube
        // 2*radius on a side.
        AABB area = new AABB(center, center).inflate(radius, radius, radius);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, area, Entity::isAlive)) {
            // Creative players are skipped for gravity, but the effect removal below still applies
            // to them.
            if (!(entity instanceof Player player && player.isCreative())) {
                entity.setNoGravity(false);
                entity.hurtMarked = true;
            }
            if (entity instanceof Projectile projectile) {
                projectile.setNoGravity(false);
                projectile.getPersistentData().remove("IstarothFrozenProjectile");
                projectile.hurtMarked = true;
            }
            if (entity instanceof LivingEntity living) {
                if (removeScreenEffects) living.removeEffect(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN));
                living.removeEffect(ModMobEffects.getReference(ModMobEffects.WORLD_OF_STILL_SECONDS));
                living.removeEffect(ModMobEffects.getReference(ModMobEffects.EVENT_SILENCE));
                living.removeEffect(ModMobEffects.getReference(ModMobEffects.FUTURE_REJECTION));
                living.removeEffect(ModMobEffects.getReference(ModMobEffects.TIMELINE_VERDICT));
                MobEffectInstance stutter = living.getEffect(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER));
                // Stutter is removed only at amplifier 4 or above, so weaker stutter from the hold
                // or the release stays.
                if (stutter != null && stutter.getAmplifier() >= 4) {
                    living.removeEffect(ModMobEffects.getReference(ModMobEffects.TEMPORAL_STUTTER));
                }
            }
        }
    }

    /**
     * Searches every loaded level in turn and returns null when the entity is not loaded anywhere.
     * Each tick loop calls it twice per entry.
     */
    private static Entity findEntity(ServerLevel level, UUID id) {
        for (ServerLevel candidate : level.getServer().getAllLevels()) {
            Entity entity = candidate.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Removes entries whose target is gone or dead. A live target is snapped back if it moved more
     * than 2 + 0.25*power blocks since the last tick or is moving faster than 0.9; at power 5 the
     * distance limit is 3.25 blocks.
     */
    private static void tickEventSilence(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        Iterator<Map.Entry<UUID, EventSilenceState>> iterator = EVENT_SILENCE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, EventSilenceState> entry = iterator.next();
            Entity entity = findEntity(serverLevel, entry.getKey());
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
                iterator.remove();
                continue;
            }
            EventSilenceState state = entry.getValue();
            Entity ownerEntity = findEntity(serverLevel, state.owner);
            // If the owner cannot be found, snapping and slowing still apply, but debt, force and
            // projectile freezing are skipped.
            LivingEntity owner = ownerEntity instanceof LivingEntity o ? o : null;
            Vec3 movement = living.position().subtract(state.lastPos);
            boolean escaped = movement.length() > 2.0 + state.power * 0.25 || living.getDeltaMovement().length() > 0.9;
            boolean healed = living.getHealth() > state.lastHealth + 1.25f;
            if (escaped) {
                living.teleportTo(state.lastPos.x, state.lastPos.y, state.lastPos.z);
                living.setDeltaMovement(Vec3.ZERO);
                living.hurtMarked = true;
                if (owner != null) {
                    float force = 24.0f + state.power * 10.0f;
                    IstarothCommon.addTemporalDebt(living, force, owner.getUUID());
                    addLastSecondForce(owner.getUUID(), force);
                }
                IstarothFx.loopSnapScreen(living);
            }
            // Healing above 1.25 in one tick keeps only 12% of the gain. From 20 to 30 health, the
            // target is set to 21.2, gets 24 debt, and 16 force is added.
            if (healed && owner != null) {
                float excess = living.getHealth() - state.lastHealth;
                living.setHealth(Math.max(1.0f, state.lastHealth + excess * 0.12f));
                IstarothCommon.addTemporalDebt(living, excess * 2.4f, owner.getUUID());
                addLastSecondForce(owner.getUUID(), excess * 1.6f);
                IstarothFx.clockDust(living, 1.5f, 18);
            }
            if (owner != null) {
                // Projectiles the silenced target fired within 9 blocks are frozen for 100 ticks,
                // with their force credited to the owner.
                for (Projectile projectile : living.level().getEntitiesOfClass(Projectile.class, living.getBoundingBox().inflate(9.0), p -> p.getOwner() == living)) {
                    addLastSecondForce(owner.getUUID(), projectile.getDeltaMovement().length() * 16.0 + 10.0);
                    IstarothPassives.freezeProjectileHard(projectile, owner, 100, true);
                    IstarothFx.frozenProjectileAura(projectile);
                }
            }
            living.setDeltaMovement(living.getDeltaMovement().scale(0.34));
            living.hurtMarked = true;
            // Position and health are rebased every tick, so the escape and heal checks measure
            // single-tick changes rather than the total since the state was applied.
            state.lastPos = living.position();
            state.lastHealth = living.getHealth();
            state.ticks--;
            if (living.tickCount % 8 == 0) IstarothFx.clockDust(living, 1.2f, 10);
            if (state.ticks <= 0) iterator.remove();
        }
    }

    /**
     * Removes entries whose target is gone or dead. Reaching within 2.8 of the predicted point,
     * moving more than 6 + 1.8*power from the anchor, or healing more than 3 above the stored
     * health triggers a rejection.
     */
    private static void tickFutureRejection(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        Iterator<Map.Entry<UUID, FutureRejectionState>> iterator = FUTURE_REJECTION.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, FutureRejectionState> entry = iterator.next();
            Entity entity = findEntity(serverLevel, entry.getKey());
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
                iterator.remove();
                continue;
            }
            FutureRejectionState state = entry.getValue();
            Entity ownerEntity = findEntity(serverLevel, state.owner);
            LivingEntity owner = ownerEntity instanceof LivingEntity o ? o : null;
            double futureDistance = living.position().distanceTo(state.future);
            boolean reachedFuture = futureDistance < 2.8;
            boolean escapedAnchor = living.position().distanceTo(state.anchor) > 6.0 + state.power * 1.8;
            boolean healed = living.getHealth() > state.health + 3.0f;
            if (reachedFuture || escapedAnchor || healed) {
                // The target is pulled back to the anchor plus 14% of its offset, so a target 10
                // blocks out lands 1.4 blocks from the anchor.
                Vec3 rejected = state.anchor.add(living.position().subtract(state.anchor).scale(0.14));
                living.teleportTo(rejected.x, rejected.y, rejected.z);
                living.setDeltaMovement(Vec3.ZERO);
                living.hurtMarked = true;
                if (owner != null) {
                    // Damage is 28 + 14*power, plus 1.9 per point healed above the stored health.
                    // It is also added as debt and force, and only when the owner is found.
                    float damage = 28.0f + state.power * 14.0f;
                    if (healed) damage += (living.getHealth() - state.health) * 1.9f;
                    living.invulnerableTime = 0;
                    living.hurt(IstarothCommon.damageSource(owner), damage);
                    IstarothCommon.addTemporalDebt(living, damage, owner.getUUID());
                    addLastSecondForce(owner.getUUID(), damage);
                }
                IstarothFx.loopSnapScreen(living);
                IstarothFx.verdictClock(living, Math.max(2.2f, living.getBbWidth() * 3.8f), 50);
                // After a trigger, the anchor, prediction and health are rebased on the snapped
                // position and current look, so the next trigger is measured from there. Otherwise
                // they stay fixed for the life of the state.
                state.anchor = living.position();
                state.future = living.position().add(living.getLookAngle().normalize().scale(5.0 + state.power * 2.4));
                state.health = living.getHealth();
            }
            if (living.tickCount % 10 == 0) IstarothFx.rejectedFutureAfterimage(living, state.future);
            state.ticks--;
            if (state.ticks <= 0) iterator.remove();
        }
    }

    /**
     * Removes entries whose target is gone or dead. Selected targets keep 12% of velocity and
     * others 30%. The modulo checks use the remaining ticks, not the world time.
     */
    private static void tickTimelineVerdict(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        Iterator<Map.Entry<UUID, TimelineVerdictState>> iterator = TIMELINE_VERDICT.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, TimelineVerdictState> entry = iterator.next();
            Entity entity = findEntity(serverLevel, entry.getKey());
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
                iterator.remove();
                continue;
            }
            TimelineVerdictState state = entry.getValue();
            Entity ownerEntity = findEntity(serverLevel, state.owner);
            LivingEntity owner = ownerEntity instanceof LivingEntity o ? o : null;
            living.setDeltaMovement(living.getDeltaMovement().scale(state.selected ? 0.12 : 0.30));
            living.hurtMarked = true;
            // Every 20 ticks, a selected target more than 6 blocks from its snapshot position is
            // moved back to it.
            if (state.selected && state.ticks % 20 == 0 && living.position().distanceTo(state.bad.pos) > 6.0) {
                state.bad.restorePositionOnly(living);
                IstarothFx.loopSnapScreen(living);
            }
            // Every 18 ticks, with the owner present, damage is 32 or 16 and debt 22 or 11,
            // depending on whether the target is selected.
            if (state.ticks % 18 == 0 && owner != null) {
                float damage = state.selected ? 32.0f : 16.0f;
                living.invulnerableTime = 0;
                living.hurt(IstarothCommon.damageSource(owner), damage);
                IstarothCommon.addTemporalDebt(living, state.selected ? 22.0f : 11.0f, owner.getUUID());
                IstarothFx.verdictClock(living, Math.max(2.2f, living.getBbWidth() * 3.3f), 40);
            }
            state.ticks--;
            if (state.ticks <= 0) iterator.remove();
        }
    }

    /**
     * Shortens each finite beneficial effect by the amount, with 1 tick as the floor: a 200-tick
     * effect cut by 60 keeps 140, a 30-tick one keeps 1. Iterating a copied list lets effects be
     * removed and re-added, with amplifier and display flags kept, during the loop.
     */
    private static void decayBeneficialEffectsHard(LivingEntity entity, int amount) {
        for (MobEffectInstance effect : entity.getActiveEffects().stream().toList()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL
                    && !effect.isInfiniteDuration()) {
                int duration = Math.max(1, effect.getDuration() - amount);
                entity.removeEffect(effect.getEffect());
                entity.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon()));
            }
        }
    }

    /**
     * The owner and power are fixed; the tick count, last position and last health change on every
     * shared tick.
     */
    private static final class EventSilenceState {
        private final UUID owner;
        private int ticks;
        private final int power;
        private Vec3 lastPos;
        private float lastHealth;

        private EventSilenceState(UUID owner, int ticks, int power, Vec3 lastPos, float lastHealth) {
            this.owner = owner;
            this.ticks = ticks;
            this.power = power;
            this.lastPos = lastPos;
            this.lastHealth = lastHealth;
        }
    }

    /**
     * The owner and power are fixed; the anchor, predicted point and health stay in place until a
     * rejection triggers and are then rebased.
     */
    private static final class FutureRejectionState {
        private final UUID owner;
        private int ticks;
        private final int power;
        private Vec3 anchor;
        private Vec3 future;
        private float health;

        private FutureRejectionState(UUID owner, int ticks, int power, Vec3 anchor, Vec3 future, float health) {
            this.owner = owner;
            this.ticks = ticks;
            this.power = power;
            this.anchor = anchor;
            this.future = future;
            this.health = health;
        }
    }

    /**
     * Holds the snapshot that selected targets are pulled back to, and whether the target is
     * selected, which sets the slowdown, pull-back, damage and debt.
     */
    private static final class TimelineVerdictState {
        private final UUID owner;
        private int ticks;
        private final IstarothCommon.Snapshot bad;
        private final boolean selected;

        private TimelineVerdictState(UUID owner, int ticks, IstarothCommon.Snapshot bad, boolean selected) {
            this.owner = owner;
            this.ticks = ticks;
            this.bad = bad;
            this.selected = selected;
        }
    }
}
