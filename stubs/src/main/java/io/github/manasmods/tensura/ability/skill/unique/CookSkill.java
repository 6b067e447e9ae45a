// Stand-in for Tensura's CookSkill (io.github.manasmods.tensura.ability.skill.unique): "cooked" (locked) health;
// removeCookedHP drops the lock, which the plain version keeps in persistent data.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.entity.LivingEntity;

public class CookSkill extends Skill {
    public CookSkill() { super(SkillType.UNIQUE); }

    public static void removeCookedHP(LivingEntity entity) { entity.getPersistentData().remove("tensura_cooked_hp"); }
}
