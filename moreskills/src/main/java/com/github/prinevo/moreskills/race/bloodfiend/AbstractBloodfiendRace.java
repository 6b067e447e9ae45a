/*
 * Base class for the bloodfiend race chain. Each concrete stage supplies its config stats, its
 * next race and its previous races, and this class turns them into the race framework's answers.
 * The default config and the aura and magicule ranges all come from the stage's stats. Evolution
 * follows one line: the default, harvest-festival and next-evolution lookups all return the same
 * nextRace. Requirements are built from the stats' thresholds and weighted to sum to 100. Two of
 * the requirement types measure progress from BloodfiendData counters.
 */
package com.github.prinevo.moreskills.race.bloodfiend;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.BloodfiendData;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractBloodfiendRace extends DefaultRace {
    protected AbstractBloodfiendRace(Difficulty difficulty) {
        super(difficulty);
        applyDefaultAttributeModifiers();
    }

    /**
     * The config is fetched on every call rather than stored, so the stats reflect the config as
     * it is currently loaded.
     */
    protected MoreskillsRaceConfig.Config config() {
        return MoreskillsRaceConfig.get();
    }

    protected abstract MoreskillsRaceConfig.BloodfiendStats stats();

    @Nullable
    protected abstract ManasRace nextRace();

    protected abstract List<ManasRace> previousRaces();

    protected abstract MoreskillsRaceConfig.BloodfiendStats nextStats();

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return stats();
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        MoreskillsRaceConfig.BloodfiendStats stats = stats();
        return Pair.of(stats.getMinAura(), stats.getMaxAura());
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        MoreskillsRaceConfig.BloodfiendStats stats = stats();
        return Pair.of(stats.getMinMagicule(), stats.getMaxMagicule());
    }

    @Override
    public Alignment getAlignment() {
        return Alignment.MAJIN;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return nextRace();
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return nextRace();
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        ManasRace next = nextRace();
        // A null next race, meaning the last stage, becomes an empty list. List.of would reject a
        // null element.
        return next == null ? List.of() : List.of(next);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return previousRaces();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        MoreskillsRaceConfig.BloodfiendStats stats = stats();
        // Insertion order is kept so that the last requirement added is the one that receives the
        // remainder during normalization.
        Map<EvolutionRequirement, Float> raw = new LinkedHashMap<>();

        // A requirement is included only when its threshold is positive. The raw weights are EP
        // 45, boss 20, blood 20 and thralls 15.
        if (stats.epRequirement.get() > 0.0D) raw.put(new EvolutionRequirement.EPRequirement(stats.epRequirement.get()), 45.0F);
        if (stats.bossRequirement.get() > 0) raw.put(new EvolutionRequirement.BossRequirement(stats.bossRequirement.get()), 20.0F);
        if (stats.bloodRequirement.get() > 0) raw.put(new BloodRequirement(stats.bloodRequirement.get()), 20.0F);
        if (stats.mobTurnRequirement.get() > 0) raw.put(new ThrallRequirement(stats.mobTurnRequirement.get()), 15.0F);

        // When no thresholds are configured, the map stays empty and there are no requirements.
        if (raw.isEmpty()) return raw;

        float total = 0.0F;
        for (Float value : raw.values()) total += value;
        if (total <= 0.0F) return Map.of();

        Map<EvolutionRequirement, Float> normalized = new LinkedHashMap<>();
        float assigned = 0.0F;
        int index = 0;
        int size = raw.size();

        for (Map.Entry<EvolutionRequirement, Float> entry : raw.entrySet()) {
            index++;
            float weight;

            // The last entry takes whatever is left, so the weights sum to exactly 100 despite
            // float rounding. For example, with only blood and thralls, the total is 35: blood
            // gets 20*100/35 ≈ 57.14 and thralls get 100 − 57.14 = 42.86.
            if (index == size) {
                weight = Math.max(0.0F, 100.0F - assigned);
            } else {
                weight = entry.getValue() * 100.0F / total;
                // Clamp so the assigned weights never exceed 100 in total.
                weight = Math.max(0.0F, Math.min(100.0F - assigned, weight));
                assigned += weight;
            }

            normalized.put(entry.getKey(), weight);
        }

        return normalized;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        // A new mutable list is returned so that subclasses can append to it;
        // CrimsonProgenitorRace adds a second skill this way.
        list.add(AllSkills.BLOOD_ARTS.get());
        return list;
    }

    public static final class BloodRequirement extends EvolutionRequirement {
        private final int amount;

        public BloodRequirement(int amount) {
            this.amount = amount;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            // A non-positive amount counts as already met, which also avoids dividing by zero.
            if (amount <= 0) return 1.0F;
            // Progress is the drained total over the amount, capped at 1. For example, 50 drained
            // out of 200 gives 0.25, and 300 drained gives 1.0.
            return Math.min(1.0F, (float) BloodfiendData.getTotalBloodDrained(entity) / amount);
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.literal("Drain " + amount + " blood");
        }
    }

    public static final class ThrallRequirement extends EvolutionRequirement {
        private final int amount;

        public ThrallRequirement(int amount) {
            this.amount = amount;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            if (amount <= 0) return 1.0F;
            // Progress is computed like BloodRequirement's, but from the count of thralls turned.
            return Math.min(1.0F, (float) BloodfiendData.getTotalThrallsTurned(entity) / amount);
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.literal("Turn " + amount + " kindred with Kindred Rite");
        }
    }
}
