// Stand-in for Tensura's TensuraRaces (io.github.manasmods.tensura.registry.race): the Tensura races the mod names,
// registered in ManasCore's race registry under tensura:.
package io.github.manasmods.tensura.registry.race;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.tensura.race.template.DefaultRace;
import net.minecraft.resources.ResourceLocation;

public class TensuraRaces {
    public static final RegistrySupplier<ManasRace> HUMAN = RaceRegistry.RACES.register(
            ResourceLocation.fromNamespaceAndPath("tensura", "human"), () -> new DefaultRace(ManasRace.Difficulty.EASY));
}
