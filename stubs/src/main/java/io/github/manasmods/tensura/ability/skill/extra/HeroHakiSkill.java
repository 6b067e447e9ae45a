// Stand-in for Tensura's HeroHakiSkill (io.github.manasmods.tensura.ability.skill.extra): a haki skill whose held
// attribute modifiers can be added and removed.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.LivingEntity;

public class HeroHakiSkill extends HakiSkill {
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {}
    public void removeAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {}
}
