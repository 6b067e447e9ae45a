// Stand-in for Tensura's ResistanceSkills (io.github.manasmods.tensura.registry.skill): the resistance/nullification skills, registered under tensura:.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class ResistanceSkills {
    public static final RegistrySupplier<AbnormalConditionNullification> ABNORMAL_CONDITION_NULLIFICATION = register("abnormal_condition_nullification", AbnormalConditionNullification::new);
    public static final RegistrySupplier<ResistSkill> ABNORMAL_CONDITION_RESISTANCE = register("abnormal_condition_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> COLD_NULLIFICATION = register("cold_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> COLD_RESISTANCE = register("cold_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> CORROSION_NULLIFICATION = register("corrosion_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> CORROSION_RESISTANCE = register("corrosion_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> DARKNESS_ATTACK_NULLIFICATION = register("darkness_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> DARKNESS_ATTACK_RESISTANCE = register("darkness_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> EARTH_ATTACK_NULLIFICATION = register("earth_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> EARTH_ATTACK_RESISTANCE = register("earth_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> ELECTRICITY_NULLIFICATION = register("electricity_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> ELECTRICITY_RESISTANCE = register("electricity_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> FLAME_ATTACK_NULLIFICATION = register("flame_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> FLAME_ATTACK_RESISTANCE = register("flame_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> GRAVITY_ATTACK_NULLIFICATION = register("gravity_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> GRAVITY_ATTACK_RESISTANCE = register("gravity_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> HEAT_NULLIFICATION = register("heat_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> HEAT_RESISTANCE = register("heat_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> HOLY_ATTACK_NULLIFICATION = register("holy_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> HOLY_ATTACK_RESISTANCE = register("holy_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> LIGHT_ATTACK_NULLIFICATION = register("light_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> LIGHT_ATTACK_RESISTANCE = register("light_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> MAGIC_NULLIFICATION = register("magic_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> MAGIC_RESISTANCE = register("magic_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> PAIN_NULLIFICATION = register("pain_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> PAIN_RESISTANCE = register("pain_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> PARALYSIS_NULLIFICATION = register("paralysis_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> PARALYSIS_RESISTANCE = register("paralysis_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> PHYSICAL_ATTACK_NULLIFICATION = register("physical_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> PHYSICAL_ATTACK_RESISTANCE = register("physical_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> PIERCE_NULLIFICATION = register("pierce_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> PIERCE_RESISTANCE = register("pierce_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> POISON_NULLIFICATION = register("poison_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> POISON_RESISTANCE = register("poison_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> SPATIAL_ATTACK_NULLIFICATION = register("spatial_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> SPATIAL_ATTACK_RESISTANCE = register("spatial_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> SPIRITUAL_ATTACK_NULLIFICATION = register("spiritual_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> SPIRITUAL_ATTACK_RESISTANCE = register("spiritual_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> THERMAL_FLUCTUATION_NULLIFICATION = register("thermal_fluctuation_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> THERMAL_FLUCTUATION_RESISTANCE = register("thermal_fluctuation_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> WATER_ATTACK_NULLIFICATION = register("water_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> WATER_ATTACK_RESISTANCE = register("water_attack_resistance", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> WIND_ATTACK_NULLIFICATION = register("wind_attack_nullification", () -> new ResistSkill());
    public static final RegistrySupplier<ResistSkill> WIND_ATTACK_RESISTANCE = register("wind_attack_resistance", () -> new ResistSkill());

    private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
    }
}
