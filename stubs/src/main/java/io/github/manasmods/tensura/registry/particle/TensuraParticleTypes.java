// Stand-in for Tensura's TensuraParticleTypes (io.github.manasmods.tensura.registry.particle): the particle types the mod spawns, registered under tensura:.
package io.github.manasmods.tensura.registry.particle;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.particle.TensuraParticleType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;

/**
 * All fifteen particle types are built with the same false argument and queued on one deferred
 * register. The static block at the end submits that register, and it sees every field because
 * Java runs static initializers in source order.
 */
public class TensuraParticleTypes {
    public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.PARTICLE_TYPE);

    public static final RegistrySupplier<TensuraParticleType> BLACK_FIRE = REGISTRY.register("black_fire", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> BLACK_LIGHTNING_EFFECT = REGISTRY.register("black_lightning_effect", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> BLACK_LIGHTNING_SPARK = REGISTRY.register("black_lightning_spark", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> BLOSSOM = REGISTRY.register("blossom", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> DARK_PURPLE_LIGHTNING_SPARK = REGISTRY.register("dark_purple_lightning_spark", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> DARK_RED_LIGHTNING_SPARK = REGISTRY.register("dark_red_lightning_spark", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> FALLING_ACID = REGISTRY.register("falling_acid", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> LIGHTNING_EFFECT = REGISTRY.register("lightning_effect", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> PURPLE_LIGHTNING_SPARK = REGISTRY.register("purple_lightning_spark", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> SNOWFLAKE = REGISTRY.register("snowflake", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> SNOWFLAKE_EFFECT = REGISTRY.register("snowflake_effect", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> SOLAR_FLASH = REGISTRY.register("solar_flash", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> SOUL = REGISTRY.register("soul", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> WEATHER_MANIPULATION = REGISTRY.register("weather_manipulation", () -> new TensuraParticleType(false));
    public static final RegistrySupplier<TensuraParticleType> YELLOW_LIGHTNING_SPARK = REGISTRY.register("yellow_lightning_spark", () -> new TensuraParticleType(false));


    static { REGISTRY.register(); }
}
