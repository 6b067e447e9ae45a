/*
 * Law that, every 20 ticks of the owner's age, applies infinite imprisonment for 80 ticks to each
 * enemy within the configured royal law radius; its visual effect is centered on the owner's
 * position with no target entity.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonLawClosedPrisonVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

final class AvalonLawOfClosedPrisonHandler implements AvalonLawHandler {
    @Override public String name() { return "Law of the Closed Prison"; }
    @Override public void sendVfx(ServerLevel level, LivingEntity owner, float radius, int duration, int variant) { AvalonLawClosedPrisonVfxPayload.send(level, owner, null, owner.position(), owner.position(), radius, duration, variant); }
    @Override public void tick(ManasSkillInstance skill, LivingEntity owner) {
        // An 80-tick effect refreshed every 20 ticks stays on while an enemy remains in range and
        // runs out about 60 ticks after its last refresh.
        if (owner.tickCount % 20 != 0) return;
        for (LivingEntity target : RoyalSkillSupport.enemiesInRange(owner, MoreSkillsConfigs.GRAND.avalon.royalLawRadius.get()))
            RoyalSkillSupport.applyEffect(target, owner, TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT), 80, 1);
    }
}
