/*
 * Defines a race whose aura and magicule ranges and default config come from the Parasite section
 * of MoreskillsRaceConfig, and which stands outside any evolution chain. The constructor hands the
 * difficulty to DefaultRace and then applies the default attribute modifiers, and the no-argument
 * constructor routes through it with EASY. Each stat getter calls MoreskillsRaceConfig.get() on
 * every call instead of keeping a copy in a field. Every evolution and skill hook returns null or
 * an empty collection, so the race has no evolutions, no requirements and no intrinsic skills.
 */
package com.github.prinevo.moreskills.race.parasite;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParasiteRace extends DefaultRace {
   public ParasiteRace(ManasRace.Difficulty difficulty) {
      super(difficulty);
      // Java requires the super call first, so the modifiers are applied only once DefaultRace has
      // been set up with the difficulty.
      this.applyDefaultAttributeModifiers();
   }

   public @NotNull RaceConfig.Default getDefaultConfig() {
      return MoreskillsRaceConfig.get().Parasite;
   }

   public Pair<Double, Double> getBaseAuraRange() {
      // The pair holds the minimum first and the maximum second; the magicule range below keeps
      // the same order.
      return Pair.of(MoreskillsRaceConfig.get().Parasite.getMinAura(), MoreskillsRaceConfig.get().Parasite.getMaxAura());
   }

   public Pair<Double, Double> getBaseMagiculeRange() {
      return Pair.of(MoreskillsRaceConfig.get().Parasite.getMinMagicule(), MoreskillsRaceConfig.get().Parasite.getMaxMagicule());
   }

   public Alignment getAlignment() {
      return Alignment.MAJIN;
   }

   /**
    * Returning null here and from the harvest festival hook means there is no single evolution
    * target.
    */
   public @Nullable ManasRace getDefaultEvolution(@NotNull ManasRaceInstance previous, @NotNull LivingEntity livingEntity) {
      return null;
   }

   public @Nullable ManasRace getHarvestFestivalEvolution(@NotNull ManasRaceInstance previous, @NotNull LivingEntity livingEntity) {
      return null;
   }

   /**
    * List.of() gives an immutable empty list, so callers must not try to add entries to it.
    */
   public @NotNull List<ManasRace> getNextEvolutions(@NotNull ManasRaceInstance previous, @NotNull LivingEntity livingEntity) {
      return List.of();
   }

   public @NotNull List<ManasRace> getPreviousEvolutions(@NotNull ManasRaceInstance previous, @NotNull LivingEntity livingEntity) {
      return List.of();
   }

   /**
    * An empty map means no evolution requirement is tracked for this race.
    */
   public @NotNull Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, @NotNull LivingEntity livingEntity) {
      return Map.of();
   }

   public @NotNull List<ManasSkill> getIntrinsicSkills(@NotNull ManasRaceInstance instance, @NotNull LivingEntity livingEntity) {
      return List.of();
   }

   /**
    * The no-argument form always uses the EASY difficulty.
    */
   public ParasiteRace() {
      this(ManasRace.Difficulty.EASY);
   }
}
