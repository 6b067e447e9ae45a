// Stand-in for Tensura's TensuraStats (io.github.manasmods.tensura.registry): Tensura's statistic types, registered in the
// stat type registry under tensura:. BOSS_KILLED counts boss kills per entity type.
package io.github.manasmods.tensura.registry;

import dev.architectury.registry.registries.Registrar;
import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.StatType;
import net.minecraft.world.entity.EntityType;

public class TensuraStats {
    private static final Registrar<StatType<?>> STAT_TYPES = new Registrar<>(BuiltInRegistries.STAT_TYPE);

    public static final RegistrySupplier<StatType<EntityType<?>>> BOSS_KILLED = STAT_TYPES.register(
            ResourceLocation.fromNamespaceAndPath("tensura", "boss_killed"), () -> new StatType<>(BuiltInRegistries.ENTITY_TYPE));
}
