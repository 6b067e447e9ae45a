// Stand-in for Tensura's TensuraMobEffects (io.github.manasmods.tensura.registry.effect): Tensura's mob effects (plain TensuraMobEffects that can be applied), registered under tensura:.
package io.github.manasmods.tensura.registry.effect;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Every effect is queued on one deferred register. The static block that submits it sits last, so
 * Java's source-order static initialization has already created every field above before
 * submission.
 */
public class TensuraMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create("tensura", Registries.MOB_EFFECT);

    public static final RegistrySupplier<MobEffect> ANTI_SKILL = REGISTRY.register("anti_skill", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xCE7A29));
    public static final RegistrySupplier<MobEffect> AURA_SWORD = REGISTRY.register("aura_sword", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x03C230));
    public static final RegistrySupplier<MobEffect> BLACK_BURN = REGISTRY.register("black_burn", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE86FC2));
    public static final RegistrySupplier<MobEffect> BURDEN = REGISTRY.register("burden", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x5C7FA6));
    public static final RegistrySupplier<MobEffect> CHILL = REGISTRY.register("chill", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x3C1F86));
    public static final RegistrySupplier<MobEffect> CONFUSION = REGISTRY.register("confusion", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x1B7629));
    public static final RegistrySupplier<MobEffect> CORROSION = REGISTRY.register("corrosion", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x724D27));
    public static final RegistrySupplier<MobEffect> CURSE = REGISTRY.register("curse", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xBA6C1F));
    public static final RegistrySupplier<MobEffect> DISINTEGRATING = REGISTRY.register("disintegrating", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xF9D66B));
    public static final RegistrySupplier<MobEffect> DROWSINESS = REGISTRY.register("drowsiness", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x279048));
    public static final RegistrySupplier<MobEffect> ENERGY_BLOCKADE = REGISTRY.register("energy_blockade", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x56EACF));
    public static final RegistrySupplier<MobEffect> FATAL_POISON = REGISTRY.register("fatal_poison", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xBA138F));
    public static final RegistrySupplier<MobEffect> FEAR = REGISTRY.register("fear", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x6DD9CF));
    public static final RegistrySupplier<MobEffect> FLASHED_BLINDNESS = REGISTRY.register("flashed_blindness", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE14B28));
    public static final RegistrySupplier<MobEffect> FRAGILITY = REGISTRY.register("fragility", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xA9C50E));
    public static final RegistrySupplier<MobEffect> FROST = REGISTRY.register("frost", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xC3CD50));
    public static final RegistrySupplier<MobEffect> FUTURE_VISION = REGISTRY.register("future_vision", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x9802EF));
    public static final RegistrySupplier<MobEffect> GUARDED = REGISTRY.register("guarded", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x38A197));
    public static final RegistrySupplier<MobEffect> HAKI_COAT = REGISTRY.register("haki_coat", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x6F843D));
    public static final RegistrySupplier<MobEffect> HEALTHCARE = REGISTRY.register("healthcare", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x2077A5));
    public static final RegistrySupplier<MobEffect> HOLY_DAMAGE = REGISTRY.register("holy_damage", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x1DA721));
    public static final RegistrySupplier<MobEffect> HYPNOSIS = REGISTRY.register("hypnosis", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x0E68C6));
    public static final RegistrySupplier<MobEffect> INFECTION = REGISTRY.register("infection", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x9399E1));
    public static final RegistrySupplier<MobEffect> INFINITE_IMPRISONMENT = REGISTRY.register("infinite_imprisonment", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xA2843F));
    public static final RegistrySupplier<MobEffect> INSANITY = REGISTRY.register("insanity", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xADEBCA));
    public static final RegistrySupplier<MobEffect> INSPIRATION = REGISTRY.register("inspiration", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xEFD718));
    public static final RegistrySupplier<MobEffect> INSTANT_REGENERATION = REGISTRY.register("instant_regeneration", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xFCCD07));
    public static final RegistrySupplier<MobEffect> LUST_EMBRACEMENT = REGISTRY.register("lust_embracement", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x034DE7));
    public static final RegistrySupplier<MobEffect> MAGICULE_POISON = REGISTRY.register("magicule_poison", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x3BEF3D));
    public static final RegistrySupplier<MobEffect> MAGICULE_REGENERATION = REGISTRY.register("magicule_regeneration", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x4D7934));
    public static final RegistrySupplier<MobEffect> MAGIC_AURA = REGISTRY.register("magic_aura", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xEAB5B7));
    public static final RegistrySupplier<MobEffect> MAGIC_BARRIER = REGISTRY.register("magic_barrier", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xB16A95));
    public static final RegistrySupplier<MobEffect> MAGIC_INTERFERENCE = REGISTRY.register("magic_interference", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x4D4283));
    public static final RegistrySupplier<MobEffect> MIND_CONTROL = REGISTRY.register("mind_control", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE5DEFE));
    public static final RegistrySupplier<MobEffect> MOVEMENT_INTERFERENCE = REGISTRY.register("movement_interference", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x04FED8));
    public static final RegistrySupplier<MobEffect> OPPRESSION = REGISTRY.register("oppression", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x557A6E));
    public static final RegistrySupplier<MobEffect> PARALYSIS = REGISTRY.register("paralysis", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x07280E));
    public static final RegistrySupplier<MobEffect> PETRIFICATION = REGISTRY.register("petrification", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x162026));
    public static final RegistrySupplier<MobEffect> PHYSICAL_BARRIER = REGISTRY.register("physical_barrier", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x520F85));
    public static final RegistrySupplier<MobEffect> PRESENCE_CONCEALMENT = REGISTRY.register("presence_concealment", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x6BBB1A));
    public static final RegistrySupplier<MobEffect> PRESENCE_SENSE = REGISTRY.register("presence_sense", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x9D7D3A));
    public static final RegistrySupplier<MobEffect> PROTECTION = REGISTRY.register("protection", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x7A3346));
    public static final RegistrySupplier<MobEffect> REINFORCEMENT = REGISTRY.register("reinforcement", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x67D133));
    public static final RegistrySupplier<MobEffect> REST = REGISTRY.register("rest", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x81CD2F));
    public static final RegistrySupplier<MobEffect> SELF_REGENERATION = REGISTRY.register("self_regeneration", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xA69A5A));
    public static final RegistrySupplier<MobEffect> SEVERANCE_BLADE = REGISTRY.register("severance_blade", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x8BFDBC));
    public static final RegistrySupplier<MobEffect> SHADOW_STEP = REGISTRY.register("shadow_step", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x6B3FCD));
    public static final RegistrySupplier<MobEffect> SILENCE = REGISTRY.register("silence", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x2963D5));
    public static final RegistrySupplier<MobEffect> SLEEP = REGISTRY.register("sleep", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x670114));
    public static final RegistrySupplier<MobEffect> SLEEP_MODE = REGISTRY.register("sleep_mode", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x670114));
    public static final RegistrySupplier<MobEffect> SOUL_DRAIN = REGISTRY.register("soul_drain", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xC788C8));
    public static final RegistrySupplier<MobEffect> SPATIAL_BLOCKADE = REGISTRY.register("spatial_blockade", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xF7FDE1));
    public static final RegistrySupplier<MobEffect> STRENGTHEN = REGISTRY.register("strengthen", () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0x2A97A3));
    public static final RegistrySupplier<MobEffect> TRUE_BLINDNESS = REGISTRY.register("true_blindness", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x98CE53));
    public static final RegistrySupplier<MobEffect> WEBBED = REGISTRY.register("webbed", () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xE6B992));

    /** The registered holder of an effect (what MobEffectInstance and hasEffect take). */
    public static Holder<MobEffect> getReference(RegistrySupplier<MobEffect> effect) {
        // Looks the effect up by its id in the built-in effect registry and returns that holder.
        // If the id is not there, it wraps the supplier's own value in a direct holder instead,
        // which calls the supplier's get().
        return BuiltInRegistries.MOB_EFFECT.getHolder(effect.getId()).map(h -> (Holder<MobEffect>) h).orElseGet(() -> Holder.direct(effect.get()));
    }

    static { REGISTRY.register(); }
}
