// Stand-in for Tensura's skill config (io.github.manasmods.tensura.config.ability.skill): skill settings with their default
// values; Skill.SKILL_CONFIG (from ManasCore's ConfigRegistry). Mastery holds the maximum mastery per skill kind.
package io.github.manasmods.tensura.config.ability.skill;

public class SkillConfig {
    public Mastery Mastery = new Mastery();

    public static class Mastery {
        public int masteryUnique = 100;
    }
}
