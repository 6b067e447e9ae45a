/*
 * Suppresses the skills and magic of enemies near the law's owner. Every 20th tick of the owner,
 * each enemy within the configured royal law radius gets anti-skill, magic interference and
 * silence. Its toggled skills are forced off and its cooldowns extended by 100. The visual effect
 * is a payload centred on the owner, like the other law handlers.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonLawSilentThroneVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

final class AvalonLawOfSilentThroneHandler implements AvalonLawHandler {
    @Override
    public String name() {
        return "Law of the Silent Throne";
    }

    @Override
    public void sendVfx(ServerLevel level, LivingEntity owner, float radius, int durationTicks, int variant) {
        AvalonLawSilentThroneVfxPayload.send(level, owner, null, owner.position(), owner.position(), radius, durationTicks, variant);
    }

    @Override
    public void tick(ManasSkillInstance instance, LivingEntity owner) {
        // Runs only on ticks divisible by 20, such as 0, 20 and 40. The 60 passed as each effect's
        // duration is three times that interval.
        if (owner.tickCount % 20 != 0) {
            return;
        }
        for (LivingEntity enemy : RoyalSkillSupport.enemiesInRange(owner, MoreSkillsConfigs.GRAND.avalon.royalLawRadius.get())) {
            RoyalSkillSupport.applyEffect(enemy, owner, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 60, 1);
            // Magic interference is applied at level 2, while anti-skill and silence use level 1.
            RoyalSkillSupport.applyEffect(enemy, owner, TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 60, 2);
            RoyalSkillSupport.applyEffect(enemy, owner, TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), 60, 1);
            RoyalSkillSupport.forceUntoggleAndExtendCooldowns(enemy, 100);
        }
    }
}
