// Stand-in for Tensura's base ability config (io.github.manasmods.tensura.config.ability): settings shared by all abilities
// with their default values; TensuraSkill.BASE_CONFIG (from ManasCore's ConfigRegistry). masteryHoldTick: held ticks per
// mastery point.
package io.github.manasmods.tensura.config.ability;

public class AbilityConfig {
    public Mastery Mastery = new Mastery();

    public static class Mastery {
        public int masteryHoldTick = 20;
    }
}
