/*
 * Registers one entity type, meteor impacts, through a deferred register; register must be given
 * the mod event bus during setup so that METEOR_IMPACT resolves before the entity is spawned.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AinzEntities {
    private AinzEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "tensuramoreskills");

    /**
     * Registered under the id meteor_impact in the MISC category and built with
     * MeteorImpactEntity's constructor; the same id string is passed to the builder's final call.
     */
    public static final RegistryObject<EntityType<MeteorImpactEntity>> METEOR_IMPACT = ENTITIES.register("meteor_impact",
            () -> EntityType.Builder.<MeteorImpactEntity>m_20704_(MeteorImpactEntity::new, MobCategory.MISC)
                    .m_20699_(3.5f, 3.5f)
                    .m_20702_(128)
                    .m_20717_(1)
                    .m_20712_(new ResourceLocation("tensuramoreskills", "meteor_impact").toString()));

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
    }
}
