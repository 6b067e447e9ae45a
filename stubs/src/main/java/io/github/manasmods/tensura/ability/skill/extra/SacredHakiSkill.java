// Stand-in for Tensura's SacredHakiSkill (io.github.manasmods.tensura.ability.skill.extra): only its config is read.
package io.github.manasmods.tensura.ability.skill.extra;

public class SacredHakiSkill extends HakiSkill {
    public static final Config CONFIG = new Config();

    public static class Config {
        public double epDifferenceMultiplier = 1.0D;
    }
}
