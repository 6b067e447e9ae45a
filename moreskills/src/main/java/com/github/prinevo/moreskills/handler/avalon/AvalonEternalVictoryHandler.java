/*
 * Runs a timed sword strike that is armed on activation and then carried out by later tick calls.
 * activate checks the held item and energy, works out a path from in front of the caster's eye to
 * the looked-at target (or to a point at full range), stores it as a PendingCast keyed by the
 * caster's UUID, sends the visual effect and sets the cooldown. Each tick turns wall-clock time
 * since activation into an age in ticks and uses that age to play timed sounds. From
 * SLAM_START_TICK a hit zone sweeps along the path, queueing enemies and damaging a capped number
 * per tick. At DETONATION_TICK it spawns an explosion and damages a nearest-first list of enemies
 * around the end point, again capped per tick, until the entry is dropped at CLEANUP_TICK, on the
 * caster's death or by cleanup.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonEternalVictoryVfxPayload;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.field.MagicExplosion;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AvalonEternalVictoryHandler implements AvalonModeHandler {
    /**
     * One in-flight cast per caster UUID, shared by every handler instance; activating again puts
     * a new PendingCast that replaces the old one and restarts its timeline.
     */
    private static final Map<UUID, PendingCast> PENDING = new HashMap<>();

    /**
     * Ages in ticks, compared against elapsed milliseconds divided by 50, so SLAM_START_TICK 240
     * is reached 12,000 ms after activation.
     */
    private static final float SKY_IGNITION_TICK = 108.0F;
    private static final float SLAM_START_TICK = 240.0F;
    private static final float IMPACT_TICK = 286.0F;
    private static final float DETONATION_TICK = 366.0F;
    private static final float FINAL_BEAM_TICK = 378.0F;
    private static final float CLEANUP_TICK = 596.0F;
    /**
     * Lifetime sent to the client effect; it is longer than CLEANUP_TICK, so the server entry is
     * removed before the client effect expires.
     */
    private static final int VFX_DURATION_TICKS = 2000;
    /**
     * Length of the sweep: starting at tick 240, the eased progress reaches 1 at tick 286, the
     * same age as IMPACT_TICK.
     */
    private static final float TRAVEL_TICKS = 46.0F;

    /**
     * Enemies count as hit when their mid-height point lies within this distance of the path, plus
     * half their bounding-box width.
     */
    private static final double HIT_RADIUS = 13.0D;
    private static final double FINAL_BLAST_RADIUS = 200.0D;
    /**
     * Half-height of the box that gathers blast candidates; the blast itself is tested only by
     * horizontal distance against FINAL_BLAST_RADIUS.
     */
    private static final double FINAL_BLAST_VERTICAL = 112.0D;

    /**
     * Hits per tick are capped so that a crowded area is spread over several ticks.
     */
    private static final int MAX_TRAVEL_HITS_PER_TICK = 6;
    private static final int MAX_FINAL_HITS_PER_TICK = 8;

    @Override
    public String modeId() {
        return "avalon_god_of_eternal_kingdom.excalibur_eternal_victory";
    }

    @Override
    public double magiculeCost(final LivingEntity entity, final ManasSkillInstance skill) {
        return MoreSkillsConfigs.GRAND.avalon.eternalVictoryCost.get();
    }

    @Override
    public void activate(
            final ManasSkillInstance skill,
            final LivingEntity entity,
            final int keyNumber,
            final int mode
    ) {
        // Client-side calls return here, so no cast state or cooldown is created on the client.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        if (!entity.getMainHandItem().is(TenaddexItems.DIVINE_EXCALIBUR.get())) {
            entity.sendSystemMessage(Component.literal("You must hold Divine Excalibur.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // If EnergyHelper reports the caster out of energy for this mode, the method returns
        // before any state, effect or cooldown is set.
        if (EnergyHelper.isOutOfEnergy(entity, skill, mode)) {
            return;
        }

        final double range = MoreSkillsConfigs.GRAND.avalon.eternalVictoryRange.get();
        final LivingEntity target = RoyalSkillSupport.lookTarget(entity, range);

        final Vec3 start = RoyalSkillSupport.eye(entity);
        // The end point is the target's mid-height when a target is found; otherwise it is the
        // point `range` blocks along the look direction.
        final Vec3 end = target != null
                ? target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D)
                : start.add(entity.getLookAngle().normalize().scale(range));

        Vec3 direction = end.subtract(start);

        // Two fallbacks keep normalize() from running on a zero vector: first the look angle, then
        // +Z.
        if (direction.lengthSqr() < 1.0E-8D) {
            direction = entity.getLookAngle();
        }

        if (direction.lengthSqr() < 1.0E-8D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }

        direction = direction.normalize();

        // The damage path starts 4.4 blocks ahead of the eye along the aim, while the client
        // effect below is still sent the eye position as its start.
        final Vec3 damageStart = start.add(direction.scale(4.4D));

        PENDING.put(
                entity.getUUID(),
                new PendingCast(
                        damageStart,
                        end,
                        direction,
                        Util.getMillis(),
                        mode
                )
        );

        AvalonEternalVictoryVfxPayload.send(
                level,
                entity,
                target,
                start,
                end,
                18.0F,
                VFX_DURATION_TICKS,
                0
        );

        level.playSound(
                null,
                entity.blockPosition(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS,
                3.8F,
                1.64F
        );

        level.playSound(
                null,
                entity.blockPosition(),
                SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS,
                2.8F,
                0.90F
        );

        entity.swing(InteractionHand.MAIN_HAND, true);

        // The cooldown starts at activation, not when the strike finishes about 30 seconds later.
        skill.setCoolDown(
                MoreSkillsConfigs.GRAND.avalon.eternalVictoryCooldown.get(),
                mode
        );
    }

    @Override
    public void tick(
            final ManasSkillInstance skill,
            final LivingEntity entity
    ) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        final PendingCast cast = PENDING.get(entity.getUUID());

        if (cast == null) {
            return;
        }

        if (!entity.isAlive() || entity.isRemoved()) {
            PENDING.remove(entity.getUUID());
            return;
        }

        // Age is taken from the wall clock rather than by counting tick calls, so each phase fires
        // on elapsed time even if ticks are missed; the max() keeps the age at zero or above. For
        // example, 14,300 ms elapsed gives age 286.
        final float age = Math.max(
                0.0F,
                (Util.getMillis() - cast.createdMillis) / 50.0F
        );

        // Each sound block is guarded by its own flag, so it plays once even though the age stays
        // past its threshold on every later tick.
        if (!cast.skySound && age >= SKY_IGNITION_TICK) {
            cast.skySound = true;

            level.playSound(
                    null,
                    entity.blockPosition(),
                    SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.PLAYERS,
                    8.8F,
                    1.22F
            );

            level.playSound(
                    null,
                    entity.blockPosition(),
                    SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS,
                    7.0F,
                    0.74F
            );
        }

        if (!cast.slamSound && age >= SLAM_START_TICK) {
            cast.slamSound = true;
            entity.swing(InteractionHand.MAIN_HAND, true);

            level.playSound(
                    null,
                    entity.blockPosition(),
                    SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.PLAYERS,
                    10.2F,
                    0.74F
            );

            level.playSound(
                    null,
                    entity.blockPosition(),
                    SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS,
                    7.6F,
                    0.44F
            );
        }

        // Progress is eased over TRAVEL_TICKS. At age 263, (263-240)/46 = 0.5 and smoother(0.5) =
        // 0.5, so the sweep has reached the middle of the path.
        if (age >= SLAM_START_TICK && !cast.travelFinished) {
            final float progress = smoother(
                    Math.min(
                            1.0F,
                            (age - SLAM_START_TICK) / TRAVEL_TICKS
                    )
            );

            if (progress > cast.lastScannedProgress) {
                // A scan runs only on ticks where tickCount is a multiple of 4, or once progress
                // hits 1. Because each scan starts at lastScannedProgress, the skipped ticks still
                // leave no gap in the path.
                if ((entity.tickCount & 3) == 0 || progress >= 1.0F) {
                    final Vec3 segmentStart = cast.start.lerp(
                            cast.end,
                            cast.lastScannedProgress
                    );

                    final Vec3 segmentEnd = cast.start.lerp(
                            cast.end,
                            progress
                    );

                    queueTravelHits(
                            level,
                            entity,
                            cast,
                            segmentStart,
                            segmentEnd
                    );

                    cast.lastScannedProgress = progress;
                }
            }

            // The queue is drained on every tick, including those without a scan, so hits queued
            // by one scan may land over the next few ticks.
            processTravelQueue(
                    entity,
                    skill,
                    cast
            );

            // The sweep counts as finished only after the whole path has been scanned and every
            // queued target has been handled, so no queued hit is lost before travelFinished stops
            // this block.
            if (
                    progress >= 1.0F
                            && cast.lastScannedProgress >= 1.0F
                            && cast.travelQueue.isEmpty()
            ) {
                cast.travelFinished = true;
            }
        }

        if (!cast.impactSound && age >= IMPACT_TICK) {
            cast.impactSound = true;

            level.playSound(
                    null,
                    cast.end.x,
                    cast.end.y,
                    cast.end.z,
                    SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS,
                    11.8F,
                    0.60F
            );

            level.playSound(
                    null,
                    cast.end.x,
                    cast.end.y,
                    cast.end.z,
                    SoundEvents.END_PORTAL_SPAWN,
                    SoundSource.PLAYERS,
                    8.2F,
                    1.22F
            );
        }

        if (age >= DETONATION_TICK) {
            // The explosion and its sounds happen once. Target gathering also happens once,
            // guarded by its own flag, and after that the list is worked through at most 8 entries
            // per tick.
            if (!cast.detonated) {
                cast.detonated = true;

                spawnTensuraExplosion(
                        level,
                        entity,
                        skill,
                        cast
                );

                level.playSound(
                        null,
                        cast.end.x,
                        cast.end.y,
                        cast.end.z,
                        SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS,
                        15.0F,
                        0.34F
                );

                level.playSound(
                        null,
                        cast.end.x,
                        cast.end.y,
                        cast.end.z,
                        SoundEvents.TRIDENT_THUNDER.value(),
                        SoundSource.PLAYERS,
                        14.0F,
                        0.48F
                );

                level.playSound(
                        null,
                        cast.end.x,
                        cast.end.y,
                        cast.end.z,
                        SoundEvents.END_PORTAL_SPAWN,
                        SoundSource.PLAYERS,
                        11.0F,
                        0.44F
                );
            }

            if (!cast.finalTargetsPrepared) {
                prepareFinalTargets(
                        level,
                        entity,
                        cast
                );
            }

            processFinalTargets(
                    entity,
                    skill,
                    cast
            );

            if (cast.finalCursor >= cast.finalTargets.size()) {
                cast.finalFinished = true;
            }
        }

        if (!cast.finalBeamSound && age >= FINAL_BEAM_TICK) {
            cast.finalBeamSound = true;

            level.playSound(
                    null,
                    cast.end.x,
                    cast.end.y,
                    cast.end.z,
                    SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS,
                    12.0F,
                    0.36F
            );

            level.playSound(
                    null,
                    cast.end.x,
                    cast.end.y,
                    cast.end.z,
                    SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.PLAYERS,
                    12.4F,
                    0.60F
            );
        }

        // Removing the entry ends the cast; any blast targets not yet reached by the cursor at
        // this age are not hit.
        if (age >= CLEANUP_TICK) {
            PENDING.remove(entity.getUUID());
        }
    }

    private static void queueTravelHits(
            final ServerLevel level,
            final LivingEntity owner,
            final PendingCast cast,
            final Vec3 segmentStart,
            final Vec3 segmentEnd
    ) {
        // A segment of almost zero length means progress barely moved since the last scan, so
        // there is nothing new to search.
        if (segmentStart.distanceToSqr(segmentEnd) <= 1.0E-8D) {
            return;
        }

        // The search box is widened by 16.5 (13 + 3.5) so that wide mobs whose centres lie outside
        // a 13-block box are still returned; the exact distance test below then filters them.
        final AABB corridor = new AABB(
                segmentStart,
                segmentEnd
        ).inflate(HIT_RADIUS + 3.5D);

        final List<LivingEntity> candidates = level.getEntitiesOfClass(
                LivingEntity.class,
                corridor,
                living -> RoyalSkillSupport.validEnemy(
                        owner,
                        living
                )
        );

        for (final LivingEntity target : candidates) {
            final UUID id = target.getUUID();

            // travelSeen keeps a target from being queued twice by overlapping scans; a target is
            // hit by the sweep at most once per cast.
            if (cast.travelSeen.contains(id)) {
                continue;
            }

            final Vec3 center = target.position().add(
                    0.0D,
                    target.getBbHeight() * 0.5D,
                    0.0D
            );

            // Reach grows with the target's size: a 0.6-wide mob is hit when its centre is within
            // 13.3 of the segment.
            final double radius = HIT_RADIUS + target.getBbWidth() * 0.5D;
            final double distance = RoyalSkillSupport.distanceToSegment(
                    center,
                    segmentStart,
                    segmentEnd
            );

            if (distance > radius) {
                continue;
            }

            cast.travelSeen.add(id);
            cast.travelQueue.addLast(target);
        }
    }

    private static void processTravelQueue(
            final LivingEntity entity,
            final ManasSkillInstance skill,
            final PendingCast cast
    ) {
        int processed = 0;

        while (!cast.travelQueue.isEmpty() && processed < MAX_TRAVEL_HITS_PER_TICK) {
            final LivingEntity target = cast.travelQueue.removeFirst();

            // Targets are checked again when taken off the queue, because they may have died or
            // moved since they were queued. The check uses the whole path, not the scanned
            // segment, and skipped entries do not count toward the cap.
            if (!RoyalSkillSupport.validEnemy(entity, target)) {
                continue;
            }

            final Vec3 center = target.position().add(
                    0.0D,
                    target.getBbHeight() * 0.5D,
                    0.0D
            );

            final double radius = HIT_RADIUS + target.getBbWidth() * 0.5D;

            if (RoyalSkillSupport.distanceToSegment(center, cast.start, cast.end) > radius) {
                continue;
            }

            applyTravelHit(entity, skill, cast, target);
            processed++;
        }
    }

    private static void applyTravelHit(
            final LivingEntity entity,
            final ManasSkillInstance skill,
            final PendingCast cast,
            final LivingEntity target
    ) {
        final double soul = RoyalSkillSupport.existence(target).getSoulPoints();

        // Damage grows with the target's soul points and is clamped to Float.MAX_VALUE before the
        // cast to float. For example, base 1000, 500 soul points and scale 2 give 2000.
        final float damage = (float) Math.min(
                Float.MAX_VALUE,
                MoreSkillsConfigs.GRAND.avalon.eternalVictoryBaseDamage.get()
                        + soul * MoreSkillsConfigs.GRAND.avalon.eternalVictorySoulScale.get()
        );

        unavoidableEternalVictory(target, entity, skill, cast.mode, damage);

        RoyalSkillSupport.applyEffect(
                target,
                entity,
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                300,
                2
        );

        final IEffect effectStorage = TensuraStorages.getEffectFrom(target);
        // Severance grows by 35% of the damage dealt, so 2000 damage adds 700.
        effectStorage.increaseSeveranceAmount(damage * 0.35F);
        effectStorage.markDirty();

        RoyalSkillSupport.markCombat(entity, target);
        // awardMastery gives at most one point per cast, however many targets are hit.
        awardMastery(entity, skill, cast);
    }

    private static void spawnTensuraExplosion(
            final ServerLevel level,
            final LivingEntity entity,
            final ManasSkillInstance skill,
            final PendingCast cast
    ) {
        final double configuredDamage =
                MoreSkillsConfigs.GRAND.avalon.eternalVictoryBaseDamage.get().doubleValue();

        // Blast damage is at least 2200: a base of 1000 gives 1350, so 2200 is used; a base of
        // 2000 gives 2700.
        final float blastDamage = (float) Math.max(
                2200.0D,
                configuredDamage * 1.35D
        );

        final MagicExplosion explosion = new MagicExplosion(
                level,
                entity
        );

        explosion.setSecondaryDamage(blastDamage);

        // Skills that are TensuraSkill go through the overload that also takes the owner and mode;
        // any other skill only records the instance.
        if (skill.getSkill() instanceof TensuraSkill tensuraSkill) {
            explosion.setSkill(
                    entity,
                    skill,
                    tensuraSkill,
                    cast.mode,
                    0.0F
            );
        } else {
            explosion.setSkill(skill);
        }

        explosion.setSize((float) FINAL_BLAST_RADIUS);

        // The explosion is placed 0.2 blocks above the path's end point.
        explosion.setPos(
                cast.end.add(0.0D, 0.20D, 0.0D)
        );

        level.addFreshEntity(explosion);
    }

    private static void prepareFinalTargets(
            final ServerLevel level,
            final LivingEntity entity,
            final PendingCast cast
    ) {
        // The flag is set first, so this gathering runs once per cast even when it finds no
        // enemies.
        cast.finalTargetsPrepared = true;

        final Vec3 center = cast.end;

        final AABB area = new AABB(center, center).inflate(
                FINAL_BLAST_RADIUS,
                FINAL_BLAST_VERTICAL,
                FINAL_BLAST_RADIUS
        );

        final List<LivingEntity> candidates = level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                enemy -> RoyalSkillSupport.validEnemy(
                        entity,
                        enemy
                )
        );

        for (final LivingEntity target : candidates) {
            final Vec3 targetCenter = target.position().add(
                    0.0D,
                    target.getBbHeight() * 0.5D,
                    0.0D
            );

            final double dx = targetCenter.x - center.x;
            final double dz = targetCenter.z - center.z;
            final double horizontal = Math.sqrt(dx * dx + dz * dz);

            // The query box is square, so corner entities farther than 200 horizontally are
            // dropped here, leaving a cylinder.
            if (horizontal > FINAL_BLAST_RADIUS) {
                continue;
            }

            // Falloff drops linearly with horizontal distance but never goes below 0.18. At 50
            // blocks it is 0.75; at 190 blocks the line gives 0.05, so 0.18 is used.
            final float falloff = (float) Math.max(
                    0.18D,
                    1.0D - horizontal / FINAL_BLAST_RADIUS
            );

            cast.finalTargets.add(
                    new FinalTarget(target, falloff)
            );
        }

        // The list is sorted by squared 3D distance from each target's feet to the end point, so
        // the capped per-tick processing hits the closest enemies first.
        cast.finalTargets.sort(
                Comparator.comparingDouble(
                        finalTarget -> finalTarget.target.distanceToSqr(cast.end)
                )
        );
    }

    private static void processFinalTargets(
            final LivingEntity entity,
            final ManasSkillInstance skill,
            final PendingCast cast
    ) {
        int processed = 0;

        while (
                cast.finalCursor < cast.finalTargets.size()
                        && processed < MAX_FINAL_HITS_PER_TICK
        ) {
            // The cursor moves past invalid entries as well, and these do not count toward the
            // per-tick cap. Each list entry is looked at once.
            final FinalTarget queued = cast.finalTargets.get(cast.finalCursor++);
            final LivingEntity target = queued.target;

            if (!RoyalSkillSupport.validEnemy(entity, target)) {
                continue;
            }

            final double configuredDamage =
                    MoreSkillsConfigs.GRAND.avalon.eternalVictoryBaseDamage.get().doubleValue();

            final float finalBase = (float) Math.max(
                    2200.0D,
                    configuredDamage * 1.35D
            );

            final double soul = RoyalSkillSupport.existence(target).getSoulPoints();

            // With finalBase 2200 and no soul points, falloff 1 gives 2200 × 1.45 = 3190, and the
            // 0.18 floor gives 2200 × 0.712 = 1566.4.
            final float damage = (float) Math.min(
                    Float.MAX_VALUE,
                    (finalBase
                            + soul
                            * MoreSkillsConfigs.GRAND.avalon.eternalVictorySoulScale.get()
                            * 0.70D)
                            * (0.55F + queued.falloff * 0.90F)
            );

            unavoidableEternalVictory(target, entity, skill, cast.mode, damage);

            RoyalSkillSupport.applyEffect(
                    target,
                    entity,
                    TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                    320,
                    2
            );

            final IEffect effectStorage = TensuraStorages.getEffectFrom(target);
            // The severance share rises with closeness: 0.6 of the damage at falloff 1 and 0.3376
            // at falloff 0.18.
            effectStorage.increaseSeveranceAmount(damage * (0.28F + queued.falloff * 0.32F));
            effectStorage.markDirty();

            RoyalSkillSupport.markCombat(entity, target);
            awardMastery(entity, skill, cast);

            processed++;
        }
    }

    /**
     * Frees the target from infinite imprisonment, then deals the damage
     * split into a holy part and a light part.
     */
    private static void unavoidableEternalVictory(
            final LivingEntity target,
            final LivingEntity owner,
            final ManasSkillInstance skill,
            final int mode,
            final float totalDamage
    ) {
        // Zero or negative damage and dead targets are skipped before the imprisonment effect is
        // removed or any damage is applied.
        if (totalDamage <= 0.0F || !target.isAlive()) {
            return;
        }

        target.removeEffect(
                TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT)
        );

        final DamageSource holy = RoyalSkillSupport.authoritySource(
                owner,
                skill,
                mode,
                TensuraDamageTypes.HOLY_DAMAGE
        );

        final DamageSource light = RoyalSkillSupport.authoritySource(
                owner,
                skill,
                mode,
                TensuraDamageTypes.LIGHT_ELEMENTAL
        );

        // The damage is split 55/45: 2000 becomes 1100 holy and 900 light. The light part is
        // applied only if the target survives the holy part.
        RoyalSkillSupport.unavoidableDamage(
                target,
                holy,
                totalDamage * 0.55F
        );

        if (target.isAlive()) {
            RoyalSkillSupport.unavoidableDamage(
                    target,
                    light,
                    totalDamage * 0.45F
            );
        }
    }

    private static void awardMastery(
            final LivingEntity entity,
            final ManasSkillInstance skill,
            final PendingCast cast
    ) {
        // The flag lives on the PendingCast, so sweep hits and blast hits share the single point
        // per cast.
        if (cast.masteryAwarded) {
            return;
        }

        cast.masteryAwarded = true;
        skill.addMasteryPoint(entity);
    }

    /**
     * Clamps the input to [0,1] and applies 6t^5 - 15t^4 + 10t^3, which is 0 at 0, 1 at 1 and 0.5
     * at 0.5, with zero slope at both ends so the sweep starts and stops gently.
     */
    private static float smoother(float value) {
        value = Math.max(0.0F, Math.min(1.0F, value));
        return value * value * value * (
                value * (value * 6.0F - 15.0F) + 10.0F
        );
    }

    @Override
    public void cleanup(final LivingEntity entity) {
        PENDING.remove(entity.getUUID());
    }

    /**
     * Mutable state of one cast, read and updated only by tick and its helpers. The boolean flags
     * record which one-time phases have already run.
     */
    private static final class PendingCast {
        private final Vec3 start;
        private final Vec3 end;
        private final Vec3 direction;
        private final long createdMillis;
        private final int mode;

        /**
         * The sweep queue keeps entities in scan order; travelSeen holds their UUIDs for the rest
         * of the cast.
         */
        private final ArrayDeque<LivingEntity> travelQueue = new ArrayDeque<>();
        private final Set<UUID> travelSeen = new HashSet<>();
        private final List<FinalTarget> finalTargets = new ArrayList<>();

        /**
         * How far along the path, from 0 to 1, the sweep has already searched.
         */
        private float lastScannedProgress;

        private boolean skySound;
        private boolean slamSound;
        private boolean impactSound;
        private boolean detonated;
        private boolean finalBeamSound;
        private boolean travelFinished;
        private boolean finalTargetsPrepared;
        private boolean finalFinished;
        private boolean masteryAwarded;

        /**
         * Index of the next entry in finalTargets to process.
         */
        private int finalCursor;

        private PendingCast(
                final Vec3 start,
                final Vec3 end,
                final Vec3 direction,
                final long createdMillis,
                final int mode
        ) {
            this.start = start;
            this.end = end;
            this.direction = direction;
            this.createdMillis = createdMillis;
            this.mode = mode;
        }
    }

    /**
     * Pairs a blast target with the falloff worked out when targets were gathered; it is not
     * recomputed if the target moves later.
     */
    private static final class FinalTarget {
        private final LivingEntity target;
        private final float falloff;

        private FinalTarget(
                final LivingEntity target,
                final float falloff
        ) {
            this.target = target;
            this.falloff = falloff;
        }
    }
}
