// Stand-in for Tensura's Chosen One skill (io.github.manasmods.tensura.ability.skill.unique): reacts when one of its
// holder's subordinates dies: one mastery point, and the holder inherits the subordinate's learned (mastery >= 0,
// lasting) skills it lacks, each through the SKILL_PLUNDER listeners (which may veto or swap it).
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ChosenOneSkill extends Skill {
    public ChosenOneSkill() { super(SkillType.UNIQUE); }

    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate, DamageSource source) {
        instance.addMasteryPoint(owner);
        for (ManasSkillInstance held : List.copyOf(SkillAPI.getSkillsFrom(subordinate).getLearnedSkills())) {
            if (held.getMastery() < 0 || held.isTemporarySkill()) continue;
            Changeable<ManasSkill> skill = Changeable.of(held.getSkill());
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(subordinate, owner, false, skill).isFalse() || skill.get() == null) continue;
            if (SkillAPI.getSkillsFrom(owner).getSkill(skill.get()).isEmpty()) SkillHelper.learnSkill(owner, skill.get());
        }
    }
}
