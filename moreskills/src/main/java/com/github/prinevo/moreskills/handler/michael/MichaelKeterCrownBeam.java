/*
 * A channelled beam. A press sends only a charge visual. Holding charges for keterCastTicks, then
 * fires every 10 ticks and drains energy every 20 ticks, and it returns false once the owner runs
 * out. Releasing after the charge is complete starts a 60-tick cooldown. The cost reported up
 * front is 0 because payment happens while the beam is held.
 */
package com.github.prinevo.moreskills.handler.michael;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.MichaelKeterVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MichaelKeterCrownBeam implements MichaelAttack {
    @Override
    public String modeId() {
        return "michael_angel_of_locks.keter";
    }

    @Override
    public double magiculeCost(final LivingEntity entity, final ManasSkillInstance instance) {
        return 0.0D;
    }

    @Override
    public void activate(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
        // A press during cooldown is ignored, and a press never deals damage.
        if (entity.level().isClientSide() || instance.getCoolDown(mode) > 0) {
            return;
        }
        MichaelKeterVfxPayload.sendCharge(entity, 1, MoreSkillsConfigs.GRAND.michaelAngelOfLocks.keterCastTicks.get());
    }

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int mode) {
        // The client always keeps the hold going; only the server decides when to stop.
        if (entity.level().isClientSide()) {
            return true;
        }
        int cast = MoreSkillsConfigs.GRAND.michaelAngelOfLocks.keterCastTicks.get();
        float range = instance.isMastered(entity)
                ? MoreSkillsConfigs.GRAND.michaelAngelOfLocks.keterRangeMastered.get().floatValue()
                : MoreSkillsConfigs.GRAND.michaelAngelOfLocks.keterRange.get().floatValue();
        // The charge visual is sent on every second tick until the charge is complete.
        if (heldTicks <= cast && heldTicks % 2 == 0) {
            MichaelKeterVfxPayload.sendCharge(entity, heldTicks, 14);
        }
        if (heldTicks < cast) {
            return true;
        }
        // Energy is drained once per second while the beam is active
        if ((heldTicks - cast) % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, 0.0D, MoreSkillsConfigs.GRAND.michaelAngelOfLocks.keterCostPerSecond.get())) {
            return false;
        }
        // Counting restarts when the charge completes. With keterCastTicks of 40, energy is
        // checked at ticks 40, 60 and 80, and damage lands at 40, 50 and 60, so the first pulse
        // hits at once.
        if ((heldTicks - cast) % 10 == 0) {
            damageBeam(entity, range);
            MichaelKeterVfxPayload.sendBeam(entity, range, 18);
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    @Override
    public void onRelease(final ManasSkillInstance instance, final LivingEntity entity, final int heldTicks, final int keyNumber, final int mode) {
        // A release before the charge completes sets no cooldown.
        if (heldTicks >= MoreSkillsConfigs.GRAND.michaelAngelOfLocks.keterCastTicks.get()) {
            instance.setCoolDown(60, mode);
        }
    }

    /**
     * A box around the look ray, grown by 2.2, gathers candidates. The exact test then measures
     * each target's eye position from the ray: how far along it and how far to the side. A target
     * 10 blocks ahead and 2 to the side is hit, because 2 is within 2.4. One 3 to the side, or
     * behind the owner, is skipped.
     */
    private static void damageBeam(final LivingEntity owner, final float range) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle().normalize();
        Vec3 end = eye.add(look.scale(range));
        AABB box = new AABB(eye, end).inflate(2.2D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, candidate -> MichaelActions.validEnemy(owner, candidate))) {
            Vec3 to = target.getEyePosition().subtract(eye);
            double along = to.dot(look);
            if (along < 0.0D || along > range) {
                continue;
            }
            double side = to.subtract(look.scale(along)).length();
            if (side <= 2.4D) {
                target.hurt(MichaelActions.damage(owner, TensuraDamageTypes.GRAVITY_PRESS), MoreSkillsConfigs.GRAND.michaelAngelOfLocks.keterDamagePerHalfSecond.get().floatValue());
            }
        }
    }

}
