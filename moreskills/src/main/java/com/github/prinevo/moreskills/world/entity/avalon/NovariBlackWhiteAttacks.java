/*
 * Runs one boss attack per server tick. tick finds a target, turns the boss toward it and picks
 * one of eight handlers by the attack id. Each handler reads the tick counter t: it starts its
 * visuals at t == 1, deals hits on set ticks or intervals, then clears the attack and sets a
 * global cooldown. The handlers share area for falloff damage with knockback, and use source to
 * build damage sources. Two helpers cut spiritual health or move aura and magicule to the boss.
 * All attack state is read from and written to the boss entity.
 */
package com.github.prinevo.moreskills.world.entity.avalon;

import com.github.prinevo.moreskills.net.msg.NovariBlackWhiteVfxPayload;
import com.github.prinevo.moreskills.world.entity.AvalonNovariEntity;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side tick logic for Novari's black and white attacks (attack ids 30 to 37). */
public final class NovariBlackWhiteAttacks {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private NovariBlackWhiteAttacks() {}

    /**
     * The caller passes t. Every handler does its setup only when t equals 1, and ends the attack
     * once t reaches its own final tick.
     */
    public static void tick(AvalonNovariEntity boss, int t) {
        // Damage and entity queries happen only on the server. On any other level the attack is
        // cleared at once, with no cooldown.
        if (!(boss.level() instanceof ServerLevel level)) {
            boss.clearAttack();
            return;
        }
        LivingEntity target = boss.resolveTarget();
        // Without a target the attack ends with a 10-tick cooldown rather than running against
        // nothing.
        if (target == null) {
            boss.clearAttack();
            boss.setGlobalCooldown(10);
            return;
        }
        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);
        switch (boss.getAttackId()) {
            case 30 -> usurperBait(level, boss, target, t);
            case 31 -> decoyShift(level, boss, target, t);
            case 32 -> serratedReflection(level, boss, target, t);
            case 33 -> phenomenonTheft(level, boss, target, t);
            case 34 -> vacuumAura(level, boss, target, t);
            case 35 -> infiniteMaw(level, boss, target, t);
            case 36 -> oblivionWave(level, boss, target, t);
            case 37 -> unleashedHoard(level, boss, target, t);
            // An id outside 30 to 37 is cleared with a cooldown of 8, so it cannot stay active and
            // stall the boss.
            default -> { boss.clearAttack(); boss.setGlobalCooldown(8); }
        }
    }

    /**
     * The payload is centred on the target at half its height and carries a random int from the
     * boss's RNG. It is sent to each ServerPlayer inside the boss's box grown by 160 blocks on
     * every side.
     */
    private static void beginVfx(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, int visual, int duration,
                                 float radius) {
        Vec3 pos = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        NovariBlackWhiteVfxPayload payload = new NovariBlackWhiteVfxPayload(boss.getId(), target.getId(), visual,
            pos.x, pos.y, pos.z, radius, duration, boss.getRandom().nextInt());
        AABB area = boss.getBoundingBox().inflate(160.0D);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            NetworkManager.sendToPlayer(player, payload);
        }
    }

    /**
     * Sets reflect ticks for 60 ticks, with the value 1.05 from phase 4 onward and 1.0 before
     * that. The attack ends at t 60 with a 12-tick cooldown.
     */
    private static void usurperBait(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, int t) {
        if (t == 1) {
            boss.setReflectTicks(60, boss.getPhase() >= 4 ? 1.05F : 1.0F);
            beginVfx(level, boss, target, 1, 60, 7.0F);
            level.playSound(null, boss.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 4.0F, 0.48F);
        } else if (t >= 60) {
            boss.clearAttack();
            boss.setGlobalCooldown(12);
        }
    }

    /**
     * At t 1 the boss teleports to a random point on a ring around the target, at the target's
     * height. At t 14 it bursts with light damage around its new position, and at t 22 the attack
     * ends.
     */
    private static void decoyShift(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, int t) {
        if (t == 1) {
            beginVfx(level, boss, target, 2, 36, 9.0F);
            Vec3 center = target.position();
            double angle = boss.getRandom().nextDouble() * Math.PI * 2.0D;
            // The ring radius is 10 plus up to 12 blocks. For example, a draw of 0.5 places the
            // boss 16 blocks from the target.
            double radius = 10.0D + boss.getRandom().nextDouble() * 12.0D;
            boss.teleportTo(center.x + Math.cos(angle) * radius, center.y,
                center.z + Math.sin(angle) * radius);
            level.playSound(null, boss.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 4.0F, 1.55F);
        } else if (t == 14) {
            // The burst is centred on the boss's position after the teleport, since t 14 comes
            // after the move at t 1.
            area(level, boss, boss.position(), 8.0D, TensuraDamageTypes.LIGHT_ELEMENTAL, 1_200.0F, 0.45D, true);
            level.sendParticles(ParticleTypes.FLASH, boss.getX(), boss.getY() + 1.5D, boss.getZ(), 4, 0.4D, 0.4D, 0.4D, 0.0D);
            level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.5F, 1.25F);
        } else if (t >= 22) {
            boss.clearAttack();
            boss.setGlobalCooldown(8);
        }
    }

    /**
     * On t 22 every valid enemy within 22 blocks of the boss's box takes a single hit. The hit
     * grows with the enemy's active effects and absorption, and both are stripped before it lands.
     */
    private static void serratedReflection(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, int t) {
        if (t == 1) {
            beginVfx(level, boss, target, 3, 42, 13.0F);
            level.playSound(null, boss.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 5.0F, 0.35F);
        } else if (t == 22) {
            AABB box = boss.getBoundingBox().inflate(22.0D);
            DamageSource source = source(level, boss, TensuraDamageTypes.SPACE_ELEMENTAL, true);
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy)) {
                // Effects are counted before removeAllEffects, because after that call the count
                // would always be zero.
                int effects = living.getActiveEffects().size();
                // For example, 2 effects and 4 absorption give 1600 + 1300 + 480 = 3380 damage.
                // The same enemy loses 1200 + 700 = 1900 spiritual health.
                float damage = 1_600.0F + effects * 650.0F + living.getAbsorptionAmount() * 120.0F;
                living.removeAllEffects();
                living.setAbsorptionAmount(0.0F);
                // Invulnerability is zeroed before the hit so earlier hits cannot absorb it. It is
                // zeroed again after so the spiritual step and later hits in this tick still land.
                living.invulnerableTime = 0;
                living.hurt(source, damage);
                living.invulnerableTime = 0;
                hurtSpiritual(living, boss, 1_200.0F + effects * 350.0F, source);
            }
            level.sendParticles(ParticleTypes.WHITE_ASH, boss.getX(), boss.getY() + 1.5D, boss.getZ(), 260, 18.0D, 6.0D, 18.0D, 0.42D);
        } else if (t >= 38) {
            boss.clearAttack();
            boss.setGlobalCooldown(18);
        }
    }

    /**
     * The theft timer is set to 600 ticks, which outlasts this 120-tick attack. Meanwhile holy
     * pulses of radius 12 strike around the target's current position.
     */
    private static void phenomenonTheft(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, int t) {
        if (t == 1) {
            boss.setPhenomenonTheftTicks(600);
            beginVfx(level, boss, target, 4, 120, 18.0F);
            level.playSound(null, boss.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 5.0F, 0.38F);
        } else {
            // The pulses land at t 20, 40, 60, 80 and 100: five in all.
            if (t % 20 == 0 && t <= 100) {
                area(level, boss, target.position(), 12.0D, TensuraDamageTypes.HOLY_DAMAGE, 900.0F, 0.18D, true);
            }
            if (t >= 120) {
                boss.clearAttack();
                boss.setGlobalCooldown(28);
            }
        }
    }

    /**
     * On every even tick, enemies within 38 blocks are pulled toward the boss's mid-height. Every
     * 16 ticks, a gravity area deals physical damage only, since spiritual is false.
     */
    private static void vacuumAura(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, int t) {
        if (t == 1) {
            beginVfx(level, boss, target, 5, 100, 28.0F);
        }
        if (t % 2 == 0) {
            Vec3 center = boss.position().add(0.0D, boss.getBbHeight() * 0.5D, 0.0D);
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, boss.getBoundingBox().inflate(38.0D), boss::isValidEnemy)) {
                Vec3 dir = center.subtract(living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D));
                // An enemy whose centre sits on the boss's centre is skipped, so normalize is
                // never given a near-zero vector.
                if (dir.lengthSqr() < 1.0E-3D) continue;
                // Old velocity is damped to 82%. Then 0.45 is added toward the boss, with a small
                // upward push of 0.035.
                living.setDeltaMovement(living.getDeltaMovement().scale(0.82D).add(dir.normalize().scale(0.45D)).add(0.0D, 0.035D, 0.0D));
                // hurtMarked makes the server send the changed velocity to the client.
                living.hurtMarked = true;
            }
        }
        if (t % 16 == 0) {
            // The gravity pulses fire at t 16, 32, 48, 64, 80 and 96, which is six hits before the
            // end at t 100.
            area(level, boss, boss.position(), 16.0D, TensuraDamageTypes.GRAVITY_ELEMENTAL, 750.0F, 0.05D, false);
        }
        if (t >= 100) {
            boss.clearAttack();
            boss.setGlobalCooldown(12);
        }
    }

    /**
     * Every 10 ticks from 10 to 120, each enemy within 15 blocks takes energy-drain damage and
     * loses aura and magicule. The pulse check runs before the end check, so t 120 also pulses.
     */
    private static void infiniteMaw(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, int t) {
        if (t == 1) {
            beginVfx(level, boss, target, 6, 120, 18.0F);
            level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 5.0F, 0.25F);
        }
        if (t % 10 == 0) {
            AABB box = boss.getBoundingBox().inflate(15.0D);
            DamageSource source = source(level, boss, TensuraDamageTypes.ENERGY_DRAIN, true);
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy)) {
                living.invulnerableTime = 0;
                living.hurt(source, 1_400.0F);
                living.invulnerableTime = 0;
                // The boss heals once per enemy hit, so three enemies in range heal 3600 per
                // pulse.
                boss.heal(1_200.0F);
                drainExistence(living, boss, 1_800.0D);
            }
        }
        if (t >= 120) {
            boss.clearAttack();
            boss.setGlobalCooldown(18);
        }
    }

    /**
     * At t 36 nine blasts are laid in a line from the boss toward the target. Each one is larger
     * and stronger than the last. The attack ends at t 76.
     */
    private static void oblivionWave(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, int t) {
        if (t == 1) {
            beginVfx(level, boss, target, 7, 76, 42.0F);
            level.playSound(null, boss.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 6.0F, 0.24F);
        }
        if (t == 36) {
            Vec3 start = boss.position().add(0.0D, boss.getBbHeight() * 0.55D, 0.0D);
            // The direction runs from feet to feet and so includes any height difference. If the
            // target stands on the boss, the look angle is used instead.
            Vec3 dir = target.position().subtract(boss.position()); if (dir.lengthSqr() < 1.0E-3D) dir = boss.getLookAngle(); dir = dir.normalize();
            for (int i = 0; i < 9; i++) {
                // Blast i sits 12 + 8i blocks out. At i = 0 it is 12 blocks out with radius 8 and
                // 2400 damage; at i = 8 it is 76 blocks out with radius 13.6 and 3840 damage.
                Vec3 end = start.add(dir.scale(12.0D + i * 8.0D));
                area(level, boss, end, 8.0D + i * 0.7D, TensuraDamageTypes.SPACE_ELEMENTAL, 2_400.0F + i * 180.0F, 0.25D, true);
                level.sendParticles(i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.WHITE_ASH, end.x, end.y, end.z, 120, 7.0D, 3.5D, 7.0D, 0.45D);
            }
            level.playSound(null, target.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 7.0F, 0.32F);
        }
        if (t >= 76) {
            boss.clearAttack();
            boss.setGlobalCooldown(20);
        }
    }

    private static void unleashedHoard(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, int t) {
        if (t == 1) {
            beginVfx(level, boss, target, 8, 100, 52.0F);
            level.playSound(null, boss.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 7.0F, 0.42F);
        }
        // This gives 19 strikes, at t 10, 15 and so on up to 100. Each strike moves one step
        // through a cycle of six damage types.
        if (t >= 10 && t <= 100 && t % 5 == 0) {
            // t 10 gives 2 (holy), t 15 gives 3 (gravity) and t 20 gives 4. Case 4 is the only one
            // centred on the boss; the rest follow the target.
            int index = (t / 5) % 6;
            switch (index) {
                case 0 -> area(level, boss, target.position(), 10.0D, TensuraDamageTypes.SPACE_ELEMENTAL, 1_800.0F, 0.18D, true);
                case 1 -> area(level, boss, target.position(), 12.0D, TensuraDamageTypes.DARKNESS_ELEMENTAL, 1_700.0F, 0.08D, true);
                case 2 -> area(level, boss, target.position(), 9.0D, TensuraDamageTypes.HOLY_DAMAGE, 1_900.0F, 0.25D, true);
                case 3 -> area(level, boss, target.position(), 14.0D, TensuraDamageTypes.GRAVITY_ELEMENTAL, 1_500.0F, 0.02D, true);
                case 4 -> area(level, boss, boss.position(), 18.0D, TensuraDamageTypes.ENERGY_DRAIN, 1_200.0F, 0.06D, true);
                default -> area(level, boss, target.position(), 16.0D, TensuraDamageTypes.SOUL_SCATTER, 1_600.0F, 0.12D, true);
            }
        }
        if (t >= 105) {
            boss.clearAttack();
            boss.setGlobalCooldown(36);
        }
    }

    /**
     * Candidates come from a box reaching radius blocks each way from the centre. An entity is
     * kept if its body centre lies within radius plus its own width. Both damage and knockback
     * fall off linearly with distance.
     */
    private static void area(ServerLevel level, AvalonNovariEntity boss, Vec3 center, double radius,
                             ResourceKey<DamageType> type, float baseDamage, double lift, boolean spiritual) {
        DamageSource source = source(level, boss, type, true);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius), boss::isValidEnemy);
        for (LivingEntity living : list) {
            Vec3 c = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            double dist = c.distanceTo(center); if (dist > radius + living.getBbWidth()) continue;
            // close is 1 at the centre and 0 at the radius or beyond, so damage runs from 1.5
            // times base down to 0.58 times base.
            double close = 1.0D - Math.min(1.0D, dist / radius);
            // For example, base 1000 at half the radius gives close 0.5 and damage 1000 × 1.04 =
            // 1040. With spiritual true, the target also loses 832 spiritual health.
            float damage = baseDamage * (0.58F + (float) close * 0.92F);
            living.invulnerableTime = 0;
            living.hurt(source, damage);
            living.invulnerableTime = 0;
            if (spiritual) hurtSpiritual(living, boss, damage * 0.80F, source);
            // An entity at the exact centre is pushed straight up, since no outward direction
            // exists there.
            Vec3 push = c.subtract(center); if (push.lengthSqr() < 1.0E-3D) push = new Vec3(0.0D, 1.0D, 0.0D);
            // The outward push is 0.22 at the edge and 0.84 at the centre, with lift added on top.
            living.setDeltaMovement(living.getDeltaMovement().add(push.normalize().scale(0.22D + close * 0.62D)).add(0.0D, lift, 0.0D));
            living.hurtMarked = true;
        }
    }

    /**
     * Builds an entity damage source of the given type, credited to the boss, through the Tensura
     * helper.
     */
    private static DamageSource source(ServerLevel level, AvalonNovariEntity boss, ResourceKey<DamageType> type, boolean bypass) {
        return TensuraDamageTypes.getEntityDamageSource(level, type, boss);
    }

    /**
     * Spiritual health is lowered and floored at zero. If it reaches zero while the target is
     * alive, the target's health is set to zero and it dies from the same source. Any Throwable is
     * caught and ignored, so physical damage already dealt still stands.
     */
    private static void hurtSpiritual(LivingEntity target, AvalonNovariEntity boss, float amount, DamageSource source) {
        try { IExistence ex = TensuraStorages.getExistenceFrom(target);
            ex.setSpiritualHealth(Math.max(0.0D, ex.getSpiritualHealth() - amount)); ex.markDirty(); if (ex.getSpiritualHealth() <= 0.0D && target.isAlive()) { target.setHealth(0.0F); target.die(source); }
        } catch (Throwable ignored) { }
    }

    /**
     * Takes up to amount of both aura and magicule, limited to what the target holds, and adds the
     * same amounts to the boss. For example, a target with 500 aura gives up only 500. Both
     * storages are fetched before any change, so a failed lookup changes nothing.
     */
    private static void drainExistence(LivingEntity target, AvalonNovariEntity boss, double amount) {
        try { IExistence targetEx = TensuraStorages.getExistenceFrom(target); IExistence bossEx = TensuraStorages.getExistenceFrom(boss);
            double aura = Math.min(targetEx.getAura(), amount); double magicule = Math.min(targetEx.getMagicule(), amount);
            targetEx.setAura(Math.max(0.0D, targetEx.getAura() - aura)); targetEx.setMagicule(Math.max(0.0D, targetEx.getMagicule() - magicule));
            bossEx.setAura(bossEx.getAura() + aura); bossEx.setMagicule(bossEx.getMagicule() + magicule);
            targetEx.markDirty(); bossEx.markDirty();
        } catch (Throwable ignored) { }
    }
}
