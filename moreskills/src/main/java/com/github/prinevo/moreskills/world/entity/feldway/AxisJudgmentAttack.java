/*
 * Runs a multi-tick boss attack on the server. The caller passes a tick counter t. On the first
 * tick the attack fixes an arena centre at the target and picks a random seed, stores both per
 * boss UUID in a static map, and sends them to nearby players. On each later tick the boss circles
 * the centre and valid enemies are held inside a cylindrical arena. Fixed ticks fire five beams,
 * two cross sweeps, a final beam and a shockwave. The stored state is dropped and the attack
 * cleared when the level is not a server level, when no target remains, or when t reaches
 * DURATION.
 */
package com.github.prinevo.moreskills.world.entity.feldway;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.net.msg.AxisJudgmentPayload;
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

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AxisJudgmentAttack {
    private static EntityConfigs.AwakenedFeldwayConfig cfg() { return EntityConfigs.ENTITY.awakenedFeldway; }
    /**
     * Every config value below is read once, when the class is initialised, so later config
     * changes do not affect these constants.
     */
    public static final int DURATION = AxisJudgmentAttack.cfg().axisDuration.get();
    private static final ResourceLocation AXIS_DEGRADATION = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "feldway_axis_judgment_degradation");
    private static final double SEND_RANGE = AxisJudgmentAttack.cfg().axisSendRange.get();
    private static final double LOCK_RADIUS = AxisJudgmentAttack.cfg().axisLockRadius.get();
    private static final double WALL_THICKNESS = AxisJudgmentAttack.cfg().axisWallThickness.get();
    private static final double FLOOR_OFFSET = AxisJudgmentAttack.cfg().axisFloorOffset.get();
    private static final double CEILING_HEIGHT = AxisJudgmentAttack.cfg().axisCeilingHeight.get();

    private static final double SMALL_RADIUS = AxisJudgmentAttack.cfg().axisSmallRadius.get();
    private static final double CROSS_RADIUS = AxisJudgmentAttack.cfg().axisCrossRadius.get();
    private static final double FINAL_RADIUS = AxisJudgmentAttack.cfg().axisFinalRadius.get();
    private static final float SMALL_DAMAGE = AxisJudgmentAttack.cfg().axisSmallDamage.get().floatValue();
    private static final float CROSS_DAMAGE = AxisJudgmentAttack.cfg().axisCrossDamage.get().floatValue();
    private static final float FINAL_DAMAGE = AxisJudgmentAttack.cfg().axisFinalDamage.get().floatValue();
    private static final float SPIRITUAL_DAMAGE = AxisJudgmentAttack.cfg().axisSpiritualDamage.get().floatValue();

    /**
     * Shared by all bosses and keyed by boss UUID. Each entry lives from begin until one of the
     * removal paths in tick.
     */
    private static final Map<UUID, AxisState> STATES = new HashMap<>();
    private AxisJudgmentAttack() {
    }
    /**
     * Expects t to start at 1 and rise by one per call. The end check is reached only on ticks
     * without an event, so if DURATION equals an event tick, the attack ends one tick later.
     */
    public static void tick(FeldwayAwakenedEntity boss, int t) {
        if (!(boss.level() instanceof ServerLevel level)) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            return;
        }

        LivingEntity target = getTarget(boss);
        if (target == null) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(AxisJudgmentAttack.cfg().axisCooldownNoTarget.get());
            return;
        }

        AxisState state = STATES.get(boss.getUUID());
        // A missing state on a later tick also restarts the attack: the arena is re-centred on the
        // target's current position. That tick returns early, so no orbit, arena lock or event
        // runs on it.
        if (t == 1 || state == null) {
            begin(level, boss, target);
            return;
        }

        // The boss movement and arena lock run every tick after the first, including event ticks,
        // before the event itself.
        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);
        orbit(boss, state.center, t);
        lockArena(level, boss, state.center, t);

        // Timeline: five small beams, two cross sweeps, then the final beam and shockwave.
        if (t == 36 || t == 50 || t == 64 || t == 78 || t == 92) {
            strikeSmall(level, boss, state, getSmallIndex(t));
            return;
        }

        if (t == 104 || t == 116) {
            // Sweep index 0 fires at tick 104 and index 1 at tick 116; strikeCross turns index 1
            // into a 90 degree rotation.
            strikeCross(level, boss, state, t == 104 ? 0 : 1);
            return;
        }

        if (t == 130) {
            strikeFinal(level, boss, state);
            return;
        }

        if (t == 142) {
            finalShock(level, boss, state);
            return;
        }

        if (t >= DURATION) {
            // Normal end of the attack, with its own cooldown, separate from the one used when no
            // target is left.
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(AxisJudgmentAttack.cfg().axisCooldownEnd.get());
        }
    }
    private static void begin(ServerLevel level, FeldwayAwakenedEntity boss, LivingEntity target) {
        // Applies the degradation to the boss itself, since the boss is the entity passed.
        applyDegradation(boss);

        // The centre stays fixed for the whole attack even if the target moves. It sits 8% of the
        // target's height above its feet, for example 0.144 blocks for a 1.8-tall target.
        Vec3 center = center(target);
        // The seed rotates every beam position. The client receives it in the payload, so both
        // sides can place the same pattern.
        int seed = boss.getRandom().nextInt();
        AxisState state = new AxisState(center, seed);
        STATES.put(boss.getUUID(), state);

        AxisJudgmentPayload payload = new AxisJudgmentPayload(
                boss.getId(),
                target.getId(),
                center.x,
                center.y,
                center.z,
                (float) LOCK_RADIUS,
                DURATION,
                seed
        );

        // The inflated box is a cube, not a sphere, so players near its corners, up to SEND_RANGE
        // times the square root of 3 away, still get the payload.
        AABB area = new AABB(center, center).inflate(SEND_RANGE);

        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            NetworkManager.sendToPlayer(player, payload);
        }

        // A null player argument broadcasts these sounds to every nearby player.
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 5.8F, 0.48F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 5.0F, 0.48F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 4.4F, 0.40F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 5.2F, 0.32F);
    }
    /**
     * Tick 92, and any tick not listed above, maps to the last index, 4.
     */
    private static int getSmallIndex(int t) {
        if (t == 36) {
            return 0;
        }

        if (t == 50) {
            return 1;
        }

        if (t == 64) {
            return 2;
        }

        if (t == 78) {
            return 3;
        }

        return 4;
    }
    /**
     * The angle advances 0.21 radians per tick, about 30 ticks per lap. The radius swings between
     * 15 and 21, and the height stays 8 blocks above the centre, give or take 1.7.
     */
    private static void orbit(FeldwayAwakenedEntity boss, Vec3 center, int t) {
        double angle = t * 0.21D;
        double radius = 18.0D + Math.sin(t * 0.07D) * 3.0D;
        double y = center.y + 8.0D + Math.sin(t * 0.12D) * 1.7D;

        double x = center.x + Math.cos(angle) * radius;
        double z = center.z + Math.sin(angle) * radius;

        boss.getMoveControl().setWantedPosition(x, y, z, 2.45D);
    }
    /**
     * The search box reaches 10 blocks past the wall horizontally and CEILING_HEIGHT + 18 both up
     * and down, so entities that already escaped are still caught.
     */
    private static void lockArena(ServerLevel level, FeldwayAwakenedEntity boss, Vec3 center, int t) {
        AABB box = new AABB(center, center)
                .inflate(LOCK_RADIUS + 10.0D, CEILING_HEIGHT + 18.0D, LOCK_RADIUS + 10.0D);

        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        double floorY = center.y + FLOOR_OFFSET;
        double ceilingY = center.y + CEILING_HEIGHT;

        for (LivingEntity living : list) {
            Vec3 pos = living.position();
            // Only horizontal distance is measured here; vertical bounds are handled separately
            // below.
            Vec3 flat = new Vec3(pos.x - center.x, 0.0D, pos.z - center.z);
            double dist = flat.length();

            double newX = pos.x;
            double newY = pos.y;
            double newZ = pos.z;
            boolean teleport = false;

            if (dist > LOCK_RADIUS) {
                Vec3 dir = dist <= 0.001D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();

                // An entity outside the wall is placed one block inside it, on the same bearing.
                // With a LOCK_RADIUS of 30, an entity 34 blocks east lands 29 blocks east.
                newX = center.x + dir.x * (LOCK_RADIUS - 1.0D);
                newZ = center.z + dir.z * (LOCK_RADIUS - 1.0D);

                // Keeps 3.5% of horizontal and 72% of vertical velocity, then adds a 0.62 inward
                // push and a 0.08 upward lift.
                living.setDeltaMovement(living.getDeltaMovement()
                        .multiply(0.035D, 0.72D, 0.035D)
                        .add(dir.scale(-0.62D))
                        .add(0.0D, 0.08D, 0.0D));

                teleport = true;
            } else if (dist > LOCK_RADIUS - WALL_THICKNESS) {
                // Inside the wall band the entity only gets a gentle inward nudge, with no
                // teleport. The +X fallback avoids normalising a zero vector when the entity
                // stands on the centre axis.
                Vec3 dir = dist <= 0.001D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();

                living.setDeltaMovement(living.getDeltaMovement()
                        .add(dir.scale(-0.18D))
                        .add(0.0D, 0.02D, 0.0D));

                // Marks the entity so its changed motion is synced even though it was not hurt.
                living.hurtMarked = true;
            }

            // The vertical clamp is independent of the horizontal one, so one tick can correct
            // both axes. If only this branch fires, newX and newZ keep their original values.
            if (pos.y < floorY) {
                newY = floorY;

                living.setDeltaMovement(living.getDeltaMovement()
                        .multiply(0.80D, 0.0D, 0.80D)
                        .add(0.0D, 0.26D, 0.0D));

                teleport = true;
            } else if (pos.y + living.getBbHeight() > ceilingY) {
                // Subtracts the bounding-box height so the entity's head, not its feet, meets the
                // ceiling.
                newY = ceilingY - living.getBbHeight();

                living.setDeltaMovement(living.getDeltaMovement()
                        .multiply(0.80D, 0.0D, 0.80D)
                        .add(0.0D, -0.22D, 0.0D));

                teleport = true;
            }

            if (teleport) {
                living.teleportTo(newX, newY, newZ);
                living.hurtMarked = true;
            }
        }

        // Every 12 ticks an ambient hum plays, with pitch randomised between 0.95 and 1.13.
        if (t % 12 == 0) {
            level.playSound(null,
                    center.x,
                    center.y,
                    center.z,
                    SoundEvents.BEACON_AMBIENT,
                    SoundSource.HOSTILE,
                    2.0F,
                    0.95F + boss.getRandom().nextFloat() * 0.18F);
        }
    }
    private static void strikeSmall(ServerLevel level, FeldwayAwakenedEntity boss, AxisState state, int index) {
        // Degradation is applied again on every strike, not only at begin.
        applyDegradation(boss);

        Vec3 pos = getSmallBeamPos(state, index);
        DamageSource source = source(level, boss, TensuraDamageTypes.HOLY_DAMAGE);

        // Height 34 is a half-extent, so the box spans 34 blocks above and below the beam point.
        // Small beams deal 28% of the spiritual damage and lift by 0.80.
        damageCylinder(level, boss, source, pos,
                SMALL_RADIUS,
                34.0D,
                SMALL_DAMAGE,
                SPIRITUAL_DAMAGE * 0.28F,
                0.80D);

        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 3.2F, 1.45F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.8F, 1.55F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 2.0F, 0.70F);
    }
    private static void strikeCross(ServerLevel level, FeldwayAwakenedEntity boss, AxisState state, int index) {
        applyDegradation(boss);

        Vec3 center = state.center;
        DamageSource source = source(level, boss, TensuraDamageTypes.SPACE_ELEMENTAL);

        // The axis angle is 0 or 90 degrees plus the seed offset. Index 1 swaps axis and side, so
        // the second sweep covers the same two lines with their heights (1.10 and 1.90) exchanged.
        double angle = index * Math.PI * 0.5D + state.seed * 0.0001D;
        Vec3 axis = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle)).normalize();
        Vec3 side = new Vec3(-axis.z, 0.0D, axis.x).normalize();

        // Each line spans the full arena diameter through the centre. Both lines hit in the same
        // tick, which is why damageLine resets invulnerability.
        damageLine(level, boss, source,
                center.subtract(axis.scale(LOCK_RADIUS)).add(0.0D, 1.10D, 0.0D),
                center.add(axis.scale(LOCK_RADIUS)).add(0.0D, 1.10D, 0.0D),
                CROSS_RADIUS,
                CROSS_DAMAGE,
                SPIRITUAL_DAMAGE * 0.42F);

        damageLine(level, boss, source,
                center.subtract(side.scale(LOCK_RADIUS)).add(0.0D, 1.90D, 0.0D),
                center.add(side.scale(LOCK_RADIUS)).add(0.0D, 1.90D, 0.0D),
                CROSS_RADIUS,
                CROSS_DAMAGE,
                SPIRITUAL_DAMAGE * 0.42F);

        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 5.4F, 0.55F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.HOSTILE, 4.0F, 1.30F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.6F, 1.20F);
    }
    private static void strikeFinal(ServerLevel level, FeldwayAwakenedEntity boss, AxisState state) {
        applyDegradation(boss);

        // The final beam stands off-centre, at 44% of LOCK_RADIUS, rather than at the arena
        // centre.
        Vec3 center = getFinalBeamPos(state);
        DamageSource source = source(level, boss, TensuraDamageTypes.HOLY_DAMAGE);

        // Uses the tallest box (58 blocks each way), full spiritual damage and the strongest lift,
        // 1.35.
        damageCylinder(level, boss, source, center,
                FINAL_RADIUS,
                58.0D,
                FINAL_DAMAGE,
                SPIRITUAL_DAMAGE,
                1.35D);

        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.6F, 0.72F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 5.8F, 1.05F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.6F, 0.88F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4.0F, 0.48F);
    }
    /**
     * Unlike the strikes, the shockwave does not reapply degradation.
     */
    private static void finalShock(ServerLevel level, FeldwayAwakenedEntity boss, AxisState state) {
        Vec3 center = state.center;
        DamageSource source = source(level, boss, TensuraDamageTypes.HOLY_DAMAGE);

        AABB box = new AABB(center, center)
                .inflate(LOCK_RADIUS + 2.0D, 8.0D, LOCK_RADIUS + 2.0D);

        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        for (LivingEntity living : list) {
            Vec3 livingCenter = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            double dist = horizontalDistance(livingCenter, center);

            // This check allows the full bounding-box width past the wall, while the beam helpers
            // allow only half the width.
            if (dist > LOCK_RADIUS + living.getBbWidth()) {
                continue;
            }

            // Damage falls from 9200 on the centre axis to 3800 at the wall. With LOCK_RADIUS 30
            // and dist 15, close is 0.5 and damage is 6500. Anything beyond the wall gets the 3800
            // floor.
            double close = 1.0D - Math.min(1.0D, dist / LOCK_RADIUS);
            float damage = 3800.0F + (float) (5400.0D * close);

            // Clearing invulnerability before the hit stops earlier hits from blocking or
            // shrinking this one. Clearing it after leaves later hits in the same tick unblocked
            // too.
            living.invulnerableTime = 0;
            living.hurt(source, damage);
            living.invulnerableTime = 0;

            // Spiritual damage scales from 40% to 100% of a 0.22 share as close goes from 0 to 1.
            boss.hurtSpiritual(living, SPIRITUAL_DAMAGE * 0.22F * (0.40F + (float) close * 0.60F));

            // The push starts at the entity's feet and points away from the centre, so it can have
            // a vertical part. It falls back to straight up when the entity is on the exact centre
            // point.
            Vec3 push = living.position().subtract(center);

            if (push.lengthSqr() < 0.001D) {
                push = new Vec3(0.0D, 1.0D, 0.0D);
            }

            living.setDeltaMovement(living.getDeltaMovement()
                    .add(push.normalize().scale(0.95D + close * 0.40D))
                    .add(0.0D, 0.65D, 0.0D));

            living.hurtMarked = true;
        }

        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4.2F, 0.62F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 3.6F, 0.90F);
    }
    private static void damageCylinder(ServerLevel level,
                                       FeldwayAwakenedEntity boss,
                                       DamageSource source,
                                       Vec3 center,
                                       double radius,
                                       double height,
                                       float damage,
                                       float spiritual,
                                       double lift) {
        // Horizontally the box is radius + 2; vertically it is height in each direction. Only
        // horizontal distance is tested afterwards, so the box alone limits height.
        AABB box = new AABB(center, center)
                .inflate(radius + 2.0D, height, radius + 2.0D);

        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        for (LivingEntity living : list) {
            Vec3 livingCenter = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            double dist = horizontalDistance(livingCenter, center);

            // Entities count as hit when the beam's radius reaches any part of their width, so
            // half the bounding width is added.
            if (dist > radius + living.getBbWidth() * 0.5D) {
                continue;
            }

            double close = 1.0D - Math.min(1.0D, dist / radius);
            // Adds up to 34% on the axis. For a damage of 1000 at half the radius, close is 0.5
            // and the hit deals 1170.
            float finalDamage = damage + (float) (damage * 0.34D * close);

            living.invulnerableTime = 0;
            living.hurt(source, finalDamage);
            living.invulnerableTime = 0;

            if (spiritual > 0.0F) {
                // Spiritual damage scales from 55% at the edge to 100% on the axis.
                boss.hurtSpiritual(living, spiritual * (0.55F + (float) close * 0.45F));
            }

            Vec3 push = living.position().subtract(center);

            if (push.lengthSqr() < 0.001D) {
                push = new Vec3(0.0D, 1.0D, 0.0D);
            }

            // The push away from the beam ranges from 0.50 to 0.85 by closeness, plus the caller's
            // vertical lift.
            living.setDeltaMovement(living.getDeltaMovement()
                    .add(push.normalize().scale(0.50D + close * 0.35D))
                    .add(0.0D, lift, 0.0D));

            living.hurtMarked = true;
        }
    }
    private static void damageLine(ServerLevel level,
                                   FeldwayAwakenedEntity boss,
                                   DamageSource source,
                                   Vec3 start,
                                   Vec3 end,
                                   double radius,
                                   float damage,
                                   float spiritual) {
        // The box covers the whole segment plus radius + 2 horizontally and 7 blocks up and down.
        AABB box = new AABB(start, end)
                .inflate(radius + 2.0D, 7.0D, radius + 2.0D);

        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        for (LivingEntity living : list) {
            Vec3 livingCenter = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            // Distance is measured to the segment in the XZ plane, so the line's Y offset only
            // shapes the search box.
            double dist = distanceToSegmentFlat(livingCenter, start, end);

            if (dist > radius + living.getBbWidth() * 0.5D) {
                continue;
            }

            double close = 1.0D - Math.min(1.0D, dist / radius);
            // Adds up to 28% on the line itself, and spiritual damage scales from 50% to 100%
            // below.
            float finalDamage = damage + (float) (damage * 0.28D * close);

            living.invulnerableTime = 0;
            living.hurt(source, finalDamage);
            living.invulnerableTime = 0;

            if (spiritual > 0.0F) {
                boss.hurtSpiritual(living, spiritual * (0.50F + (float) close * 0.50F));
            }

            // Knockback points away from the segment's midpoint, which is the arena centre for
            // cross sweeps. It falls back to the line's direction when the entity stands on that
            // midpoint.
            Vec3 push = living.position().subtract(start.add(end).scale(0.5D));

            if (push.lengthSqr() < 0.001D) {
                push = end.subtract(start);
            }

            living.setDeltaMovement(living.getDeltaMovement()
                    .add(push.normalize().scale(0.70D + close * 0.25D))
                    .add(0.0D, 0.35D, 0.0D));

            living.hurtMarked = true;
        }
    }
    private static Vec3 getSmallBeamPos(AxisState state, int index) {
        // Parallel tables give each beam's distance as a fraction of LOCK_RADIUS and its base
        // angle. Beam 0 has radius 0, so it always lands on the centre.
        double[] radii = { 0.0D, 0.48D, 0.72D, 0.55D, 0.82D };
        double[] angles = { 0.0D, 0.20D, 2.35D, 4.05D, 5.35D };

        // Clamps the index into 0..4 so an out-of-range index reuses the nearest entry.
        int safe = Math.max(0, Math.min(index, radii.length - 1));
        double radius = LOCK_RADIUS * radii[safe];
        // The same seed offset rotates all five beams together, so their relative pattern never
        // changes.
        double angle = angles[safe] + state.seed * 0.0001D;

        return state.center.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }
    private static Vec3 getFinalBeamPos(AxisState state) {
        // Uses a different seed multiplier from the small beams, so the final beam's bearing is
        // not tied to theirs.
        double angle = 1.10D + state.seed * 0.00013D;
        double radius = LOCK_RADIUS * 0.44D;

        return state.center.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }
    private static DamageSource source(ServerLevel level,
                                       FeldwayAwakenedEntity boss,
                                       ResourceKey<DamageType> type) {
        // Casts the library's damage source to its Tensura interface to set a resistance bypass
        // level of 0.75.
        return ((TensuraDamageSource) TensuraDamageTypes.getEntityDamageSource(level, type, boss))
                .tensura$setResistanceBypassLevel(0.75F);
    }
    private static void applyDegradation(LivingEntity entity) {
        // Both modifiers share one id but sit on different attributes, so repeated calls target
        // the same two entries.
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.RESISTANCE_DEGRADATION,
                AXIS_DEGRADATION,
                AxisJudgmentAttack.cfg().axisResistanceDegradation.get(),
                AttributeModifier.Operation.ADD_VALUE
        );

        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.LIGHT_RESIST_DEGRADATION,
                AXIS_DEGRADATION,
                AxisJudgmentAttack.cfg().axisLightDegradation.get(),
                AttributeModifier.Operation.ADD_VALUE
        );
    }
    /**
     * Ignores Y, which treats every beam and the arena as an infinite vertical column.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double x = a.x - b.x;
        double z = a.z - b.z;
        return Math.sqrt(x * x + z * z);
    }
    /**
     * Projects onto XZ and clamps the projection to the segment. With start (0,0), end (10,0) and
     * point (12,3), t becomes 1.2 and clamps to 1, giving about 3.61. A segment of near-zero
     * length falls back to plain point distance.
     */
    private static double distanceToSegmentFlat(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 p = new Vec3(point.x, 0.0D, point.z);
        Vec3 a = new Vec3(start.x, 0.0D, start.z);
        Vec3 b = new Vec3(end.x, 0.0D, end.z);

        Vec3 line = b.subtract(a);
        double len = line.lengthSqr();

        if (len <= 0.000001D) {
            return p.distanceTo(a);
        }

        double t = p.subtract(a).dot(line) / len;
        t = Math.max(0.0D, Math.min(1.0D, t));

        Vec3 closest = a.add(line.scale(t));
        return p.distanceTo(closest);
    }
    private static Vec3 center(LivingEntity target) {
        return target.position().add(0.0D, target.getBbHeight() * 0.08D, 0.0D);
    }
    /**
     * Prefers the locked target and falls back to the current target only when the locked one is
     * null. A locked target that is dead or invalid yields null without trying the current target.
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
     * Holds the fixed arena centre and seed for one boss's attack; both are set once in begin.
     */
    private record AxisState(Vec3 center, int seed) {
    }
}
