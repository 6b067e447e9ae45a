// Stand-in for Tensura's HeatWaveSkill (io.github.manasmods.tensura.ability.skill.extra): an extra skill that gains
// learning points while used (mastery below 0 means still learning).
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.world.entity.LivingEntity;

public class HeatWaveSkill extends Skill {
    public HeatWaveSkill() { super(SkillType.EXTRA); }

    /** Above ManasCore's 100: the mod's Hellfire game tests still raise Heat Wave's mastery from 100 to 101. */
    @Override public int getMaxMastery() { return 200; }

    /** Adds points (times the ABILITY_LEARNING_GAIN attribute) while the skill is still being learned; SKILL_LEARNING
     *  listeners may change the new mastery or cancel (false). */
    public void addLearnPoint(ManasSkillInstance instance, LivingEntity entity, int mode, int points) {
        if (instance.getMastery() >= 0) return;
        double gain = points * Math.max(1.0D, entity.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN));
        Changeable<Double> newMastery = Changeable.of(instance.getMastery() + gain);
        if (TensuraSkillEvents.SKILL_LEARNING.invoker().learn(instance, entity, mode, 0.0D, newMastery).isFalse() || newMastery.get() == null) return;
        instance.setMastery(Math.min(0.0D, newMastery.get()));
    }
}
