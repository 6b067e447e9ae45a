// Stand-in for Tensura's MagicAuraSkill (io.github.manasmods.tensura.ability.skill.extra): only its config is read.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

public class MagicAuraSkill extends Skill {
    public static final Config CONFIG = new Config();

    public MagicAuraSkill() { super(SkillType.EXTRA); }

    public static class Config {
        public float auraMultiplier = 1.0F;
    }
}
