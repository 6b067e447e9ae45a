// Stand-in for Tensura's MiscEntityTypes (io.github.manasmods.tensura.registry.entity): the misc (magic) entity types the mod spawns.
package io.github.manasmods.tensura.registry.entity;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.entity.magic.beam.SolarBeamProjectile;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * One projectile type with a 0.5 by 0.5 box, built from the projectile's constructor and submitted
 * by the closing static block.
 */
public class MiscEntityTypes {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.ENTITY_TYPE);

    public static final RegistrySupplier<EntityType<SolarBeamProjectile>> SOLAR_BEAM = REGISTRY.register("solar_beam",
            () -> EntityType.Builder.<SolarBeamProjectile>of(SolarBeamProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("tensura:solar_beam"));

    static { REGISTRY.register(); }
}
