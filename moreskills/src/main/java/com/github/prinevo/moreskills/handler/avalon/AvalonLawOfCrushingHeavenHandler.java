/*
 * Law that, every 20 ticks of the owner's age, slows each enemy in the configured royal law radius
 * and then splits them by maximum EP against the owner's: strong enemies are burdened and forced
 * down if airborne, weaker ones get oppression. Its visual effect is centered on the owner.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonLawCrushingHeavenVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

final class AvalonLawOfCrushingHeavenHandler implements AvalonLawHandler {
    @Override public String name() { return "Law of Crushing Heaven"; }
    @Override public void sendVfx(ServerLevel level, LivingEntity owner, float radius, int duration, int variant) { AvalonLawCrushingHeavenVfxPayload.send(level, owner, null, owner.position(), owner.position(), radius, duration, variant); }
    @Override public void tick(ManasSkillInstance skill, LivingEntity owner) {
        if (owner.tickCount % 20 != 0) return;
        // The threshold is relative to the owner: an owner with max EP 1000 gives 750, so a target
        // with 800 is burdened and one with 700 is oppressed.
        double threshold = EnergyHelper.getMaxEP(owner) * 0.75D;
        for (LivingEntity target : RoyalSkillSupport.enemiesInRange(owner, MoreSkillsConfigs.GRAND.avalon.royalLawRadius.get())) {
            RoyalSkillSupport.applyEffect(target, owner, TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 60, 3);
            if (EnergyHelper.getMaxEP(target) >= threshold) {
                RoyalSkillSupport.applyEffect(target, owner, TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 60, 2);
                // Airborne strong targets keep a quarter of their horizontal speed and have
                // vertical speed replaced by 1.10 downward, only on the pulse tick.
                if (!target.onGround()) target.setDeltaMovement(target.getDeltaMovement().multiply(0.25D, 0.0D, 0.25D).add(0.0D, -1.10D, 0.0D));
            } else {
                RoyalSkillSupport.applyEffect(target, owner, TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), 60, 2);
            }
        }
    }
}
