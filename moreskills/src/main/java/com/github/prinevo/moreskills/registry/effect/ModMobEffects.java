/*
 * Declares and registers the mod's status effects under the tensuramoreskills namespace through a
 * single Architectury deferred register. Six effects come from their own effect classes (the
 * Pendragon aura class twice, with a boolean that picks holy or light). The rest are plain
 * TensuraMobEffect instances whose whole behaviour is the attribute modifiers chained onto them.
 * Every entry is only a supplier until init() runs the register. getReference then turns a
 * supplier into the registry Holder once registration has happened.
 */
package com.github.prinevo.moreskills.registry.effect;

import com.github.prinevo.moreskills.effect.AlbisDiamondDustEffect;
import com.github.prinevo.moreskills.effect.LifeSeizureEffect;
import com.github.prinevo.moreskills.effect.NaberiusVisionEffect;
import com.github.prinevo.moreskills.effect.NaberiusWillEffect;
import com.github.prinevo.moreskills.effect.OrganDecayEffect;
import com.github.prinevo.moreskills.effect.PendragonAuraEffect;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Static-only holder class; its fields are read as RegistrySupplier handles by skill and effect
 * code elsewhere.
 */
public final class ModMobEffects {

    /**
     * The namespace here must match the one in id(), so that effect keys and modifier keys share
     * one namespace, e.g. tensuramoreskills:naberius_will.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create("tensuramoreskills", Registries.MOB_EFFECT);

    /**
     * Constructor references defer building each effect until the registry resolves the supplier,
     * rather than running when the class loads.
     */
    public static final RegistrySupplier<MobEffect> NABERIUS_WILL = MOB_EFFECTS.register("naberius_will", NaberiusWillEffect::new);
    public static final RegistrySupplier<MobEffect> NABERIUS_VISION = MOB_EFFECTS.register("naberius_vision", NaberiusVisionEffect::new);
    public static final RegistrySupplier<MobEffect> ALBIS_DIAMOND_DUST = MOB_EFFECTS.register("albis_diamond_dust", AlbisDiamondDustEffect::new);
    public static final RegistrySupplier<MobEffect> ORGAN_DECAY = MOB_EFFECTS.register("organ_decay", OrganDecayEffect::new);
    public static final RegistrySupplier<MobEffect> LIFE_SEIZURE = MOB_EFFECTS.register("life_seizure", LifeSeizureEffect::new);
    /**
     * The same class is registered under two keys; the false or true argument is the only thing
     * that tells the holy aura from the light aura.
     */
    public static final RegistrySupplier<MobEffect> PENDRAGON_HOLY_AURA = MOB_EFFECTS.register("pendragon_holy_aura", () -> new PendragonAuraEffect(false));
    public static final RegistrySupplier<MobEffect> PENDRAGON_LIGHT_AURA = MOB_EFFECTS.register("pendragon_light_aura", () -> new PendragonAuraEffect(true));
    /**
     * ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount), so -0.7 leaves 30% of movement
     * speed: 10 becomes 3. Each modifier id is distinct, so this effect and another slowing effect
     * on the same attribute stack instead of replacing one another.
     */
    public static final RegistrySupplier<MobEffect> TEMPORAL_STUTTER = MOB_EFFECTS.register(
        "temporal_stutter",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xBFC7D5)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("temporal_stutter_speed"), -0.7, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("temporal_stutter_attack"), -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.FLYING_SPEED, id("temporal_stutter_flight"), -0.7, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.CHANT_SPEED, id("temporal_stutter_chant"), -0.55, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * Regeneration is cut to 35% of its value for magicule, aura and spiritual health alike, while
     * movement and attack stay untouched.
     */
    public static final RegistrySupplier<MobEffect> BORROWED_SECONDS = MOB_EFFECTS.register(
        "borrowed_seconds",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x8E8E9C)
            .addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, id("borrowed_seconds_magicule"), -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, id("borrowed_seconds_aura"), -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, id("borrowed_seconds_spiritual"), -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * Speed and attack use multipliers, but chant speed uses ADD_VALUE, which adds a flat 0.25 to
     * the base before any multipliers apply rather than scaling it.
     */
    public static final RegistrySupplier<MobEffect> ETERNAL_MOMENT = MOB_EFFECTS.register(
        "eternal_moment",
        () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xEEE8C8)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("eternal_moment_speed"), 0.12, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("eternal_moment_attack"), 0.18, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.CHANT_SPEED, id("eternal_moment_chant"), 0.25, AttributeModifier.Operation.ADD_VALUE)
    );
    /**
     * Flat additions of 1.0 knockback resistance and 40 armor. The -1.0 total multiplier makes the
     * factor (1 - 1) = 0, which zeroes spiritual health regeneration while the effect lasts.
     */
    public static final RegistrySupplier<MobEffect> STILLNESS_OF_THE_KING = MOB_EFFECTS.register(
        "stillness_of_the_king",
        () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xDCDCE6)
            .addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, id("stillness_knockback"), 1.0, AttributeModifier.Operation.ADD_VALUE)
            .addAttributeModifier(Attributes.ARMOR, id("stillness_armor"), 40.0, AttributeModifier.Operation.ADD_VALUE)
            .addAttributeModifier(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, id("stillness_no_regen"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * Each -1.0 multiplier drives its attribute to exactly zero, whatever its base or other
     * modifiers. Movement, flight and attack are frozen, spiritual regeneration stops, and
     * knockback resistance is raised by 1.0.
     */
    public static final RegistrySupplier<MobEffect> OBJECT_PERMANENCE = MOB_EFFECTS.register(
        "object_permanence",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xEDEDED)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("object_permanence_speed"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.FLYING_SPEED, id("object_permanence_fly"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("object_permanence_attack"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, id("object_permanence_knockback"), 1.0, AttributeModifier.Operation.ADD_VALUE)
            .addAttributeModifier(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, id("object_permanence_regen"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * A milder drain than BORROWED_SECONDS: magicule and aura regeneration keep 65% of their
     * value, and spiritual health regeneration is left alone.
     */
    public static final RegistrySupplier<MobEffect> DELAYED_VERDICT = MOB_EFFECTS.register(
        "delayed_verdict",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xD7C88B)
            .addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, id("delayed_verdict_magicule"), -0.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, id("delayed_verdict_aura"), -0.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * Travel keeps 5% of its value and attack keeps 25%. Stacked with TEMPORAL_STUTTER, the
     * movement factors multiply: 0.05 × 0.3 = 0.015.
     */
    public static final RegistrySupplier<MobEffect> CAUSALITY_LOOP = MOB_EFFECTS.register(
        "causality_loop",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xAAAABD)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("causality_loop_speed"), -0.95, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.FLYING_SPEED, id("causality_loop_fly"), -0.95, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("causality_loop_attack"), -0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * Only movement and flight are slowed, each to 35%. Attack and chant speed stay as they are.
     */
    public static final RegistrySupplier<MobEffect> CONDEMNED_REPEAT = MOB_EFFECTS.register(
        "condemned_repeat",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xB8B8C8)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("condemned_repeat_speed"), -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.FLYING_SPEED, id("condemned_repeat_fly"), -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * No attribute modifiers are attached, so this effect changes no stats by itself. Anything it
     * does must come from code that checks whether an entity has it.
     */
    public static final RegistrySupplier<MobEffect> TEMPORAL_SCREEN = MOB_EFFECTS.register(
        "temporal_screen",
        () -> new TensuraMobEffect(MobEffectCategory.BENEFICIAL, 0xBFC7D5)
    );
    /**
     * Same zeroing pattern as OBJECT_PERMANENCE for movement, flight and attack, but without the
     * knockback or regeneration changes.
     */
    public static final RegistrySupplier<MobEffect> FUTURE_EXILE = MOB_EFFECTS.register(
        "future_exile",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x656575)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("future_exile_speed"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.FLYING_SPEED, id("future_exile_fly"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("future_exile_attack"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * Leaves movement alone while attack keeps 15% and chant speed keeps 25%.
     */
    public static final RegistrySupplier<MobEffect> PAST_BURIAL = MOB_EFFECTS.register(
        "past_burial",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x777777)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("past_burial_attack"), -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.CHANT_SPEED, id("past_burial_chant"), -0.75, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * Near-total freeze: movement, flight and attack keep 2% of their value (0.98 off), and chant
     * speed keeps 10%.
     */
    public static final RegistrySupplier<MobEffect> WORLD_OF_STILL_SECONDS = MOB_EFFECTS.register(
        "world_of_still_seconds",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xD5D5D5)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("world_still_speed"), -0.98, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.FLYING_SPEED, id("world_still_fly"), -0.98, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("world_still_attack"), -0.98, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.CHANT_SPEED, id("world_still_chant"), -0.90, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * Mixed slowdown: movement keeps 45%, attack and chant speed keep 5%, and magicule and aura
     * regeneration keep 35%.
     */
    public static final RegistrySupplier<MobEffect> EVENT_SILENCE = MOB_EFFECTS.register(
        "event_silence",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xCCCCCC)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("event_silence_speed"), -0.55, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("event_silence_attack"), -0.95, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.CHANT_SPEED, id("event_silence_chant"), -0.95, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, id("event_silence_magicule"), -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, id("event_silence_aura"), -0.65, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );
    /**
     * ADD_VALUE subtracts a flat 80 from each auto-dodge chance and 0.55 from dodge
     * invulnerability. The resulting floor depends on whatever range those attributes enforce, so
     * a base chance of 30 would otherwise come out at -50.
     */
    public static final RegistrySupplier<MobEffect> FUTURE_REJECTION = MOB_EFFECTS.register(
        "future_rejection",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0xEEEED6)
            .addAttributeModifier(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, id("future_rejection_melee_dodge"), -80.0, AttributeModifier.Operation.ADD_VALUE)
            .addAttributeModifier(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, id("future_rejection_projectile_dodge"), -80.0, AttributeModifier.Operation.ADD_VALUE)
            .addAttributeModifier(TensuraAttributes.DODGE_INVULNERABILITY, id("future_rejection_dodge_invuln"), -0.55, AttributeModifier.Operation.ADD_VALUE)
    );
    /**
     * Uniform 0.85 reduction across seven attributes, leaving 15% of each. It is the only effect
     * here that touches travel, combat, chanting and all three regeneration stats at once.
     */
    public static final RegistrySupplier<MobEffect> TIMELINE_VERDICT = MOB_EFFECTS.register(
        "timeline_verdict",
        () -> new TensuraMobEffect(MobEffectCategory.HARMFUL, 0x2F2F35)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("timeline_verdict_speed"), -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.FLYING_SPEED, id("timeline_verdict_fly"), -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("timeline_verdict_attack"), -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.CHANT_SPEED, id("timeline_verdict_chant"), -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, id("timeline_verdict_magicule"), -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, id("timeline_verdict_aura"), -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, id("timeline_verdict_spiritual"), -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
    );

    /**
     * Private constructor prevents instances; all access goes through the static fields and
     * methods.
     */
    private ModMobEffects() {
    }

    /**
     * Must be called during mod initialisation, before any field above is resolved. Until then
     * each RegistrySupplier holds only its id, with no registered effect behind it.
     */
    public static void init() {
        // Hands every supplier queued by the field initialisers to the registry; those
        // initialisers have already run because this static method triggers class loading.
        MOB_EFFECTS.register();
    }

    /**
     * Converts a supplier to the Holder form that APIs such as MobEffectInstance take, looking it
     * up by the supplier's registry id.
     */
    public static Holder<MobEffect> getReference(RegistrySupplier<MobEffect> effect) {
        // The lookup goes through the registrar by id, so it only finds a holder after init() has
        // registered the effects.
        return MOB_EFFECTS.getRegistrar().getHolder(effect.getId());
    }

    /**
     * Builds the namespaced key for attribute modifiers. Keys must stay unique per attribute,
     * because a modifier with the same key on the same attribute would overwrite the other instead
     * of stacking.
     */
    private static ResourceLocation id(String name) {
        // Uses the same namespace literal as MOB_EFFECTS; changing one without the other would
        // split the mod's keys across two namespaces.
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", name);
    }
}
