// Stand-in for Tensura's Chosen One skill (io.github.manasmods.tensura.ability.skill.unique): reacts when one of its
// holder's subordinates dies (the plain version gives one mastery point).
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ChosenOneSkill extends Skill {
    public ChosenOneSkill() { super(SkillType.UNIQUE); }

    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate, DamageSource source) {
        instance.addMasteryPoint(owner);
    }
}
