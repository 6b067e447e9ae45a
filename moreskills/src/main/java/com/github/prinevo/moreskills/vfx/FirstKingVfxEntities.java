/*
 * Registers two entity types on the NeoForge entity registry under the mod's namespace. Both use
 * the MISC category and a 0.1 by 0.1 hitbox, so they take up almost no space in the world. Both
 * send updates to tracking clients every tick, which keeps their synced circle data current.
 * register must be given the mod event bus before either holder can resolve.
 */
package com.github.prinevo.moreskills.vfx;

import com.github.prinevo.moreskills.vfx.entity.EnumaMagicCircleEntity;
import com.github.prinevo.moreskills.vfx.entity.GobMagicCircleEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FirstKingVfxEntities {
    private FirstKingVfxEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "tensuramoreskills");

    /**
     * The entity is tracked by clients out to range 128, half the range used for the Enuma circle
     * below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GobMagicCircleEntity>> GOB_MAGIC_CIRCLE =
            ENTITIES.register("gob_magic_circle", () -> EntityType.Builder.<GobMagicCircleEntity>of(
                                    GobMagicCircleEntity::new, MobCategory.MISC)
                            .sized(0.1f, 0.1f)
                            .clientTrackingRange(128)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gob_magic_circle")
                                    .toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<EnumaMagicCircleEntity>> ENUMA_MAGIC_CIRCLE =
            ENTITIES.register("enuma_magic_circle", () -> EntityType.Builder.<EnumaMagicCircleEntity>of(
                            EnumaMagicCircleEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build("enuma_magic_circle"));

    public static void register(IEventBus bus) { ENTITIES.register(bus); }
}
