// Stand-in for Tensura's RaceConfig (io.github.manasmods.tensura.config.race): Default is one race's configured base
// energy range and attribute bonuses; races read it through getDefaultConfig(). The base answers are neutral (0).
package io.github.manasmods.tensura.config.race;

public class RaceConfig {
    public static class Default {
        public double getEpRequirement() { return 0.0D; }
        public double getMinAura() { return 0.0D; }
        public double getMaxAura() { return 0.0D; }
        public double getMinMagicule() { return 0.0D; }
        public double getMaxMagicule() { return 0.0D; }
        public double getSize() { return 0.0D; }
        public double getMaxHealth() { return 0.0D; }
        public double getMaxSpiritualHealth() { return 0.0D; }
        public double getAttack() { return 0.0D; }
        public double getAttackSpeed() { return 0.0D; }
        public double getKnockbackResistance() { return 0.0D; }
        public double getMovementSpeed() { return 0.0D; }
        public double getSwimSpeed() { return 0.0D; }
    }
}
