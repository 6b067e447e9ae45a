// Stand-in for Tensura's UniqueSkills (io.github.manasmods.tensura.registry.skill): the unique skills the mod names, registered in ManasCore's skill registry under tensura:.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.ChosenOneSkill;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class UniqueSkills {
    public static final RegistrySupplier<Skill> ANTI_SKILL = register("anti_skill", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> BERSERKER = register("berserker", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<ChosenOneSkill> CHOSEN_ONE = register("chosen_one", ChosenOneSkill::new);
    public static final RegistrySupplier<Skill> GREAT_SAGE = register("great_sage", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> INFINITY_PRISON = register("infinity_prison", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> MURDERER = register("murderer", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> OBSERVER = register("observer", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> REFLECTOR = register("reflector", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> SEEKER = register("seeker", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> SUPPRESSOR = register("suppressor", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> UNYIELDING = register("unyielding", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> USURPER = register("usurper", () -> new Skill(Skill.SkillType.UNIQUE));

    private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
    }
}
