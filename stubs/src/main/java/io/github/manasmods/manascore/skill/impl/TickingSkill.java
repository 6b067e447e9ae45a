// Stand-in for ManasCore's TickingSkill (io.github.manasmods.manascore.skill.impl): whether an entity's skill ticks now.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.world.entity.LivingEntity;

public final class TickingSkill {
    private TickingSkill() {}

    public static boolean isTickingSkill(LivingEntity entity, ManasSkill skill) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
        return instance != null && instance.canTick(entity);
    }
}
