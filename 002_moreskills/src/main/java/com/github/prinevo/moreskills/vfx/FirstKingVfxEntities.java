package com.github.prinevo.moreskills.vfx;

import com.github.prinevo.moreskills.vfx.entity.EnumaMagicCircleEntity;
import com.github.prinevo.moreskills.vfx.entity.GobMagicCircleEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the visual-only magic circle entities. Both use MISC so no mob spawning rules apply to
 * them.
 */
public final class FirstKingVfxEntities {
    private FirstKingVfxEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "tensuramoreskills");

    /**
     * The hitbox is 0.1 by 0.1, so the circle is effectively not collidable or targetable. Its
     * tracking range is 128, and it updates every tick so the spin stays smooth for clients.
     */
    public static final RegistryObject<EntityType<GobMagicCircleEntity>> GOB_MAGIC_CIRCLE =
            ENTITIES.register("gob_magic_circle", () -> EntityType.Builder.<GobMagicCircleEntity>m_20704_(
                                    GobMagicCircleEntity::new, MobCategory.MISC)
                            .m_20699_(0.1f, 0.1f)
                            .m_20702_(128)
                            .m_20717_(1)
                            .m_20712_(new ResourceLocation("tensuramoreskills", "gob_magic_circle")
                                    .toString()));

    /**
     * This one keeps twice the tracking range of the gob circle, at 256, so it stays visible from
     * farther away.
     */
    public static final RegistryObject<EntityType<EnumaMagicCircleEntity>> ENUMA_MAGIC_CIRCLE =
            ENTITIES.register("enuma_magic_circle", () -> EntityType.Builder.<EnumaMagicCircleEntity>m_20704_(
                            EnumaMagicCircleEntity::new, MobCategory.MISC)
                    .m_20699_(0.1f, 0.1f)
                    .m_20702_(256)
                    .m_20717_(1)
                    .m_20712_("enuma_magic_circle"));

    public static void register(IEventBus bus) { ENTITIES.register(bus); }
}
