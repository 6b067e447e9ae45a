// Stand-in for Tensura's UniqueSkillConfig (io.github.manasmods.tensura.config.ability.skill): unique skill settings, got
// from ManasCore's ConfigRegistry; holds the default values.
package io.github.manasmods.tensura.config.ability.skill;

public class UniqueSkillConfig {
    public Creator Creator = new Creator();

    public static class Creator {
        public double masteryGainMultiplier = 1.0D;
    }
}
