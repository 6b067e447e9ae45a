/*
 * The final stage of the bloodfiend chain. It uses the CrimsonProgenitor config entry, is reached
 * from Blood Monarch and has no next race, so the evolution lookups return null or an empty list.
 * It defaults to HARD difficulty. On top of the inherited intrinsic skill it adds one more.
 */
package com.github.prinevo.moreskills.race.bloodfiend;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class CrimsonProgenitorRace extends AbstractBloodfiendRace {
    public CrimsonProgenitorRace(Difficulty difficulty) {
        super(difficulty);
    }

    public CrimsonProgenitorRace() {
        this(Difficulty.HARD);
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats stats() {
        return config().CrimsonProgenitor;
    }

    @Nullable
    @Override
    protected ManasRace nextRace() {
        // Returning null marks the end of the chain. The base class turns this into an empty
        // next-evolution list.
        return null;
    }

    @Override
    protected List<ManasRace> previousRaces() {
        return List.of(MoreskillsRaces.BLOOD_MONARCH.get());
    }

    @Override
    protected MoreskillsRaceConfig.BloodfiendStats nextStats() {
        return null;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // The inherited skill list is copied first, so this stage keeps BLOOD_ARTS and adds
        // BLACK_COMMUNION after it.
        List<ManasSkill> list = new ArrayList<>(super.getIntrinsicSkills(instance, entity));
        list.add(AllSkills.BLACK_COMMUNION.get());
        return list;
    }
}
