/*
 * Runs a server-side attack in which several curved streams of cubes fly from a caster toward one
 * target, dealing damage and effects on contact. `fire` records a `ShotState` in the shared
 * `STATES` map, keyed by the caster's UUID. It also sends a visual payload to nearby players and
 * plays launch sounds. `tick` must be called once per server level each tick. It advances only the
 * states in that level's dimension, recomputing every cube's position along a bent path toward the
 * target's current position. Each cube's position is tested as a short segment against the
 * target's inflated box, and at most one hit is applied per state per tick, gated by a cooldown.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AsmodaySpatialCubePayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AsmodaySpatialCubeShot {
    /**
     * Keyed by caster UUID, so a caster firing again replaces its earlier shot. The concurrent
     * map's weakly consistent iterator lets `tick` remove entries while `fire` may add new ones.
     */
    private static final Map<UUID, ShotState> STATES = new ConcurrentHashMap<>();

    private AsmodaySpatialCubeShot() {
    }

    /**
     * Does nothing on a client level. The shifted flag picks the stream count, and shifted plus
     * mastered pick the cube counts. The server simulates `serverCubesPerStream` cubes for hit
     * tests, while clients are told to draw `visualCubes`, so the two counts can differ.
     */
    public static void fire(LivingEntity owner, LivingEntity target, boolean mastered, boolean shifted) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        int streams = shifted ? cfg().spatialCubeStreamsShifted.get() : cfg().spatialCubeStreams.get();
        int serverCubesPerStream = shifted
                ? mastered ? cfg().spatialCubeCubesPerStreamShiftedMastered.get() : cfg().spatialCubeCubesPerStreamShifted.get()
                : mastered ? cfg().spatialCubeCubesPerStreamMastered.get() : cfg().spatialCubeCubesPerStream.get();
        int visualCubes = shifted
                ? mastered ? cfg().spatialCubeVisualCubesShiftedMastered.get() : cfg().spatialCubeVisualCubesShifted.get()
                : mastered ? cfg().spatialCubeVisualCubesMastered.get() : cfg().spatialCubeVisualCubes.get();
        // The same seed goes into both the server state and the payload; on the server it drives
        // the per-cube jitter in `streamPoint`.
        int seed = owner.getRandom().nextInt();
        // The origin, at 72% of the caster's height, is frozen here. The target point, at 62% of
        // the target's height, is only used for the payload; `tick` recomputes it every tick.
        Vec3 origin = owner.position().add(0.0, owner.getBbHeight() * 0.72, 0.0);
        Vec3 targetPos = target.position().add(0.0, target.getBbHeight() * 0.62, 0.0);
        // `startTick` is the caster's own `tickCount`, so the shot's age is later measured on the
        // caster's clock, not the level's.
        STATES.put(owner.getUUID(), new ShotState(owner.getUUID(), target.getUUID(), level.dimension(), origin, seed, streams, serverCubesPerStream, mastered, shifted, owner.tickCount, cfg().spatialCubeServerLifeTicks.get()));

        // The id is computed in int arithmetic and wraps on overflow. For example, caster id 5,
        // tickCount 100 and target id 7 give 327680 + 3100 + 7 = 330787.
        AsmodaySpatialCubePayload payload = new AsmodaySpatialCubePayload(
                owner.getId() * 65536 + owner.tickCount * 31 + target.getId(),
                owner.getId(), target.getId(),
                origin.x, origin.y, origin.z,
                targetPos.x, targetPos.y, targetPos.z,
                visualCubes, seed, cfg().spatialCubeClientDurationTicks.get(), mastered, shifted);
        // Only players inside the caster's box, grown by the watch range, receive the payload, and
        // spectators are filtered out.
        AABB watchers = owner.getBoundingBox().inflate(cfg().spatialCubeWatchRange.get());
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, watchers, p -> p != null && !p.isSpectator())) {
            NetworkManager.sendToPlayer(player, payload);
        }

        // A null player argument means every nearby player hears the sound. Shifted shots use
        // lower pitches.
        level.playSound(null, owner.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.75F, shifted ? 0.18F : 0.26F);
        level.playSound(null, owner.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.95F, shifted ? 0.11F : 0.17F);
        level.playSound(null, target.blockPosition(), SoundEvents.TRIAL_SPAWNER_DETECT_PLAYER, SoundSource.PLAYERS, 1.15F, shifted ? 0.28F : 0.38F);
    }

    /**
     * States belonging to other dimensions are skipped rather than removed, so each level's tick
     * handles only its own shots.
     */
    public static void tick(ServerLevel level) {
        Iterator<Map.Entry<UUID, ShotState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            ShotState state = iterator.next().getValue();
            if (state.dimension != level.dimension()) continue;

            // Resolved by UUID in this level each tick; a missing or dead entity becomes null.
            LivingEntity owner = level.getEntity(state.owner) instanceof LivingEntity ownerLiving && ownerLiving.isAlive() ? ownerLiving : null;
            LivingEntity target = level.getEntity(state.target) instanceof LivingEntity targetLiving && targetLiving.isAlive() ? targetLiving : null;
            // The shot ends if either side is gone or the target stops qualifying, for example by
            // becoming allied or a spectator.
            if (owner == null || target == null || !validEnemy(owner, target)) {
                iterator.remove();
                continue;
            }

            int age = owner.tickCount - state.startTick;
            // With a life of 100, the state survives through age 100 and is removed on the first
            // tick it reaches age 101.
            if (age > state.life) {
                iterator.remove();
                continue;
            }

            Vec3 origin = state.origin;
            // The end point follows the target's current position, while the origin stays where
            // the shot was fired.
            Vec3 targetPos = target.position().add(0.0, target.getBbHeight() * 0.62, 0.0);
            Basis basis = basis(origin, targetPos);

            // `nextHitAge` starts at 0, so the first tick can hit. While on cooldown, this
            // `continue` also skips the trail particles further down.
            if (age < state.nextHitAge) continue;

            boolean damaged = false;
            // The `damaged` flag stops the outer loop and `break` stops the inner one, so one tick
            // applies at most one hit.
            for (int stream = 0; stream < state.streams && !damaged; stream++) {
                for (int step = 0; step < state.cubesPerStream; step++) {
                    // Each later cube in a stream launches `step * delay` ticks after the first.
                    // With a delay of 2, step 3 starts moving at age 6.
                    int delay = step * (state.shifted ? cfg().spatialCubeShiftedStepDelayTicks.get() : cfg().spatialCubeNormalStepDelayTicks.get());
                    float localAge = age - delay;
                    if (localAge < 0.0F) continue;
                    // Linear progress is local age over travel ticks, then eased. With travel 20
                    // and local age 10, the value is 0.5, smoothstep keeps 0.5, and a multiplier
                    // of 1.5 gives 0.75. Cubes that have reached 1 have arrived and are no longer
                    // tested.
                    float progress = Mth.clamp(localAge / (state.shifted ? cfg().spatialCubeShiftedTravelTicks.get().floatValue() : cfg().spatialCubeNormalTravelTicks.get().floatValue()), 0.0F, 1.0F);
                    progress = smoothAggressive(progress, state.shifted);
                    if (progress >= 1.0F) continue;

                    Vec3 current = streamPoint(origin, targetPos, basis, stream, state.streams, step, progress, state.seed, state.shifted);
                    // A second sample 0.04 earlier along the path turns the cube into a short
                    // segment, so a hit is detected along that stretch and not just at one point.
                    Vec3 previous = streamPoint(origin, targetPos, basis, stream, state.streams, step, Math.max(0.0F, progress - 0.04F), state.seed, state.shifted);
                    double hitbox = cubeHitRadius(state.mastered, state.shifted, stream, step);
                    if (segmentHits(target, previous, current, hitbox)) {
                        hit(level, owner, target, state);
                        state.nextHitAge = age + (state.shifted ? cfg().spatialCubeShiftedHitCooldownTicks.get() : cfg().spatialCubeNormalHitCooldownTicks.get());
                        damaged = true;
                        break;
                    }
                }
            }

            // The trail interval is used as a modulus divisor, so it must be non-zero. Trail
            // points use step 0 and a fixed 72-tick progress, independent of the configured travel
            // time.
            if (age % cfg().spatialCubeTrailParticleIntervalTicks.get() == 0) {
                for (int stream = 0; stream < state.streams; stream++) {
                    Vec3 p = streamPoint(origin, targetPos, basis, stream, state.streams, 0, Mth.clamp(age / 72.0F, 0.0F, 1.0F), state.seed, state.shifted);
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, state.shifted ? 10 : 7, 0.2, 0.2, 0.2, 0.08);
                }
            }
        }
    }

    /**
     * The radius is the base, plus a variance picked by `(step + stream * 3) % 10`, plus padding.
     * Only residues 0, 1, 2 and 4 get a variance; the rest get 0. For example, stream 1 and step 1
     * give 4. Mastered shots add a bonus on top of the variance.
     */
    private static double cubeHitRadius(boolean mastered, boolean shifted, int stream, int step) {
        double base = shifted ? cfg().spatialCubeShiftedBaseHitRadius.get() : cfg().spatialCubeNormalBaseHitRadius.get();
        double variance = switch ((step + stream * 3) % 10) {
            case 0 -> cfg().spatialCubeVariance0.get();
            case 1 -> cfg().spatialCubeVariance1.get();
            case 2 -> cfg().spatialCubeVariance2.get();
            case 4 -> cfg().spatialCubeVariance4.get();
            default -> 0.0;
        };
        if (mastered) variance += cfg().spatialCubeMasteredHitRadiusBonus.get();
        return base + variance + cfg().spatialCubeHitboxPadding.get();
    }

    /**
     * Players with invulnerable abilities get no damage, effects, particles or sounds, although
     * `tick` still starts the cooldown.
     */
    private static void hit(ServerLevel level, LivingEntity owner, LivingEntity target, ShotState state) {
        if (target instanceof Player player && player.getAbilities().invulnerable) return;
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SPACE_ELEMENTAL, owner);
        float base = state.mastered ? cfg().spatialCubeDamageMastered.get().floatValue() : cfg().spatialCubeDamage.get().floatValue();
        float shiftBonus = state.shifted ? cfg().spatialCubeShiftDamageBonus.get().floatValue() : 0.0F;
        float streamBonus = state.streams * (state.shifted ? cfg().spatialCubeShiftedStreamDamage.get().floatValue() : cfg().spatialCubeNormalStreamDamage.get().floatValue());
        float cubeBonus = state.cubesPerStream * (state.mastered ? cfg().spatialCubeCubeDamageMastered.get().floatValue() : cfg().spatialCubeCubeDamage.get().floatValue());
        float percent = target instanceof Player
                ? target.getMaxHealth() * (state.shifted ? cfg().spatialCubeShiftedPlayerMaxHealthDamage.get().floatValue() : cfg().spatialCubeNormalPlayerMaxHealthDamage.get().floatValue())
                : target.getMaxHealth() * (state.shifted ? cfg().spatialCubeShiftedMobMaxHealthDamage.get().floatValue() : cfg().spatialCubeNormalMobMaxHealthDamage.get().floatValue());
        // Flat parts and a max-health share are summed, then the multipliers are applied. For
        // example, with base 10, 4 streams at 1 each, 5 cubes at 0.5 each and a 100-health mob at
        // 0.05, the total is 10 + 4 + 2.5 + 5 = 21.5, and a mastered multiplier of 1.2 makes it
        // 25.8.
        float damage = base + shiftBonus + streamBonus + cubeBonus + percent;
        if (state.mastered) damage *= cfg().spatialCubeMasteredDamageMultiplier.get().floatValue();
        if (state.shifted) damage *= cfg().spatialCubeShiftedDamageMultiplier.get().floatValue();
        if (target instanceof Player) damage *= cfg().spatialCubePlayerDamageMultiplier.get().floatValue();

        // Clearing the invulnerability timer before `hurt` stops recent damage from absorbing this
        // hit. Clearing it again after means this hit leaves no invulnerability window of its own.
        target.invulnerableTime = 0;
        target.hurt(source, damage);
        target.invulnerableTime = 0;
        // Effect durations depend on mastery and amplifiers on the shifted flag. Each effect is
        // non-ambient, has no particles, and shows its icon.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), state.mastered ? cfg().spatialCubeSpatialBlockadeTicksMastered.get() : cfg().spatialCubeSpatialBlockadeTicks.get(), state.shifted ? cfg().spatialCubeSpatialBlockadeAmplifierShifted.get() : cfg().spatialCubeSpatialBlockadeAmplifier.get(), false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), state.mastered ? cfg().spatialCubeMagicInterferenceTicksMastered.get() : cfg().spatialCubeMagicInterferenceTicks.get(), state.shifted ? cfg().spatialCubeMagicInterferenceAmplifierShifted.get() : cfg().spatialCubeMagicInterferenceAmplifier.get(), false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), state.mastered ? cfg().spatialCubeMovementInterferenceTicksMastered.get() : cfg().spatialCubeMovementInterferenceTicks.get(), state.shifted ? cfg().spatialCubeMovementInterferenceAmplifierShifted.get() : cfg().spatialCubeMovementInterferenceAmplifier.get(), false, false, true));

        Vec3 p = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, state.shifted ? 70 : 46, 0.55, 0.55, 0.55, 0.24);
        level.sendParticles(ParticleTypes.DRAGON_BREATH, p.x, p.y, p.z, state.shifted ? 46 : 30, 0.32, 0.32, 0.32, 0.07);
        level.playSound(null, target.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.25F, 0.12F);
        level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1.15F, 0.36F);
    }

    /**
     * Evaluates a quadratic Bézier curve from start through mid to end by nested lerps at
     * `progress`. Streams are spread symmetrically sideways: 4 streams with a spread of 3 get
     * sides of -1.5, -0.5, 0.5 and 1.5, and a single stream gets 0.
     */
    private static Vec3 streamPoint(Vec3 origin, Vec3 target, Basis basis, int stream, int streams, int step, float progress, int seed, boolean shifted) {
        double sideSpread = shifted ? cfg().spatialCubeShiftedSideSpread.get() : cfg().spatialCubeNormalSideSpread.get();
        double side = (stream - (streams - 1) * 0.5) * (sideSpread / Math.max(1.0, streams - 1.0));
        double back = shifted ? cfg().spatialCubeShiftedBackOffset.get() : cfg().spatialCubeNormalBackOffset.get();
        // Each later step starts further back along the aim direction, so the cubes of one stream
        // form a trailing line.
        Vec3 start = origin.subtract(basis.forward.scale(back + step * cfg().spatialCubeStepBackOffset.get()))
                .add(basis.right.scale(side))
                .add(basis.up.scale(streamHeight(stream, shifted)));
        Vec3 end = target.add(basis.right.scale(side * (shifted ? cfg().spatialCubeShiftedTargetSideMultiplier.get() : cfg().spatialCubeNormalTargetSideMultiplier.get())))
                .add(basis.up.scale(streamHeight(stream, shifted) * (shifted ? cfg().spatialCubeShiftedTargetHeightMultiplier.get() : cfg().spatialCubeNormalTargetHeightMultiplier.get())));
        // The bend follows `sin(progress * pi)`, peaking at 0.5, so the control point itself lifts
        // and swings during the flight.
        double bend = Math.sin(progress * Math.PI);
        double curveLift = bend * (shifted ? cfg().spatialCubeShiftedCurveLift.get() : cfg().spatialCubeNormalCurveLift.get());
        double curveSide = bend * side * (shifted ? cfg().spatialCubeShiftedCurveSideMultiplier.get() : cfg().spatialCubeNormalCurveSideMultiplier.get());
        Vec3 mid = origin.lerp(target, 0.46).add(basis.right.scale(side * 0.43 + curveSide)).add(basis.up.scale(curveLift + streamHeight(stream, shifted)));
        Vec3 a = start.lerp(mid, progress);
        Vec3 b = mid.lerp(end, progress);
        Vec3 p = a.lerp(b, progress);
        // Hash inputs depend only on seed, stream and step, so each cube keeps the same jitter
        // every tick. Each offset lies within half the configured jitter either way.
        double packedJitter = (hash(seed, stream * 911 + step * 37) - 0.5) * (shifted ? cfg().spatialCubeShiftedJitter.get() : cfg().spatialCubeNormalJitter.get());
        double packedUp = (hash(seed, stream * 733 + step * 53) - 0.5) * (shifted ? cfg().spatialCubeShiftedUpJitter.get() : cfg().spatialCubeNormalUpJitter.get());
        double packedForward = (hash(seed, stream * 557 + step * 71) - 0.5) * (shifted ? cfg().spatialCubeShiftedForwardJitter.get() : cfg().spatialCubeNormalForwardJitter.get());
        return p.add(basis.right.scale(packedJitter)).add(basis.up.scale(packedUp)).add(basis.forward.scale(packedForward));
    }

    /**
     * Heights repeat every four streams, so stream 5 uses the same height as stream 1.
     */
    private static double streamHeight(int stream, boolean shifted) {
        return switch (stream % 4) {
            case 0 -> shifted ? cfg().spatialCubeHeight0Shifted.get() : cfg().spatialCubeHeight0.get();
            case 1 -> shifted ? cfg().spatialCubeHeight1Shifted.get() : cfg().spatialCubeHeight1.get();
            case 2 -> shifted ? cfg().spatialCubeHeight2Shifted.get() : cfg().spatialCubeHeight2.get();
            default -> shifted ? cfg().spatialCubeHeight3Shifted.get() : cfg().spatialCubeHeight3.get();
        };
    }

    /**
     * Smoothstep easing is followed by a multiplier and a clamp. A multiplier above 1 makes cubes
     * arrive before the travel time ends.
     */
    private static float smoothAggressive(float x, boolean shifted) {
        x = Mth.clamp(x, 0.0F, 1.0F);
        x = x * x * (3.0F - 2.0F * x);
        return Mth.clamp((float) (x * (shifted ? cfg().spatialCubeShiftedSmoothMultiplier.get() : cfg().spatialCubeNormalSmoothMultiplier.get())), 0.0F, 1.0F);
    }

    /**
     * Counts as a hit if either endpoint lies inside the inflated box or the segment between them
     * crosses it.
     */
    private static boolean segmentHits(LivingEntity target, Vec3 start, Vec3 end, double inflate) {
        AABB box = target.getBoundingBox().inflate(inflate);
        return box.contains(start) || box.contains(end) || box.clip(start, end).isPresent();
    }

    /**
     * Rejects the caster itself, dead or spectating targets, and targets allied to the caster.
     */
    public static boolean validEnemy(LivingEntity owner, LivingEntity target) {
        if (target == owner) return false;
        if (!target.isAlive() || target.isSpectator()) return false;
        return !target.isAlliedTo(owner);
    }

    /**
     * Builds an orthonormal frame aimed from caster to target. A near-zero aim falls back to +Z.
     * When aim is nearly vertical (|y| > 0.92), the X axis replaces world up so the cross product
     * does not collapse.
     */
    private static Basis basis(Vec3 caster, Vec3 target) {
        Vec3 aim = target.subtract(caster);
        if (aim.lengthSqr() < 0.001) aim = new Vec3(0.0, 0.0, 1.0);
        Vec3 forward = aim.normalize();
        Vec3 worldUp = Math.abs(forward.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 right = forward.cross(worldUp);
        if (right.lengthSqr() < 0.001) right = new Vec3(1.0, 0.0, 0.0);
        right = right.normalize();
        Vec3 up = right.cross(forward);
        if (up.lengthSqr() < 0.001) up = new Vec3(0.0, 1.0, 0.0);
        up = up.normalize();
        return new Basis(forward, right, up);
    }

    // Deterministic pseudo-random value in [0, 1] derived from seed and index.
    private static float hash(int seed, int index) {
        // Identical seed and index always give the same value, which is what keeps the jitter
        // stable from tick to tick.
        int x = seed ^ (index * 0x41c64e6d);
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        return (x & 1023) / 1023.0F;
    }

    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }

    /**
     * Every tuning value in this class is read through here at the moment it is used.
     */
    private static MoreSkillsConfigs.AsmodayConfig cfg() {
        return MoreSkillsConfigs.GRAND.asmoday;
    }

    /**
     * Everything is fixed when the shot is fired except `nextHitAge`, which `tick` advances after
     * each hit.
     */
    private static final class ShotState {
        private final UUID owner;
        private final UUID target;
        private final ResourceKey<Level> dimension;
        private final Vec3 origin;
        private final int seed;
        private final int streams;
        private final int cubesPerStream;
        private final boolean mastered;
        private final boolean shifted;
        private final int startTick;
        private final int life;
        private int nextHitAge;

        private ShotState(UUID owner, UUID target, ResourceKey<Level> dimension, Vec3 origin, int seed, int streams, int cubesPerStream, boolean mastered, boolean shifted, int startTick, int life) {
            this.owner = owner;
            this.target = target;
            this.dimension = dimension;
            this.origin = origin;
            this.seed = seed;
            this.streams = streams;
            this.cubesPerStream = cubesPerStream;
            this.mastered = mastered;
            this.shifted = shifted;
            this.startTick = startTick;
            this.life = life;
            this.nextHitAge = 0;
        }
    }
}
