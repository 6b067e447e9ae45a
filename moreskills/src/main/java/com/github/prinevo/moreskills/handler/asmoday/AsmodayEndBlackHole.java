/*
 * Casts a black hole for the Asmoday skill. The hole is spawned through AsmodayBlackHoleHandler at
 * a point chosen from where the caster is looking. Activation is server-side only. It stops early
 * if the caster lacks energy or already has an active hole. All sizes, ranges, costs and timings
 * come from the grand Asmoday config.
 */
package com.github.prinevo.moreskills.handler.asmoday;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.AsmodayBlackHoleHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AsmodayEndBlackHole implements AsmodayAttack {

    @Override
    public String modeId() {
        return "asmoday.black_hole";
    }

    @Override
    public double magiculeCost(LivingEntity sorcerer, ManasSkillInstance skill) {
        return cfg().endBlackHoleCost.get();
    }

    @Override
    public void activate(ManasSkillInstance skill, LivingEntity sorcerer, int keyNumber, int modeNumber) {
        // On the client the level is not a ServerLevel, so nothing happens there.
        if (!(sorcerer.level() instanceof ServerLevel level)) return;

        if (EnergyHelper.isOutOfEnergy(sorcerer, skill, modeNumber)) return;
        // Only one black hole per caster at a time.
        if (AsmodayBlackHoleHandler.hasActiveBlackHole(sorcerer)) return;

        Vec3 center = getSpawnCenter(sorcerer);

        AsmodayBlackHoleHandler.spawn(
                level,
                sorcerer,
                center,
                cfg().endBlackHoleRadius.get().floatValue(),
                cfg().endBlackHoleDurationTicks.get(),
                skill.isMastered(sorcerer)
        );

        level.playSound(null, sorcerer.getX(), sorcerer.getY(), sorcerer.getZ(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 9.0F, 0.22F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 8.0F, 0.28F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 7.5F, 0.4F);

        // Mastery and cooldown are only applied once the hole has actually spawned. Every earlier
        // return leaves both untouched.
        sorcerer.swing(InteractionHand.MAIN_HAND, true);
        skill.addMasteryPoint(sorcerer);
        skill.setCoolDown(cfg().endBlackHoleCooldownTicks.get(), modeNumber);
    }

    /**
     * The spawn point is picked in this order: a targeted creature's torso at 0.55 of its height,
     * then a block hit along the look ray raised by the configured Y offset, and finally a point
     * in open air at the miss range.
     */
    private static Vec3 getSpawnCenter(LivingEntity sorcerer) {
        LivingEntity target = getLookTarget(sorcerer);
        if (target != null) {
            // Anchor around the target's torso.
            return target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        }

        Vec3 eye = sorcerer.getEyePosition();
        Vec3 dir = sorcerer.getLookAngle().normalize();
        Vec3 end = eye.add(dir.scale(cfg().endBlackHoleFallbackRange.get()));
        var hit = sorcerer.level().clip(new ClipContext(
                eye,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                sorcerer
        ));
        if (hit.getType() != HitResult.Type.MISS) {
            return hit.getLocation().add(0.0, cfg().endBlackHoleHitYOffset.get(), 0.0);
        }
        return eye.add(dir.scale(cfg().endBlackHoleFallbackMissRange.get()));
    }

    /**
     * Finds the nearest valid creature whose slightly enlarged hitbox crosses the look ray within
     * the target range.
     */
    private static LivingEntity getLookTarget(LivingEntity sorcerer) {
        Vec3 eye = sorcerer.getEyePosition();
        Vec3 dir = sorcerer.getLookAngle().normalize();
        Vec3 end = eye.add(dir.scale(cfg().endBlackHoleTargetRange.get()));

        // The caster's box is swept along the look direction and widened, so the entity query only
        // returns creatures near the ray.
        AABB search = sorcerer.getBoundingBox()
                .expandTowards(dir.scale(cfg().endBlackHoleTargetRange.get()))
                .inflate(cfg().endBlackHoleLookTargetInflate.get());

        LivingEntity best = null;
        // Starting at the full range means only hits closer than the range can win. For example,
        // with range 32 and hits at 10 and 14, the creature at 10 is chosen.
        double bestDist = cfg().endBlackHoleTargetRange.get();
        for (LivingEntity candidate : sorcerer.level().getEntitiesOfClass(LivingEntity.class, search, e -> isValidTarget(sorcerer, e))) {
            // Each hitbox is enlarged by 1.2 in every direction so near-misses still count as
            // aimed at. Candidates the ray misses are skipped.
            Optional<Vec3> clip = candidate.getBoundingBox().inflate(1.2).clip(eye, end);
            if (clip.isEmpty()) continue;
            double dist = eye.distanceTo(clip.get());
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    private static boolean isValidTarget(LivingEntity sorcerer, LivingEntity target) {
        // Alliance is checked both ways, so a creature is excluded if either side counts the other
        // as an ally.
        return target != sorcerer
                && target.isAlive()
                && !target.isSpectator()
                && !target.isAlliedTo(sorcerer)
                && !sorcerer.isAlliedTo(target);
    }

    private static MoreSkillsConfigs.AsmodayConfig cfg() {
        return MoreSkillsConfigs.GRAND.asmoday;
    }
}
