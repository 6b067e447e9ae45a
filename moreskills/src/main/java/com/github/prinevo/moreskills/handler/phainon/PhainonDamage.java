/*
 * Builds damage sources for Phainon attacks, tags them with the skill instance and bypass levels,
 * and applies area damage. burst and line gather targets through enemies and damage them through
 * blast, which splits each hit into three typed parts. hurt clears invulnerability around every
 * part, and knock pushes targets that were hit. distance supplies the point-to-segment test used
 * by line.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PhainonDamage {
    private PhainonDamage() {
    }

    public static DamageSource source(LivingEntity owner, ManasSkillInstance instance, ResourceKey<DamageType> type) {
        return flag(TensuraDamageTypes.getEntityDamageSource(owner.level(), type, owner), owner, instance);
    }

    public static DamageSource physical(LivingEntity owner, ManasSkillInstance instance) {
        return flag(owner instanceof Player player ? owner.damageSources().playerAttack(player) : owner.damageSources().mobAttack(owner), owner, instance);
    }

    /**
     * Core flames of 6 or more, or active shatter, add a dodge bypass. Core flames of 9 or more,
     * or shatter, add barrier level 3 and resistance level 2, and shatter raises both to 100. With
     * 7 cores and no shatter, only the dodge bypass applies. Sources that are not
     * TensuraDamageSource come back unchanged.
     */
    static DamageSource flag(DamageSource source, LivingEntity owner, ManasSkillInstance instance) {
        int cores = PhainonProgress.get(instance).getCoreFlameCount();
        boolean shatter = instance.getOrCreateTag().getInt("PhainonShatterTicks") > 0;
        if (source instanceof TensuraDamageSource tensura) {
            // Each setter's return value is kept and cast again, so later setters build on the
            // result of the previous one.
            source = tensura.tensura$setAbilityInstance(instance);
            if (cores >= 6 || shatter)
                source = ((TensuraDamageSource) source).tensura$setDodgeBypass();
            if (cores >= 9 || shatter) {
                source = ((TensuraDamageSource) source).tensura$setBarrierBypassLevel(shatter ? 100.0F : 3.0F);
                source = ((TensuraDamageSource) source).tensura$setResistanceBypassLevel(shatter ? 100.0F : 2.0F);
            }
        }
        return source;
    }

    public static List<LivingEntity> enemies(LivingEntity owner, AABB box, Predicate<LivingEntity> filter) {
        // Excludes the owner, dead entities, spectators, team allies and subordinate allies before
        // applying the caller's own filter.
        return owner.level().getEntitiesOfClass(LivingEntity.class, box, target ->
                target != owner && target.isAlive() && !target.isSpectator() && !target.isAlliedTo(owner) && !SubordinateHelper.isAlly(owner, target) && filter.test(target));
    }

    public static boolean blast(LivingEntity owner, ManasSkillInstance instance, LivingEntity target, float damage, int fireSeconds) {
        // Damage is split 50/30/20, so 10 becomes 5 physical, 3 fire elemental and 2 heat wave.
        // The result is true if any part landed, and burning is applied whether or not any part
        // hit.
        boolean hit = hurt(target, physical(owner, instance), damage * 0.50F);
        hit |= hurt(target, source(owner, instance, TensuraDamageTypes.FIRE_ELEMENTAL), damage * 0.30F);
        hit |= hurt(target, source(owner, instance, TensuraDamageTypes.HEAT_WAVE), damage * 0.20F);
        if (fireSeconds > 0)
            target.igniteForSeconds(fireSeconds);
        return hit;
    }

    static boolean hurt(LivingEntity target, DamageSource source, float damage) {
        if (damage <= 0.0F || !target.isAlive())
            return false;
        // Clearing invulnerability before the hit lets the second and third parts of blast land
        // despite the first part's hit immunity. Clearing it after lets the next target pass or
        // another source land immediately.
        target.invulnerableTime = 0;
        boolean hit = target.hurt(source, damage);
        target.invulnerableTime = 0;
        return hit;
    }

    public static int burst(LivingEntity owner, ManasSkillInstance instance, Vec3 at, double radius, float damage, int fireSeconds) {
        int count = 0;
        // A target qualifies if it is within the radius, or if its box grown by 1 contains the
        // centre, so large mobs whose position lies outside the radius are still caught.
        for (LivingEntity target : enemies(owner, new AABB(at, at).inflate(radius), t -> t.position().distanceToSqr(at) <= radius * radius || t.getBoundingBox().inflate(1.0).contains(at))) {
            // Distance is scaled by the radius, with the radius floored at 1, and damage falls
            // from full at the centre to half at the edge. With radius 4 and a target 2 away, d is
            // 0.5, damage is multiplied by 0.75 and knockback is 0.7. A target caught only by the
            // box rule takes half damage and gets no push.
            double d = Math.sqrt(target.position().distanceToSqr(at)) / Math.max(1.0, radius);
            if (blast(owner, instance, target, damage * (float) (1.0 - 0.5 * Math.min(1.0, d)), fireSeconds)) {
                // count includes every hit, but the effect is sent only for the first 12.
                if (count++ < 12)
                    PhainonFx.send(owner, 15, null, target.getBoundingBox().getCenter(), target.getBoundingBox().getCenter(), 1.0F, 12, 0);
                knock(target, at, 1.4 * (1.0 - Math.min(1.0, d)));
            }
        }
        return count;
    }

    public static int line(LivingEntity owner, ManasSkillInstance instance, Vec3 a, Vec3 b, double width, float damage, int fireSeconds) {
        int count = 0;
        AABB box = new AABB(a, b).inflate(width);
        // Adding the target's width means a hitbox edge inside the beam counts, not just its
        // centre.
        for (LivingEntity target : enemies(owner, box, t -> distance(t.getBoundingBox().getCenter(), a, b) <= width + t.getBbWidth())) {
            if (blast(owner, instance, target, damage, fireSeconds)) {
                if (count++ < 12)
                    PhainonFx.send(owner, 15, null, target.getBoundingBox().getCenter(), target.getBoundingBox().getCenter(), 1.0F, 12, 0);
                knock(target, a, 0.9);
            }
        }
        return count;
    }

    static void knock(LivingEntity target, Vec3 from, double strength) {
        if (strength <= 0.0)
            return;
        Vec3 d = target.position().subtract(from);
        Vec3 push = new Vec3(d.x, 0.0, d.z);
        // The push is horizontal only. A target almost exactly at the origin, with squared length
        // under 1.0E-4, gets no horizontal push but still gets the lift of 0.35 × strength + 0.20.
        push = push.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 0) : push.normalize().scale(strength);
        target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.35 * strength + 0.20, push.z));
        // hurtMarked makes the server send the changed velocity to clients.
        target.hurtMarked = true;
    }

    public static double distance(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        // Projects p onto segment ab and clamps t to 0..1, so points beyond an end measure to the
        // nearest endpoint. The floored denominator makes a == b measure the distance to a.
        double t = Math.max(0.0, Math.min(1.0, p.subtract(a).dot(ab) / Math.max(1.0E-6, ab.lengthSqr())));
        return p.distanceTo(a.add(ab.scale(t)));
    }
}
