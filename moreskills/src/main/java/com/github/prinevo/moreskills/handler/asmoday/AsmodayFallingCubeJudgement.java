/*
 * Runs a server-side spell in which cubes fall from above onto enemies: either one cube aimed at a
 * target, or a seeded rain of cubes around the caster. single and rain build a JudgementState,
 * store it in a shared map keyed by the caster's UUID, and send a payload to nearby players. After
 * that, tick must be called once per server tick for each level to advance the stored states. Each
 * tick rebuilds cube positions from the seed and the age, damages enemies inside a cube's box or
 * its landing area, and drops the state once the caster is gone or its time runs out. Damage,
 * sizes and timings come from the config.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AsmodayFallingCubePayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AsmodayFallingCubeJudgement {
    /**
     * Holds one state per caster, because a new cast overwrites any state already stored under the
     * same UUID. The concurrent map also allows iterator.remove while tick is walking it.
     */
    private static final Map<UUID, JudgementState> STATES = new ConcurrentHashMap<>();

    private AsmodayFallingCubeJudgement() {
    }

    /**
     * Locks the landing point at the target's mid-height at cast time. The ground is searched
     * once, from 64 blocks above that point down through 96 blocks. For example, with a center at
     * y 70 the scan covers y 134 down to y 38.
     */
    public static void single(LivingEntity owner, LivingEntity target, boolean mastered) {
        if (!(owner.level() instanceof ServerLevel level)) return;

        int seed = owner.getRandom().nextInt();
        Vec3 origin = owner.position().add(0.0D, owner.getBbHeight() * 0.70D, 0.0D);
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.50D, 0.0D);
        // groundY is NaN when no full solid block is found. hasGround then makes tickSingle follow
        // the target and makes the cube land at the configured fallback offset.
        double groundY = findGroundY(level, center, center.y + 64.0D, 96);
        boolean hasGround = !Double.isNaN(groundY);

        JudgementState state = JudgementState.single(owner.getUUID(), target.getUUID(), level.dimension(), origin, center, seed, mastered, owner.tickCount, groundY, hasGround);
        STATES.put(owner.getUUID(), state);
        // The payload is sent with a cube count of 1 and shifted false. These match the state's
        // single mode.
        send(level, owner, target, origin, center, 1, seed, state.totalDuration, mastered, false);

        level.playSound(null, owner.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.70F, 0.20F);
        level.playSound(null, target.blockPosition(), SoundEvents.TRIAL_SPAWNER_DETECT_PLAYER, SoundSource.PLAYERS, 1.15F, 0.26F);
    }

    /**
     * Centers the rain on the caster's feet, not on any target, so the state stores a null target.
     * Every cube's spot on the disk is fixed by the seed, so rainBase gives the same positions
     * here as in tickRain later.
     */
    public static void rain(LivingEntity owner, boolean mastered) {
        if (!(owner.level() instanceof ServerLevel level)) return;

        int seed = owner.getRandom().nextInt();
        // A count of zero or less makes the sampling loop and the per-tick loop do nothing. The
        // state then only ends through forceExpired or its total duration.
        int cubes = mastered ? cfg().cubeJudgementRainCubesMastered.get() : cfg().cubeJudgementRainCubes.get();
        Vec3 origin = owner.position().add(0.0D, owner.getBbHeight() * 0.70D, 0.0D);
        Vec3 center = owner.position();

        JudgementState state = JudgementState.rain(owner.getUUID(), level.dimension(), origin, center, seed, cubes, mastered, owner.tickCount);
        // Ground height is sampled once per cube at cast time
        for (int index = 0; index < cubes; index++) {
            Vec3 base = rainBase(center, index, seed, mastered);
            double groundY = findGroundY(level, base, base.y + 64.0D, 96);
            boolean hasGround = !Double.isNaN(groundY);
            state.cubeGroundY.put(index, Double.valueOf(groundY));
            state.cubeHasGround.put(index, Boolean.valueOf(hasGround));
        }

        STATES.put(owner.getUUID(), state);
        send(level, owner, null, origin, center, cubes, seed, state.totalDuration, mastered, true);

        level.playSound(null, owner.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.15F, 0.09F);
        level.playSound(null, owner.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.90F, 0.14F);
    }

    /**
     * Only states from this level's dimension are advanced. Others wait for the tick of their own
     * level. Age is measured with the owner's tickCount, so a state can only progress while its
     * owner entity exists and ticks in this level.
     */
    public static void tick(ServerLevel level) {
        var iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            JudgementState state = entry.getValue();
            if (state.dimension != level.dimension()) continue;

            LivingEntity owner = level.getEntity(state.owner) instanceof LivingEntity living && living.isAlive() ? living : null;
            // A missing or dead owner ends the spell at once. forceExpired is set by tickRain when
            // every cube has finished.
            if (owner == null || state.forceExpired) {
                iterator.remove();
                continue;
            }

            int age = owner.tickCount - state.startTick;
            // Age equal to totalDuration still runs one more tick. Removal happens only once age
            // exceeds it.
            if (age > state.totalDuration) {
                iterator.remove();
                continue;
            }

            // shifted is true only for states made by rain.
            if (state.shifted) {
                tickRain(level, owner, state, age);
            } else {
                tickSingle(level, owner, state, age);
            }
        }
    }

    /**
     * Works like one cube of the rain, but it is hit-capped only by the recent-hit window. It has
     * a one-time landing burst tracked by impactedOnce.
     */
    private static void tickSingle(ServerLevel level, LivingEntity owner, JudgementState state, int age) {
        Vec3 base = state.center;
        LivingEntity target = level.getEntity(state.target) instanceof LivingEntity living && living.isAlive() ? living : null;
        // Without ground below, the cube keeps following the target
        if (target != null && validEnemy(owner, target) && !state.hasGround) {
            base = target.position().add(0.0D, target.getBbHeight() * 0.50D, 0.0D);
        }

        // fallProgress rises linearly from 0 to 1 over fallDuration ticks, then stays at 1 while
        // the cube rests until the state expires. For example, with a 40-tick fall, age 10 gives
        // 0.25.
        float fallProgress = Mth.clamp((float) age / (float) state.fallDuration, 0.0F, 1.0F);
        double size = state.mastered ? cfg().cubeJudgementSingleSizeMastered.get() : cfg().cubeJudgementSingleSize.get();
        Vec3 cubeCenter = fallingPoint(base, 0, fallProgress, state.seed, false, state.mastered, state.groundY, state.hasGround, size);

        // Trail particles appear every 12 ticks and stop in the last tenth of the fall.
        if (age % 12 == 0 && fallProgress < 0.90F) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, cubeCenter.x, cubeCenter.y, cubeCenter.z, 8, 0.70D, 0.25D, 0.70D, 0.025D);
        }

        // The hit box is 0.15 larger on each side than the visual cube, so contact registers
        // slightly before visual overlap.
        AABB hitbox = cubeBox(cubeCenter, size).inflate(0.15D);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, hitbox, e -> validEnemy(owner, e))) {
            Integer last = state.recentHits.get(victim.getUUID());
            // A victim hit within the last cubeJudgementSingleRecentHitTicks ticks is skipped.
            // This stops a resting cube from damaging the same entity every tick.
            if (last != null && age - last.intValue() < cfg().cubeJudgementSingleRecentHitTicks.get().intValue()) continue;
            hit(level, owner, victim, state, size, true);
            state.recentHits.put(victim.getUUID(), Integer.valueOf(age));
        }

        // Fires on the first tick that progress reaches 1. The area hit here does not check or
        // update recentHits, so a victim inside the box can take both hits in the same tick.
        if (!state.impactedOnce && fallProgress >= 1.0F) {
            state.impactedOnce = true;
            groundImpact(level, cubeCenter, size, true);
            hitImpactArea(level, owner, state, cubeCenter, size, true);
        }
    }

    /**
     * Walks every cube in index order and shares one recentHits map across them. A victim hit by
     * one cube is therefore shielded from all cubes for the rain's recent-hit window. The per-tick
     * hit cap counts only box hits, not landing-area hits.
     */
    private static void tickRain(ServerLevel level, LivingEntity owner, JudgementState state, int age) {
        int maxHitsThisTick = state.mastered ? cfg().cubeJudgementRainMaxHitsPerTickMastered.get().intValue() : cfg().cubeJudgementRainMaxHitsPerTick.get().intValue();
        int hitsThisTick = 0;
        boolean anyAlive = false;

        for (int index = 0; index < state.cubes; index++) {
            // Each cube starts after a staggered delay plus a seeded random offset
            int delay = index * cfg().cubeJudgementRainCubeDelayTicks.get().intValue() + (int) (hash(state.seed, index * 61) * cfg().cubeJudgementRainCubeDelayRandomTicks.get().intValue());
            float local = age - delay;
            // A cube that has not started yet still counts as alive, so the state is not
            // force-expired while cubes are pending.
            if (local < 0.0F) {
                anyAlive = true;
                continue;
            }

            boolean hasGround = state.cubeHasGround.getOrDefault(index, Boolean.FALSE).booleanValue();
            int lifeAfterFall = hasGround ? cfg().cubeJudgementGroundDespawnTicks.get().intValue() : cfg().cubeJudgementNoGroundDespawnTicks.get().intValue();
            // A cube past its fall plus its ground or no-ground linger time is skipped. It no
            // longer hits, shows particles or keeps the state alive.
            if (local > state.fallDuration + lifeAfterFall) continue;

            anyAlive = true;
            float fallProgress = Mth.clamp(local / (float) state.fallDuration, 0.0F, 1.0F);
            Vec3 base = rainBase(state.center, index, state.seed, state.mastered);
            double size = rainCubeSize(index, state.mastered);
            double groundY = state.cubeGroundY.getOrDefault(index, Double.valueOf(Double.NaN)).doubleValue();
            Vec3 cubeCenter = fallingPoint(base, index, fallProgress, state.seed, true, state.mastered, groundY, hasGround, size);

            // To thin out the trail, only every third cube emits particles, on every tenth tick,
            // and only before 92% of its fall.
            if (age % 10 == 0 && (index % 3) == 0 && fallProgress < 0.92F) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, cubeCenter.x, cubeCenter.y, cubeCenter.z, 4, 0.45D, 0.18D, 0.45D, 0.020D);
            }

            AABB hitbox = cubeBox(cubeCenter, size).inflate(0.10D);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, hitbox, e -> validEnemy(owner, e))) {
                Integer last = state.recentHits.get(target.getUUID());
                if (last != null && age - last.intValue() < cfg().cubeJudgementRainRecentHitTicks.get().intValue()) continue;
                hit(level, owner, target, state, size, false);
                state.recentHits.put(target.getUUID(), Integer.valueOf(age));
                hitsThisTick++;
                // Reaching the cap leaves this cube's remaining victims for later ticks. The outer
                // check below also skips all higher-index cubes for this tick.
                if (hitsThisTick >= maxHitsThisTick) break;
            }

            // impactedCubes records each index once, so every cube lands only once, even though it
            // stays at progress 1 for its linger time.
            if (!state.impactedCubes.containsKey(index) && fallProgress >= 1.0F) {
                state.impactedCubes.put(index, Boolean.TRUE);
                groundImpact(level, cubeCenter, size, false);
                hitImpactArea(level, owner, state, cubeCenter, size, false);
            }

            if (hitsThisTick >= maxHitsThisTick) break;
        }

        // The extra 25 ticks past the fall and ground linger give a margin before the state is
        // flagged. tick removes it on its next pass.
        if (!anyAlive && age > state.fallDuration + cfg().cubeJudgementGroundDespawnTicks.get().intValue() + 25) {
            state.forceExpired = true;
        }
    }

    /**
     * Example: a single cube of size 4 reaches 3.8 blocks out horizontally and 2.09 blocks up and
     * down from its center; a rain cube of size 2 reaches 1.24 and 0.68. The cap is checked after
     * each hit, so at least one target in range is always hit.
     */
    private static void hitImpactArea(ServerLevel level, LivingEntity owner, JudgementState state, Vec3 cubeCenter, double size, boolean single) {
        double radius = single ? size * 0.95D : size * 0.62D;
        AABB area = new AABB(cubeCenter, cubeCenter).inflate(radius, radius * 0.55D, radius);
        int hit = 0;
        int max = single ? cfg().cubeJudgementSingleMaxImpactTargets.get().intValue() : cfg().cubeJudgementRainMaxImpactTargets.get().intValue();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> validEnemy(owner, e))) {
            hit(level, owner, target, state, size, single);
            hit++;
            if (hit >= max) return;
        }
    }

    /**
     * Players with invulnerable abilities, such as creative mode, take no damage and get no
     * effects or hit visuals.
     */
    private static void hit(ServerLevel level, LivingEntity owner, LivingEntity target, JudgementState state, double cubeSize, boolean single) {
        if (target instanceof Player player && player.getAbilities().invulnerable) return;

        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SPACE_ELEMENTAL, owner);

        float base = single
                ? (state.mastered ? cfg().cubeJudgementSingleDamageMastered.get().floatValue() : cfg().cubeJudgementSingleDamage.get().floatValue())
                : (state.mastered ? cfg().cubeJudgementRainDamageMastered.get().floatValue() : cfg().cubeJudgementRainDamage.get().floatValue());

        float sizeBonus = (float) (cubeSize * (single ? cfg().cubeJudgementSingleSizeDamageMultiplier.get().doubleValue() : cfg().cubeJudgementRainSizeDamageMultiplier.get().doubleValue()));

        float percent = target instanceof Player
                ? target.getMaxHealth() * (single ? cfg().cubeJudgementSinglePlayerMaxHealthDamage.get().floatValue() : cfg().cubeJudgementRainPlayerMaxHealthDamage.get().floatValue())
                : target.getMaxHealth() * (single ? cfg().cubeJudgementSingleMobMaxHealthDamage.get().floatValue() : cfg().cubeJudgementRainMobMaxHealthDamage.get().floatValue());

        // The damage sums a flat base, a bonus proportional to the cube size, and a fraction of
        // the target's max health. Example: base 10, size 4 with multiplier 2, max health 20 with
        // fraction 0.1 gives 10 + 8 + 2 = 20. For players, a further multiplier is applied after
        // the sum, so 0.5 would make it 10.
        float damage = base + sizeBonus + percent;
        if (target instanceof Player) {
            damage *= single ? cfg().cubeJudgementSinglePlayerDamageMultiplier.get().floatValue() : cfg().cubeJudgementRainPlayerDamageMultiplier.get().floatValue();
        }

        // Clearing the invulnerability frames before the hurt call lets back-to-back hits from
        // several cubes or the landing area all land in one tick. Clearing them after means this
        // hit does not block the next one.
        target.invulnerableTime = 0;
        target.hurt(source, damage);
        target.invulnerableTime = 0;

        // Each effect's flags are ambient false and particles hidden, with the status icon still
        // shown. Durations and amplifiers use the single or rain config values.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                single ? cfg().cubeJudgementSingleSpatialBlockadeTicks.get().intValue() : cfg().cubeJudgementRainSpatialBlockadeTicks.get().intValue(),
                single ? cfg().cubeJudgementSingleSpatialBlockadeAmplifier.get().intValue() : cfg().cubeJudgementRainSpatialBlockadeAmplifier.get().intValue(),
                false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                single ? cfg().cubeJudgementSingleMagicInterferenceTicks.get().intValue() : cfg().cubeJudgementRainMagicInterferenceTicks.get().intValue(),
                single ? cfg().cubeJudgementSingleMagicInterferenceAmplifier.get().intValue() : cfg().cubeJudgementRainMagicInterferenceAmplifier.get().intValue(),
                false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                single ? cfg().cubeJudgementSingleMovementInterferenceTicks.get().intValue() : cfg().cubeJudgementRainMovementInterferenceTicks.get().intValue(),
                single ? cfg().cubeJudgementSingleMovementInterferenceAmplifier.get().intValue() : cfg().cubeJudgementRainMovementInterferenceAmplifier.get().intValue(),
                false, false, true));

        Vec3 p = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, single ? 46 : 22, 0.38D, 0.25D, 0.38D, 0.16D);
        level.sendParticles(ParticleTypes.DRAGON_BREATH, p.x, p.y, p.z, single ? 24 : 10, 0.22D, 0.16D, 0.22D, 0.040D);
        level.playSound(null, target.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, single ? 0.95F : 0.58F, single ? 0.10F : 0.16F);
        level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, single ? 0.86F : 0.50F, single ? 0.30F : 0.42F);
    }

    /**
     * Purely cosmetic: particles and sounds at the landing point, with no damage. The particle
     * spread scales with cube size, 0.62 times size for a single cube and 0.34 times for rain.
     */
    private static void groundImpact(ServerLevel level, Vec3 pos, double size, boolean single) {
        double spread = single ? size * 0.62D : size * 0.34D;

        level.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y, pos.z, single ? 4 : 1, 0.0D, 0.0D, 0.0D, 0.0D);

        level.sendParticles(
                ParticleTypes.REVERSE_PORTAL,
                pos.x, pos.y, pos.z,
                single ? 120 : 42,
                spread, 0.28D, spread,
                single ? 0.26D : 0.16D
        );

        level.sendParticles(
                ParticleTypes.DRAGON_BREATH,
                pos.x, pos.y + 0.10D, pos.z,
                single ? 72 : 24,
                spread * 0.74D, 0.16D, spread * 0.74D,
                0.050D
        );

        level.sendParticles(
                ParticleTypes.SMOKE,
                pos.x, pos.y + 0.05D, pos.z,
                single ? 58 : 20,
                spread * 0.72D, 0.08D, spread * 0.72D,
                0.035D
        );

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                pos.x, pos.y + 0.12D, pos.z,
                single ? 18 : 6,
                spread * 0.48D, 0.05D, spread * 0.48D,
                0.015D
        );

        level.sendParticles(
                ParticleTypes.FLAME,
                pos.x, pos.y + 0.12D, pos.z,
                single ? 18 : 6,
                spread * 0.42D, 0.05D, spread * 0.42D,
                0.025D
        );

        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, single ? 1.45F : 0.82F, single ? 0.06F : 0.11F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, single ? 1.05F : 0.46F, single ? 0.25F : 0.42F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, single ? 1.20F : 0.60F, single ? 0.26F : 0.38F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, single ? 0.65F : 0.22F, single ? 0.20F : 0.30F);
    }

    /**
     * The payload sends the origin, center, seed, cube count, duration and mode. These are the
     * same inputs the server's position functions work from. Only non-spectator players inside the
     * owner's bounding box, grown by the watch range, receive it.
     */
    private static void send(ServerLevel level, LivingEntity owner, LivingEntity target, Vec3 origin, Vec3 center, int cubes, int seed, int duration, boolean mastered, boolean shifted) {
        int targetId = target == null ? -1 : target.getId();
        // The first field combines owner id, tick count and seed in int arithmetic, which wraps
        // silently on overflow.
        AsmodayFallingCubePayload payload = new AsmodayFallingCubePayload(owner.getId() * 65536 + owner.tickCount * 37 + seed, owner.getId(), targetId, origin.x, origin.y, origin.z, center.x, center.y, center.z, cubes, seed, duration, mastered, shifted);
        AABB watchers = owner.getBoundingBox().inflate(cfg().cubeJudgementWatchRange.get().doubleValue());
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, watchers, p -> p != null && !p.isSpectator())) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    // Scans downward for the first solid, fluid-free full block; NaN if none is found
    private static double findGroundY(ServerLevel level, Vec3 base, double startY, int maxDown) {
        int x = Mth.floor(base.x);
        int z = Mth.floor(base.z);
        int top = Mth.floor(startY);
        // The bottom is clamped to the level's minimum build height, so the scan never reads below
        // the world.
        int bottom = Math.max(level.getMinBuildHeight(), top - maxDown);

        for (int y = top; y >= bottom; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            if (!state.getFluidState().isEmpty()) continue;
            if (!state.isCollisionShapeFullBlock(level, pos)) continue;
            // Returns the top face of the found block: a block at y 63 yields 64.0.
            return (double) (y + 1);
        }
        return Double.NaN;
    }

    /**
     * The angle is spread evenly around the circle. The distance is radius times the square root
     * of a uniform value, so cubes spread evenly over the disk's area instead of crowding the
     * center. Both hashes use the cube index, so the same cube always gets the same spot.
     */
    private static Vec3 rainBase(Vec3 center, int index, int seed, boolean mastered) {
        double radius = mastered ? cfg().cubeJudgementRainRadiusMastered.get() : cfg().cubeJudgementRainRadius.get();
        double a = Math.PI * 2.0D * hash(seed, index * 91 + 7);
        double r = radius * Math.sqrt(hash(seed, index * 67 + 17));
        return center.add(Math.cos(a) * r, 0.0D, Math.sin(a) * r);
    }

    private static Vec3 fallingPoint(Vec3 base, int index, float progress, int seed, boolean rain, boolean mastered, double groundY, boolean hasGround, double size) {
        // Smoothstep easing of the fall
        float slow = progress * progress * (3.0F - 2.0F * progress);

        double startHeight;
        if (rain) {
            startHeight = mastered ? cfg().cubeJudgementRainStartHeightMastered.get().doubleValue() : cfg().cubeJudgementRainStartHeight.get().doubleValue();
        } else {
            startHeight = mastered ? cfg().cubeJudgementSingleStartHeightMastered.get().doubleValue() : cfg().cubeJudgementSingleStartHeight.get().doubleValue();
        }

        double fallbackEndY = base.y + (rain
                ? (mastered ? cfg().cubeJudgementRainFallbackEndYOffsetMastered.get().doubleValue() : cfg().cubeJudgementRainFallbackEndYOffset.get().doubleValue())
                : (mastered ? cfg().cubeJudgementSingleFallbackEndYOffsetMastered.get().doubleValue() : cfg().cubeJudgementSingleFallbackEndYOffset.get().doubleValue()));
        // With ground, the cube's center stops half its size above the block top, so its bottom
        // face rests on the ground.
        double endY = hasGround ? groundY + size * 0.50D : fallbackEndY;

        // Sway follows sin(progress*pi): zero at the start, largest mid-fall, and forced to zero
        // at rest so landed cubes sit still.
        double sway = progress >= 1.0F ? 0.0D : Math.sin(progress * Math.PI) * (rain ? cfg().cubeJudgementRainSway.get().doubleValue() : cfg().cubeJudgementSingleSway.get().doubleValue());
        // Each horizontal offset lies between -0.5 and 0.5 times the sway. Separate hash salts for
        // x and z keep the two axes independent.
        double ax = (hash(seed, index * 41 + 1) - 0.5D) * sway;
        double az = (hash(seed, index * 43 + 9) - 0.5D) * sway;
        return new Vec3(base.x + ax, Mth.lerp(slow, base.y + startHeight, endY), base.z + az);
    }

    /**
     * Builds an axis-aligned cube of edge length size around the center.
     */
    private static AABB cubeBox(Vec3 center, double size) {
        double h = size * 0.50D;
        return new AABB(center.x - h, center.y - h, center.z - h, center.x + h, center.y + h, center.z + h);
    }

    /**
     * Sizes repeat every six indices. Index 0 gets the big bonus, 1 the medium bonus, 2 the small
     * bonus (the same whether mastered or not), and 3 to 5 none. For example, index 7 gets the
     * medium bonus.
     */
    private static double rainCubeSize(int index, boolean mastered) {
        double base = mastered ? cfg().cubeJudgementRainSizeMastered.get().doubleValue() : cfg().cubeJudgementRainSize.get().doubleValue();
        double bonus;
        switch (index % 6) {
            case 0:
                bonus = mastered ? cfg().cubeJudgementRainBigSizeBonusMastered.get().doubleValue() : cfg().cubeJudgementRainBigSizeBonus.get().doubleValue();
                break;
            case 1:
                bonus = mastered ? cfg().cubeJudgementRainMediumSizeBonusMastered.get().doubleValue() : cfg().cubeJudgementRainMediumSizeBonus.get().doubleValue();
                break;
            case 2:
                bonus = cfg().cubeJudgementRainSmallSizeBonus.get().doubleValue();
                break;
            default:
                bonus = 0.0D;
                break;
        }
        return base + bonus;
    }

    /**
     * Excludes the caster, dead entities, spectators and anything allied to the caster. Every
     * damage query in this class filters with it.
     */
    public static boolean validEnemy(LivingEntity owner, LivingEntity target) {
        return target != owner && target.isAlive() && !target.isSpectator() && !target.isAlliedTo(owner);
    }

    // Deterministic xorshift hash mapped to [0, 1]
    private static float hash(int seed, int index) {
        // The multiply wraps in int arithmetic, which spreads nearby indices apart before the
        // three xorshift steps.
        int x = seed ^ (index * 1103515245);
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        // Only the low 10 bits are used, so results come in 1024 steps, and the same seed and
        // index always give the same value.
        return ((x & 1023) / 1023.0F);
    }

    /**
     * Config is read on every call, so most tuning changes apply to spells already running. Fall
     * and total durations stay fixed in each state when it is created.
     */
    private static MoreSkillsConfigs.AsmodayConfig cfg() {
        return MoreSkillsConfigs.GRAND.asmoday;
    }

    /**
     * Holds the per-cast data that tick needs. Final fields are fixed at cast time, and the flags
     * and maps change as cubes fall. For rain, per-cube ground data is kept in the index-keyed
     * maps instead of the groundY and hasGround fields.
     */
    private static final class JudgementState {
        private final UUID owner;
        private final UUID target;
        private final ResourceKey<Level> dimension;
        private final Vec3 origin;
        private final Vec3 center;
        private final int seed;
        private final int cubes;
        private final boolean mastered;
        private final boolean shifted;
        private final int startTick;
        private final int fallDuration;
        private final int totalDuration;
        private final double groundY;
        private final boolean hasGround;
        /**
         * Set once when a single cube first reaches full progress, so its landing burst and area
         * damage happen only once.
         */
        private boolean impactedOnce;
        private boolean forceExpired;
        /**
         * Maps a victim's UUID to the age at which it was last hit by a falling cube's box. It is
         * checked against the recent-hit windows.
         */
        private final Map<UUID, Integer> recentHits = new ConcurrentHashMap<UUID, Integer>();
        private final Map<Integer, Boolean> impactedCubes = new ConcurrentHashMap<Integer, Boolean>();
        private final Map<Integer, Double> cubeGroundY = new ConcurrentHashMap<Integer, Double>();
        private final Map<Integer, Boolean> cubeHasGround = new ConcurrentHashMap<Integer, Boolean>();

        private JudgementState(UUID owner, UUID target, ResourceKey<Level> dimension, Vec3 origin, Vec3 center, int seed, int cubes, boolean mastered, boolean shifted, int startTick, int fallDuration, int totalDuration, double groundY, boolean hasGround) {
            this.owner = owner;
            this.target = target;
            this.dimension = dimension;
            this.origin = origin;
            this.center = center;
            this.seed = seed;
            this.cubes = cubes;
            this.mastered = mastered;
            this.shifted = shifted;
            this.startTick = startTick;
            this.fallDuration = fallDuration;
            this.totalDuration = totalDuration;
            this.groundY = groundY;
            this.hasGround = hasGround;
        }

        private static JudgementState single(UUID owner, UUID target, ResourceKey<Level> dimension, Vec3 origin, Vec3 center, int seed, boolean mastered, int startTick, double groundY, boolean hasGround) {
            // The total is the fall time plus the ground or no-ground linger time, matching how
            // long tickSingle's cube is meant to exist.
            int total = cfg().cubeJudgementSingleFallDurationTicks.get().intValue() + (hasGround ? cfg().cubeJudgementGroundDespawnTicks.get().intValue() : cfg().cubeJudgementNoGroundDespawnTicks.get().intValue());
            return new JudgementState(owner, target, dimension, origin, center, seed, 1, mastered, false, startTick, cfg().cubeJudgementSingleFallDurationTicks.get().intValue(), total, groundY, hasGround);
        }

        private static JudgementState rain(UUID owner, ResourceKey<Level> dimension, Vec3 origin, Vec3 center, int seed, int cubes, boolean mastered, int startTick) {
            // The total always uses the no-ground linger time plus an extra lifetime, whatever
            // each cube's ground result is. Any cube whose start delay plus fall plus linger goes
            // past this total is cut off when tick removes the state.
            int total = cfg().cubeJudgementRainFallDurationTicks.get().intValue() + cfg().cubeJudgementNoGroundDespawnTicks.get().intValue() + cfg().cubeJudgementRainExtraLifetimeTicks.get().intValue();
            return new JudgementState(owner, null, dimension, origin, center, seed, cubes, mastered, true, startTick, cfg().cubeJudgementRainFallDurationTicks.get().intValue(), total, Double.NaN, false);
        }
    }
}
