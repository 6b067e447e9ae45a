// Stand-in for ManasCore's RaceAPI (io.github.manasmods.manascore.race.api): the race registry (Minecraft stand-in registry
// "manascore:races" through a Registrar) and each living entity's race storage.
package io.github.manasmods.manascore.race.api;

import dev.architectury.registry.registries.Registrar;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class RaceAPI {
    private static final ResourceKey<Registry<ManasRace>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    private static final Registrar<ManasRace> REGISTRY = new Registrar<>(BuiltInRegistries.getOrCreate(KEY));
    private static final Map<LivingEntity, Races> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());

    private RaceAPI() {}

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() { return KEY; }
    public static Registrar<ManasRace> getRaceRegistry() { return REGISTRY; }
    /**
     * In this stub a race lives only in this in-memory map, keyed weakly by the entity. It is
     * never written to the entity's saved data and is lost once the entity object is collected.
     * ManasCore itself keeps the race in the entity's attached storage, which is saved with the
     * entity.
     */
    public static Races getRaceFrom(LivingEntity entity) { return STORAGES.computeIfAbsent(entity, Races::new); }
}
