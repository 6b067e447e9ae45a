// Stand-in for Tensura's MonsterEntityTypes (io.github.manasmods.tensura.registry.entity): the monster types the mod
// spawns; only the metal slime has a stand-in entity class, the others create nothing.
package io.github.manasmods.tensura.registry.entity;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.entity.monster.MetalSlimeEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;

public class MonsterEntityTypes {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.ENTITY_TYPE);

    public static final RegistrySupplier<EntityType<MetalSlimeEntity>> METAL_SLIME = REGISTRY.register("metal_slime",
            () -> EntityType.Builder.<MetalSlimeEntity>of(MetalSlimeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F).build("tensura:metal_slime"));
    /**
     * Through createNothing, EntityType.create gives null for these six types, where the mod
     * spawns a real entity of each.
     */
    public static final RegistrySupplier<EntityType<Mob>> DIREWOLF = monster("direwolf", 1.2F, 1.4F);
    public static final RegistrySupplier<EntityType<Mob>> BARGHEST = monster("barghest", 1.2F, 1.4F);
    public static final RegistrySupplier<EntityType<Mob>> BLADE_TIGER = monster("blade_tiger", 1.4F, 1.5F);
    public static final RegistrySupplier<EntityType<Mob>> PEGASUS = monster("pegasus", 1.4F, 1.8F);
    public static final RegistrySupplier<EntityType<Mob>> GIANT_BEAR = monster("giant_bear", 1.8F, 2.0F);
    public static final RegistrySupplier<EntityType<Mob>> FEATHERED_SERPENT = monster("feathered_serpent", 1.5F, 1.0F);

    private static RegistrySupplier<EntityType<Mob>> monster(String name, float w, float h) {
        return REGISTRY.register(name, () -> EntityType.Builder.<Mob>createNothing(MobCategory.MONSTER).sized(w, h).build("tensura:" + name));
    }

    static { REGISTRY.register(); }
}
