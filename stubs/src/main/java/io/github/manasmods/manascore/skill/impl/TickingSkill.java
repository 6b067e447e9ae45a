// Stand-in for ManasCore's TickingSkill (io.github.manasmods.manascore.skill.impl): whether an entity is holding the skill's key now (in a given mode).
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.world.entity.LivingEntity;

public final class TickingSkill {
    private TickingSkill() {}

    public static boolean isTickingSkill(LivingEntity entity, ManasSkill skill) {
        return SkillStorage.of(entity).isHolding(skill);
    }

    public static boolean isTickingSkill(LivingEntity entity, ManasSkill skill, int mode) {
        return SkillStorage.of(entity).isHolding(skill, mode);
    }
}
