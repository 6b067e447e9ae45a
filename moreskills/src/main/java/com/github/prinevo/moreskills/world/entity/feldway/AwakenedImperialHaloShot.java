/*
 * Runs a boss attack that fires volleys of homing missiles at the target. begin stores fresh
 * per-boss state, and tick, called once per attack tick, advances the missiles, fires volleys
 * inside a fixed tick window and ends the attack. Each volley sends a payload to nearby
 * non-spectating players and queues one server-side missile per ring. Each missile starts at a
 * socket orbiting the caster and steers toward a point that wobbles around the target. A hit deals
 * holy and spiritual damage that grows with the ring count. State is held in a static map keyed by
 * boss UUID.
 */
package com.github.prinevo.moreskills.world.entity.feldway;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.net.msg.ImperialHaloShotPayload;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AwakenedImperialHaloShot {

    public static final int ATTACK_ID = 80;

    private static EntityConfigs.AwakenedFeldwayConfig cfg() { return EntityConfigs.ENTITY.awakenedFeldway; }

    /**
     * These constants are read once when the class loads, while the values fetched through cfg()
     * inside fireVolley and tickServerMissiles are read on every use.
     */
    private static final int END_TICK            = cfg().imperialEndTick.get();
    private static final int COOLDOWN            = cfg().imperialCooldownTicks.get();
    private static final int FIRST_FIRE_TICK     = cfg().imperialFirstFireTick.get();
    private static final int FIRE_INTERVAL       = cfg().imperialFireInterval.get();
    private static final int SERVER_MISSILE_STAGGER = cfg().imperialMissileStagger.get();
    private static final int SERVER_MISSILE_LIFE = cfg().imperialMissileLife.get();
    private static final int CLIENT_DURATION     = cfg().imperialClientDuration.get();
    private static final double WATCH_RANGE       = cfg().imperialWatchRange.get();

    private static final double HIT_RADIUS   = cfg().imperialHitRadius.get();
    private static final double GRAZE_RADIUS = cfg().imperialGrazeRadius.get();

    /**
     * Holds one missile list per boss UUID, so several bosses can run this attack at once without
     * sharing missiles.
     */
    private static final Map<UUID, ShotState> STATES = new ConcurrentHashMap<>();

    private AwakenedImperialHaloShot() {}

    public static boolean is(int attackId) { return attackId == ATTACK_ID; }

    /**
     * Removing before putting drops any missiles left from an earlier run of the attack.
     */
    public static void begin(FeldwayAwakenedEntity boss) {
        boss.setAttack(ATTACK_ID);
        STATES.remove(boss.getUUID());
        STATES.put(boss.getUUID(), new ShotState());
    }

    public static void tick(FeldwayAwakenedEntity boss) {
        LivingEntity target = boss.resolveLockedTarget();
        if (target == null) target = boss.getTarget();
        // With no locked target, the current AI target is used instead; if neither is usable,
        // in-flight missiles are dropped along with the state and the cooldown starts at once.
        if (target == null || !target.isAlive() || !boss.isValidEnemy(target)) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(COOLDOWN);
            return;
        }

        // computeIfAbsent lets tick work even if begin was not called for this boss.
        ShotState state = STATES.computeIfAbsent(boss.getUUID(), id -> new ShotState());
        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);
        int t = boss.getAttackTicks();

        tickServerMissiles(boss, target, state);

        // Volleys fire from FIRST_FIRE_TICK through tick 37 inclusive, every FIRE_INTERVAL ticks.
        // For example, a first tick of 5 and an interval of 8 fire on ticks 5, 13, 21, 29 and 37.
        if (t >= FIRST_FIRE_TICK && t <= 37 && (t - FIRST_FIRE_TICK) % FIRE_INTERVAL == 0) {
            fireVolley(boss, target, state, t);
        }

        // The attack can outlast END_TICK, because it only ends once every queued and flying
        // missile has hit or expired.
        if (t >= END_TICK && state.missiles.isEmpty()) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(COOLDOWN);
        }
    }

    private static void fireVolley(FeldwayAwakenedEntity boss, LivingEntity target, ShotState state, int attackTick) {
        if (!(boss.level() instanceof ServerLevel sl)) return;
        // The ring count is the minimum plus a random 0 to extra-1, and the bound is at least 1 so
        // nextInt never gets zero. For example, a minimum of 3 with 2 extra gives 3 or 4 rings.
        int rings = cfg().imperialMinRings.get() + boss.getRandom().nextInt(Math.max(1, cfg().imperialExtraRings.get()));
        int seed = boss.getRandom().nextInt();
        // Packs boss id, boss tick and attack tick into one id. For example, boss 7 at tickCount
        // 100 on attack tick 5 gives 7*65536 + 1600 + 5 = 460357.
        int packetId = boss.getId() * 65536 + boss.tickCount * 16 + attackTick;
        Vec3 caster = boss.position().add(0, boss.getBbHeight() * 0.62D, 0.0D);
        Vec3 targetPos = target.position().add(0, target.getBbHeight() * 0.55D, 0.0D);
        ImperialHaloShotPayload payload = new ImperialHaloShotPayload(packetId, boss.getId(), target.getId(),
                caster.x, caster.y, caster.z, targetPos.x, targetPos.y, targetPos.z, rings, seed, CLIENT_DURATION);

        AABB box = boss.getBoundingBox().inflate(WATCH_RANGE);
        for (ServerPlayer player : sl.getEntitiesOfClass(ServerPlayer.class, box, p -> p != null && !p.isSpectator())) {
            NetworkManager.sendToPlayer(player, payload);
        }
        if (attackTick == 1) {
            sl.playSound(null, boss.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.35F, 1.72F);
        }
        sl.playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1.18F, 1.72F + boss.getRandom().nextFloat() * 0.16F);
        sl.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 0.66F, 1.80F);

        Basis basis = basis(caster, targetPos);
        for (int i = 0; i < rings; i++) {
            // fireTick is an absolute boss tickCount. With a stagger of 3, missiles launch 12, 15,
            // 18, … ticks after the volley, and the socket is evaluated at that same offset.
            int fireTick = boss.tickCount + 12 + i * SERVER_MISSILE_STAGGER;
            Vec3 socket = socket(caster, basis, 12.0F + i * SERVER_MISSILE_STAGGER, i, rings, seed);
            // The start velocity is 0.5 forward plus a sideways jitter of up to ±0.21 and a
            // vertical jitter of up to ±0.18, both taken from the seeded hash.
            Vec3 vel = basis.forward.scale(0.50D)
                    .add(basis.right.scale((hash(seed, i + 41) - 0.5F) * 0.42D))
                    .add(basis.up.scale((hash(seed, i + 83) - 0.5F) * 0.36D));
            state.missiles.add(new ServerMissile(fireTick, rings, i, socket, vel));
        }
    }

    private static void tickServerMissiles(FeldwayAwakenedEntity boss, LivingEntity target, ShotState state) {
        if (!(boss.level() instanceof ServerLevel sl)) return;
        Iterator<ServerMissile> iterator = state.missiles.iterator();
        while (iterator.hasNext()) {
            ServerMissile missile = iterator.next();
            // Missiles still waiting for launch are skipped without ageing or moving.
            if (boss.tickCount < missile.fireTick) continue;
            if (!target.isAlive() || !boss.isValidEnemy(target)) {
                iterator.remove();
                continue;
            }

            // The frame is rebuilt from current positions every tick, so the swirl and homing
            // offsets follow the live line from boss to target.
            Vec3 caster = boss.position().add(0, boss.getBbHeight() * 0.62D, 0.0D);
            Vec3 targetCenter = target.position().add(0, target.getBbHeight() * 0.55D, 0.0D);
            Basis basis = basis(caster, targetCenter);
            missile.age++;
            missile.prevPos = missile.pos;

            // Offsetting the phase by index times the stagger spreads missiles to different points
            // around the target.
            Vec3 liveTarget = homingTarget(targetCenter, basis, boss.getAttackTicks() + missile.index * SERVER_MISSILE_STAGGER, missile.index);
            Vec3 toTarget = liveTarget.subtract(missile.pos);
            double dist = toTarget.length();
            if (dist > 1.0E-3D) {
                Vec3 wanted = toTarget.normalize();
                // Speed grows with age and is clamped. For example, base 0.4, gain 0.02 and max
                // 1.0 give 0.6 at age 10.
                double speed = Mth.clamp(cfg().imperialMissileBaseSpeed.get() + missile.age * cfg().imperialMissileSpeedGain.get(), cfg().imperialMissileBaseSpeed.get(), cfg().imperialMissileMaxSpeed.get());
                // Turning strength rises from about 0.073 at age 1 to its cap of 0.230 at age 50,
                // so older missiles home harder.
                double blend = Mth.clamp(0.070D + missile.age * 0.0032D, 0.070D, 0.230D);
                Vec3 swirl = basis.right.scale(Math.sin((boss.tickCount + missile.index * 13.0D) * 0.37D) * 0.052D)
                        .add(basis.up.scale(Math.cos((boss.tickCount + missile.index * 17.0D) * 0.33D) * 0.045D));
                Vec3 desiredVelocity = wanted.scale(speed).add(swirl);
                missile.vel = missile.vel.scale(1.0D - blend).add(desiredVelocity.scale(blend));
                // Capping after the blend keeps the swirl from pushing the missile above the
                // current speed limit.
                if (missile.vel.length() > speed) missile.vel = missile.vel.normalize().scale(speed);
                missile.pos = missile.pos.add(missile.vel);
            }

            // Testing the segment from prevPos to pos catches fast missiles that would skip past
            // the box between two sampled points.
            if (segmentHits(target, missile.prevPos, missile.pos, HIT_RADIUS)) {
                DamageSource source = boss.holySource(true, true);
                float holy = cfg().imperialBaseDamage.get().floatValue() + missile.ringCount * cfg().imperialDamagePerRing.get().floatValue();
                float spiritual = cfg().imperialBaseSpiritualDamage.get().floatValue() + missile.ringCount * cfg().imperialSpiritualDamagePerRing.get().floatValue();
                // Resetting invulnerableTime before each damage call lets the holy and the
                // spiritual hit, and hits from other missiles in the same tick, all apply.
                target.invulnerableTime = 0;
                target.hurt(source, holy);
                target.invulnerableTime = 0;
                boss.hurtSpiritual(target, spiritual);
                sl.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 0.72F, 1.95F);
                sl.playSound(null, target.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 0.42F, 1.85F);
                iterator.remove();
                continue;
            }
            // A graze sound plays at most once per missile and only on ticks where the missile did
            // not hit.
            if (segmentHits(target, missile.prevPos, missile.pos, GRAZE_RADIUS) && !missile.grazed) {
                missile.grazed = true;
                sl.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.HOSTILE, 0.38F, 2.0F);
            }
            // && binds tighter than ||, so a missile is removed when it outlives its lifetime, or
            // when it is more than 36 blocks from the target after more than 18 ticks of flight.
            if (missile.age > SERVER_MISSILE_LIFE || missile.pos.distanceToSqr(targetCenter) > 36.0D * 36.0D && missile.age > 18) {
                iterator.remove();
            }
        }
    }

    private static boolean segmentHits(LivingEntity target, Vec3 start, Vec3 end, double inflate) {
        AABB box = target.getBoundingBox().inflate(inflate);
        // contains covers endpoints inside the inflated box, and clip covers a segment that
        // crosses it.
        return box.contains(start) || box.contains(end) || box.clip(start, end).isPresent();
    }

    /**
     * Builds an orthonormal frame along the aim. A near-zero aim falls back to +Z, and a
     * near-vertical forward uses +X as the reference up so the cross product is not degenerate.
     */
    private static Basis basis(Vec3 caster, Vec3 target) {
        Vec3 aim = target.subtract(caster);
        if (aim.lengthSqr() < 1.0E-3D) aim = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 forward = aim.normalize();
        Vec3 worldUp = Math.abs(forward.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = forward.cross(worldUp);
        if (right.lengthSqr() < 1.0E-3D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        Vec3 up = right.cross(forward);
        if (up.lengthSqr() < 1.0E-3D) up = new Vec3(0.0D, 1.0D, 0.0D);
        up = up.normalize();
        return new Basis(forward, right, up);
    }

    /**
     * The angle is an even share of the circle plus a hashed wobble of up to 0.7 rad plus a spin
     * whose direction alternates with index parity. The radius cycles 1.88 to 2.93 by i%4, the
     * vertical axis is squashed to 0.92 with a wave, and the socket sits 0.32 to 0.56 behind the
     * caster.
     */
    private static Vec3 socket(Vec3 caster, Basis basis, float t, int i, int rings, int seed) {
        float base = (float)(Math.PI * 2.0D * i / rings);
        float wobble = hash(seed, i) * 0.70F;
        float spin = t * 0.145F * ((i & 1) == 0 ? 1.0F : -1.0F);
        float a = base + wobble + spin;
        double orbit = 1.88D + (i % 4) * 0.35D;
        double yWave = Math.sin(t * 0.18D + i * 1.41D) * 0.42D;
        return caster
                .add(basis.right.scale(Math.cos(a) * orbit))
                .add(basis.up.scale(Math.sin(a) * 0.92D + yWave))
                .subtract(basis.forward.scale(0.32D + (i % 3) * 0.12D));
    }

    private static Vec3 homingTarget(Vec3 target, Basis basis, float t, int i) {
        // The radius cycles 0.40, 0.52 and 0.64 by i%3, and the vertical swing is 0.72 of that, so
        // the aim point traces an ellipse around the target centre.
        double r = 0.40D + (i % 3) * 0.12D;
        return target.add(basis.right.scale(Math.sin(t * 0.075D + i * 1.80D) * r))
                .add(basis.up.scale(Math.cos(t * 0.085D + i * 1.30D) * r * 0.72D));
    }

    // Deterministic xorshift hash of seed and index, mapped to [0, 1].
    private static float hash(int seed, int index) {
        int x = seed ^ index * 1103515245;
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        // Keeping only the low 10 bits gives 0 to 1023, so results come in steps of 1/1023 and
        // include both 0 and 1.
        return (x & 1023) / 1023.0F;
    }

    /**
     * Holds the missiles queued by all volleys of one run, in the order they were added, and
     * tickServerMissiles removes them through its iterator.
     */
    private static final class ShotState {
        private final List<ServerMissile> missiles = new ArrayList<>();
    }

    /**
     * prevPos starts equal to pos, so the first hit test covers only a single point, and grazed
     * stops the graze sound from repeating.
     */
    private static final class ServerMissile {
        private final int fireTick;
        private final int ringCount;
        private final int index;
        private int age;
        private Vec3 pos;
        private Vec3 prevPos;
        private Vec3 vel;
        private boolean grazed;
        private ServerMissile(int fireTick, int ringCount, int index, Vec3 pos, Vec3 vel) {
            this.fireTick = fireTick;
            this.ringCount = ringCount;
            this.index = index;
            this.pos = pos;
            this.prevPos = pos;
            this.vel = vel;
        }
    }

    /**
     * Unit vectors forward, right and up produced by basis.
     */
    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {}
}
