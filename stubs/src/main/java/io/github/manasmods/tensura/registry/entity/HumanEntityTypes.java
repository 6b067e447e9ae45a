// Stand-in for Tensura's HumanEntityTypes (io.github.manasmods.tensura.registry.entity): the human types the mod spawns
// (no stand-in entity class: create() gives null).
package io.github.manasmods.tensura.registry.entity;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;

public class HumanEntityTypes {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.ENTITY_TYPE);

    public static final RegistrySupplier<EntityType<Mob>> HINATA_SAKAGUCHI = REGISTRY.register("hinata_sakaguchi",
            () -> EntityType.Builder.<Mob>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).build("tensura:hinata_sakaguchi"));

    static { REGISTRY.register(); }
}
