// Stand-in for Tensura's EvolutionRequirement (io.github.manasmods.tensura.race.template): one requirement toward a race
// evolution: progress 0..1 and its description. EP (max EP reached) and boss kills (Tensura's boss-kill stat) are given.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.LivingEntity;

public abstract class EvolutionRequirement {
    public abstract float getProgress(ManasRaceInstance instance, LivingEntity entity);
    public abstract Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity);

    public static class EPRequirement extends EvolutionRequirement {
        private final double ep;

        public EPRequirement(double ep) { this.ep = ep; }

        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return ep <= 0.0D ? 1.0F : (float) Math.min(1.0D, EnergyHelper.getMaxEP(entity) / ep);
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatable("tensura.evolution_requirement.ep", (long) ep);
        }
    }

    public static class BossRequirement extends EvolutionRequirement {
        private final int amount;

        public BossRequirement(int amount) { this.amount = amount; }

        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            if (amount <= 0) return 1.0F;
            if (!(entity instanceof ServerPlayer player)) return 0.0F;
            int killed = 0;
            for (Stat<?> stat : TensuraStats.BOSS_KILLED.get()) killed += player.getStats().getValue(stat);
            return Math.min(1.0F, (float) killed / amount);
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatable("tensura.evolution_requirement.boss", amount);
        }
    }
}
