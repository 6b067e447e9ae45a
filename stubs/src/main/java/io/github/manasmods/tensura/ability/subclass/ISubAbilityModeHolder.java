// Stand-in for Tensura's ISubAbilityModeHolder (io.github.manasmods.tensura.ability.subclass): a skill that holds other
// abilities as extra modes. The held abilities are the instance's sub instances; their slots (skill id + mode) are
// kept in the instance tag under "SubSlots".
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import java.util.ArrayList;
import java.util.List;

public interface ISubAbilityModeHolder {
    String SUB_SLOTS = "SubSlots";

    /** The first mode index that maps to a sub slot. */
    int getSubModeOffset(ManasSkillInstance instance);

    static List<AbilitySlot> getSubSlots(ManasSkillInstance instance) {
        List<AbilitySlot> out = new ArrayList<>();
        ListTag list = instance.getOrCreateTag().getList(SUB_SLOTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("Skill"));
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null) out.add(new AbilitySlot(skill, tag.getInt("Mode")));
        }
        return out;
    }

    /** Tensura opens the sub-ability selection screen for the player; there is no such screen here, so nothing opens. */
    default void openSubAbilitySelectionMenu(net.minecraft.server.level.ServerPlayer player, ManasSkill holder) {}

    /** Pays magicule, stores a new sub instance of skill and appends its slot. False if it can't be paid or is held already. */
    default boolean learnSubSkill(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill, int mode, double magicule) {
        for (AbilitySlot slot : getSubSlots(instance)) if (slot.getSkill() == skill && slot.getMode() == mode) return false;
        if (EnergyHelper.isOutOfMagiculeConsuming(entity, magicule) > 0.0D) return false;
        if (!instance.getSubInstances().containsKey(skill)) {
            ManasSkillInstance sub = skill.createDefaultInstance();
            sub.setParentSkill(instance.getSkill());
            instance.getSubInstances().put(skill, sub);
        }
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = skill.getRegistryName();
        tag.putString("Skill", id == null ? "" : id.toString());
        tag.putInt("Mode", mode);
        ListTag list = instance.getOrCreateTag().getList(SUB_SLOTS, Tag.TAG_COMPOUND);
        list.add(tag);
        instance.getOrCreateTag().put(SUB_SLOTS, list);
        instance.markDirty();
        return true;
    }

    /** Drops the slot (skill, mode) and, when no other slot uses the skill, its sub instance. */
    default void removeSubSkill(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill, int mode) {
        ListTag list = instance.getOrCreateTag().getList(SUB_SLOTS, Tag.TAG_COMPOUND);
        ResourceLocation id = skill.getRegistryName();
        boolean used = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag tag = list.getCompound(i);
            if (!tag.getString("Skill").equals(String.valueOf(id))) continue;
            if (tag.getInt("Mode") == mode) list.remove(i); else used = true;
        }
        if (!used) instance.getSubInstances().remove(skill);
        instance.getOrCreateTag().put(SUB_SLOTS, list);
        instance.markDirty();
    }
}
