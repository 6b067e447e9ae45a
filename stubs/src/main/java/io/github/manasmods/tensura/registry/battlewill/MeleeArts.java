// Stand-in for Tensura's MeleeArts (io.github.manasmods.tensura.registry.battlewill): the melee battlewill arts the mod names, registered under tensura:.
package io.github.manasmods.tensura.registry.battlewill;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.battlewill.melee.AuraSlashArt;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Every art here is built from AuraSlashArt's no-argument constructor, and each goes through the
 * private helper into SkillRegistry.SKILLS.
 */
public class MeleeArts {
    public static final RegistrySupplier<AuraSlashArt> AURA_SLASH = register("aura_slash", AuraSlashArt::new);
    public static final RegistrySupplier<AuraSlashArt> AURA_SWORD = register("aura_sword", AuraSlashArt::new);
    public static final RegistrySupplier<AuraSlashArt> HEAVY_SLASH = register("heavy_slash", AuraSlashArt::new);
    public static final RegistrySupplier<AuraSlashArt> OGRE_SWORD_GUILLOTINE = register("ogre_sword_guillotine", AuraSlashArt::new);

    private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
    }
}
