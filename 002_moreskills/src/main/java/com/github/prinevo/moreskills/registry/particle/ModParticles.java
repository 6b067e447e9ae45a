/*
 * Registers one simple particle type under the mod's namespace; register must be called with the
 * mod event bus so the deferred entry is created during registration.
 */
package com.github.prinevo.moreskills.registry.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "tensuramoreskills");

    /**
     * Passing false keeps the normal spawn distance limit for this particle.
     */
    public static final RegistryObject<SimpleParticleType> CLEAVE =
            PARTICLES.register("cleave", () -> new SimpleParticleType(false));

    public static void register(IEventBus bus) {
        PARTICLES.register(bus);
    }
}
