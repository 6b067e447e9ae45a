/*
 * Captures non-living threat entities on the server for entities whose Asmoday skill is toggled,
 * pulls each one toward a point beside its owner over a short hold, then discards it with
 * particles and sounds. Captures start in two ways: the join-level event picks the best-placed
 * owner for a newly spawned threat, and the per-owner tick scans a box around that owner. Both
 * share the static ABSORBING map, keyed by threat UUID, and the "AsmodaySpatialAbsorbed"
 * persistent-data flag, which keeps a threat from being captured twice. init must run once so the
 * event handler is bound, tickOwner or tickExistingOnly must run each tick to move and finish held
 * threats, and clearOwner releases them with part of their original motion.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import com.github.prinevo.moreskills.net.msg.AsmodaySpatialAbsorptionPayload;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Asmoday / Spatial Absorption.
 * <p>
 * Server-side capture and removal of incoming threats.
 * <p>
 * A toggled Asmoday user captures projectiles not owned by the user, explosive projectiles, TNT entities,
 * wind charges, thrown potions, fireworks and nearby approaching threats. Mastery increases trigger range
 * and the maximum number of managed entities.
 */
public final class AsmodaySpatialAbsorption {

    /**
     * Ranges in blocks. The plain range inflates the owner's box for the area scan, so it covers a
     * cube rather than a sphere. The event range is compared with the squared distance in
     * tryImmediateCapture, and the path range inflates the owner's box for the ray clip.
     */
    private static final double NORMAL_RANGE = 13.0D;
    private static final double MASTERED_RANGE = 22.0D;
    private static final double NORMAL_EVENT_RANGE = 18.0D;
    private static final double MASTERED_EVENT_RANGE = 30.0D;
    private static final double NORMAL_PATH_RANGE = 7.0D;
    private static final double MASTERED_PATH_RANGE = 11.0D;

    /**
     * Length of one capture in server ticks. At the standard rate, 20 ticks is one second.
     */
    private static final int NORMAL_HOLD_TICKS = 20;
    private static final int MASTERED_HOLD_TICKS = 28;

    /**
     * Cap on entries one owner may hold in ABSORBING at the same time, counted by countOwned.
     */
    private static final int NORMAL_MAX_CAPTURED = 14;
    private static final int MASTERED_MAX_CAPTURED = 32;

    /**
     * Magicules charged for each capture, checked before beginAbsorb runs. The mastered cost is
     * lower.
     */
    private static final double NORMAL_COST = 55.0D;
    private static final double MASTERED_COST = 22.0D;

    /**
     * Half-extent of the box around the owner; players inside it receive the capture payload.
     */
    private static final double WATCH_RANGE = 190.0D;

    /**
     * Keying by threat UUID gives each threat at most one owner. The concurrent map's iterators do
     * not throw on concurrent change, so removeIf and iterator removal can run while other calls
     * add entries.
     */
    private static final Map<UUID, AbsorbState> ABSORBING = new ConcurrentHashMap<>();
    /**
     * Ticks left before the owner may show another pulse effect. The entry is dropped once it
     * reaches zero.
     */
    private static final Map<UUID, Integer> OWNER_PULSE_COOLDOWN = new ConcurrentHashMap<>();
    private static boolean initialized;

