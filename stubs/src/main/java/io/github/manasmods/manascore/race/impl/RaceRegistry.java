// Stand-in for ManasCore's RaceRegistry (io.github.manasmods.manascore.race.impl): RACES.register(id, supplier) puts the
// race in the race registry at once.
package io.github.manasmods.manascore.race.impl;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

public final class RaceRegistry {
    public static final Registrar<ManasRace> RACES = RaceAPI.getRaceRegistry();

    private RaceRegistry() {}
}
