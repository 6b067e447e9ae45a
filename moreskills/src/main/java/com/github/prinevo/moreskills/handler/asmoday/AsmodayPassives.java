/*
 * Adds server-side passive effects for an entity whose Asmoday skill is toggled on. The damage
 * hook lowers hits from attackers beyond a configured distance, and the forced-movement hook
 * scales down strong pushes. The teleport hook redirects other entities' instant transmission when
 * it lands near an owner, and per-tick handling caps the owner's own velocity. Two UUID-keyed
 * cooldown maps are shared by these paths: onTick counts them down and onToggleOff drops them.
 * Absorption state is handed to AsmodaySpatialAbsorption and is cleared on both toggle
 * transitions, and every tunable has a mastered variant read through cfg().
 */
package com.github.prinevo.moreskills.handler.asmoday;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.player.WarpPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class AsmodayPassives {
    /**
     * Ticks left, per owner UUID, before the space-lock redirect may fire again; an entry is
     * removed on the first tick after it has reached zero.
     */
    private static final Map<UUID, Integer> SPACE_LOCK_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Ticks left before pulseAnchor may play its effects again; both the forced-movement hook and
     * anchorOwnerMotion feed this one cooldown, so their effects cannot stack.
     */
    private static final Map<UUID, Integer> ANCHOR_PULSE_COOLDOWNS = new ConcurrentHashMap<>();

    private AsmodayPassives() {
    }

    static {
        // Runs in the static initializer, so both Tensura hooks are registered once, when the
        // class is initialized.
        TensuraEntityEvents.FORCE_MOVEMENT_EVENT.register(AsmodayPassives::onForceMovement);
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register(AsmodayPassives::onSpatialMovement);
    }

    public static void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AsmodaySpatialAbsorption.clearOwner(entity);
    }

    public static void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AsmodaySpatialAbsorption.clearOwner(entity);
        // Dropping the cooldowns here lets hasActiveState stop reporting the owner as soon as the
        // skill is switched off.
        SPACE_LOCK_COOLDOWNS.remove(entity.getUUID());
        ANCHOR_PULSE_COOLDOWNS.remove(entity.getUUID());
    }

    public static void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Cooldowns count down before the toggle check, so they keep expiring while the skill is
        // off instead of freezing at their last value.
        tickCooldowns(entity);

        if (!instance.isToggled()) {
            // While untoggled, only absorption state that already exists is advanced; no new
            // absorption starts and motion is not capped.
            AsmodaySpatialAbsorption.tickExistingOnly(entity);
            return;
        }

        AsmodaySpatialAbsorption.tickOwner(instance, entity);
        anchorOwnerMotion(instance, entity);
    }

    public static boolean hasActiveState(LivingEntity entity) {
        // An entry that has counted down to 0 stays in its map for one more tick, so this still
        // reports true until tickCooldown removes it.
        return AsmodaySpatialAbsorption.hasActiveState(entity)
                || SPACE_LOCK_COOLDOWNS.containsKey(entity.getUUID())
                || ANCHOR_PULSE_COOLDOWNS.containsKey(entity.getUUID());
    }

    /**
     * LOWEST priority makes this listener run after the others on the bus, so the reduction
     * applies to the amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;

        Optional<ManasSkillInstance> optional = getActiveAsmoday(target);
        if (optional.isEmpty()) return;

        DamageSource source = event.getSource();
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.isCreativePlayer()) return;

        Entity attacker = source.getEntity();
        // Sources with no entity, such as environmental damage, and self-inflicted damage keep
        // their full amount.
        if (!(attacker instanceof LivingEntity) || attacker == target) return;

        ManasSkillInstance instance = optional.get();
        if (!instance.isToggled()) return;

        // Damage from distant attackers is reduced, scaling up between the start and full distances
        boolean mastered = instance.isMastered(target);
        double distance = Math.sqrt(target.distanceToSqr(attacker));
        double start = mastered ? cfg().passiveDistanceTaxStartMastered.get() : cfg().passiveDistanceTaxStart.get();
        if (distance <= start) return;

        double full = mastered ? cfg().passiveDistanceTaxFullMastered.get() : cfg().passiveDistanceTaxFull.get();
        double maxReduction = mastered ? cfg().passiveMaxDistanceReductionMastered.get() : cfg().passiveMaxDistanceReduction.get();
        // Example: start 8, full 24, max reduction 0.5 and distance 16 give progress (16-8)/16 =
        // 0.5 and reduction 0.25, so a 20 hit becomes 15. The Math.max floor of 1 on the divisor
        // keeps this finite when full is at or below start.
        double progress = Mth.clamp((distance - start) / Math.max(1.0, full - start), 0.0, 1.0);
        double reduction = progress * maxReduction;

        float original = event.getAmount();
        // The floor at zero keeps the amount non-negative even if the configured max reduction
        // exceeds 1.
        float reduced = Math.max(0.0F, (float) (original * (1.0 - reduction)));
        event.setAmount(reduced);
        instance.addMasteryPoint(target);

        // Effects play only when the target's tickCount is a multiple of 4, while the reduction
        // and the mastery point apply on every qualifying hit.
        if (target.level() instanceof ServerLevel level && target.tickCount % 4 == 0) {
            Vec3 center = target.position().add(0, target.getBbHeight() * 0.55, 0);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, mastered ? 18 : 10,
                    0.65, 0.35, 0.65, mastered ? 0.10 : 0.06);
            level.playSound(null, target.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS,
                    0.26F, mastered ? 0.34F : 0.48F);
        }
    }

    /**
     * Scales down any push longer than the configured minimum and always returns pass, so the
     * event goes on with the changed vector. Example: a push of length 2.0 with scale 0.4 becomes
     * length 0.8 in the same direction.
     */
    private static EventResult onForceMovement(Entity entity, Entity source, ManasSkillInstance forceInstance, Changeable<Vec3> movement) {
        if (!(entity instanceof LivingEntity living)) return EventResult.pass();
        if (living.level().isClientSide()) return EventResult.pass();

        Optional<ManasSkillInstance> optional = getActiveAsmoday(living);
        if (optional.isEmpty()) return EventResult.pass();

        ManasSkillInstance instance = optional.get();
        if (!instance.isToggled()) return EventResult.pass();

        boolean mastered = instance.isMastered(living);
        Vec3 original = movement.get();
        if (original == null) return EventResult.pass();

        double strength = original.length();
        if (strength <= cfg().passiveForcedMovementMinimumStrength.get()) return EventResult.pass();

        Vec3 eaten = original.scale(mastered
                ? cfg().passiveForcedMovementScaleMastered.get()
                : cfg().passiveForcedMovementScale.get());
        // Writing through the Changeable is what makes the caller apply the reduced vector instead
        // of the original.
        movement.set(eaten);

        // pulseAnchor may skip its effects while on cooldown, but the mastery point below is still
        // granted.
        pulseAnchor(living, mastered);
        instance.addMasteryPoint(living);
        return EventResult.pass();
    }

    /**
     * Redirects the teleport of an entity that lacks an active Asmoday, so holders of the skill
     * can always teleport freely.
     */
    private static EventResult onSpatialMovement(Entity entity, Entity source, Changeable<Vec3> destination, WarpPoint.TransmissionType transmissionType) {
        if (!(entity.level() instanceof ServerLevel level)) return EventResult.pass();
        if (entity instanceof LivingEntity living && getActiveAsmoday(living).isPresent()) return EventResult.pass();

        Vec3 wanted = destination.get();
        if (wanted == null) return EventResult.pass();

        LivingEntity owner = findSpaceLockOwner(level, entity, wanted);
        if (owner == null) return EventResult.pass();

        Optional<ManasSkillInstance> optional = getActiveAsmoday(owner);
        if (optional.isEmpty()) return EventResult.pass();

        ManasSkillInstance instance = optional.get();
        if (!instance.isToggled()) return EventResult.pass();

        boolean mastered = instance.isMastered(owner);
        UUID ownerId = owner.getUUID();
        // The cooldown is keyed by the owner, so one redirect blocks further locks by that owner
        // against any mover until it expires.
        int cooldown = SPACE_LOCK_COOLDOWNS.getOrDefault(ownerId, 0);
        if (cooldown > 0) return EventResult.pass();

        // The cooldown is armed before the direction checks, so a case where every fallback
        // direction is too short still uses it up without redirecting.
        SPACE_LOCK_COOLDOWNS.put(ownerId, mastered
                ? cfg().passiveSpaceLockCooldownTicksMastered.get()
                : cfg().passiveSpaceLockCooldownTicks.get());

        // Redirect the teleport to a point pushed out from the owner's center
        Vec3 ownerCenter = owner.position().add(0, owner.getBbHeight() * 0.5, 0);
        // Direction falls back from destination minus center, to mover position minus center, to
        // the reverse of the owner's look. The 0.05 threshold is squared, so each vector must be
        // at least about 0.22 blocks long.
        Vec3 direction = wanted.subtract(ownerCenter);
        if (direction.lengthSqr() < 0.05) {
            direction = entity.position().subtract(ownerCenter);
        }
        if (direction.lengthSqr() < 0.05) {
            direction = owner.getLookAngle().scale(-1.0);
        }
        if (direction.lengthSqr() < 0.05) return EventResult.pass();

        direction = direction.normalize();
        double push = mastered ? cfg().passiveSpaceLockPushMastered.get() : cfg().passiveSpaceLockPush.get();
        Vec3 redirected = ownerCenter.add(direction.scale(push));
        // The landing point is always exactly push blocks from the owner's center. Example: with
        // push 10, a target 6 blocks east lands 10 blocks east, and a target 20 blocks east is
        // pulled in to 10.
        destination.set(redirected);
        instance.addMasteryPoint(owner);

        level.sendParticles(ParticleTypes.REVERSE_PORTAL, wanted.x, wanted.y + 0.4, wanted.z,
                mastered ? 48 : 28, 0.55, 0.55, 0.55, mastered ? 0.18 : 0.11);
        level.sendParticles(ParticleTypes.PORTAL, redirected.x, redirected.y + 0.4, redirected.z,
                mastered ? 34 : 18, 0.45, 0.45, 0.45, mastered ? 0.28 : 0.18);
        level.playSound(null, owner.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS,
                0.72F, mastered ? 0.18F : 0.30F);
        level.playSound(null, entity.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS,
                0.62F, mastered ? 0.32F : 0.46F);

        return EventResult.pass();
    }

    /**
     * Caps the owner's own velocity each tick. The horizontal part is scaled down with its
     * direction kept, and the vertical part is clamped to plus or minus the cap. Example: motion
     * (3, 0, 4) with a horizontal cap of 2.5 has length 5, so it is scaled by 0.5 to (1.5, 0, 2).
     */
    private static void anchorOwnerMotion(ManasSkillInstance instance, LivingEntity owner) {
        if (!instance.isToggled()) return;

        Vec3 motion = owner.getDeltaMovement();
        boolean mastered = instance.isMastered(owner);
        double horizontalCap = mastered ? cfg().passiveAnchorHorizontalCapMastered.get() : cfg().passiveAnchorHorizontalCap.get();
        double verticalCap = mastered ? cfg().passiveAnchorVerticalCapMastered.get() : cfg().passiveAnchorVerticalCap.get();

        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        double x = motion.x;
        double y = motion.y;
        double z = motion.z;
        boolean changed = false;

        if (horizontal > horizontalCap) {
            double scale = horizontalCap / horizontal;
            x *= scale;
            z *= scale;
            changed = true;
        }

        // Vertical speed is left alone while the owner is elytra flying, but the horizontal cap
        // still applies.
        if (Math.abs(y) > verticalCap && !owner.isFallFlying()) {
            y = Math.copySign(verticalCap, y);
            changed = true;
        }

        if (!changed) return;

        owner.setDeltaMovement(x, y, z);
        // hurtMarked makes the server send the new velocity to the client, since a player's motion
        // is otherwise client-driven.
        owner.hurtMarked = true;
        pulseAnchor(owner, mastered);
        instance.addMasteryPoint(owner);
    }

    private static LivingEntity findSpaceLockOwner(ServerLevel level, Entity mover, Vec3 destination) {
        // The search boxes around the destination and the mover use the mastered range plus 4 for
        // every candidate, and each candidate's own range is then checked below. This relies on
        // the mastered range not being smaller than the normal range.
        AABB search = new AABB(destination, destination).inflate(cfg().passiveSpaceLockRangeMastered.get() + 4.0);
        AABB moverSearch = mover.getBoundingBox().inflate(cfg().passiveSpaceLockRangeMastered.get() + 4.0);
        // An entity inside both boxes appears twice in the list; the strict less-than comparison
        // below makes the duplicate harmless.
        List<LivingEntity> candidates = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, search, entity -> entity.isAlive() && !entity.isSpectator()));
        candidates.addAll(level.getEntitiesOfClass(LivingEntity.class, moverSearch, entity -> entity.isAlive() && !entity.isSpectator()));
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;

        for (LivingEntity possibleOwner : candidates) {
            Optional<ManasSkillInstance> optional = getActiveAsmoday(possibleOwner);
            if (optional.isEmpty()) continue;
            ManasSkillInstance instance = optional.get();
            if (!instance.isToggled()) continue;

            boolean mastered = instance.isMastered(possibleOwner);
            double range = mastered ? cfg().passiveSpaceLockRangeMastered.get() : cfg().passiveSpaceLockRange.get();
            double distanceToDestination = possibleOwner.position().distanceToSqr(destination);
            double distanceToMover = possibleOwner.distanceToSqr(mover);
            // Distances are compared squared to avoid square roots. A candidate qualifies if its
            // own range reaches either the destination or the mover.
            if (distanceToDestination > range * range && distanceToMover > range * range) continue;

            // The nearest qualifying owner wins, measured by whichever of the two distances is
            // smaller.
            double score = Math.min(distanceToDestination, distanceToMover);
            if (score < bestDistance) {
                bestDistance = score;
                best = possibleOwner;
            }
        }

        return best;
    }

    /**
     * Returns empty unless the skill is both present and toggled, so callers can treat a present
     * result as active.
     */
    private static Optional<ManasSkillInstance> getActiveAsmoday(LivingEntity entity) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity).getSkill(ShadeSkills.ASMODAY.get());
        if (optional.isEmpty()) return Optional.empty();
        ManasSkillInstance instance = optional.get();
        if (!instance.isToggled()) return Optional.empty();
        return optional;
    }

    /**
     * The cooldown is armed before the level check, so a call that plays no effects still blocks
     * the next pulse.
     */
    private static void pulseAnchor(LivingEntity owner, boolean mastered) {
        UUID id = owner.getUUID();
        int cooldown = ANCHOR_PULSE_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) return;

        ANCHOR_PULSE_COOLDOWNS.put(id, mastered
                ? cfg().passiveAnchorPulseCooldownTicksMastered.get()
                : cfg().passiveAnchorPulseCooldownTicks.get());

        if (!(owner.level() instanceof ServerLevel level)) return;
        Vec3 center = owner.position().add(0, owner.getBbHeight() * 0.55, 0);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z,
                mastered ? 28 : 16, 0.70, 0.45, 0.70, mastered ? 0.13 : 0.08);
        level.sendParticles(ParticleTypes.DRAGON_BREATH, center.x, center.y, center.z,
                mastered ? 10 : 6, 0.38, 0.26, 0.38, 0.018);
        level.playSound(null, owner.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                0.42F, mastered ? 0.38F : 0.52F);
    }

    private static void tickCooldowns(LivingEntity owner) {
        tickCooldown(SPACE_LOCK_COOLDOWNS, owner.getUUID());
        tickCooldown(ANCHOR_PULSE_COOLDOWNS, owner.getUUID());
    }

    /**
     * Example: a value of 3 becomes 2, 1 and then 0 on successive ticks, and the entry is removed
     * on the fourth tick. Absent entries read as 0 and are simply removed again.
     */
    private static void tickCooldown(Map<UUID, Integer> map, UUID id) {
        int ticks = map.getOrDefault(id, 0);
        if (ticks <= 0) {
            map.remove(id);
            return;
        }
        map.put(id, ticks - 1);
    }

    private static MoreSkillsConfigs.AsmodayConfig cfg() {
        return MoreSkillsConfigs.GRAND.asmoday;
    }
}
