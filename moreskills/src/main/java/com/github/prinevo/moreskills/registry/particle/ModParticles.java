/*
 * Registers six particle types under the tensuramoreskills namespace through one NeoForge deferred
 * register, exposing each as a static holder. Loading the class creates the register and queues
 * every entry. register(eventBus) must then be called during mod construction so that the register
 * hooks the registry event and the holders get bound.
 */
package com.github.prinevo.moreskills.registry.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "tensuramoreskills");

    /**
     * The false argument is the override-limiter flag, so these particles stay subject to the
     * client's normal particle limits. Each id becomes tensuramoreskills:<name>.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DEATHSHINE =
            PARTICLES.register("deathshine", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DEATH_ENERGY_LIGHTNING =
            PARTICLES.register("death_energy_lightning", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JUDGEMENT_SMOKE =
            PARTICLES.register("judgement_smoke", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HOLY_SMOKE_BEAM =
            PARTICLES.register("holy_smoke_beam", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SUN =
            PARTICLES.register("sun", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CLEAVE =
            PARTICLES.register("cleave", () -> new SimpleParticleType(false));
    private ModParticles() {}

    /**
     * Call once, with the mod's own event bus, before registration runs.
     */
    public static void register(IEventBus eventBus) {
        PARTICLES.register(eventBus);
    }
}
