/*
 * Performs a delayed long-range sword strike. On activation it records a line that starts just
 * ahead of the caster's eyes and runs along the look direction. Later ticks move a hit front down
 * that line and then fire a wide blast at its far end. Per-caster state sits in a static map keyed
 * by UUID: activate fills it, tick advances it by elapsed wall-clock time, and cleanup or the
 * timeouts in tick remove it. Hits are queued and drained with a per-tick cap, first for targets
 * near the line, then for targets inside the blast radius, nearest first.
 */
package com.github.prinevo.moreskills.handler.arthur;

import com.github.prinevo.moreskills.ability.skill.ultimate.ArthurOnceAndFutureKingSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.ArthurPromisedVictoryVfxPayload;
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

public final class ArthurExcaliburPromisedVictoryHandler implements ArthurModeHandler {
    private static final Map<UUID, PendingSlash> PENDING = new HashMap<>();

    /**
     * Timings are in game ticks counted from activation. Travel starts at 68, the front reaches
     * the end at 68+88=156, and the final blast fires at 220. State is dropped at 300 once both
     * phases have finished, or at 440 regardless.
     */
    private static final float LAUNCH_DELAY_TICKS = 68.0F;
    private static final float TRAVEL_TICKS = 88.0F;
    private static final float FINAL_EXPLOSION_TICK = 220.0F;
    private static final float SOFT_CLEANUP_TICK = 300.0F;
    private static final float HARD_CLEANUP_TICK = 440.0F;

    /**
     * Hit distance from the line is widened by half the target's width, so a target 0.6 wide is
     * hit within 6.8 blocks.
     */
    private static final double HIT_RADIUS = 6.5D;
    /**
     * The final blast is a horizontal circle of radius 100, checked by XZ distance. The query box
     * reaches 56 blocks up and down.
     */
    private static final double FINAL_BLAST_RADIUS = 100.0D;
    private static final double FINAL_BLAST_VERTICAL = 56.0D;
    private static final int VFX_DURATION_TICKS = 334;
    /**
     * Per-tick caps spread large crowds over several ticks. Queue entries skipped as invalid do
     * not count toward a cap.
     */
    private static final int MAX_TRAVEL_HITS_PER_TICK = 6;
    private static final int MAX_FINAL_HITS_PER_TICK = 8;
    /**
     * At most 10 hit effects are sent per cast, however many targets are struck.
     */
    private static final int MAX_HIT_VFX_PER_CAST = 10;

    @Override
    public String modeId() {
        return "arthur_once_and_future_king.excalibur_promised_victory";
    }

