// Stand-in for ManasCore's Skills (io.github.manasmods.manascore.skill.api): what an entity's skill storage offers.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Optional;

public interface Skills {
    Collection<ManasSkillInstance> getLearnedSkills();
    Optional<ManasSkillInstance> getSkill(ManasSkill skill);
    Optional<ManasSkillInstance> getSkill(ResourceLocation skillId);
    boolean learnSkill(ManasSkill skill);
    boolean learnSkill(ManasSkillInstance instance);
    void forgetSkill(ManasSkill skill);
    void forgetSkill(ManasSkillInstance instance);
    void forgetSkill(ResourceLocation skillId);
    void markDirty();
}
