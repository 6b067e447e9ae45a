// Stand-in for Tensura's UtilityArts (io.github.manasmods.tensura.registry.battlewill): the utility battlewill arts the mod names, registered under tensura:.
package io.github.manasmods.tensura.registry.battlewill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.battlewill.melee.AuraSlashArt;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Its one art is an AuraSlashArt, added to SkillRegistry.SKILLS through the private register
 * helper.
 */
public class UtilityArts {
    public static final RegistrySupplier<AuraSlashArt> VIOLENT_BREAK = register("violent_break", AuraSlashArt::new);

    private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
    }
}