    @Override
    public double magiculeCost(LivingEntity caster, ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.arthur.promisedVictoryCost.get();
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity caster, int keyNumber, int modeIndex) {
        // All state and damage are handled on the server only.
        if (!(caster.level() instanceof ServerLevel level)) return;

        if (!caster.getMainHandItem().is(TenaddexItems.EXCALIBUR.get())
                && !caster.getMainHandItem().is(TenaddexItems.TRUE_EXCALIBUR.get())
                && !caster.getMainHandItem().is(TenaddexItems.DIVINE_EXCALIBUR.get())) {
            caster.sendSystemMessage(Component.literal("You must hold Excalibur.").withStyle(ChatFormatting.RED));
            return;
        }

        // Returns before any state or cooldown is set when the energy check fails.
        if (EnergyHelper.isOutOfEnergy(caster, instance, modeIndex)) return;

        double range = MoreSkillsConfigs.GRAND.arthur.promisedVictoryRange.get();
        // The configured range is quadrupled, then clamped to 280..640. A setting of 50 gives 200,
        // raised to 280; 100 gives 400; 200 gives 800, cut to 640.
        range = Math.min(640.0D, Math.max(280.0D, range * 4.0D));
        Vec3 look = caster.getLookAngle();
        // A near-zero look vector is replaced by +Z, so the line always has a direction.
        if (look.lengthSqr() < 0.00000001D) look = new Vec3(0.0D, 0.0D, 1.0D);
        look = look.normalize();

        Vec3 eye = RoyalSkillSupport.eye(caster);
        Vec3 start = eye.add(look.scale(4.4D));
        Vec3 end = eye.add(look.scale(range));

        // put replaces any earlier pending strike for this caster, so recasting drops the
        // unfinished hits and blast of the previous one.
        PENDING.put(caster.getUUID(), new PendingSlash(start, end, look, Util.getMillis(), modeIndex));
        // The launch effect is drawn from the eye, while hit checks begin 4.4 blocks ahead of it.
        ArthurPromisedVictoryVfxPayload.send(level, caster, null, eye, end, 16.5F, VFX_DURATION_TICKS, 0);
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 4.8F, 1.72F);
        level.playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 3.4F, 1.48F);
        caster.swing(InteractionHand.MAIN_HAND, true);

        // The cooldown is set only after the item and energy checks have passed.
        instance.setCoolDown(MoreSkillsConfigs.GRAND.arthur.promisedVictoryCooldown.get(), modeIndex);
    }

    @Override
    public void tick(ManasSkillInstance instance, LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        PendingSlash pending = PENDING.get(caster.getUUID());
        if (pending == null) return;

        // A dead or removed caster discards the whole strike, including the final blast.
        if (!caster.isAlive() || caster.isRemoved()) {
            PENDING.remove(caster.getUUID());
            return;
        }

        // Elapsed wall-clock time expressed in game ticks (50 ms each)
        float age = Math.max(0.0F, (Util.getMillis() - pending.createdMillis) / 50.0F);

        // Age comes from wall-clock milliseconds, so phases follow real elapsed time rather than
        // the number of tick calls. For example, 3.4 s elapsed is age 68, the launch point.
        if (age >= LAUNCH_DELAY_TICKS) {
            if (!pending.launchSoundPlayed) {
                pending.launchSoundPlayed = true;
                level.playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 6.4F, 1.10F);
            }

            // Raw progress runs 0..1 over the 88 travel ticks and is then eased. At age 90 the raw
            // value 0.25 eases to about 0.104, so the front starts slowly.
            float progress = smoother(Math.min(1.0F, (age - LAUNCH_DELAY_TICKS) / TRAVEL_TICKS));
            if (progress > pending.lastScannedProgress) {
                // Scans run only on even caster ticks, except the final scan at progress 1, which
                // always runs. Each scan covers the span from the last scanned point to the
                // current one, so skipped ticks leave no gaps.
                if ((caster.tickCount & 1) == 0 || progress >= 1.0F) {
                    Vec3 segmentStart = pending.start.lerp(pending.end, pending.lastScannedProgress);
                    Vec3 segmentEnd = pending.start.lerp(pending.end, progress);
                    queueTravelHits(level, caster, pending, segmentStart, segmentEnd);
                    pending.lastScannedProgress = progress;
                }
            }
            // The queue drains every tick, even on ticks with no scan.
            processTravelQueue(level, caster, instance, pending);

            // Travel ends only after a full scan and an empty queue. A mastery point is awarded
            // only if at least one travel hit landed.
            if (progress >= 1.0F && pending.lastScannedProgress >= 1.0F && pending.travelQueue.isEmpty() && !pending.travelFinished) {
                pending.travelFinished = true;
                if (pending.totalTravelHits > 0) instance.addMasteryPoint(caster);
                level.playSound(null, pending.end.x, pending.end.y, pending.end.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 4.2F, 0.72F);
            }
        }

        // The flag keeps the explosion entity and its sounds to a single spawn while age stays
        // past 220 on later ticks.
        if (age >= FINAL_EXPLOSION_TICK) {
            if (!pending.magicExplosionSpawned) {
                pending.magicExplosionSpawned = true;
                spawnTensuraExplosion(level, caster, instance, pending);
                level.playSound(null, pending.end.x, pending.end.y, pending.end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 10.0F, 0.56F);
                level.playSound(null, pending.end.x, pending.end.y, pending.end.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 8.6F, 0.76F);
                level.playSound(null, pending.end.x, pending.end.y, pending.end.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 6.8F, 0.52F);
            }

            // Targets are gathered once, then at most 8 are drained per tick. An empty list marks
            // the final phase finished on the first pass.
            if (!pending.finalTargetsPrepared) prepareFinalTargets(level, caster, pending);
            processFinalTargets(caster, instance, pending);
            if (pending.finalCursor >= pending.finalTargets.size()) pending.finalFinished = true;
        }

        if (age >= HARD_CLEANUP_TICK || (age >= SOFT_CLEANUP_TICK && pending.travelFinished && pending.finalFinished)) {
            PENDING.remove(caster.getUUID());
        }
    }

    /**
     * Fetches entities from the segment's box grown by 10 blocks. It keeps only those whose
     * mid-height point lies within the hit distance of this segment.
     */
    private static void queueTravelHits(ServerLevel level, LivingEntity caster, PendingSlash pending, Vec3 segmentStart, Vec3 segmentEnd) {
        if (segmentStart.distanceToSqr(segmentEnd) <= 0.00000001D) return;
        AABB area = new AABB(segmentStart, segmentEnd).inflate(10.0D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, living -> RoyalSkillSupport.validEnemy(caster, living))) {
            UUID id = target.getUUID();
            // Seen UUIDs give each target at most one travel hit per cast, even when it lies near
            // several scanned segments.
            if (pending.travelSeen.contains(id)) continue;
            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.50D, 0.0D);
            double allowed = HIT_RADIUS + target.getBbWidth() * 0.50D;
            if (RoyalSkillSupport.distanceToSegment(center, segmentStart, segmentEnd) <= allowed) {
                pending.travelSeen.add(id);
                pending.travelQueue.addLast(target);
            }
        }
    }

    /**
     * Validity and distance are checked again, against the whole line, because a queued target may
     * have died or moved. Entries that fail are dropped without counting toward the cap of six.
     */
    private static void processTravelQueue(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, PendingSlash pending) {
        int processed = 0;
        while (!pending.travelQueue.isEmpty() && processed < MAX_TRAVEL_HITS_PER_TICK) {
            LivingEntity target = pending.travelQueue.removeFirst();
            if (!RoyalSkillSupport.validEnemy(caster, target)) continue;

            Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.50D, 0.0D);
            double allowed = HIT_RADIUS + target.getBbWidth() * 0.50D;
            if (RoyalSkillSupport.distanceToSegment(center, pending.start, pending.end) <= allowed) {
                applyTravelHit(level, caster, instance, pending, target, center);
                processed++;
            }
        }
    }

    /**
     * Damage is base plus soul points times scale, capped at Float.MAX_VALUE. With base 1000 and
     * scale 0.5, a target with 2000 soul points takes 2000, and 700 severance is added.
     */
    private static void applyTravelHit(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, PendingSlash pending, LivingEntity target, Vec3 targetCenter) {
        double soulPoints = RoyalSkillSupport.existence(target).getSoulPoints();
        float damage = (float) Math.min(Float.MAX_VALUE,
                MoreSkillsConfigs.GRAND.arthur.promisedVictoryBaseDamage.get()
                        + soulPoints * MoreSkillsConfigs.GRAND.arthur.promisedVictorySoulScale.get());

        unavoidablePromisedVictory(target, caster, instance, pending.mode, damage);
        RoyalSkillSupport.applyEffect(target, caster, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 240, 1);

        IEffect storage = TensuraStorages.getEffectFrom(target);
        storage.increaseSeveranceAmount(damage * 0.35F);
        storage.markDirty();

        RoyalSkillSupport.markCombat(caster, target);
        pending.totalTravelHits++;

        // Hit effects go out for hits 1 to 4 and then every fourth hit, giving 1, 2, 3, 4, 8, 12
        // ... 28 before the limit of 10 is reached.
        if (pending.hitVfxSent < MAX_HIT_VFX_PER_CAST && shouldSendHitVfx(pending.totalTravelHits)) {
            // Each hit effect is drawn from 2.2 blocks back along the strike direction to the
            // target's center.
            ArthurPromisedVictoryVfxPayload.send(level, caster, target, targetCenter.subtract(pending.direction.scale(2.2D)), targetCenter, 7.5F, 22, 1);
            pending.hitVfxSent++;
        }
    }

    private static boolean shouldSendHitVfx(int totalHit) {
        return totalHit <= 4 || (totalHit % 4 == 0);
    }

    private static void spawnTensuraExplosion(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, PendingSlash pending) {
        // Explosion damage is at least 2200. Base 1000 gives 1350, which is raised to 2200, while
        // base 2000 gives 2700.
        float damage = (float) Math.max(2200.0F, MoreSkillsConfigs.GRAND.arthur.promisedVictoryBaseDamage.get() * 1.35D);
        MagicExplosion explosion = new MagicExplosion(level, caster);
        explosion.setSecondaryDamage(damage);

        if (instance.getSkill() instanceof TensuraSkill tensuraSkill) {
            explosion.setSkill(caster, instance, tensuraSkill, pending.mode, 0.0F);
        } else {
            explosion.setSkill(instance);
        }

        explosion.setSize((float) FINAL_BLAST_RADIUS);
        // Placed 0.2 above the line's end point.
        explosion.setPos(pending.end.add(0.0D, 0.20D, 0.0D));
        level.addFreshEntity(explosion);
    }

    /**
     * The flag is set first, so gathering happens only once even if the list is empty. Falloff is
     * max(0.18, 1 - d/100): 0.5 at 50 blocks, and the 0.18 floor applies from 82 blocks outward.
     * Sorting uses 3D squared distance from each entity's position to the end point.
     */
    private static void prepareFinalTargets(ServerLevel level, LivingEntity caster, PendingSlash pending) {
        pending.finalTargetsPrepared = true;
        Vec3 center = pending.end;
        AABB area = new AABB(center, center).inflate(FINAL_BLAST_RADIUS, FINAL_BLAST_VERTICAL, FINAL_BLAST_RADIUS);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate -> RoyalSkillSupport.validEnemy(caster, candidate))) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.50D, 0.0D);
            double dx = targetCenter.x - center.x;
            double dz = targetCenter.z - center.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance > FINAL_BLAST_RADIUS) continue;
            float falloff = (float) Math.max(0.18D, 1.0D - distance / FINAL_BLAST_RADIUS);
            pending.finalTargets.add(new FinalTarget(target, falloff));
        }

        pending.finalTargets.sort(Comparator.comparingDouble(queued -> queued.target.distanceToSqr(pending.end)));
    }

    /**
     * Damage is (reference + soul points × scale × 0.7) × (0.55 + 0.9 × falloff). The multiplier
     * is 1.45 at the center and 0.712 at the floor. The severance factor runs from 0.6 down to
     * 0.3376. The cursor moves past invalid targets without counting them toward the cap.
     */
    private static void processFinalTargets(LivingEntity caster, ManasSkillInstance instance, PendingSlash pending) {
        int processed = 0;
        while (pending.finalCursor < pending.finalTargets.size() && processed < MAX_FINAL_HITS_PER_TICK) {
            FinalTarget queued = pending.finalTargets.get(pending.finalCursor++);
            LivingEntity target = queued.target;
            if (!RoyalSkillSupport.validEnemy(caster, target)) continue;

            // The reference is computed the same way as the explosion entity's damage.
            float baseReference = (float) Math.max(2200.0F, MoreSkillsConfigs.GRAND.arthur.promisedVictoryBaseDamage.get() * 1.35D);
            double soulPoints = RoyalSkillSupport.existence(target).getSoulPoints();
            float damage = (float) Math.min(Float.MAX_VALUE, (baseReference + soulPoints * MoreSkillsConfigs.GRAND.arthur.promisedVictorySoulScale.get() * 0.70D) * (0.55F + queued.falloff * 0.90F));

            unavoidablePromisedVictory(target, caster, instance, pending.mode, damage);
            RoyalSkillSupport.applyEffect(target, caster, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 320, 1);

            IEffect storage = TensuraStorages.getEffectFrom(target);
            storage.increaseSeveranceAmount(damage * (0.28F + queued.falloff * 0.32F));
            storage.markDirty();

            RoyalSkillSupport.markCombat(caster, target);
            processed++;
        }
    }

    /**
     * Splits the total into 55% holy and 45% aura slash. The slash part is skipped if the holy
     * part kills, and a total of zero or less, or a dead target, deals nothing.
     */
    private static void unavoidablePromisedVictory(LivingEntity target, LivingEntity attacker, ManasSkillInstance instance, int mode, float total) {
        if (total <= 0.0F || !target.isAlive()) return;
        DamageSource holy = RoyalSkillSupport.authoritySource(attacker, instance, mode, TensuraDamageTypes.HOLY_DAMAGE);
        DamageSource slash = RoyalSkillSupport.authoritySource(attacker, instance, mode, TensuraDamageTypes.AURA_SLASH);

        ArthurOnceAndFutureKingSkill.runWithoutAuthorityConversion(() -> {
            RoyalSkillSupport.unavoidableDamage(target, holy, total * 0.55F);
            if (target.isAlive()) RoyalSkillSupport.unavoidableDamage(target, slash, total * 0.45F);
        });
    }

    // Quintic smootherstep easing, clamped to [0, 1]
    private static float smoother(float value) {
        value = Math.max(0.0F, Math.min(1.0F, value));
        return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
    }

    @Override
    public void cleanup(LivingEntity caster) {
        // Removing the state cancels any remaining travel hits and the final blast for this
        // caster.
        PENDING.remove(caster.getUUID());
    }

    /**
     * Per-cast state shared across ticks. Its flags make each one-time step (launch sound, travel
     * end, explosion spawn, final gather) run once, and finalCursor indexes the next final target.
     */
    private static final class PendingSlash {
        private final Vec3 start;
        private final Vec3 end;
        private final Vec3 direction;
        private final long createdMillis;
        private final int mode;
        private final ArrayDeque<LivingEntity> travelQueue = new ArrayDeque<>();
        private final Set<UUID> travelSeen = new HashSet<>();
        private final List<FinalTarget> finalTargets = new ArrayList<>();
        private float lastScannedProgress;
        private boolean launchSoundPlayed;
        private boolean travelFinished;
        private boolean magicExplosionSpawned;
        private boolean finalTargetsPrepared;
        private boolean finalFinished;
        private int finalCursor;
        private int totalTravelHits;
        private int hitVfxSent;

        private PendingSlash(Vec3 start, Vec3 end, Vec3 direction, long createdMillis, int mode) {
            this.start = start;
            this.end = end;
            this.direction = direction;
            this.createdMillis = createdMillis;
            this.mode = mode;
        }
    }

    /**
     * Falloff is fixed when targets are gathered and does not change if the target moves
     * afterward.
     */
    private static final class FinalTarget {
        private final LivingEntity target;
        private final float falloff;

        private FinalTarget(LivingEntity target, float falloff) {
            this.target = target;
            this.falloff = falloff;
        }
    }
}
