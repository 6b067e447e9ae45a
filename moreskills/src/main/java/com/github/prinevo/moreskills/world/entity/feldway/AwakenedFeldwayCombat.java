/*
 * Runs the awakened boss's server-side attacks one tick at a time. tickAttack reads the boss's
 * current attack id and elapsed ticks and hands them to one per-attack handler: Black Hole,
 * Lightning Shot and Mirage Execution are implemented here, and the others go to their own
 * classes. Each handler acts on particular tick values and ends its attack by clearing the id and
 * setting a global cooldown. tickSideAttacks adds periodic lightning shots during some long
 * attacks, gated by a separate side-attack cooldown. Shared helpers sweep damage along line
 * segments, add resistance-degradation modifiers and broadcast effect payloads to nearby players.
 */
package com.github.prinevo.moreskills.world.entity.feldway;

import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.handler.AsmodayBlackHoleHandler;
import com.github.prinevo.moreskills.net.msg.FullCowlLightningPayload;
import com.github.prinevo.moreskills.net.msg.GearshiftTrailPayload;
import com.github.prinevo.moreskills.world.entity.FeldwayAwakenedEntity;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AwakenedFeldwayCombat {

    /**
     * Values stored as the boss's attack id; 0 means no attack, since tickAttack returns straight
     * away on it.
     */
    public static final int ATTACK_ASMODAY_BLACK_HOLE = 1;
    public static final int ATTACK_LIGHTNING_SHOT = 2;
    public static final int ATTACK_MIRAGE_EXECUTION = 3;
    public static final int ATTACK_AXIS_JUDGMENT = 4;
    public static final int ATTACK_AVATAR_OBLIVION = 5;
    public static final int ATTACK_SERAPHIC_GUILLOTINE = 6;
    public static final int ATTACK_CHRONO_JUDGEMENT_CLOCK = 7;
    /**
     * The dispatchers test for this attack with AwakenedImperialHaloShot.is rather than comparing
     * against this constant.
     */
    public static final int ATTACK_IMPERIAL_HALO_SHOT = 80;

    /**
     * The static constants below call this once, when the class initialises, so later config
     * changes do not reach them; the cfg() calls inside methods read the current value on every
     * use.
     */
    private static EntityConfigs.AwakenedFeldwayConfig cfg() {
        return EntityConfigs.ENTITY.awakenedFeldway;
    }

    /**
     * Modifier id used for both lightning degradation attributes; the mirage path uses its own id.
     */
    private static final ResourceLocation FELDWAY_LIGHTNING_DEGRADATION =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "feldway_lightning_degradation");

    private static final ResourceLocation FELDWAY_MIRAGE_DEGRADATION =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "feldway_mirage_degradation");

    /**
     * Half-size of the box around the boss; every server player inside it receives the effect
     * payloads.
     */
    private static final double SEND_RANGE = cfg().combatSendRange.get();

    private static final double LIGHTNING_RANGE = cfg().lightningRange.get();
    private static final double LIGHTNING_RADIUS = cfg().lightningRadius.get();
    private static final float LIGHTNING_DAMAGE = cfg().lightningDamage.get().floatValue();
    /**
     * damageLine adds up to 34% of this to every line attack, mirage slashes included, scaled by
     * how near the victim is to the segment.
     */
    private static final float LIGHTNING_CORE_DAMAGE = cfg().lightningCoreDamage.get().floatValue();

    /**
     * Must be at least 1: simultaneousMirageLunge passes it to nextInt, which throws on a bound of
     * zero.
     */
    private static final int MIRAGE_CLONE_COUNT = cfg().mirageCloneCount.get();

    /**
     * Used as a modulus in tickMirageExecution, so zero would throw ArithmeticException; cues fire
     * on its multiples between ticks 8 and 48.
     */
    private static final int MIRAGE_SPAWN_INTERVAL = cfg().mirageSpawnInterval.get();
    private static final int MIRAGE_ATTACK_TIME = cfg().mirageAttackTime.get();
    /**
     * The lunge and burst equality checks run before the finish check, so a finish time at or
     * after attack time + 6 lets both fire before the attack ends.
     */
    private static final int MIRAGE_FINISH_TIME = cfg().mirageFinishTime.get();

    /**
     * Base ring radius; getMiragePosition adds 0, 2 or 4 blocks depending on index % 3.
     */
    private static final double MIRAGE_RADIUS = cfg().mirageRadius.get();
    private static final double MIRAGE_LINE_RADIUS = cfg().mirageLineRadius.get();
    private static final float MIRAGE_SLASH_DAMAGE = cfg().mirageSlashDamage.get().floatValue();
    private static final float MIRAGE_EXECUTION_DAMAGE = cfg().mirageExecutionDamage.get().floatValue();
    private static final float MIRAGE_SPIRITUAL_DAMAGE = cfg().mirageSpiritualDamage.get().floatValue();

    private AwakenedFeldwayCombat() {
    }

    /**
     * Called every tick; each handler receives the same tick count and decides for itself when to
     * end the attack.
     */
    public static void tickAttack(FeldwayAwakenedEntity boss) {
        int id = boss.getAttackId();
        if (id == 0) {
            return;
        }

        int t = boss.getAttackTicks();

        // Checked first because this attack is recognised by its own predicate and reads its tick
        // state itself.
        if (AwakenedImperialHaloShot.is(id)) {
            AwakenedImperialHaloShot.tick(boss);
            return;
        }

        if (id == ATTACK_ASMODAY_BLACK_HOLE) {
            tickAsmodayBlackHole(boss, t);
            return;
        }

        if (id == ATTACK_LIGHTNING_SHOT) {
            tickLightningShot(boss, t);
            return;
        }

        if (id == ATTACK_MIRAGE_EXECUTION) {
            tickMirageExecution(boss, t);
            return;
        }

        if (id == ATTACK_AXIS_JUDGMENT) {
            AxisJudgmentAttack.tick(boss, t);
            return;
        }

        if (id == ATTACK_AVATAR_OBLIVION) {
            AvatarOblivionAttack.tick(boss, t);
            return;
        }

        if (id == ATTACK_SERAPHIC_GUILLOTINE) {
            SeraphicGuillotineAttack.tick(boss, t);
            return;
        }

        if (id == ATTACK_CHRONO_JUDGEMENT_CLOCK) {
            ChronoJudgementClockAttack.tick(boss, t);
            return;
        }

        // Any id that matches no handler is dropped with a short cooldown, so an unknown id cannot
        // stay active.
        boss.clearAttack();
        boss.setGlobalCooldown(8);
    }

    /**
     * Runs only on the server, with a valid live target and no side cooldown; each branch fires
     * only inside a tick window of the matching main attack.
     */
    public static void tickSideAttacks(FeldwayAwakenedEntity boss, @Nullable LivingEntity target) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }

        if (target == null || !target.isAlive() || !boss.isValidEnemy(target)) {
            return;
        }

        if (boss.getSideAttackCooldown() > 0) {
            return;
        }

        int id = boss.getAttackId();
        int t = boss.getAttackTicks();

        if (AwakenedImperialHaloShot.is(id)) {
            // Imperial Halo Shotにはサイド攻撃を絡めない。
            return;
        }

        // Example: at t = 52, inside the window (35 to DURATION - 19), 52 % 26 == 0, so a 12-tick,
        // percent-70 cowl payload is sent and a shot fires with pushes 0.22 and 0.035.
        if (id == ATTACK_AXIS_JUDGMENT && t > 34 && t < AxisJudgmentAttack.DURATION - 18) {
            if (t % 26 == 0) {
                sendFullCowl(level, boss, 12, 70);
                fireLightning(level, boss, target, 0.22D, 0.035D);
                boss.setSideAttackCooldown(22);
            }
            // Returning on every tick of the window, not only firing ticks, keeps a single branch
            // in charge of this attack.
            return;
        }

        if (id == ATTACK_CHRONO_JUDGEMENT_CLOCK && t > 28 && t < ChronoJudgementClockAttack.DURATION - 24) {
            if (t % 34 == 0) {
                sendFullCowl(level, boss, 10, 80);
                fireLightning(level, boss, target, 0.10D, 0.025D);
                boss.setSideAttackCooldown(30);
            }
            return;
        }

        // Unlike the other branches, this one fires lightning without a cowl payload.
        if (id == ATTACK_MIRAGE_EXECUTION && t > 18 && t < MIRAGE_ATTACK_TIME - 10) {
            if (t % 28 == 0) {
                fireLightning(level, boss, target, 0.20D, 0.030D);
                boss.setSideAttackCooldown(24);
            }
            return;
        }

        if (id == ATTACK_SERAPHIC_GUILLOTINE && t > 22 && t < SeraphicGuillotineAttack.DURATION - 20) {
            if (t % 32 == 0) {
                sendFullCowl(level, boss, 10, 80);
                fireLightning(level, boss, target, 0.12D, 0.025D);
                boss.setSideAttackCooldown(28);
            }
        }
    }

    /**
     * Timeline: cue sounds at t = 1, the black hole at the configured spawn tick, then the end at
     * the end tick.
     */
    private static void tickAsmodayBlackHole(FeldwayAwakenedEntity boss, int t) {
        if (!(boss.level() instanceof ServerLevel level)) {
            boss.clearAttack();
            return;
        }

        LivingEntity target = getTarget(boss);
        if (target == null) {
            boss.clearAttack();
            boss.setGlobalCooldown(cfg().asmodayCooldownNoTarget.get());
            return;
        }

        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);

        // Because this branch returns at t = 1, a spawn tick of 1 never spawns, and a spawn tick
        // above the end tick is never reached because the attack ends first.
        if (t == 1) {
            level.playSound(null, boss.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 7.0F, 0.36F);
            level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 6.0F, 0.32F);
            level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 5.0F, 0.40F);
            return;
        }

        if (t == cfg().asmodaySpawnTick.get()) {
            // The hole spawns only once per boss and never while one is active; otherwise the cast
            // is cancelled with the configured cooldown.
            if (!boss.hasUsedAwakenedBlackHole() && !AsmodayBlackHoleHandler.hasActiveBlackHole(boss)) {
                Vec3 spawnPos = getBlackHoleSpawnPos(boss, target);

                AsmodayBlackHoleHandler.spawn(
                        level,
                        boss,
                        spawnPos,
                        cfg().asmodayBlackHoleRadius.get().floatValue(),
                        cfg().asmodayBlackHoleLifeTicks.get(),
                        true
                );

                // After this flag is set, later casts take the else branch and cancel.
                boss.markAwakenedBlackHoleUsed();

                level.playSound(null, spawnPos.x, spawnPos.y, spawnPos.z,
                        SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 10.0F, 0.22F);
                level.playSound(null, spawnPos.x, spawnPos.y, spawnPos.z,
                        SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 8.0F, 0.34F);
            } else {
                boss.clearAttack();
                boss.setGlobalCooldown(cfg().asmodayCooldownIfActive.get());
            }
            return;
        }

        if (t >= cfg().asmodayEndTick.get()) {
            boss.clearAttack();
            boss.setGlobalCooldown(cfg().asmodayCooldownAfterCast.get());
        }
    }

    /**
     * Fires two shots, at t = 1 and t = 3, and ends at t = 4; using >= also ends it if tick 4 is
     * skipped.
     */
    private static void tickLightningShot(FeldwayAwakenedEntity boss, int t) {
        if (!(boss.level() instanceof ServerLevel level)) {
            boss.clearAttack();
            return;
        }

        LivingEntity target = getTarget(boss);
        if (target == null) {
            boss.clearAttack();
            boss.setGlobalCooldown(6);
            return;
        }

        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);

        if (t == 1) {
            // Only the first shot is paired with the cowl payload (18 ticks, percent 100).
            sendFullCowl(level, boss, 18, 100);
            fireLightning(level, boss, target, 0.20D, 0.035D);
            return;
        }

        if (t == 3) {
            fireLightning(level, boss, target, 0.20D, 0.035D);
            return;
        }

        if (t >= 4) {
            boss.clearAttack();
            boss.setGlobalCooldown(5);
        }
    }

    private static void tickMirageExecution(FeldwayAwakenedEntity boss, int t) {
        if (!(boss.level() instanceof ServerLevel level)) {
            boss.clearAttack();
            return;
        }

        LivingEntity target = getTarget(boss);
        if (target == null) {
            boss.clearAttack();
            boss.setGlobalCooldown(20);
            return;
        }

        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);

        // Orbiting runs before the tick checks, so the boss keeps circling on every tick,
        // including ticks that return early.
        orbitDuringMirage(boss, target, t);

        if (t == 1) {
            // The trail lasts 26 ticks past the finish time, so it covers the whole attack.
            sendGearshift(level, boss, target, MIRAGE_FINISH_TIME + 26, 5);
            level.playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 5.0F, 0.42F);
            level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 4.0F, 1.55F);
            level.playSound(null, boss.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.8F, 1.85F);
            return;
        }

        // Example: with interval 8, cues play at t = 8, 16, … 48 with index t / 8 - 1 = 0 to 5;
        // with interval 10 they play at t = 10 to 40, index 0 to 3.
        if (t >= 8 && t <= 48 && t % MIRAGE_SPAWN_INTERVAL == 0) {
            playMirageSpawnCue(level, boss, target, (t / MIRAGE_SPAWN_INTERVAL) - 1);
            return;
        }

        if (t == MIRAGE_ATTACK_TIME) {
            simultaneousMirageLunge(level, boss, target);
            return;
        }

        if (t == MIRAGE_ATTACK_TIME + 6) {
            executeMirageBurst(level, boss, target);
            return;
        }

        if (t >= MIRAGE_FINISH_TIME) {
            boss.clearAttack();
            boss.setGlobalCooldown(36);
        }
    }

    /**
     * At 0.165 rad per tick the boss circles the target about every 38 ticks, at a radius of 10.4
     * to 15.6 and 4.1 to 6.9 blocks above the target's feet.
     */
    private static void orbitDuringMirage(FeldwayAwakenedEntity boss, LivingEntity target, int t) {
        double angle = t * 0.165D;
        double radius = 13.0D + Math.sin(t * 0.08D) * 2.6D;
        double y = target.getY() + 5.5D + Math.sin(t * 0.11D) * 1.4D;

        double x = target.getX() + Math.cos(angle) * radius;
        double z = target.getZ() + Math.sin(angle) * radius;

        boss.getMoveControl().setWantedPosition(x, y, z, 2.35D);
    }

    /**
     * Plays sounds only, no entities; pitch rises 0.035 per index so successive cues climb.
     */
    private static void playMirageSpawnCue(ServerLevel level, FeldwayAwakenedEntity boss, LivingEntity target, int index) {
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D);
        Vec3 spawn = getMiragePosition(center, boss, index, 0.0D);

        level.playSound(null, spawn.x, spawn.y, spawn.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.5F, 1.56F + index * 0.035F);
        level.playSound(null, spawn.x, spawn.y, spawn.z,
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 2.4F, 0.78F + index * 0.035F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 1.4F, 1.55F);
    }

    /**
     * Each ring slot deals two damaging segments: from the slot, curving past the target to a
     * midpoint, then on to a point 4.5 blocks inside the opposite slot. An enemy crossed by
     * several segments is hit several times. The boss then teleports to a random slot.
     */
    private static void simultaneousMirageLunge(ServerLevel level, FeldwayAwakenedEntity boss, LivingEntity target) {
        applyMirageDegradation(boss);

        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D);
        DamageSource source = ((TensuraDamageSource) TensuraDamageTypes.getEntityDamageSource(
                level, TensuraDamageTypes.SPACE_ELEMENTAL, boss
        )).tensura$setResistanceBypassLevel(1.0F);

        for (int i = 0; i < MIRAGE_CLONE_COUNT; i++) {
            Vec3 start = getMiragePosition(center, boss, i, 0.0D);
            Vec3 opposite = getMiragePosition(center, boss, i, Math.PI);

            Vec3 inward = center.subtract(start);
            // Guards normalize against a zero vector when a slot coincides with the target's
            // centre.
            if (inward.lengthSqr() < 0.001D) {
                inward = new Vec3(1.0D, 0.0D, 0.0D);
            }
            inward = inward.normalize();

            // Horizontal perpendicular to inward; it is zero only if inward is vertical, hence the
            // fallback.
            Vec3 tangent = new Vec3(-inward.z, 0.0D, inward.x);
            if (tangent.lengthSqr() < 0.001D) {
                tangent = new Vec3(1.0D, 0.0D, 0.0D);
            }
            tangent = tangent.normalize();

            // Even slots curve to one side and odd slots to the other, by 2.2 to 5.0 blocks.
            double curve = (i % 2 == 0 ? 1.0D : -1.0D) * (2.2D + boss.getRandom().nextDouble() * 2.8D);
            Vec3 mid = center
                    .add(tangent.scale(curve))
                    .add(0.0D, boss.getRandom().nextDouble() * 2.0D - 1.0D, 0.0D);

            Vec3 end = opposite
                    .add(inward.scale(4.5D))
                    .add(0.0D, -0.7D + boss.getRandom().nextDouble() * 1.1D, 0.0D);

            damageLine(level, boss, source, start, mid, MIRAGE_LINE_RADIUS, MIRAGE_SLASH_DAMAGE, true);
            // The second half deals 94% of the slash damage.
            damageLine(level, boss, source, mid, end, MIRAGE_LINE_RADIUS, MIRAGE_SLASH_DAMAGE * 0.94F, true);
        }

        Vec3 bossJump = getMiragePosition(center, boss, boss.getRandom().nextInt(MIRAGE_CLONE_COUNT), 0.0D);
        Vec3 toCenter = center.subtract(bossJump);
        if (toCenter.lengthSqr() > 0.001D) {
            // Pulls the landing point 3 blocks toward the target so the boss lands inside the slot
            // ring.
            bossJump = bossJump.add(toCenter.normalize().scale(3.0D));
        }

        boss.teleportTo(bossJump.x, bossJump.y, bossJump.z);
        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);

        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 5.2F, 0.62F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.HOSTILE, 4.2F, 1.42F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 4.6F, 1.95F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 3.8F, 1.50F);
    }

    /**
     * Example with 6 clones, index 2: base = 2π·2/6 ≈ 2.094 rad, radius = MIRAGE_RADIUS + 4,
     * height = 2 + sin(3.82)·2.2 ≈ 0.62. An offset of π gives the opposite point at the same
     * radius and height, and wobble shifts the angle by at most 0.08 rad over time.
     */
    private static Vec3 getMiragePosition(Vec3 center, FeldwayAwakenedEntity boss, int index, double offset) {
        double base = (Math.PI * 2.0D * index) / MIRAGE_CLONE_COUNT;

        double wobble = Math.sin((boss.tickCount + index * 31.0D) * 0.075D) * 0.08D;
        double angle = base + offset + wobble;

        double radius = MIRAGE_RADIUS + (index % 3) * 2.0D;

        return center.add(
                Math.cos(angle) * radius,
                2.0D + Math.sin(index * 1.91D) * 2.2D,
                Math.sin(angle) * radius
        );
    }

    /**
     * Fires 14 evenly spaced, slightly jittered spokes from MIRAGE_RADIUS + 9 blocks out to 4.6
     * blocks past the centre, then a radial blast within 11 blocks. Enemies hit by spokes and
     * blast take every hit in the same tick.
     */
    private static void executeMirageBurst(ServerLevel level, FeldwayAwakenedEntity boss, LivingEntity target) {
        applyMirageDegradation(boss);

        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        DamageSource source = ((TensuraDamageSource) TensuraDamageTypes.getEntityDamageSource(
                level, TensuraDamageTypes.LIGHTNING_ELEMENTAL, boss
        )).tensura$setResistanceBypassLevel(1.0F);

        for (int i = 0; i < 14; i++) {
            double angle = (Math.PI * 2.0D * i) / 14.0D + boss.getRandom().nextDouble() * 0.16D;
            Vec3 side = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle)).normalize();

            Vec3 start = center
                    .add(side.scale(MIRAGE_RADIUS + 9.0D))
                    .add(0.0D, 2.0D + boss.getRandom().nextDouble() * 3.2D, 0.0D);

            Vec3 end = center
                    .subtract(side.scale(4.6D))
                    .add(0.0D, boss.getRandom().nextDouble() * 1.6D - 0.8D, 0.0D);

            damageLine(level, boss, source, start, end, MIRAGE_LINE_RADIUS + 1.1D, MIRAGE_EXECUTION_DAMAGE, true);
        }

        // The box is a 22-block cube; the loop then cuts it down to a sphere of 11 blocks plus the
        // victim's width.
        AABB box = new AABB(center, center).inflate(11.0D);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        for (LivingEntity living : list) {
            double distance = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D).distanceTo(center);
            if (distance > 11.0D + living.getBbWidth()) {
                continue;
            }

            // Resetting invulnerability before and after the hit lets the earlier spoke hits and
            // this hit all land, and leaves no immunity against the next one.
            living.invulnerableTime = 0;
            living.hurt(source, MIRAGE_EXECUTION_DAMAGE);
            living.invulnerableTime = 0;

            boss.hurtSpiritual(living, MIRAGE_SPIRITUAL_DAMAGE);

            Vec3 knock = living.position().subtract(center);
            // A victim exactly at the centre is knocked straight up instead of getting a zero
            // vector to normalize.
            if (knock.lengthSqr() < 0.001D) {
                knock = new Vec3(0.0D, 1.0D, 0.0D);
            }

            living.setDeltaMovement(living.getDeltaMovement()
                    .add(knock.normalize().scale(0.32D))
                    .add(0.0D, 0.20D, 0.0D));
            living.hurtMarked = true;
        }

        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 5.0F, 1.34F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4.4F, 0.82F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.8F, 1.24F);
    }

    /**
     * Casts a beam from 72% of the boss's height toward 55% of the target's height,
     * LIGHTNING_RANGE long, then shortens it to end at the first enemy along it. This ordinary
     * (non-spiritual) hit takes caller-chosen push strengths.
     */
    private static void fireLightning(
            ServerLevel level,
            FeldwayAwakenedEntity boss,
            LivingEntity target,
            double horizontalPush,
            double verticalPush
    ) {
        applyLightningDegradation(boss);

        Vec3 start = boss.position().add(0.0D, boss.getBbHeight() * 0.72D, 0.0D);
        Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);

        Vec3 direction = targetCenter.subtract(start);
        if (direction.lengthSqr() < 0.001D) {
            // The look vector stands in when the boss and target points coincide.
            direction = boss.getLookAngle();
        }
        direction = direction.normalize();

        Vec3 end = start.add(direction.scale(LIGHTNING_RANGE));

        LivingEntity direct = findDirectTarget(level, boss, start, end);
        if (direct != null) {
            // Ending the segment at the nearest enemy means enemies farther along the beam stay
            // out of range.
            end = direct.position().add(0.0D, direct.getBbHeight() * 0.55D, 0.0D);
        }

        DamageSource source = ((TensuraDamageSource) TensuraDamageTypes.getEntityDamageSource(
                level, TensuraDamageTypes.LIGHTNING_ELEMENTAL, boss
        )).tensura$setResistanceBypassLevel(1.0F);

        damageLine(level, boss, source, start, end, LIGHTNING_RADIUS, LIGHTNING_DAMAGE, false, horizontalPush, verticalPush);

        level.playSound(null, boss.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.HOSTILE, 3.7F, 1.42F);
        level.playSound(null, boss.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 2.0F, 1.70F);
        level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.2F, 1.80F);
    }

    private static void damageLine(
            ServerLevel level,
            FeldwayAwakenedEntity boss,
            DamageSource source,
            Vec3 start,
            Vec3 end,
            double radius,
            float baseDamage,
            boolean spiritual
    ) {
        // Defaults: spiritual lines push 0.22 horizontally and 0.08 up; others push 0.12 and
        // 0.035.
        damageLine(level, boss, source, start, end, radius, baseDamage, spiritual, spiritual ? 0.22D : 0.12D, spiritual ? 0.08D : 0.035D);
    }

    private static void damageLine(
            ServerLevel level,
            FeldwayAwakenedEntity boss,
            DamageSource source,
            Vec3 start,
            Vec3 end,
            double radius,
            float baseDamage,
            boolean spiritual,
            double horizontalPush,
            double verticalPush
    ) {
        // The extra 2 blocks of inflation keep wide entities whose centre lies just outside the
        // box; the exact test below decides.
        AABB box = new AABB(start, end).inflate(radius + 2.0D);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        for (LivingEntity living : list) {
            Vec3 center = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            double distance = distanceToSegment(center, start, end);

            if (distance > radius + living.getBbWidth() * 0.5D) {
                continue;
            }

            // Example: radius 2, distance 0.5 → close = 0.75, and with core damage 20 the bonus is
            // 20·0.75·0.34 = 5.1. Victims beyond the radius, allowed by half their width, get
            // close = 0 and base damage only.
            double close = 1.0D - Math.min(1.0D, distance / radius);
            float damage = baseDamage + (float) (LIGHTNING_CORE_DAMAGE * close * 0.34D);

            living.invulnerableTime = 0;
            living.hurt(source, damage);
            living.invulnerableTime = 0;

            if (spiritual) {
                // Spiritual damage runs from 35% of the mirage value at the edge to 80% on the
                // line.
                boss.hurtSpiritual(living, MIRAGE_SPIRITUAL_DAMAGE * (0.35F + (float) close * 0.45F));
            }

            // The push follows the segment's direction, not the way out from the line.
            Vec3 push = end.subtract(start);
            if (push.lengthSqr() > 0.001D) {
                living.setDeltaMovement(living.getDeltaMovement().add(push.normalize().scale(horizontalPush)).add(0.0D, verticalPush, 0.0D));
                living.hurtMarked = true;
            }
        }
    }

    /**
     * Among enemies within the beam radius (plus half their width), picks the one whose centre is
     * nearest the start by squared distance; null if none.
     */
    @Nullable
    private static LivingEntity findDirectTarget(ServerLevel level, FeldwayAwakenedEntity boss, Vec3 start, Vec3 end) {
        AABB box = new AABB(start, end).inflate(LIGHTNING_RADIUS);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy);

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;

        for (LivingEntity living : list) {
            Vec3 center = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            double distance = distanceToSegment(center, start, end);

            if (distance > LIGHTNING_RADIUS + living.getBbWidth() * 0.5D) {
                continue;
            }

            double distFromStart = center.distanceToSqr(start);
            if (distFromStart < bestDist) {
                bestDist = distFromStart;
                best = living;
            }
        }

        return best;
    }

    /**
     * The payload goes to every server player in the inflated box (a box, not a sphere) around the
     * entity.
     */
    private static void sendFullCowl(ServerLevel level, LivingEntity entity, int duration, int percent) {
        FullCowlLightningPayload payload = new FullCowlLightningPayload(
                entity.getId(),
                duration,
                percent,
                true,
                true
        );

        AABB area = entity.getBoundingBox().inflate(SEND_RANGE);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    private static void sendGearshift(ServerLevel level, LivingEntity entity, LivingEntity target, int duration, int gear) {
        GearshiftTrailPayload payload = new GearshiftTrailPayload(
                entity.getId(),
                target.getId(),
                duration,
                gear
        );

        AABB area = entity.getBoundingBox().inflate(SEND_RANGE);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    /**
     * Applied on each lightning shot; it changes both general and lightning-specific degradation
     * under the same modifier id.
     */
    private static void applyLightningDegradation(LivingEntity entity) {
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.RESISTANCE_DEGRADATION,
                FELDWAY_LIGHTNING_DEGRADATION,
                cfg().lightningResistanceDegradation.get(),
                AttributeModifier.Operation.ADD_VALUE
        );

        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.LIGHTNING_RESIST_DEGRADATION,
                FELDWAY_LIGHTNING_DEGRADATION,
                cfg().lightningElementDegradation.get(),
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    private static void applyMirageDegradation(LivingEntity entity) {
        AttributeHelper.addPermanentAttributeIfHigher(
                entity,
                TensuraAttributes.RESISTANCE_DEGRADATION,
                FELDWAY_MIRAGE_DEGRADATION,
                cfg().mirageResistanceDegradation.get(),
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    /**
     * Projects the point onto the segment and clamps to its ends. Example: start (0,0,0), end
     * (10,0,0), point (12,3,0): t = 1.2 clamped to 1, so the closest point is (10,0,0) and the
     * distance is √13 ≈ 3.61. A near-zero segment falls back to plain distance from start.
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
     * Prefers the locked target over the AI target; returns null if neither is alive and a valid
     * enemy.
     */
    @Nullable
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
     * Offsets the hole from the target's centre: forward along the horizontal boss-to-target
     * direction, to a randomly chosen left or right side, and vertically, all by configured
     * amounts.
     */
    private static Vec3 getBlackHoleSpawnPos(FeldwayAwakenedEntity boss, LivingEntity target) {
        Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        Vec3 bossCenter = boss.position().add(0.0D, boss.getBbHeight() * 0.5D, 0.0D);

        Vec3 dir = targetCenter.subtract(bossCenter);

        if (dir.lengthSqr() < 0.001D) {
            dir = boss.getLookAngle();
        }

        // Flattening to the horizontal plane can leave a zero vector when the target is directly
        // above or below, hence the second fallback.
        dir = new Vec3(dir.x, 0.0D, dir.z);

        if (dir.lengthSqr() < 0.001D) {
            dir = new Vec3(1.0D, 0.0D, 0.0D);
        }

        dir = dir.normalize();

        Vec3 side = new Vec3(-dir.z, 0.0D, dir.x).normalize();
        double sideAmount = boss.getRandom().nextBoolean() ? cfg().asmodaySideOffset.get() : -cfg().asmodaySideOffset.get();

        return targetCenter
                .add(dir.scale(cfg().asmodayForwardOffset.get()))
                .add(side.scale(sideAmount))
                .add(0.0D, cfg().asmodayYOffset.get(), 0.0D);
    }
}