    private AsmodaySpatialAbsorption() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.register(AsmodaySpatialAbsorption.class);
    }

    /**
     * Runs when an entity enters a level. Client levels are ignored, and so is an entity that
     * already carries the capture flag.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        Entity threat = event.getEntity();
        if (!isAbsorbableThreat(threat)) {
            return;
        }

        if (threat.getPersistentData().getBoolean("AsmodaySpatialAbsorbed")) {
            return;
        }

        tryImmediateCapture(level, threat);
    }

    /**
     * Sweeps stale entries once every 20 game ticks rather than on every tick.
     */
    public static void tickLevel(ServerLevel level) {
        if (level.getGameTime() % 20L == 0L) {
            cleanupDeadEntries(level);
        }
    }

    /**
     * Existing holds advance before new captures begin, so a threat captured on this tick is not
     * moved until the next call. The pulse cooldown counts down last.
     */
    public static void tickOwner(ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }

        boolean mastered = instance.isMastered(owner);
        tickExisting(level, owner, mastered);
        aggressiveAreaCapture(instance, level, owner, mastered);
        tickOwnerPulse(owner);
    }

    /**
     * Moves and finishes current holds without starting new ones. If the skill is missing, the
     * owner is treated as unmastered, which changes the lerp rate and the orbit size.
     */
    public static void tickExistingOnly(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }

        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(owner)
                .getSkill(ShadeSkills.ASMODAY.get());
        boolean mastered = instance.map(skill -> skill.isMastered(owner)).orElse(false);

        tickExisting(level, owner, mastered);
        tickOwnerPulse(owner);
    }

    /**
     * Scans every entry, so the cost grows with all held threats of all owners. This stays true
     * while a pulse cooldown entry exists, even after the last hold ends.
     */
    public static boolean hasActiveState(LivingEntity owner) {
        UUID ownerId = owner.getUUID();

        for (AbsorbState state : ABSORBING.values()) {
            if (state.owner.equals(ownerId)) {
                return true;
            }
        }

        return OWNER_PULSE_COOLDOWN.containsKey(ownerId);
    }

    /**
     * Releases every hold of this owner and leaves other owners' entries alone. A released threat
     * resumes with a fifth of its captured motion, so an arrow held at (0, 0, 3) leaves at (0, 0,
     * 0.6). hurtMarked makes the server resend the new motion to clients.
     */
    public static void clearOwner(LivingEntity owner) {
        UUID ownerId = owner.getUUID();

        ABSORBING.entrySet().removeIf(entry -> {
            AbsorbState state = entry.getValue();
            if (!state.owner.equals(ownerId)) {
                return false;
            }
            // The entity is looked up in every level, so one left behind in another dimension is
            // restored too.
            Entity entity = owner.level() instanceof ServerLevel level ? findEntity(level, entry.getKey()) : null;
            if (entity != null && entity.isAlive()) {
                entity.setNoGravity(state.originalNoGravity);
                entity.setDeltaMovement(state.originalMotion.scale(0.20D));
                entity.hurtMarked = true;
                entity.getPersistentData().remove("AsmodaySpatialAbsorbed");
            }
            return true;
        });

        OWNER_PULSE_COOLDOWN.remove(ownerId);
    }

    /**
     * The search box uses the mastered event range plus the threat's larger dimension plus eight
     * ticks of travel, so any owner whose own checks could pass lies inside it. For example, an
     * arrow 0.5 wide moving 3 blocks per tick gives 30 + 0.5 + 24 = 54.5.
     */
    private static void tryImmediateCapture(ServerLevel level, Entity threat) {
        double threatSpeed = threat.getDeltaMovement().length();
        double searchRange = MASTERED_EVENT_RANGE + Math.max(threat.getBbWidth(), threat.getBbHeight()) + threatSpeed * 8.0D;
        AABB area = threat.getBoundingBox().inflate(searchRange);

        LivingEntity bestOwner = null;
        ManasSkillInstance bestInstance = null;
        boolean bestMastered = false;
        double bestScore = Double.MAX_VALUE;

        for (LivingEntity possibleOwner : level.getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && !e.isSpectator())) {
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(possibleOwner).getSkill(ShadeSkills.ASMODAY.get());
            if (optional.isEmpty()) {
                continue;
            }

            ManasSkillInstance instance = optional.get();
            if (!instance.isToggled() || !canAbsorb(possibleOwner, threat)) {
                continue;
            }

            boolean mastered = instance.isMastered(possibleOwner);
            double eventRange = mastered ? MASTERED_EVENT_RANGE : NORMAL_EVENT_RANGE;
            double pathRange = mastered ? MASTERED_PATH_RANGE : NORMAL_PATH_RANGE;
            boolean insideEventRange = possibleOwner.distanceToSqr(threat) <= eventRange * eventRange;
            boolean pathWillPassNearOwner = willThreatPassNearOwner(possibleOwner, threat, pathRange);

            if (!insideEventRange && !pathWillPassNearOwner) {
                continue;
            }

            int owned = countOwned(possibleOwner.getUUID());
            int max = mastered ? MASTERED_MAX_CAPTURED : NORMAL_MAX_CAPTURED;
            if (owned >= max) {
                continue;
            }

            // A lower score wins. A path crossing cuts the squared distance to 45%, so an owner 10
            // blocks away in the path (100 × 0.45 = 45) beats one 7 blocks away off the path (49).
            double score = possibleOwner.distanceToSqr(threat);
            if (pathWillPassNearOwner) {
                score *= 0.45D;
            }

            if (score < bestScore) {
                bestOwner = possibleOwner;
                bestInstance = instance;
                bestMastered = mastered;
                bestScore = score;
            }
        }

        if (bestOwner == null || bestInstance == null) {
            return;
        }

        // Only the chosen owner is charged. If that owner lacks magicules, no other candidate is
        // tried, and a positive return value counts as a shortfall.
        double lacked = EnergyHelper.isOutOfMagiculeConsuming(
                bestOwner,
                bestMastered ? MASTERED_COST : NORMAL_COST
        );
        if (lacked > 0.0D) {
            return;
        }

        // Mastery is granted only after a capture actually starts.
        beginAbsorb(level, bestOwner, threat, bestMastered);
        bestInstance.addMasteryPoint(bestOwner);
    }

    /**
     * The count is taken once and then incremented locally as captures are made. The scan stops at
     * the cap, and it stops entirely at the first failed energy charge.
     */
    private static void aggressiveAreaCapture(ManasSkillInstance instance, ServerLevel level, LivingEntity owner, boolean mastered) {
        int owned = countOwned(owner.getUUID());
        int max = mastered ? MASTERED_MAX_CAPTURED : NORMAL_MAX_CAPTURED;
        if (owned >= max) {
            return;
        }

        double range = mastered ? MASTERED_RANGE : NORMAL_RANGE;
        AABB area = owner.getBoundingBox().inflate(range);
        for (Entity threat : level.getEntities(owner, area, e -> canAbsorb(owner, e))) {
            if (owned >= max) {
                return;
            }

            // Skips threats already held by any owner, which can happen between the flag check in
            // canAbsorb and this point.
            if (ABSORBING.containsKey(threat.getUUID()) || !shouldAggressivelyClear(owner, threat, mastered)) {
                continue;
            }

            double lacked = EnergyHelper.isOutOfMagiculeConsuming(owner, mastered ? MASTERED_COST : NORMAL_COST);
            if (lacked > 0.0D) {
                return;
            }

            beginAbsorb(level, owner, threat, mastered);
            instance.addMasteryPoint(owner);
            owned++;
        }
    }

    /**
     * Checks four cases in order: within 5 or 8 blocks; a path through the owner's inflated box; a
     * stationary threat, which counts only if it is TNT, a TNT minecart or a firework; otherwise,
     * motion heading toward the owner's center.
     */
    private static boolean shouldAggressivelyClear(LivingEntity owner, Entity threat, boolean mastered) {
        double closeRange = mastered ? 8.0D : 5.0D;
        if (owner.distanceToSqr(threat) <= closeRange * closeRange) {
            return true;
        }

        if (willThreatPassNearOwner(owner, threat, mastered ? MASTERED_PATH_RANGE : NORMAL_PATH_RANGE)) {
            return true;
        }

        Vec3 motion = threat.getDeltaMovement();
        // A squared speed of 0.0025 is 0.05 blocks per tick. Below that, the threat's direction of
        // motion is not trusted.
        if (motion.lengthSqr() < 0.0025D) {
            return threat instanceof PrimedTnt || threat.getType() == EntityType.TNT_MINECART || threat instanceof FireworkRocketEntity;
        }

        Vec3 ownerCenter = owner.position().add(0.0D, owner.getBbHeight() * 0.52D, 0.0D);
        Vec3 toOwner = ownerCenter.subtract(threat.position());
        // A threat at the owner's center has no usable direction, so it is taken at once.
        if (toOwner.lengthSqr() < 0.01D) {
            return true;
        }

        // Compares unit vectors. A threshold of -0.35 accepts headings up to about 110° away from
        // the owner, and -0.08 up to about 95°.
        double dot = motion.normalize().dot(toOwner.normalize());
        return mastered ? dot > -0.35D : dot > -0.08D;
    }

    /**
     * Stores the threat's original gravity and motion before changing them, so clearOwner can
     * restore them. The visual size is clamped to a range: an arrow 0.5 wide gives 0.825, while a
     * large threat stops at 3.2, or 4.4 when mastered.
     */
    private static void beginAbsorb(ServerLevel level, LivingEntity owner, Entity threat, boolean mastered) {
        UUID id = threat.getUUID();
        if (ABSORBING.containsKey(id)) {
            return;
        }

        Vec3 start = threat.position().add(0.0D, threat.getBbHeight() * 0.50D, 0.0D);
        Vec3 end = absorptionPoint(owner, threat, mastered);
        Vec3 motion = threat.getDeltaMovement();
        int life = mastered ? MASTERED_HOLD_TICKS : NORMAL_HOLD_TICKS;
        double size = Mth.clamp(Math.max(threat.getBbWidth(), threat.getBbHeight()) * 1.65D, 0.80D, mastered ? 4.40D : 3.20D);

        ABSORBING.put(id, new AbsorbState(owner.getUUID(), start, end, motion, threat.isNoGravity(), life, 0, size));

        // Detaching riders and passengers lets the per-tick teleport move the threat alone.
        threat.stopRiding();
        threat.ejectPassengers();
        threat.setNoGravity(true);
        threat.setDeltaMovement(Vec3.ZERO);
        threat.hurtMarked = true;
        threat.getPersistentData().putBoolean("AsmodaySpatialAbsorbed", true);

        // The client effect is sent ten ticks longer than the hold itself.
        sendAbsorbPayload(level, owner, threat, start, end, size, life + 10, mastered);

        spatialCubeParticles(level, start, size, mastered);
        pulseOwner(owner, mastered);
        level.playSound(null, threat.blockPosition(), SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.PLAYERS, 0.82F, mastered ? 0.22F : 0.34F);
        level.playSound(null, owner.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.90F, mastered ? 0.40F : 0.58F);
    }

    /**
     * Handles only this owner's entries and looks each threat up in the owner's level first. Per
     * tick, the target point chases the live absorption point, and the threat's position follows
     * an eased path from start to target plus a small orbit.
     */
    private static void tickExisting(ServerLevel level, LivingEntity owner, boolean mastered) {
        Iterator<Map.Entry<UUID, AbsorbState>> iterator = ABSORBING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, AbsorbState> entry = iterator.next();
            AbsorbState state = entry.getValue();
            if (!state.owner.equals(owner.getUUID())) {
                continue;
            }

            Entity threat = level.getEntity(entry.getKey());
            if (threat == null || !threat.isAlive()) {
                // A threat left behind in another level is released as clearOwner would.
                Entity elsewhere = threat == null ? findEntity(level, entry.getKey()) : null;
                if (elsewhere != null && elsewhere.isAlive()) {
                    elsewhere.setNoGravity(state.originalNoGravity);
                    elsewhere.setDeltaMovement(state.originalMotion.scale(0.20D));
                    elsewhere.hurtMarked = true;
                    elsewhere.getPersistentData().remove("AsmodaySpatialAbsorbed");
                }
                iterator.remove();
                continue;
            }

            state.age++;

            // The target moves 32% (mastered) or 24% of the way to the live point each tick, so it
            // follows a moving owner smoothly instead of jumping.
            Vec3 liveEnd = absorptionPoint(owner, threat, mastered);
            state.absorbPoint = state.absorbPoint.lerp(liveEnd, mastered ? 0.32D : 0.24D);

            float progress = (float) state.age / (float) Math.max(1, state.life);
            // Smoothstep easing: a progress of 0.25 gives 0.156, 0.5 gives 0.5, and 1 gives 1.
            // Movement is slow at both ends.
            float eased = progress * progress * (3.0F - 2.0F * progress);
            Vec3 pulled = state.start.lerp(state.absorbPoint, eased);
            Vec3 orbit = microOrbit(owner, threat, state.age, state.size, mastered);
            Vec3 pos = pulled.add(orbit);

            // pos is the threat's center, so half its height is subtracted to get the feet
            // position that teleportTo expects.
            threat.teleportTo(pos.x, pos.y - threat.getBbHeight() * 0.5D, pos.z);
            threat.setDeltaMovement(Vec3.ZERO);
            threat.setNoGravity(true);
            threat.hurtMarked = true;
            // Gravity and the flag are set again every tick, in case other code changed them
            // during the hold.
            threat.getPersistentData().putBoolean("AsmodaySpatialAbsorbed", true);

            if (state.age % 2 == 0) {
                spatialCubeParticles(level, pos, state.size, mastered);
            }

            if (state.age % 3 == 0) {
                lineToOwner(level, pos, owner.position().add(0.0D, owner.getBbHeight() * 0.62D, 0.0D), mastered);
            }

            // A hold ends when age reaches life or when the threat is within about 0.59 blocks
            // (the square root of 0.35) of the target. The entry is then removed through the
            // iterator.
            if (state.age >= state.life || pos.distanceToSqr(state.absorbPoint) < 0.35D) {
                finishAbsorb(level, owner, threat, mastered);
                iterator.remove();
            }
        }
    }

    /**
     * The center is read before discard, and the flag is cleared on the threat before it is
     * discarded.
     */
    private static void finishAbsorb(ServerLevel level, LivingEntity owner, Entity threat, boolean mastered) {
        Vec3 pos = threat.position().add(0.0D, threat.getBbHeight() * 0.50D, 0.0D);
        threat.getPersistentData().remove("AsmodaySpatialAbsorbed");
        threat.discard();

        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                pos.x, pos.y, pos.z,
                mastered ? 92 : 58,
                0.55D, 0.55D, 0.55D,
                mastered ? 0.30D : 0.20D);
        level.sendParticles(ParticleTypes.DRAGON_BREATH,
                pos.x, pos.y, pos.z,
                mastered ? 48 : 30,
                0.32D, 0.32D, 0.32D,
                0.055D);
        level.sendParticles(ParticleTypes.SMOKE,
                pos.x, pos.y, pos.z,
                mastered ? 30 : 18,
                0.25D, 0.25D, 0.25D,
                0.020D);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.82F, mastered ? 0.10F : 0.18F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.64F, mastered ? 0.30F : 0.48F);

        pulseOwner(owner, mastered);
    }

    /**
     * Casts a ray along the unit motion for range × 3 + 10 blocks; a path range of 7 gives 31
     * blocks. It passes if the ray crosses the owner's box inflated by that range. A threat slower
     * than 0.05 blocks per tick never passes.
     */
    private static boolean willThreatPassNearOwner(LivingEntity owner, Entity threat, double range) {
        Vec3 motion = threat.getDeltaMovement();
        if (motion.lengthSqr() < 0.0025D) {
            return false;
        }

        Vec3 start = threat.position();
        Vec3 end = start.add(motion.normalize().scale(range * 3.0D + 10.0D));
        AABB ownerBox = owner.getBoundingBox().inflate(range);
        return ownerBox.clip(start, end).isPresent();
    }

    /**
     * Living entities are rejected before the projectile rule, so no mob is ever taken. A
     * projectile is accepted whenever its owner is not this owner, which includes projectiles with
     * no owner.
     */
    private static boolean canAbsorb(LivingEntity owner, Entity threat) {
        if (threat == owner || !threat.isAlive() || threat.isSpectator()) {
            return false;
        }

        if (threat instanceof LivingEntity) {
            return false;
        }

        if (threat.getPersistentData().getBoolean("AsmodaySpatialAbsorbed")) {
            return false;
        }

        if (threat instanceof Projectile projectile) {
            return projectile.getOwner() != owner;
        }

        if (threat instanceof PrimedTnt) {
            return true;
        }

        if (threat.getType() == EntityType.TNT_MINECART) {
            return true;
        }

        if (threat instanceof AbstractHurtingProjectile) {
            return true;
        }

        if (threat instanceof AbstractWindCharge) {
            return true;
        }

        if (threat instanceof ThrownPotion) {
            return true;
        }

        return threat instanceof FireworkRocketEntity;
    }

    /**
     * Checks only the entity type, with no owner. This lets the join event drop unrelated entities
     * before the costlier owner search.
     */
    private static boolean isAbsorbableThreat(Entity threat) {
        if (threat instanceof LivingEntity) {
            return false;
        }

        return threat instanceof Projectile
                || threat instanceof PrimedTnt
                || threat.getType() == EntityType.TNT_MINECART
                || threat instanceof AbstractHurtingProjectile
                || threat instanceof AbstractWindCharge
                || threat instanceof ThrownPotion
                || threat instanceof FireworkRocketEntity;
    }

    /**
     * Returns a point 1.35 blocks (1.85 when mastered) from the owner's center, at 62% of the
     * owner's height, on the side facing the threat. If the two coincide, the point falls behind
     * the owner's look direction.
     */
    private static Vec3 absorptionPoint(LivingEntity owner, Entity threat, boolean mastered) {
        Vec3 ownerCenter = owner.position().add(0.0D, owner.getBbHeight() * 0.62D, 0.0D);
        Vec3 fromThreat = threat.position().subtract(ownerCenter);
        if (fromThreat.lengthSqr() < 0.01D) {
            fromThreat = owner.getLookAngle().scale(-1.0D);
        }

        Vec3 dir = fromThreat.normalize();
        return ownerCenter.add(dir.scale(mastered ? 1.85D : 1.35D));
    }

    /**
     * Builds right and up axes perpendicular to the owner-to-threat line and circles around it.
     * When the line is vertical, the cross product with world up is near zero and the x axis is
     * used instead. For a normal threat of size 1.65, the radius is 0.13 × 1.65 ≈ 0.21 and the
     * angle grows 0.52 radians per tick.
     */
    private static Vec3 microOrbit(LivingEntity owner, Entity threat, int age, double size, boolean mastered) {
        Vec3 to = threat.position().subtract(owner.position());
        Vec3 axis = to.lengthSqr() < 0.01D ? owner.getLookAngle() : to.normalize();

        Vec3 right = axis.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.01D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();
        Vec3 up = right.cross(axis);
        if (up.lengthSqr() < 0.01D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        }
        up = up.normalize();

        double amount = (mastered ? 0.20D : 0.13D) * Math.max(0.70D, size);
        double a = age * (mastered ? 0.70D : 0.52D);
        return right.scale(Math.cos(a) * amount).add(up.scale(Math.sin(a) * amount));
    }

    private static void spatialCubeParticles(ServerLevel level, Vec3 pos, double size, boolean mastered) {
        // The spread never drops below 0.18, so small threats still show a visible cloud.
        double spread = Math.max(0.18D, size * 0.36D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                pos.x, pos.y, pos.z,
                mastered ? 22 : 14,
                spread, spread, spread,
                mastered ? 0.095D : 0.060D);
        level.sendParticles(ParticleTypes.DRAGON_BREATH,
                pos.x, pos.y, pos.z,
                mastered ? 12 : 7,
                spread * 0.52D, spread * 0.52D, spread * 0.52D,
                0.018D);
    }

    /**
     * Sends points + 1 particles, both ends included. Their speed rises from 0.02 at the threat to
     * 0.07 at the owner.
     */
    private static void lineToOwner(ServerLevel level, Vec3 from, Vec3 to, boolean mastered) {
        int points = mastered ? 13 : 9;
        for (int i = 0; i <= points; i++) {
            double p = i / (double) points;
            Vec3 pos = from.lerp(to, p);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    pos.x, pos.y, pos.z,
                    1,
                    0.035D, 0.035D, 0.035D,
                    0.020D + p * 0.050D);
        }
    }

    /**
     * Shows the effect only when no cooldown is pending, then blocks further pulses for 4 ticks
     * (mastered) or 7.
     */
    private static void pulseOwner(LivingEntity owner, boolean mastered) {
        UUID id = owner.getUUID();
        int cooldown = OWNER_PULSE_COOLDOWN.getOrDefault(id, 0);
        if (cooldown > 0) {
            return;
        }

        OWNER_PULSE_COOLDOWN.put(id, mastered ? 4 : 7);
        if (owner.level() instanceof ServerLevel level) {
            Vec3 p = owner.position().add(0.0D, owner.getBbHeight() * 0.62D, 0.0D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    p.x, p.y, p.z,
                    mastered ? 34 : 20,
                    0.95D, 0.60D, 0.95D,
                    mastered ? 0.160D : 0.100D);
            level.sendParticles(ParticleTypes.DRAGON_BREATH,
                    p.x, p.y, p.z,
                    mastered ? 18 : 10,
                    0.46D, 0.34D, 0.46D,
                    0.030D);
        }
    }

    /**
     * Counts the cooldown down by one per call, for example 7 → 6 … → 0. The entry is removed on
     * the call after it reaches zero, and only then does hasActiveState stop reporting it.
     */
    private static void tickOwnerPulse(LivingEntity owner) {
        UUID id = owner.getUUID();
        int ticks = OWNER_PULSE_COOLDOWN.getOrDefault(id, 0);
        if (ticks <= 0) {
            OWNER_PULSE_COOLDOWN.remove(id);
            return;
        }
        OWNER_PULSE_COOLDOWN.put(id, ticks - 1);
    }

    /**
     * A linear scan over all entries, called once per candidate owner during event captures.
     */
    private static int countOwned(UUID owner) {
        int count = 0;
        for (AbsorbState state : ABSORBING.values()) {
            if (state.owner.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drops entries whose threat is dead or missing in every level. The entity itself is not
     * touched.
     */
    private static void cleanupDeadEntries(ServerLevel level) {
        ABSORBING.entrySet().removeIf(entry -> {
            Entity entity = findEntity(level, entry.getKey());
            return entity == null || !entity.isAlive();
        });
    }

    /**
     * Returns the first match while walking every server level, or null if none has the UUID.
     */
    private static Entity findEntity(ServerLevel level, UUID id) {
        for (ServerLevel other : level.getServer().getAllLevels()) {
            Entity entity = other.getEntity(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The first payload value is built from both entity ids and the owner's tick count. Every
     * non-spectator player in the 190-block box around the owner receives the payload.
     */
    private static void sendAbsorbPayload(ServerLevel level, LivingEntity owner, Entity threat, Vec3 start, Vec3 end, double size, int duration, boolean mastered) {
        AsmodaySpatialAbsorptionPayload payload = new AsmodaySpatialAbsorptionPayload(
                owner.getId() * 65536 + threat.getId() * 31 + owner.tickCount,
                owner.getId(),
                threat.getId(),
                start.x, start.y, start.z,
                end.x, end.y, end.z,
                size,
                duration,
                owner.getRandom().nextInt(),
                mastered
        );

        AABB watchers = owner.getBoundingBox().inflate(WATCH_RANGE);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, watchers, p -> p != null && !p.isSpectator())) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    /**
     * Holds the progress of one capture. Only absorbPoint and age change after creation.
     */
    private static final class AbsorbState {
        private final UUID owner;
        private final Vec3 start;
        /**
         * Starts at the end point computed in beginAbsorb and is moved toward the live absorption
         * point on every tick.
         */
        private Vec3 absorbPoint;
        private final Vec3 originalMotion;
        private final boolean originalNoGravity;
        private final int life;
        private int age;
        private final double size;

        private AbsorbState(UUID owner, Vec3 start, Vec3 absorbPoint, Vec3 originalMotion, boolean originalNoGravity, int life, int age, double size) {
            this.owner = owner;
            this.start = start;
            this.absorbPoint = absorbPoint;
            this.originalMotion = originalMotion;
            this.originalNoGravity = originalNoGravity;
            this.life = life;
            this.age = age;
            this.size = size;
        }
    }
}
