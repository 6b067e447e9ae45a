/*
 * The Elder Bloodfiend stage of the bloodfiend chain. It uses the ElderBloodfiend config entry,
 * evolves into Blood Noble and is reached from Bloodfiend. Its no-argument constructor uses
 * INTERMEDIATE difficulty. The config stats, requirements and skills are all handled by
 * AbstractBloodfiendRace.
 */
package com.github.prinevo.moreskills.race.bloodfiend;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;

import io.github.manasmods.manascore.race.api.ManasRace;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ElderBloodfiendRace extends AbstractBloodfiendRace {
    public ElderBloodfiendRace(Difficulty difficulty) {
        super(difficulty);
    }

    public ElderBloodfiendRace() {
        this(Difficulty.INTERMEDIATE);
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats stats() {
        return config().ElderBloodfiend;
    }

    @Nullable
    @Override
    protected ManasRace nextRace() {
        return MoreskillsRaces.BLOOD_NOBLE.get();
    }

    @Override
    protected List<ManasRace> previousRaces() {
        return List.of(MoreskillsRaces.BLOODFIEND.get());
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats nextStats() {
        return config().BloodNoble;
    }
}
