// Stand-in for Tensura's ExtraSkills (io.github.manasmods.tensura.registry.skill): the extra skills the mod names, registered under tensura:.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.HeatWaveSkill;
import io.github.manasmods.tensura.ability.skill.extra.HeavenlyEyeSkill;
import io.github.manasmods.tensura.ability.skill.extra.HeroHakiSkill;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class ExtraSkills {
    public static final RegistrySupplier<Skill> BLACK_FLAME = register("black_flame", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> CHANT_ANNULMENT = register("chant_annulment", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> FLAME_DOMINATION = register("flame_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> GRAVITY_MANIPULATION = register("gravity_manipulation", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<HeatWaveSkill> HEAT_WAVE = register("heat_wave", HeatWaveSkill::new);
    public static final RegistrySupplier<HeavenlyEyeSkill> HEAVENLY_EYE = register("heavenly_eye", HeavenlyEyeSkill::new);
    public static final RegistrySupplier<HeroHakiSkill> HERO_HAKI = register("hero_haki", HeroHakiSkill::new);
    public static final RegistrySupplier<Skill> MAGIC_DARKNESS_TRANSFORM = register("magic_darkness_transform", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> SHADOW_MOTION = register("shadow_motion", () -> new Skill(Skill.SkillType.EXTRA));

    private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
    }
}
