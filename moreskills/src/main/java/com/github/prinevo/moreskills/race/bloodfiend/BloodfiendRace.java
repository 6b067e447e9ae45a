/*
 * The first stage of the bloodfiend chain. It uses the Bloodfiend config entry, evolves into Elder
 * Bloodfiend and has no previous races. Its no-argument constructor uses INTERMEDIATE difficulty,
 * and AbstractBloodfiendRace supplies the rest.
 */
package com.github.prinevo.moreskills.race.bloodfiend;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;

import io.github.manasmods.manascore.race.api.ManasRace;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BloodfiendRace extends AbstractBloodfiendRace {
    public BloodfiendRace(Difficulty difficulty) {
        super(difficulty);
    }

    public BloodfiendRace() {
        this(Difficulty.INTERMEDIATE);
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats stats() {
        return config().Bloodfiend;
    }

    @Nullable
    @Override
    protected ManasRace nextRace() {
        return MoreskillsRaces.ELDER_BLOODFIEND.get();
    }

    @Override
    protected List<ManasRace> previousRaces() {
        return List.of();
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats nextStats() {
        return config().ElderBloodfiend;
    }
}
