/*
 * The Blood Noble stage of the bloodfiend chain. It takes its stats from the BloodNoble config
 * entry, evolves into Blood Monarch and is reached from Elder Bloodfiend. Its no-argument
 * constructor uses HARD difficulty, and all race behaviour comes from AbstractBloodfiendRace.
 */
package com.github.prinevo.moreskills.race.bloodfiend;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;

import io.github.manasmods.manascore.race.api.ManasRace;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BloodNobleRace extends AbstractBloodfiendRace {
    public BloodNobleRace(Difficulty difficulty) {
        super(difficulty);
    }

    public BloodNobleRace() {
        this(Difficulty.HARD);
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats stats() {
        return config().BloodNoble;
    }

    @Nullable
    @Override
    protected ManasRace nextRace() {
        return MoreskillsRaces.BLOOD_MONARCH.get();
    }

    @Override
    protected List<ManasRace> previousRaces() {
        return List.of(MoreskillsRaces.ELDER_BLOODFIEND.get());
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats nextStats() {
        return config().BloodMonarch;
    }
}
