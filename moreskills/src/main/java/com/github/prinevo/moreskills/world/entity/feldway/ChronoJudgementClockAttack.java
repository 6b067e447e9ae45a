/*
 * Runs one timed boss attack, advanced by tick with the attack's tick counter t and keyed per boss
 * in the static STATES map. On the first tick, begin stores a ChronoState holding the clock and
 * target centers and a random seed, then sends a payload to nearby players. Later ticks move the
 * clock above the boss, circle the boss around the target, and fire outward orb bursts every fifth
 * tick until MIDNIGHT. A single explosion follows at MIDNIGHT, then reverse bursts until the
 * attack ends at DURATION. All damage goes through damageLine, and the state is removed whenever
 * the attack ends or is cancelled.
 */
package com.github.prinevo.moreskills.world.entity.feldway;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.net.msg.ChronoJudgementClockPayload;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ChronoJudgementClockAttack {
    private static EntityConfigs.AwakenedFeldwayConfig cfg() {
        return EntityConfigs.ENTITY.awakenedFeldway;
    }

    /**
     * Config values are read once, when the class initializes, so later config changes do not
     * reach these constants.
     */
    public static final int DURATION = cfg().chronoDuration.get();

    private static final ResourceLocation CHRONO_DEGRADATION =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "feldway_chrono_judgement_degradation");

    private static final int OUT_START = cfg().chronoOutStart.get();
    private static final int OUT_DURATION = cfg().chronoOutDuration.get();
    /**
     * Tick of the explosion; for example, OUT_START 40 and OUT_DURATION 100 give MIDNIGHT 140.
     */
    private static final int MIDNIGHT = OUT_START + OUT_DURATION;
    private static final int REWIND_DURATION = cfg().chronoRewindDuration.get();

    private static final int BURSTS_PER_TICK = cfg().chronoBurstsPerTick.get();
    private static final double SEND_RANGE = cfg().chronoSendRange.get();

    private static final double ORB_HIT_RADIUS = cfg().chronoOrbHitRadius.get();
    private static final double OUT_RANGE = cfg().chronoOutRange.get();
    private static final double EXPLOSION_RADIUS = cfg().chronoExplosionRadius.get();

    private static final float ORB_DAMAGE = cfg().chronoOrbDamage.get().floatValue();
    private static final float REVERSE_ORB_DAMAGE = cfg().chronoReverseOrbDamage.get().floatValue();
    private static final float MIDNIGHT_DAMAGE = cfg().chronoMidnightDamage.get().floatValue();
    private static final float SPIRITUAL_DAMAGE = cfg().chronoSpiritualDamage.get().floatValue();

    /**
     * One entry per boss UUID, created by begin and removed when the attack ends, loses its target
     * or runs on a non-server level.
     */
    private static final Map<UUID, ChronoState> STATES = new HashMap<>();

    private ChronoJudgementClockAttack() {
    }

    /**
     * t counts ticks of the current attack, and t == 1 starts it; each exit path that ends the
     * attack also clears it on the boss.
     */
    public static void tick(FeldwayAwakenedEntity boss, int t) {
        if (!(boss.level() instanceof ServerLevel level)) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            return;
        }

        LivingEntity target = getTarget(boss);
        // A lost target cancels the attack and applies the shorter no-target cooldown instead of
        // the end cooldown.
        if (target == null) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(cfg().chronoCooldownNoTarget.get());
            return;
        }

        ChronoState state = STATES.get(boss.getUUID());
        // A missing state mid-attack also restarts setup without resetting t; the early return
        // means no damage is dealt on a setup tick.
        if (t == 1 || state == null) {
            begin(level, boss, target);
            return;
        }

        // 時計はボスの頭上に追従し、ボスは時計の下で対象の周りを回る。
        state.clockCenter = boss.position().add(0.0D, boss.getBbHeight() + 21.0D, 0.0D);
        // Recorded each tick because the explosion and the outward-burst sound are centered here.
        state.targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);
        holdUnderClock(boss, state, target, t);

        // The modulo uses absolute t, so with OUT_START 40 and MIDNIGHT 140 bursts fire at 40, 45
        // … 135; an OUT_START that is not a multiple of 5 delays the first burst.
        if (t >= OUT_START && t < MIDNIGHT && t % 5 == 0) {
            fireTrueSphereOrbBurst(level, boss, state, t, false);
        }

        if (t == MIDNIGHT) {
            midnightExplosion(level, boss, state);
        }

        // Reverse bursts start after MIDNIGHT, so the explosion tick never also fires a burst.
        if (t > MIDNIGHT && t <= MIDNIGHT + REWIND_DURATION && t % 5 == 0) {
            fireTrueSphereOrbBurst(level, boss, state, t, true);
        }

        // Ends at DURATION regardless of phase, so a DURATION shorter than MIDNIGHT plus
        // REWIND_DURATION cuts the later phases short.
        if (t >= DURATION) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(cfg().chronoCooldownEnd.get());
        }
    }

    private static void begin(ServerLevel level, FeldwayAwakenedEntity boss, LivingEntity target) {
        applyDegradation(boss);

        Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        Vec3 center = boss.position().add(0.0D, boss.getBbHeight() + 21.0D, 0.0D);
        // The seed both drives every direction and length computed here and is sent in the
        // payload.
        int seed = boss.getRandom().nextInt();
        ChronoState state = new ChronoState(center, targetCenter, seed);
        STATES.put(boss.getUUID(), state);

        ChronoJudgementClockPayload payload = new ChronoJudgementClockPayload(
                boss.getId(), target.getId(), center.x, center.y, center.z, DURATION, seed
        );

        // The query uses a cube of half-size SEND_RANGE around the clock, not a sphere.
        AABB area = new AABB(center, center).inflate(SEND_RANGE);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            NetworkManager.sendToPlayer(player, payload);
        }

        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 8.0F, 0.26F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 7.4F, 0.30F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 6.8F, 0.18F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 6.0F, 0.38F);
    }

    /**
     * The angle advances 0.045 rad per tick, about 140 ticks per orbit; the radius swings between
     * 12.2 and 17.8 and the height between 14.4 and 17.6 above the target's feet.
     */
    private static void holdUnderClock(FeldwayAwakenedEntity boss, ChronoState state, LivingEntity target, int t) {
        double angle = t * 0.045D;
        double radius = 15.0D + Math.sin(t * 0.075D) * 2.8D;
        Vec3 hover = target.position().add(Math.cos(angle) * radius, 16.0D + Math.sin(t * 0.100D) * 1.6D, Math.sin(angle) * radius);
        boss.getMoveControl().setWantedPosition(hover.x, hover.y, hover.z, 2.15D);
    }

    private static void fireTrueSphereOrbBurst(ServerLevel level, FeldwayAwakenedEntity boss, ChronoState state, int t, boolean reverse) {
        applyDegradation(boss);

        // Step counts ticks into the phase. Reverse step 5 yields the same indices, and so the
        // same directions and lengths, as outward step 5, but traced from the far end back.
        int step = reverse ? (t - MIDNIGHT) : (t - OUT_START);
        DamageSource source = ((TensuraDamageSource) TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.HOLY_DAMAGE, boss))
                .tensura$setResistanceBypassLevel(1.0F);

        for (int i = 0; i < BURSTS_PER_TICK; i++) {
            // With BURSTS_PER_TICK 4, step 0 uses indices 0–3 and step 5 uses 20–23.
            int index = step * BURSTS_PER_TICK + i;
            Vec3 dir = directionFromIndex(index, state.seed);

            // 時計中心の周囲に、円ではなく球状に配置して生成。
            double socketRadius = 42.0D + hash(state.seed * 0.018F + index * 2.17F) * 38.0D;
            // hash lies in [0,1), so sockets sit 42 to 80 blocks from the clock and lines reach
            // OUT_RANGE to OUT_RANGE + 120 beyond them.
            double range = OUT_RANGE + hash(state.seed * 0.022F + index * 4.71F) * 120.0D;
            Vec3 socket = state.clockCenter.add(dir.scale(socketRadius));
            Vec3 far = socket.add(dir.scale(range));

            // Swapping the ends makes damageLine push entities toward the end point, which in
            // reverse is the socket near the clock.
            Vec3 start = reverse ? far : socket;
            Vec3 end = reverse ? socket : far;
            damageLine(level, boss, source, start, end, ORB_HIT_RADIUS, reverse ? REVERSE_ORB_DAMAGE : ORB_DAMAGE, reverse);
        }

        // On every other burst, plays low sounds for reverse and high sounds for outward.
        if (t % 10 == 0) {
            Vec3 sound = reverse ? state.clockCenter : state.targetCenter;
            level.playSound(null, sound.x, sound.y, sound.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE,
                    reverse ? 5.3F : 3.9F, reverse ? 0.40F : 1.48F);
            level.playSound(null, state.clockCenter.x, state.clockCenter.y, state.clockCenter.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE,
                    reverse ? 5.1F : 3.4F, reverse ? 0.50F : 1.84F);
        }
    }

    private static void midnightExplosion(ServerLevel level, FeldwayAwakenedEntity boss, ChronoState state) {
        applyDegradation(boss);
        DamageSource source = ((TensuraDamageSource) TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.HOLY_DAMAGE, boss))
                .tensura$setResistanceBypassLevel(1.0F);

        Vec3 center = state.targetCenter;
        AABB box = new AABB(center, center).inflate(EXPLOSION_RADIUS);
        // The box query is coarse; the distance check below trims it to a sphere widened by the
        // entity's width.
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        for (LivingEntity living : list) {
            Vec3 livingCenter = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            double distance = livingCenter.distanceTo(center);
            if (distance > EXPLOSION_RADIUS + living.getBbWidth()) {
                continue;
            }

            double close = 1.0D - Math.min(1.0D, distance / EXPLOSION_RADIUS);
            // Damage runs from MIDNIGHT_DAMAGE at the edge to 2.05 times it at the center; with
            // 100 and half the radius away, close is 0.5 and damage is 152.5.
            float damage = MIDNIGHT_DAMAGE + (float) (MIDNIGHT_DAMAGE * close * 1.05D);

            // Zeroing invulnerableTime before and after the hit keeps earlier hits in this tick
            // from blocking it, and lets the spiritual damage and the rays below still land.
            living.invulnerableTime = 0;
            living.hurt(source, damage);
            living.invulnerableTime = 0;
            boss.hurtSpiritual(living, SPIRITUAL_DAMAGE * (0.82F + (float) close * 1.05F));

            Vec3 push = livingCenter.subtract(center);
            // An entity exactly at the center has no direction to normalize, so it is pushed
            // straight up.
            if (push.lengthSqr() < 0.001D) {
                push = new Vec3(0.0D, 1.0D, 0.0D);
            }
            living.setDeltaMovement(living.getDeltaMovement().add(push.normalize().scale(0.65D)).add(0.0D, 0.45D, 0.0D));
            // Marks the changed velocity to be sent to clients.
            living.hurtMarked = true;
        }

        // 爆発自体も球状。中心付近から各方向へ光線が広がる。
        for (int i = 0; i < 128; i++) {
            // Indices step by 7 and the seed is offset, so the 128 rays differ from the burst
            // directions. Entities near the center are hit by both the sphere and the rays.
            Vec3 dir = directionFromIndex(i * 7, state.seed + 99991);
            Vec3 start = center.add(dir.scale(2.0D));
            Vec3 end = center.add(dir.scale(EXPLOSION_RADIUS + 74.0D));
            // Passing reverse adds spiritual damage; because start is the near end, the push still
            // drives entities outward.
            damageLine(level, boss, source, start, end, ORB_HIT_RADIUS + 3.5D, MIDNIGHT_DAMAGE * 0.52F, true);
        }

        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 11.5F, 0.20F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 10.5F, 0.46F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 9.2F, 0.16F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 9.0F, 0.56F);
        level.playSound(null, state.clockCenter.x, state.clockCenter.y, state.clockCenter.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 8.3F, 0.28F);
    }

    private static void damageLine(ServerLevel level, FeldwayAwakenedEntity boss, DamageSource source, Vec3 start, Vec3 end, double radius, float baseDamage, boolean reverse) {
        // Inflating by radius + 3 keeps bodies whose center lies just outside the segment's box
        // but within radius plus half their width.
        AABB box = new AABB(start, end).inflate(radius + 3.0D);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        for (LivingEntity living : list) {
            Vec3 center = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            double distance = distanceToSegment(center, start, end);
            if (distance > radius + living.getBbWidth() * 0.5D) {
                continue;
            }

            double close = 1.0D - Math.min(1.0D, distance / radius);
            // Damage scales from baseDamage at the edge to 1.76 times at the axis; with radius 2
            // and distance 1, close is 0.5 and the factor is 1.38.
            float damage = baseDamage + (float) (baseDamage * close * 0.76D);

            living.invulnerableTime = 0;
            living.hurt(source, damage);
            living.invulnerableTime = 0;
            if (reverse) {
                boss.hurtSpiritual(living, SPIRITUAL_DAMAGE * 0.32F * (0.70F + (float) close));
            }

            // Both branches push toward end: in reverse, the vector and the sign both flip. The
            // push is 0.34 with lift 0.12, or 0.46 with lift 0.24.
            Vec3 motion = reverse ? start.subtract(end) : end.subtract(start);
            if (motion.lengthSqr() > 0.001D) {
                double push = reverse ? -0.46D : 0.34D;
                living.setDeltaMovement(living.getDeltaMovement().add(motion.normalize().scale(push)).add(0.0D, reverse ? 0.24D : 0.12D, 0.0D));
                living.hurtMarked = true;
            }
        }
    }

    private static Vec3 directionFromIndex(int index, int seed) {
        float a = hash(seed * 0.013F + index * 5.31F);
        float b = hash(seed * 0.019F + index * 11.77F);
        // The golden-angle yaw step spreads successive indices around the axis, and jitter of up
        // to 0.75 rad breaks the regular pattern.
        double yaw = index * 2.399963229728653D + a * 0.75D;
        // A uniform y in [-1,1) with radius sqrt(1 - y²) gives unit vectors spread evenly over the
        // sphere.
        double y = -1.0D + 2.0D * b;
        double radius = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        Vec3 dir = new Vec3(Math.cos(yaw) * radius, y, Math.sin(yaw) * radius);
        if (dir.lengthSqr() < 0.001D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return dir.normalize();
    }

    /**
     * Projects the point onto the line and clamps to the segment; start (0,0,0), end (10,0,0) and
     * point (12,3,0) give t 1.2, clamped to 1, so the distance is about 3.61.
     */
    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 line = end.subtract(start);
        double len = line.lengthSqr();
        if (len <= 0.000001D) {
            return point.distanceTo(start);
        }

        double t = point.subtract(start).dot(line) / len;
        t = Math.max(0.0D, Math.min(1.0D, t));
        Vec3 closest = start.add(line.scale(t));
        return point.distanceTo(closest);
    }

    /**
     * Every caller passes the boss itself, and all three attributes use the one CHRONO_DEGRADATION
     * id.
     */
    private static void applyDegradation(LivingEntity entity) {
        AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.RESISTANCE_DEGRADATION, CHRONO_DEGRADATION, cfg().chronoResistanceDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.LIGHT_RESIST_DEGRADATION, CHRONO_DEGRADATION, cfg().chronoLightDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION, CHRONO_DEGRADATION, cfg().chronoSpaceDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * A locked target wins over the ordinary AI target; either is rejected if dead or not a valid
     * enemy.
     */
    private static LivingEntity getTarget(FeldwayAwakenedEntity boss) {
        LivingEntity target = boss.resolveLockedTarget();
        if (target == null) {
            target = boss.getTarget();
        }
        if (target == null || !target.isAlive() || !boss.isValidEnemy(target)) {
            return null;
        }
        return target;
    }

    /**
     * Returns a value in [0,1) that depends only on its input, so the same seed and index always
     * reproduce the same offsets.
     */
    private static float hash(float value) {
        return Mth.frac(Mth.sin(value * 12.9898F) * 43758.5453F);
    }

    /**
     * The seed is fixed at begin, while both centers are overwritten on every later tick.
     */
    private static final class ChronoState {
        private final int seed;
        private Vec3 clockCenter;
        private Vec3 targetCenter;

        private ChronoState(Vec3 clockCenter, Vec3 targetCenter, int seed) {
            this.clockCenter = clockCenter;
            this.targetCenter = targetCenter;
            this.seed = seed;
        }
    }
}
