/*
 * Defines four entity types in a Forge deferred register, each built by an EntityType.Builder
 * chain inside a supplier that runs at registration time. Every chain makes the same builder calls
 * with different values. The coordinate entity is in MobCategory.MISC with 2.0/6.0, 4096 and 20,
 * while the other three are MONSTER with their own two floats, 96 and 2. ModEntityAttributes reads
 * these handles when attribute creation fires.
 */
package com.github.prinevo.moreskills.registry.entity;

import com.github.prinevo.moreskills.world.entity.FeldwayAngelEntity;
import com.github.prinevo.moreskills.world.entity.FeldwayEntity;
import com.github.prinevo.moreskills.world.entity.MichaelManasEntity;
import com.github.prinevo.moreskills.world.entity.TheCoordinateEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntityTypes {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "tensuramoreskills");

    public static final RegistryObject<EntityType<TheCoordinateEntity>> THE_COORDINATE =
            ENTITIES.register("the_coordinate", () -> EntityType.Builder
                    .<TheCoordinateEntity>m_20704_(TheCoordinateEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 6.0F)
                    .m_20702_(4096)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20712_(new ResourceLocation("tensuramoreskills", "the_coordinate").toString()));

    public static final RegistryObject<EntityType<FeldwayEntity>> FELDWAY =
            ENTITIES.register("feldway", () -> EntityType.Builder
                    .<FeldwayEntity>m_20704_(FeldwayEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.9F)
                    .m_20702_(96)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_(new ResourceLocation("tensuramoreskills", "feldway").toString()));

    public static final RegistryObject<EntityType<FeldwayAngelEntity>> FELDWAY_ANGEL =
            ENTITIES.register("feldway_angel", () -> EntityType.Builder
                    .<FeldwayAngelEntity>m_20704_(FeldwayAngelEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.1F)
                    .m_20702_(96)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_(new ResourceLocation("tensuramoreskills", "feldway_angel").toString()));

    public static final RegistryObject<EntityType<MichaelManasEntity>> MICHAEL_MANAS =
            ENTITIES.register("michael_manas", () -> EntityType.Builder
                    .<MichaelManasEntity>m_20704_(MichaelManasEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.4F)
                    .m_20702_(96)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_(new ResourceLocation("tensuramoreskills", "michael_manas").toString()));
}
