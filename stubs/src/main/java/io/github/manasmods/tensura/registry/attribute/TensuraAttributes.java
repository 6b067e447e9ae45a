// Stand-in for Tensura's TensuraAttributes (io.github.manasmods.tensura.registry.attribute): Tensura's attributes,
// registered as holders in the attribute registry under tensura: (max magicule/aura, resistances, dodge, ...).
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public class TensuraAttributes {
    public static final Holder<Attribute> ABILITY_LEARNING_GAIN = register("ability_learning_gain", 1.0D);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0D);
    public static final Holder<Attribute> ANALYSIS_DISTANCE = register("analysis_distance", 0.0D);
    public static final Holder<Attribute> ANALYSIS_LEVEL = register("analysis_level", 0.0D);
    public static final Holder<Attribute> AURA_GAIN = register("aura_gain", 1.0D);
    public static final Holder<Attribute> AURA_REGENERATION_MULTIPLIER = register("aura_regeneration_multiplier", 1.0D);
    public static final Holder<Attribute> AUTO_MELEE_DODGE_CHANCE = register("auto_melee_dodge_chance", 0.0D);
    public static final Holder<Attribute> AUTO_PROJECTILE_DODGE_CHANCE = register("auto_projectile_dodge_chance", 0.0D);
    public static final Holder<Attribute> CHANT_SPEED = register("chant_speed", 1.0D);
    public static final Holder<Attribute> DARKNESS_BOOST = register("darkness_boost", 0.0D);
    public static final Holder<Attribute> DARKNESS_RESISTANCE = register("darkness_resistance", 0.0D);
    public static final Holder<Attribute> DODGE_INVULNERABILITY = register("dodge_invulnerability", 0.0D);
    public static final Holder<Attribute> DODGE_NEGATE_CHANCE = register("dodge_negate_chance", 0.0D);
    public static final Holder<Attribute> DODGE_STRENGTH = register("dodge_strength", 0.0D);
    public static final Holder<Attribute> EARTH_BOOST = register("earth_boost", 0.0D);
    public static final Holder<Attribute> EARTH_RESISTANCE = register("earth_resistance", 0.0D);
    public static final Holder<Attribute> GRAVITY_BOOST = register("gravity_boost", 0.0D);
    public static final Holder<Attribute> HEAT_SENSE_RADIUS = register("heat_sense_radius", 0.0D);
    public static final Holder<Attribute> LAW_DEGRADATION = register("law_degradation", 0.0D);
    public static final Holder<Attribute> LIGHTNING_RESIST_DEGRADATION = register("lightning_resist_degradation", 0.0D);
    public static final Holder<Attribute> LIGHT_BOOST = register("light_boost", 0.0D);
    public static final Holder<Attribute> LIGHT_RESISTANCE = register("light_resistance", 0.0D);
    public static final Holder<Attribute> LIGHT_RESIST_DEGRADATION = register("light_resist_degradation", 0.0D);
    public static final Holder<Attribute> LIMITED_SPIRITUAL_MAX_AURA = register("limited_spiritual_max_aura", 0.0D);
    public static final Holder<Attribute> LIMITED_SPIRITUAL_MAX_MAGICULE = register("limited_spiritual_max_magicule", 0.0D);
    public static final Holder<Attribute> MAGICULE_GAIN = register("magicule_gain", 1.0D);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1.0D);
    public static final Holder<Attribute> MAGIC_BARRIER = register("magic_barrier", 0.0D);
    public static final Holder<Attribute> MAGIC_COST_MULTIPLIER = register("magic_cost_multiplier", 1.0D);
    public static final Holder<Attribute> MAGIC_RESISTANCE = register("magic_resistance", 0.0D);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 0.0D);
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 0.0D);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0D);
    public static final Holder<Attribute> MULTILAYER_BARRIER = register("multilayer_barrier", 0.0D);
    public static final Holder<Attribute> PHYSICAL_BARRIER = register("physical_barrier", 0.0D);
    public static final Holder<Attribute> PHYSICAL_RESIST_DEGRADATION = register("physical_resist_degradation", 0.0D);
    public static final Holder<Attribute> PRESENCE_CONCEALMENT = register("presence_concealment", 0.0D);
    public static final Holder<Attribute> PRESENCE_SENSE = register("presence_sense", 0.0D);
    public static final Holder<Attribute> PRESENCE_SENSE_RADIUS = register("presence_sense_radius", 0.0D);
    public static final Holder<Attribute> RESISTANCE_DEGRADATION = register("resistance_degradation", 0.0D);
    public static final Holder<Attribute> SPACE_RESISTANCE = register("space_resistance", 0.0D);
    public static final Holder<Attribute> SPACE_RESIST_DEGRADATION = register("space_resist_degradation", 0.0D);
    public static final Holder<Attribute> SPIRITUAL_HEALTH_REGENERATION = register("spiritual_health_regeneration", 0.0D);

    private static Holder<Attribute> register(String name, double defaultValue) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                new RangedAttribute("tensura.attribute." + name, defaultValue, -1.0E9D, 1.0E12D).setSyncable(true));
    }
}
