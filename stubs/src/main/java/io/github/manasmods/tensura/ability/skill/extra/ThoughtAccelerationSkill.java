// Stand-in for Tensura's ThoughtAccelerationSkill (io.github.manasmods.tensura.ability.skill.extra): an extra skill; other
// skills switch thought acceleration on/off under their own id. The active ids are kept in the entity's persistent data.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ThoughtAccelerationSkill extends Skill {
    public static final String ACTIVE_TAG = "TensuraThoughtAcceleration";

    public ThoughtAccelerationSkill() { super(SkillType.EXTRA); }

    public static void onToggle(ManasSkillInstance instance, LivingEntity entity, ResourceLocation id, boolean on) {
        CompoundTag active = entity.getPersistentData().getCompound(ACTIVE_TAG);
        if (on) active.putBoolean(id.toString(), true);
        else active.remove(id.toString());
        entity.getPersistentData().put(ACTIVE_TAG, active);
    }

    public static boolean isAccelerated(LivingEntity entity) { return !entity.getPersistentData().getCompound(ACTIVE_TAG).isEmpty(); }
}
