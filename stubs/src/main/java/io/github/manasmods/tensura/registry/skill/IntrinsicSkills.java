// Stand-in for Tensura's IntrinsicSkills (io.github.manasmods.tensura.registry.skill): the intrinsic skills the mod names, registered under tensura:.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class IntrinsicSkills {
    public static final RegistrySupplier<Skill> DARKNESS_TRANSFORM = register("darkness_transform", () -> new Skill(Skill.SkillType.INTRINSIC));
    public static final RegistrySupplier<Skill> POSSESSION = register("possession", () -> new Skill(Skill.SkillType.INTRINSIC));

    private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
    }
}
