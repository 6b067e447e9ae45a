package com.github.prinevo.moreskills.registry.effect;

import com.github.prinevo.moreskills.effect.BrainDamageEffect;
import com.github.prinevo.moreskills.effect.CloudFallEffect;
import com.github.prinevo.moreskills.effect.FrostShatterEffect;
import com.github.prinevo.moreskills.effect.MoriRecoilEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds all mob effects of the mod; call register once during mod construction.
 */
public class ModEffects {

    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "tensuramoreskills");

    /**
     * Each effect is built only inside the registry event, so calling get() earlier throws.
     */
    public static final RegistryObject<MobEffect> FROST_SHATTER =
            EFFECTS.register("frost_shatter", FrostShatterEffect::new);

    public static final RegistryObject<MobEffect> BRAIN_DAMAGE =
            EFFECTS.register("brain_damage", BrainDamageEffect::new);

    public static final RegistryObject<MobEffect> MORI_RECOIL =
            EFFECTS.register("mori_recoil", MoriRecoilEffect::new);

    public static final RegistryObject<MobEffect> CLOUD_FALL =
            EFFECTS.register("cloud_fall", CloudFallEffect::new);

    /**
     * Must be called with the mod event bus, not the Forge bus, or no effect gets registered.
     */
    public static void register(IEventBus modEventBus) {
        EFFECTS.register(modEventBus);
    }

    /**
     * Only static members, so instances are not allowed.
     */
    private ModEffects() {}
}
