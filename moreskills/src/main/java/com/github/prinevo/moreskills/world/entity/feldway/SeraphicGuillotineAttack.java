/*
 * Runs a timed, server-side execution attack for the awakened boss, driven one tick at a time by
 * tick with the attack's elapsed tick count. On the first tick, begin fixes a vertical cutting
 * plane through the target's centre and stores it per boss. It also teleports the boss, and sends
 * the plane to nearby clients. Later ticks keep the boss hovering behind the plane and draw
 * enemies toward it. At fixed ticks they fire marks, cuts, a finisher and an aftermath, each built
 * from damagePlane and cutBlocks. The stored state is cleared whenever the attack ends or is
 * abandoned.
 */
package com.github.prinevo.moreskills.world.entity.feldway;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.net.msg.SeraphicGuillotinePayload;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SeraphicGuillotineAttack {
    /**
     * All tuning below is read through this accessor, but the static finals copy their values once
     * at class initialization, so later config changes reach only the cooldowns and degradation
     * values that are read on each call.
     */
    private static EntityConfigs.AwakenedFeldwayConfig cfg() {
        return EntityConfigs.ENTITY.awakenedFeldway;
    }

    public static final int DURATION =
            ((Number) cfg().seraphicDuration.get()).intValue();

    private static final ResourceLocation SERAPHIC_DEGRADATION =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "feldway_seraphic_guillotine_degradation");

    private static final double SEND_RANGE =
            ((Number) cfg().seraphicSendRange.get()).doubleValue();

    private static final double PLANE_HALF_LENGTH =
            ((Number) cfg().seraphicPlaneHalfLength.get()).doubleValue();

    private static final double PLANE_HALF_HEIGHT =
            ((Number) cfg().seraphicPlaneHalfHeight.get()).doubleValue();

    private static final double PLANE_RADIUS =
            ((Number) cfg().seraphicPlaneRadius.get()).doubleValue();

    private static final double FINAL_RADIUS =
            ((Number) cfg().seraphicFinalRadius.get()).doubleValue();

    private static final float MARK_DAMAGE =
            ((Number) cfg().seraphicMarkDamage.get()).floatValue();

    private static final float SLASH_DAMAGE =
            ((Number) cfg().seraphicSlashDamage.get()).floatValue();

    private static final float FINAL_DAMAGE =
            ((Number) cfg().seraphicFinalDamage.get()).floatValue();

    private static final float SPIRITUAL_DAMAGE =
            ((Number) cfg().seraphicSpiritualDamage.get()).floatValue();

    /**
     * Plane state per boss UUID, shared by every boss instance; an entry lives from begin until
     * the attack ends, loses its target or runs off a server level.
     */
    private static final Map<UUID, SeraphicState> STATES = new HashMap<>();

    private SeraphicGuillotineAttack() {}

    /**
     * Expects t to count up from 1; a missing state also restarts the attack, so a boss whose
     * entry was dropped re-anchors the plane instead of failing.
     */
    public static void tick(FeldwayAwakenedEntity boss, int t) {
        if (!(boss.level() instanceof ServerLevel level)) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            return;
        }

        LivingEntity target = getTarget(boss);

        // Losing the target abandons the attack with the no-target cooldown rather than the normal
        // end cooldown.
        if (target == null) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(((Number) cfg().seraphicCooldownNoTarget.get()).intValue());
            return;
        }

        SeraphicState state = STATES.get(boss.getUUID());

        if (t == 1 || state == null) {
            begin(level, boss, target);
            return;
        }

        // The boss re-aims and the pull runs on every tick after the first, event ticks included,
        // before any event fires.
        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);
        holdExecutionPosition(boss, state, target, t);
        pullTowardPlane(level, boss, state, t);

        // Event ticks return early, so the duration check below only runs on ticks that fire no
        // event.
        if (t == 30 || t == 38 || t == 46) {
            markDamage(level, boss, state, t);
            return;
        }

        if (t == 58) {
            firstCut(level, boss, state);
            return;
        }

        if (t == 70 || t == 76 || t == 82) {
            delayedCut(level, boss, state, t);
            return;
        }

        if (t == 92) {
            finalGuillotine(level, boss, state);
            return;
        }

        if (t == 104) {
            aftermath(level, boss, state);
            return;
        }

        // Ending uses >= so the attack still finishes if DURATION falls on a tick that was skipped
        // or already past.
        if (t >= DURATION) {
            STATES.remove(boss.getUUID());
            boss.clearAttack();
            boss.setGlobalCooldown(((Number) cfg().seraphicCooldownEnd.get()).intValue());
        }
    }

    private static void begin(ServerLevel level, FeldwayAwakenedEntity boss, LivingEntity target) {
        applyDegradation(boss);

        // The plane is anchored at 52% of the target's height and stays there; later ticks never
        // move it to follow the target.
        Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D);
        Vec3 bossCenter = boss.position().add(0.0D, boss.getBbHeight() * 0.50D, 0.0D);

        // Falls back to the boss's look vector when the two centres nearly coincide, then to +Z if
        // that is vertical, so normalize never sees a near-zero vector.
        Vec3 dir = targetCenter.subtract(bossCenter);
        if (dir.lengthSqr() < 0.001D) {
            dir = boss.getLookAngle();
        }

        dir = new Vec3(dir.x, 0.0D, dir.z);
        if (dir.lengthSqr() < 0.001D) {
            dir = new Vec3(0.0D, 0.0D, 1.0D);
        }

        dir = dir.normalize();

        // The random seed is shared with clients in the payload.
        int seed = boss.getRandom().nextInt();

        SeraphicState state = new SeraphicState(targetCenter, dir, seed);
        STATES.put(boss.getUUID(), state);

        // Places the boss 20 blocks back along the plane normal and 15 up, e.g. target centre
        // (0,64,0) with dir (0,0,1) gives (0,79,-20).
        Vec3 teleport = targetCenter.subtract(dir.scale(20.0D)).add(0.0D, 15.0D, 0.0D);
        boss.teleportTo(teleport.x, teleport.y, teleport.z);
        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);

        SeraphicGuillotinePayload payload = new SeraphicGuillotinePayload(
                boss.getId(),
                target.getId(),
                state.center.x,
                state.center.y,
                state.center.z,
                state.dir.x,
                state.dir.z,
                DURATION,
                seed
        );

        // A cube of half-width SEND_RANGE around the plane centre; only players inside it at this
        // tick get the payload.
        AABB area = new AABB(state.center, state.center).inflate(SEND_RANGE);

        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            NetworkManager.sendToPlayer(player, payload);
        }

        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 5.8F, 0.62F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6.2F, 0.42F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 5.4F, 0.34F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 6.0F, 0.25F);
    }

    private static void holdExecutionPosition(
            FeldwayAwakenedEntity boss,
            SeraphicState state,
            LivingEntity target,
            int t
    ) {
        // Hovers 18 blocks back and 13 up with a 1-block sine bob; at 0.09 rad per tick one bob
        // takes about 70 ticks.
        Vec3 hover = state.center
                .subtract(state.dir.scale(18.0D))
                .add(0.0D, 13.0D + Math.sin(t * 0.09D) * 1.0D, 0.0D);

        boss.getMoveControl().setWantedPosition(hover.x, hover.y, hover.z, 2.25D);
    }

    /**
     * Draws enemies toward the plane and damps their horizontal speed, so they are still near it
     * when the timed hits land.
     */
    private static void pullTowardPlane(ServerLevel level, FeldwayAwakenedEntity boss, SeraphicState state, int t) {
        AABB box = new AABB(state.center, state.center)
                .inflate(PLANE_HALF_LENGTH + 16.0D, PLANE_HALF_HEIGHT, PLANE_HALF_LENGTH + 16.0D);

        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        Vec3 side = side(state.dir);

        for (LivingEntity living : list) {
            Vec3 c = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            Vec3 rel = c.subtract(state.center);

            // along measures distance across the plane's width, forward measures distance through
            // its thickness.
            double along = rel.dot(side);
            double forward = rel.dot(state.dir);

            // Only entities within PLANE_HALF_LENGTH + 12 sideways and 18 blocks of the plane are
            // pulled; the search box is wider only so those are found.
            if (Math.abs(along) > PLANE_HALF_LENGTH + 12.0D || Math.abs(forward) > 18.0D) {
                continue;
            }

            // Pull grows with distance: an entity 10 blocks in front gets 0.35 back toward the
            // plane, one on the plane gets none.
            Vec3 correction = state.dir.scale(-forward * 0.035D);

            living.setDeltaMovement(
                    living.getDeltaMovement()
                            .add(correction)
                            .multiply(0.92D, 0.98D, 0.92D)
            );
            // Flags the entity so the changed velocity is sent to clients.
            living.hurtMarked = true;
        }

        if (t % 16 == 0) {
            level.playSound(null, state.center.x, state.center.y, state.center.z,
                    SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 2.0F,
                    0.78F + boss.getRandom().nextFloat() * 0.18F);
        }
    }

    private static void markDamage(ServerLevel level, FeldwayAwakenedEntity boss, SeraphicState state, int t) {
        DamageSource source = source(level, boss, TensuraDamageTypes.HOLY_DAMAGE);

        // Marks hit a narrower slab (72% radius) for mark damage, 18% of the spiritual damage and
        // a light push.
        damagePlane(level, boss, source, state, PLANE_RADIUS * 0.72D, MARK_DAMAGE, SPIRITUAL_DAMAGE * 0.18F, 0.10D, false);

        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 3.2F, 0.66F + (t - 30) * 0.025F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.8F, 1.25F);
    }

    private static void firstCut(ServerLevel level, FeldwayAwakenedEntity boss, SeraphicState state) {
        DamageSource source = source(level, boss, TensuraDamageTypes.SPACE_ELEMENTAL);

        damagePlane(level, boss, source, state, PLANE_RADIUS, SLASH_DAMAGE, SPIRITUAL_DAMAGE * 0.62F, 0.32D, false);
        cutBlocks(level, boss, state, 3.0D, false);

        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 7.0F, 0.36F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.HOSTILE, 5.2F, 1.18F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4.6F, 0.78F);
    }

    private static void delayedCut(ServerLevel level, FeldwayAwakenedEntity boss, SeraphicState state, int t) {
        DamageSource source = source(level, boss, TensuraDamageTypes.SPACE_ELEMENTAL);

        // The first two delayed cuts tilt the plane by the same fixed angle to opposite sides; the
        // third turns it a quarter turn, perpendicular to the original plane.
        double angleOffset;

        if (t == 70) {
            angleOffset = 0.69115038378975450000D;
        } else if (t == 76) {
            angleOffset = -0.69115038378975450000D;
        } else {
            angleOffset = Math.PI / 2.0D;
        }

        Vec3 rotated = rotateFlat(state.dir, angleOffset);
        // Each delayed cut is a temporary state with the rotated normal and the same centre; it is
        // not stored in STATES.
        SeraphicState cut = new SeraphicState(state.center, rotated, state.seed + t);

        // Delayed cuts use 82% radius, 72% slash damage and 38% spiritual damage, and carve a
        // 2-block-radius groove.
        damagePlane(level, boss, source, cut, PLANE_RADIUS * 0.82D, SLASH_DAMAGE * 0.72F, SPIRITUAL_DAMAGE * 0.38F, 0.18D, false);
        cutBlocks(level, boss, cut, 2.0D, false);

        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 4.8F, 0.58F + (t - 70) * 0.015F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 3.2F, 1.45F);
    }

    private static void finalGuillotine(ServerLevel level, FeldwayAwakenedEntity boss, SeraphicState state) {
        // Reapplies the boss's degradation modifiers at the finisher, under the same modifier id
        // used in begin.
        applyDegradation(boss);

        DamageSource source = source(level, boss, TensuraDamageTypes.HOLY_DAMAGE);

        // The finisher uses the full final radius and spiritual damage, the stronger push and the
        // finisher bonus, and carves the widest groove with no random gaps.
        damagePlane(level, boss, source, state, FINAL_RADIUS, FINAL_DAMAGE, SPIRITUAL_DAMAGE, 0.42D, true);
        cutBlocks(level, boss, state, 5.0D, true);

        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 8.4F, 0.42F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 8.0F, 0.74F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 7.0F, 0.70F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 6.4F, 0.28F);
    }

    private static void aftermath(ServerLevel level, FeldwayAwakenedEntity boss, SeraphicState state) {
        DamageSource source = source(level, boss, TensuraDamageTypes.HOLY_DAMAGE);

        // Aftermath uses a fixed 7,400 base damage over a slab 4 blocks thicker than the finisher,
        // with no block cutting.
        damagePlane(level, boss, source, state, FINAL_RADIUS + 4.0D, 7_400.0F, SPIRITUAL_DAMAGE * 0.28F, 0.20D, false);

        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4.8F, 0.50F);
        level.playSound(null, state.center.x, state.center.y, state.center.z,
                SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 4.0F, 0.40F);
    }

    /**
     * Hits every valid enemy inside a slab centred on the plane: radius is its half-thickness
     * along dir, PLANE_HALF_LENGTH its half-width and PLANE_HALF_HEIGHT its half-height.
     */
    private static void damagePlane(
            ServerLevel level,
            FeldwayAwakenedEntity boss,
            DamageSource source,
            SeraphicState state,
            double radius,
            float damage,
            float spiritual,
            double push,
            boolean finisher
    ) {
        Vec3 side = side(state.dir);

        // The search box only pre-filters candidates; the slab test below decides who is hit.
        AABB box = new AABB(state.center, state.center)
                .inflate(PLANE_HALF_LENGTH + 8.0D, PLANE_HALF_HEIGHT, PLANE_HALF_LENGTH + 8.0D);

        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        for (LivingEntity living : list) {
            Vec3 center = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            Vec3 rel = center.subtract(state.center);

            double forward = Math.abs(rel.dot(state.dir));
            double along = Math.abs(rel.dot(side));
            double height = Math.abs(rel.y);

            // Half the entity's width is added to the thickness, so wide mobs are caught even when
            // their centre lies just outside.
            if (forward > radius + living.getBbWidth() * 0.5D
                    || along > PLANE_HALF_LENGTH
                    || height > PLANE_HALF_HEIGHT) {
                continue;
            }

            // close runs from 1 on the plane to 0 at the slab edge or beyond; centerBonus runs
            // from 1 at the middle of the width to 0 at its ends.
            double close = 1.0D - Math.min(1.0D, forward / Math.max(0.001D, radius));
            double centerBonus = 1.0D - Math.min(1.0D, along / PLANE_HALF_LENGTH);

            // With damage 1000 on the plane and at the middle, a normal hit deals 1000 + 450 + 180
            // = 1630 and a finisher 1000 + 450 + 420 = 1870; at the far edge both fall back to
            // 1000.
            float finalDamage = damage
                    + (float) (damage * close * 0.45D)
                    + (float) (damage * centerBonus * (finisher ? 0.42D : 0.18D));

            // Clearing invulnerability before and after the hit lets hits on nearby ticks and
            // other damage on the same tick land without being swallowed.
            living.invulnerableTime = 0;
            living.hurt(source, finalDamage);
            living.invulnerableTime = 0;

            if (spiritual > 0.0F) {
                // Spiritual damage is scaled between 45% at the slab edge and 100% on the plane.
                boss.hurtSpiritual(living, spiritual * (0.45F + (float) close * 0.55F));
            }

            // Knockback pushes each entity away from the plane on its own side; one exactly on the
            // plane goes along +dir.
            Vec3 knock = state.dir.scale(rel.dot(state.dir) >= 0.0D ? 1.0D : -1.0D);

            living.setDeltaMovement(
                    living.getDeltaMovement()
                            .add(knock.scale(push))
                            .add(0.0D, finisher ? 0.18D : 0.08D, 0.0D)
            );
            living.hurtMarked = true;
        }
    }

    /**
     * Carves a groove along the plane: a grid of sample centres spread across its width and
     * height, each clearing a disc of blocks in the plane formed by dir and the vertical.
     */
    private static void cutBlocks(
            ServerLevel level,
            FeldwayAwakenedEntity boss,
            SeraphicState state,
            double radius,
            boolean finisher
    ) {
        Vec3 side = side(state.dir);

        // The finisher samples every 2 blocks over ±50 wide and -8..32 high (51 × 21 centres);
        // other cuts sample every 3 over ±36 and -8..24 (25 × 11 centres).
        int halfLength = finisher ? 50 : 36;
        int halfHeight = finisher ? 32 : 24;
        // The disc loop spans at least one block each way even for radius below 1.
        int r = Math.max(1, (int) Math.ceil(radius));

        for (int l = -halfLength; l <= halfLength; l += finisher ? 2 : 3) {
            for (int h = -8; h <= halfHeight; h += finisher ? 2 : 3) {
                Vec3 center = state.center.add(side.scale(l)).add(0.0D, h, 0.0D);
                BlockPos base = BlockPos.containing(center);

                for (int f = -r; f <= r; f++) {
                    for (int y = -r; y <= r; y++) {
                        double d = Math.sqrt(f * f + y * y);

                        if (d > radius) {
                            continue;
                        }

                        // Non-finisher cuts keep only about 45% of the blocks in the outer ring
                        // beyond 65% of the radius, leaving a ragged edge; with radius 3 that ring
                        // starts past 1.95.
                        if (!finisher && d > radius * 0.65D && boss.getRandom().nextFloat() > 0.45F) {
                            continue;
                        }

                        // Thickness offsets follow dir rounded to whole blocks, so a diagonal dir
                        // steps both x and z.
                        BlockPos pos = base.offset(
                                (int) Math.round(state.dir.x * f),
                                y,
                                (int) Math.round(state.dir.z * f)
                        );

                        BlockState blockState = level.getBlockState(pos);

                        // Air, any block holding fluid and unbreakable blocks (negative destroy
                        // speed) are left in place.
                        if (blockState.isAir()
                                || !blockState.getFluidState().isEmpty()
                                || blockState.getDestroySpeed(level, pos) < 0.0F) {
                            continue;
                        }

                        // Blocks are removed without drops, with the boss recorded as the breaker.
                        level.destroyBlock(pos, false, boss);
                    }
                }
            }
        }
    }

    /**
     * Builds a Tensura entity damage source of the given type from the boss and sets its
     * resistance bypass level to 1.0.
     */
    private static DamageSource source(ServerLevel level, FeldwayAwakenedEntity boss, ResourceKey<DamageType> type) {
        return ((TensuraDamageSource) TensuraDamageTypes.getEntityDamageSource(level, type, boss))
                .tensura$setResistanceBypassLevel(1.0F);
    }

    /**
     * Applies the three configured degradation amounts as additive modifiers through
     * AttributeHelper, all under one fixed modifier id, read fresh from config on each call.
     */
    private static void applyDegradation(LivingEntity entity) {
        double resistance = ((Number) cfg().seraphicResistanceDegradation.get()).doubleValue();
        double light = ((Number) cfg().seraphicLightDegradation.get()).doubleValue();
        double space = ((Number) cfg().seraphicSpaceDegradation.get()).doubleValue();

        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.RESISTANCE_DEGRADATION,
                SERAPHIC_DEGRADATION,
                resistance,
                AttributeModifier.Operation.ADD_VALUE
        );

        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.LIGHT_RESIST_DEGRADATION,
                SERAPHIC_DEGRADATION,
                light,
                AttributeModifier.Operation.ADD_VALUE
        );

        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.SPACE_RESIST_DEGRADATION,
                SERAPHIC_DEGRADATION,
                space,
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    /**
     * Horizontal unit vector perpendicular to dir, found by turning it a quarter turn: dir (0,0,1)
     * gives (-1,0,0); a vertical or zero dir falls back to +X.
     */
    private static Vec3 side(Vec3 dir) {
        Vec3 side = new Vec3(-dir.z, 0.0D, dir.x);
        if (side.lengthSqr() < 0.001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return side.normalize();
    }

    /**
     * Rotates in the x-z plane and drops y: dir (0,0,1) by π/2 gives (-1,0,0); a degenerate result
     * returns dir unchanged.
     */
    private static Vec3 rotateFlat(Vec3 dir, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        Vec3 rotated = new Vec3(
                dir.x * cos - dir.z * sin,
                0.0D,
                dir.x * sin + dir.z * cos
        );

        if (rotated.lengthSqr() < 0.001D) {
            return dir;
        }

        return rotated.normalize();
    }

    /**
     * Prefers the boss's locked target over its current target; either must be alive and a valid
     * enemy or the attack treats it as no target.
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
     * center is the fixed plane centre, dir the horizontal unit normal the plane faces along, and
     * seed the random seed drawn in begin.
     */
    private record SeraphicState(Vec3 center, Vec3 dir, int seed) {}
}
