/*
 * The Blood Monarch stage of the bloodfiend chain. It reads its stats from the BloodMonarch config
 * entry, evolves into Crimson Progenitor and comes from Blood Noble. It defaults to HARD
 * difficulty when built with no arguments, and everything else is inherited from
 * AbstractBloodfiendRace.
 */
package com.github.prinevo.moreskills.race.bloodfiend;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;

import io.github.manasmods.manascore.race.api.ManasRace;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BloodMonarchRace extends AbstractBloodfiendRace {
    public BloodMonarchRace(Difficulty difficulty) {
        super(difficulty);
    }

    public BloodMonarchRace() {
        this(Difficulty.HARD);
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats stats() {
        return config().BloodMonarch;
    }

    @Nullable
    @Override
    protected ManasRace nextRace() {
        return MoreskillsRaces.CRIMSON_PROGENITOR.get();
    }

    @Override
    protected List<ManasRace> previousRaces() {
        return List.of(MoreskillsRaces.BLOOD_NOBLE.get());
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats nextStats() {
        return config().CrimsonProgenitor;
    }
}
