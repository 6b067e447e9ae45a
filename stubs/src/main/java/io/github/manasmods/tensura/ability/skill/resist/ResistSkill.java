// Stand-in for Tensura's ResistSkill (io.github.manasmods.tensura.ability.skill.resist): a resistance skill; lists the
// effects it makes its holder immune to.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import java.util.ArrayList;
import java.util.List;

public class ResistSkill extends Skill {
    public ResistSkill() { super(SkillType.RESISTANCE); }

    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) { return new ArrayList<>(); }
}
