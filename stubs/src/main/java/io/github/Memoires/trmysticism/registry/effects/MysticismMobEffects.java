// Stand-in for the TR Mysticism add-on's MysticismMobEffects (io.github.Memoires.trmysticism.registry.effects): the add-on's
// effects that compatibility code names, registered under trmysticism: as plain harmful effects.
package io.github.Memoires.trmysticism.registry.effects;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class MysticismMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create("trmysticism", Registries.MOB_EFFECT);

    public static final RegistrySupplier<MobEffect> DAZZLED = register("dazzled");
    public static final RegistrySupplier<MobEffect> FALLEN_DEPRIVE = register("fallen_deprive");
    public static final RegistrySupplier<MobEffect> INACTION = register("inaction");
    public static final RegistrySupplier<MobEffect> INSULATED_IMPRISONMENT = register("insulated_imprisonment");
    public static final RegistrySupplier<MobEffect> MESMERIZED = register("mesmerized");
    public static final RegistrySupplier<MobEffect> SPOTLIGHT = register("spotlight");
    public static final RegistrySupplier<MobEffect> STAGNATE = register("stagnate");
    public static final RegistrySupplier<MobEffect> TIMESTOP = register("timestop");
    public static final RegistrySupplier<MobEffect> TIMESTOP_CORE = register("timestop_core");

    private static RegistrySupplier<MobEffect> register(String name) {
        return REGISTRY.register(name, () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0));
    }

    static { REGISTRY.register(); }
}
