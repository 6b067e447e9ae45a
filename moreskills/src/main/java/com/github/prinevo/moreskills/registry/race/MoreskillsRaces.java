/*
 * Registers six races in ManasCore's shared race registry, each keyed as tensuramoreskills:<name>
 * and built by its race class's no-argument constructor. The static fields run the registrations
 * when the class is initialized, and calling the empty init() from startup code triggers that. The
 * returned suppliers are the handles other code uses to reach each race.
 */
package com.github.prinevo.moreskills.registry.race;

import com.github.prinevo.moreskills.race.bloodfiend.BloodMonarchRace;
import com.github.prinevo.moreskills.race.bloodfiend.BloodNobleRace;
import com.github.prinevo.moreskills.race.bloodfiend.BloodfiendRace;
import com.github.prinevo.moreskills.race.bloodfiend.CrimsonProgenitorRace;
import com.github.prinevo.moreskills.race.bloodfiend.ElderBloodfiendRace;
import com.github.prinevo.moreskills.race.parasite.ParasiteRace;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.impl.RaceRegistry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class MoreskillsRaces {
    public static final RegistrySupplier<ManasRace> BLOODFIEND = register("bloodfiend", BloodfiendRace::new);
    public static final RegistrySupplier<ManasRace> ELDER_BLOODFIEND = register("elder_bloodfiend", ElderBloodfiendRace::new);
    public static final RegistrySupplier<ManasRace> BLOOD_NOBLE = register("blood_noble", BloodNobleRace::new);
    public static final RegistrySupplier<ManasRace> BLOOD_MONARCH = register("blood_monarch", BloodMonarchRace::new);
    public static final RegistrySupplier<ManasRace> CRIMSON_PROGENITOR = register("crimson_progenitor", CrimsonProgenitorRace::new);
    public static final RegistrySupplier<ManasRace> PARASITE = register("parasite", ParasiteRace::new);

    private MoreskillsRaces() {}

    /**
     * Generic over T so the supplier's type is checked, but every field here stores the result as
     * RegistrySupplier<ManasRace>, so T is inferred as ManasRace from that declared type.
     */
    private static <T extends ManasRace> RegistrySupplier<T> register(String name, Supplier<T> supplier) {
        return RaceRegistry.RACES.register(
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", name),
                supplier
        );
    }

    public static void init() {}
}
