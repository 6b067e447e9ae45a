// Stand-in for Tensura's HeavenlyEyeSkill (io.github.manasmods.tensura.ability.skill.extra): a plain extra skill.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

public class HeavenlyEyeSkill extends Skill {
    public HeavenlyEyeSkill() { super(SkillType.EXTRA); }
}
