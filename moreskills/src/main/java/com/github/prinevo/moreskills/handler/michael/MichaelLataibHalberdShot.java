/*
 * An instant piercing line strike that needs the awakened key. Every valid enemy whose body lies
 * near the look ray, out to at least 100 blocks, takes space damage and gets the severance blade
 * effect. A visual, a sound, mastery and a cooldown follow whether or not anything was hit.
 */
package com.github.prinevo.moreskills.handler.michael;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.MichaelHalberdShotVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MichaelLataibHalberdShot implements MichaelAttack {
    /**
     * Sets a lower bound on range: a configured range below 100 is raised to 100.
     */
    private static final double MIN_PROJECTILE_RANGE = 100.0D;
    /**
     * The base radius of the hit tube, also used to enlarge the search box.
     */
    private static final double PROJECTILE_HIT_RADIUS = 1.65D;

    @Override
    public String modeId() {
        return "michael_angel_of_locks.lataib_halberd_shot";
    }

    @Override
    public double magiculeCost(final LivingEntity entity, final ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.michaelAngelOfLocks.lataibHalberdShotCost.get().doubleValue();
    }

    @Override
    public void activate(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // This check runs before the energy check, so a missing awakened key returns before
        // EnergyHelper is consulted.
        if (!MichaelActions.isHoldingAwakened(entity)) {
            MichaelActions.fail(entity, "This lock opens only through Michael's true form.");
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        boolean mastered = instance.isMastered(entity);
        double configuredRange = mastered ? MoreSkillsConfigs.GRAND.michaelAngelOfLocks.lataibHalberdShotRangeMastered.get() : MoreSkillsConfigs.GRAND.michaelAngelOfLocks.lataibHalberdShotRange.get();
        // A configured 60 becomes 100, while 150 stays 150.
        double projectileRange = Math.max(MIN_PROJECTILE_RANGE, configuredRange);
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();
        Vec3 end = eye.add(look.scale(projectileRange));
        AABB box = new AABB(eye, end).inflate(PROJECTILE_HIT_RADIUS);
        float damage = mastered
                ? MoreSkillsConfigs.GRAND.michaelAngelOfLocks.lataibHalberdShotDamageMastered.get().floatValue()
                : MoreSkillsConfigs.GRAND.michaelAngelOfLocks.lataibHalberdShotDamage.get().floatValue();
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box, t -> MichaelActions.validEnemy(entity, t))) {
            // Distance is measured from the body centre, half the bounding-box height above the
            // feet.
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            Vec3 to = targetCenter.subtract(eye);
            double along = to.dot(look);
            if (along < 0.0D || along > projectileRange) {
                continue;
            }
            Vec3 closest = eye.add(look.scale(along));
            // Larger bodies widen the tube. A width of 0.6 and a height of 1.8 give max(0.6, 0.63)
            // × 0.5 = 0.315, so the allowed distance is 1.965. Squared distances are compared to
            // avoid a square root.
            double allowed = PROJECTILE_HIT_RADIUS + Math.max(target.getBbWidth(), target.getBbHeight() * 0.35D) * 0.5D;
            if (targetCenter.distanceToSqr(closest) > allowed * allowed) {
                continue;
            }
            target.hurt(MichaelActions.damage(entity, TensuraDamageTypes.SPACE_ELEMENTAL), damage);
            // Severance blade at amplifier 1 for 80 ticks, ambient, without particles but with an
            // icon, credited to the caster.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE), 80, 1, true, false, true), entity);
        }
        // The visual uses the same raised range as the hit test. A null player in playSound lets
        // every nearby player hear the sound, including the caster.
        MichaelHalberdShotVfxPayload.send(entity, (float) projectileRange, 120);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.3F, 1.25F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        // The cooldown depends on mastery and applies even when no target was hit.
        instance.setCoolDown(mastered
                ? MoreSkillsConfigs.GRAND.michaelAngelOfLocks.lataibHalberdShotCooldownMasteredTicks.get()
                : MoreSkillsConfigs.GRAND.michaelAngelOfLocks.lataibHalberdShotCooldownTicks.get(), mode);
    }
}
