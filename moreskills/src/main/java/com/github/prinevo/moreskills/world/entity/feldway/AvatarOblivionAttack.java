/*
 * Runs a timed boss attack one tick at a time, in which a beam fires from a point locked above and
 * ahead of the boss toward its target. On the first tick, or whenever no state is stored, begin
 * locks that start point and a random seed into a static map keyed by the boss UUID, sends a beam
 * payload to nearby players and plays opening sounds. Later ticks keep the boss hovering and fire
 * pulses, a finisher and aftershocks at fixed ticks. Each of these re-aims the beam end at the
 * target's current position while the start stays locked. The map entry is removed and the attack
 * cleared when the level is client side, the target is lost, or the configured duration is
 * reached.
 */
package com.github.prinevo.moreskills.world.entity.feldway;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.net.msg.FeldwayAvatarBeamPayload;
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

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AvatarOblivionAttack {
    private static EntityConfigs.AwakenedFeldwayConfig cfg() { return EntityConfigs.ENTITY.awakenedFeldway; }

    /**
     * These static finals read the config once, when the class is first initialised, so later
     * config changes do not reach them.
     */
    public static final int DURATION = cfg().avatarDuration.get();
    private static final ResourceLocation AVATAR_DEGRADATION = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "feldway_avatar_oblivion_degradation");

    private static final double SEND_RANGE = cfg().avatarSendRange.get();
    private static final double BEAM_RANGE = cfg().avatarBeamRange.get();
    private static final double BEAM_RADIUS = cfg().avatarBeamRadius.get();
    private static final double FINAL_RADIUS = cfg().avatarFinalRadius.get();
    private static final double CORE_RADIUS = cfg().avatarCoreRadius.get();

    private static final float BEAM_DAMAGE = cfg().avatarBeamDamage.get().floatValue();
    private static final float FINAL_DAMAGE = cfg().avatarFinalDamage.get().floatValue();
    private static final float CORE_DAMAGE = cfg().avatarCoreDamage.get().floatValue();
    private static final float SPIRITUAL_DAMAGE = cfg().avatarSpiritualDamage.get().floatValue();

    // Beam origin locked at the start of the attack, per boss
    private static final Map<UUID, AvatarState> STATES = new HashMap<>();

    private AvatarOblivionAttack() {
    }

    public static void tick(FeldwayAwakenedEntity boss, int t) {
        // Client-side calls drop any stored state and abort the attack, so only the server runs
        // the timeline.
        if (!(boss.level() instanceof ServerLevel level)) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            return;
        }

        LivingEntity target = getTarget(boss);
        // Losing the target ends the attack early and applies the shorter no-target cooldown
        // instead of the end cooldown.
        if (target == null) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(cfg().avatarCooldownNoTarget.get());
            return;
        }

        AvatarState state = STATES.get(boss.getUUID());

        // A missing entry on a later tick restarts the lock and resends the payload, and that tick
        // runs no timeline event; for example, at tick 62 the first pulse would be skipped.
        if (t == 1 || state == null) {
            begin(level, boss, target);
            return;
        }

        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);
        holdPosition(boss, target, t);

        // Timeline: charge sounds, three pulses, the finisher, then two aftershocks
        if (t == 24) {
            level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 5.2F, 0.36F);
            level.playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 5.0F, 0.22F);
        } else if (t == 44) {
            level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 7.0F, 0.32F);
            level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 7.0F, 0.46F);
        } else if (t == 62 || t == 66 || t == 70) {
            firePulse(level, boss, target, state, t, false);
        } else if (t == 76) {
            firePulse(level, boss, target, state, t, true);
        } else if (t == 86 || t == 94) {
            aftershock(level, boss, target, state, t);
        } else if (t >= DURATION) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(cfg().avatarCooldownEnd.get());
        }
    }

    /**
     * The end computed here is only for the payload; pulses recompute it from the target's
     * position at the time they fire.
     */
    private static void begin(ServerLevel level, FeldwayAwakenedEntity boss, LivingEntity target) {
        applyDegradation(boss);

        Vec3 start = getLockedBeamStart(boss, target);
        Vec3 end = getBeamEnd(target, start);
        int seed = boss.getRandom().nextInt();

        STATES.put(boss.getUUID(), new AvatarState(start, seed));

        FeldwayAvatarBeamPayload payload = new FeldwayAvatarBeamPayload(
                boss.getId(),
                target.getId(),
                start.x, start.y, start.z,
                end.x, end.y, end.z,
                DURATION,
                seed
        );

        // Recipients are the players inside the box spanned by the beam's two ends, widened by
        // SEND_RANGE on every side.
        AABB area = new AABB(start, end).inflate(SEND_RANGE);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            NetworkManager.sendToPlayer(player, payload);
        }

        level.playSound(null, boss.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 9.0F, 0.26F);
        level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 8.0F, 0.24F);
        level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 7.0F, 0.38F);
        level.playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 7.0F, 0.2F);
    }

    /**
     * The start point comes from the stored state, so the beam pivots around the locked origin
     * while its end follows the target.
     */
    private static void firePulse(ServerLevel level, FeldwayAwakenedEntity boss, LivingEntity target, AvatarState state, int t, boolean finisher) {
        applyDegradation(boss);

        Vec3 start = state.start;
        Vec3 end = getBeamEnd(target, start);
        DamageSource source = source(level, boss);

        double radius = finisher ? FINAL_RADIUS : BEAM_RADIUS;
        float damage = finisher ? FINAL_DAMAGE : BEAM_DAMAGE;
        // With SPIRITUAL_DAMAGE 100, each normal pulse deals 72 spiritual damage and the finisher
        // deals 145, before damageBeam scales it by distance.
        float spiritual = finisher ? SPIRITUAL_DAMAGE * 1.45F : SPIRITUAL_DAMAGE * 0.72F;

        damageBeam(level, boss, source, start, end, radius, damage, spiritual, finisher);
        destroyBeamBlocks(level, boss, start, end, finisher ? 7.0 : 4.25, finisher);

        level.playSound(null, start.x, start.y, start.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, finisher ? 9.5F : 7.5F, finisher ? 0.34F : 0.58F);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, finisher ? 9.0F : 7.0F, finisher ? 0.55F : 0.95F);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, finisher ? 6.0F : 3.5F, finisher ? 0.28F : 0.48F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, finisher ? 7.4F : 5.4F, finisher ? 0.62F : 0.9F);
    }

    /**
     * Aftershocks reuse the finisher radius plus 5.5 but not the finisher flag, so they get the
     * weaker core bonus and push, and they add no degradation.
     */
    private static void aftershock(ServerLevel level, FeldwayAwakenedEntity boss, LivingEntity target, AvatarState state, int t) {
        Vec3 start = state.start;
        Vec3 end = getBeamEnd(target, start);
        DamageSource source = source(level, boss);
        // Tick 86 runs at 0.72 scale, so its base damage is 5472, and tick 94 runs at the full
        // 7600.
        float scale = t == 94 ? 1.0F : 0.72F;

        damageBeam(level, boss, source, start, end, FINAL_RADIUS + 5.5, 7600.0F * scale, SPIRITUAL_DAMAGE * 0.50F * scale, false);
        destroyBeamBlocks(level, boss, start, end, t == 94 ? 5.0 : 3.0, false);

        level.playSound(null, end.x, end.y, end.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 5.8F, 0.42F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 6.0F, 0.62F);
    }

    /**
     * Steers the boss toward a point 36 blocks from the target horizontally, on the side the boss
     * is already on, and about 13.5 blocks above the target's centre.
     */
    private static void holdPosition(FeldwayAwakenedEntity boss, LivingEntity target, int t) {
        Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.50, 0.0);
        Vec3 bossCenter = boss.position().add(0.0, boss.getBbHeight() * 0.50, 0.0);

        Vec3 dir = bossCenter.subtract(targetCenter);
        // If the two centres coincide, the code falls back to the reverse of the target's look; if
        // that is vertical too, it falls back to +X, so normalize never gets a zero vector.
        if (dir.lengthSqr() < 0.001) {
            dir = target.getLookAngle().scale(-1.0);
        }
        dir = new Vec3(dir.x, 0.0, dir.z);
        if (dir.lengthSqr() < 0.001) {
            dir = new Vec3(1.0, 0.0, 0.0);
        }
        dir = dir.normalize();

        // The height bobs one block up and down over a period of about 90 ticks (2π / 0.07).
        double hover = 13.5 + Math.sin(t * 0.07) * 1.0;
        Vec3 wanted = targetCenter.add(dir.scale(36.0)).add(0.0, hover, 0.0);
        boss.getMoveControl().setWantedPosition(wanted.x, wanted.y, wanted.z, 1.55);
    }

    private static void damageBeam(
            ServerLevel level,
            FeldwayAwakenedEntity boss,
            DamageSource source,
            Vec3 start,
            Vec3 end,
            double radius,
            float baseDamage,
            float spiritual,
            boolean finisher
    ) {
        // The box only gathers candidates; the exact hit test below measures distance to the beam
        // segment and allows half the entity's width.
        AABB box = new AABB(start, end).inflate(radius + 5.0);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        for (LivingEntity living : list) {
            Vec3 center = living.position().add(0.0, living.getBbHeight() * 0.50, 0.0);
            double distance = distanceToSegment(center, start, end);

            if (distance > radius + living.getBbWidth() * 0.50) {
                continue;
            }

            // Both falloffs are 1 on the beam axis and 0 at their radius. For example, with radius
            // 4, CORE_RADIUS 2, distance 1, base 1000 and CORE_DAMAGE 2000 on a normal pulse: 1000
            // + 2000*0.5*0.62 + 1000*0.75*0.42 = 1935.
            double close = 1.0 - Math.min(1.0, distance / radius);
            double core = 1.0 - Math.min(1.0, distance / CORE_RADIUS);
            float damage = baseDamage
                    + (float) (CORE_DAMAGE * Math.max(0.0, core) * (finisher ? 1.0 : 0.62))
                    + (float) (baseDamage * close * 0.42);

            // Clearing the invulnerability window that vanilla hurt sets lets pulses only four
            // ticks apart, and the spiritual hit, all land.
            living.invulnerableTime = 0;
            living.hurt(source, damage);
            living.invulnerableTime = 0;
            if (spiritual > 0.0F) {
                // The spiritual hit scales from 45% at the edge to 100% on the axis.
                boss.hurtSpiritual(living, spiritual * (0.45F + (float) close * 0.55F));
            }

            // Pushes along the beam from start to end with a small lift, and hurtMarked makes the
            // server send the new velocity to the client.
            Vec3 push = end.subtract(start);
            if (push.lengthSqr() > 0.001) {
                double horizontal = finisher ? 0.22 : 0.12;
                double vertical = finisher ? 0.08 : 0.04;
                living.setDeltaMovement(living.getDeltaMovement().add(push.normalize().scale(horizontal)).add(0.0, vertical, 0.0));
                living.hurtMarked = true;
            }
        }
    }

    /**
     * Carves spheres of the given radius at evenly spaced points along the segment, skipping air,
     * fluid blocks and blocks with negative destroy speed, and breaks the rest without drops, with
     * the boss as the breaker.
     */
    private static void destroyBeamBlocks(ServerLevel level, FeldwayAwakenedEntity boss, Vec3 start, Vec3 end, double radius, boolean finisher) {
        Vec3 line = end.subtract(start);
        double length = line.length();
        if (length < 0.001) {
            return;
        }

        Vec3 dir = line.normalize();
        // The number of samples is the length over 3, clamped to at least 12 and at most 56, or 80
        // for the finisher; for example, a 120-block beam gets 40 steps, a sphere about every 3
        // blocks.
        int steps = Math.min(finisher ? 80 : 56, Math.max(12, (int) (length / 3.0)));
        // The cube's half-size is the radius rounded up, for example 5 for 4.25; the distance test
        // then trims the cube to a sphere.
        int r = Math.max(1, (int) Math.ceil(radius));

        for (int i = 0; i <= steps; i++) {
            double p = (double) i / (double) steps;
            Vec3 center = start.add(dir.scale(length * p));
            BlockPos base = BlockPos.containing(center);

            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        double dist = Math.sqrt(x * x + y * y + z * z);
                        if (dist > radius) {
                            continue;
                        }
                        // Outer shell of non-finisher pulses is only partly carved
                        if (!finisher && dist > radius * 0.72 && boss.getRandom().nextFloat() > 0.35F) {
                            continue;
                        }

                        BlockPos pos = base.offset(x, y, z);
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir() || !state.getFluidState().isEmpty() || state.getDestroySpeed(level, pos) < 0.0F) {
                            continue;
                        }

                        level.destroyBlock(pos, false, boss);
                    }
                }
            }
        }
    }

    /**
     * The start sits 12 blocks horizontally toward the target from a point at 72% of the boss's
     * height, then 27 blocks up. If there is no horizontal direction, it falls back to the boss's
     * look and then to +Z.
     */
    private static Vec3 getLockedBeamStart(FeldwayAwakenedEntity boss, LivingEntity target) {
        Vec3 bossCenter = boss.position().add(0.0, boss.getBbHeight() * 0.72, 0.0);
        Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        Vec3 dir = targetCenter.subtract(bossCenter);
        if (dir.lengthSqr() < 0.001) {
            dir = boss.getLookAngle();
        }
        dir = new Vec3(dir.x, 0.0, dir.z);
        if (dir.lengthSqr() < 0.001) {
            dir = new Vec3(0.0, 0.0, 1.0);
        }
        dir = dir.normalize();
        return bossCenter.add(dir.scale(12.0)).add(0.0, 27.0, 0.0);
    }

    /**
     * The end is always BEAM_RANGE blocks from the start in the direction of the target's centre,
     * so it can overshoot a near target or stop short of a far one.
     */
    private static Vec3 getBeamEnd(LivingEntity target, Vec3 start) {
        Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.50, 0.0);
        Vec3 direction = targetCenter.subtract(start);
        if (direction.lengthSqr() < 0.001) {
            direction = new Vec3(0.0, -0.15, 1.0);
        }
        direction = direction.normalize();
        return start.add(direction.scale(BEAM_RANGE));
    }

    /**
     * Holy damage credited to the boss, with its resistance bypass level set to 1.0.
     */
    private static DamageSource source(ServerLevel level, FeldwayAwakenedEntity boss) {
        return ((TensuraDamageSource) TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.HOLY_DAMAGE, boss))
                .tensura$setResistanceBypassLevel(1.0F);
    }

    /**
     * Called on the boss itself at begin and at every pulse; both attributes get a permanent
     * ADD_VALUE modifier under the same id, AVATAR_DEGRADATION.
     */
    private static void applyDegradation(LivingEntity entity) {
        AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.RESISTANCE_DEGRADATION, AVATAR_DEGRADATION, cfg().avatarResistanceDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.LIGHT_RESIST_DEGRADATION, AVATAR_DEGRADATION, cfg().avatarLightDegradation.get(), AttributeModifier.Operation.ADD_VALUE);
    }

    // Shortest distance from a point to the segment start-end
    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        // Projects the point onto the line, clamps the fraction to the segment and measures to
        // that spot. For example, for the segment (0,0,0)–(10,0,0) and the point (12,3,0), t is
        // 1.2, clamped to 1, giving a distance of about 3.61.
        Vec3 line = end.subtract(start);
        double len = line.lengthSqr();
        if (len <= 0.000001) {
            return point.distanceTo(start);
        }
        double t = point.subtract(start).dot(line) / len;
        t = Math.max(0.0, Math.min(1.0, t));
        Vec3 closest = start.add(line.scale(t));
        return point.distanceTo(closest);
    }

    /**
     * Prefers the locked target over the AI target; a dead or invalid result gives null, which
     * makes tick end the attack.
     */
    private static LivingEntity getTarget(FeldwayAwakenedEntity boss) {
        LivingEntity target = boss.resolveLockedTarget();
        if (target == null) {
            target = boss.getTarget();
        }
        if (target != null && target.isAlive() && boss.isValidEnemy(target)) {
            return target;
        }
        return null;
    }

    /**
     * Holds the locked beam start and the seed that begin sent in the payload.
     */
    private record AvatarState(Vec3 start, int seed) {
    }
}
