/*
 * Registers four mob effects through an Architectury deferred register, each built from its effect
 * class's no-argument constructor when registration runs. The RegistrySupplier fields resolve to
 * the instances only after that.
 */
package com.github.prinevo.moreskills.registry.effect;

import com.github.prinevo.moreskills.effect.BrainDamageEffect;
import com.github.prinevo.moreskills.effect.CloudFallEffect;
import com.github.prinevo.moreskills.effect.FrostShatterEffect;
import com.github.prinevo.moreskills.effect.MoriRecoilEffect;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;

public class ModEffects {

    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create("tensuramoreskills", Registries.MOB_EFFECT);

    public static final RegistrySupplier<MobEffect> FROST_SHATTER =
            EFFECTS.register("frost_shatter", FrostShatterEffect::new);

    public static final RegistrySupplier<MobEffect> BRAIN_DAMAGE =
            EFFECTS.register("brain_damage", BrainDamageEffect::new);

    public static final RegistrySupplier<MobEffect> MORI_RECOIL =
            EFFECTS.register("mori_recoil", MoriRecoilEffect::new);

    public static final RegistrySupplier<MobEffect> CLOUD_FALL =
            EFFECTS.register("cloud_fall", CloudFallEffect::new);

    public static void register(IEventBus modEventBus) {
        // This no-argument call is what submits all four entries, so register(IEventBus) has to
        // run during mod setup, before the effect registry is frozen.
        EFFECTS.register();
    }

    private ModEffects() {}
}
