// Stand-in for ManasCore's SkillRegistry (io.github.manasmods.manascore.skill.impl): SKILLS is the skill registry;
// SKILLS.register(id, supplier) puts the skill in at once and hands back its RegistrySupplier.
package io.github.manasmods.manascore.skill.impl;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

public final class SkillRegistry {
    public static final Registrar<ManasSkill> SKILLS = SkillAPI.getSkillRegistry();

    private SkillRegistry() {}
}
