// Stand-in for Tensura's TensuraSkill (io.github.manasmods.tensura.ability): the base of Tensura's abilities (skills,
// magic, battlewill) on top of ManasCore's ManasSkill: modes (id/name), magicule costs, acquiring cost and mastery,
// slot checks against the entity's ability presets.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public abstract class TensuraSkill extends ManasSkill {
    public static final io.github.manasmods.tensura.config.ability.AbilityConfig BASE_CONFIG =
            io.github.manasmods.manascore.config.ConfigRegistry.getConfig(io.github.manasmods.tensura.config.ability.AbilityConfig.class);

    /** Gives target the effect (duration ticks, amplifier) from source on behalf of this ability. */
    public boolean addEffect(LivingEntity target, ManasSkillInstance instance, int mode, @org.jetbrains.annotations.Nullable LivingEntity source,
                             net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect, int duration, int amplifier) {
        return target.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, duration, amplifier), source);
    }

    /** One mastery point (times the ABILITY_MASTERY_GAIN attribute) for the instance. */
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity) { addMasteryPoint(instance, entity, 1); }
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, int points) {
        double gain = Math.max(0.0D, entity.getAttributeValue(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.ABILITY_MASTERY_GAIN));
        instance.addMasteryPoint(entity, points * gain);
    }

    @Override
    public TensuraSkillInstance createDefaultInstance() { return new TensuraSkillInstance(this); }

    /** The id of a mode; "default" for a skill without named modes. */
    public String getModeId(ManasSkillInstance instance, int mode) { return "default"; }

    /** The mode's name, key <namespace>.skill.mode.<mode id> (the mode ids start with the skill's own name). */
    public Component getModeName(ManasSkillInstance instance, int mode) {
        String id = getModeId(instance, mode);
        ResourceLocation skill = getRegistryName();
        if ("default".equals(id) || skill == null) return getName();
        return Component.translatable(skill.getNamespace() + ".skill.mode." + id);
    }

    /** A damage source of the type, caused by entity and carrying this ability's instance and mode. */
    public net.minecraft.world.damagesource.DamageSource createSource(ManasSkillInstance instance, LivingEntity entity,
            net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type, int mode) {
        net.minecraft.world.damagesource.DamageSource source = io.github.manasmods.tensura.damage.TensuraDamageHelper.getAbilityDamageSource(type, entity, instance);
        return source.tensura$setAbilityMode(mode);
    }

    /** The first mode index that belongs to sub-abilities (see ISubAbilityModeHolder). */
    public int getSubModeOffset(ManasSkillInstance instance) { return 0; }

    public MutableComponent getColoredName() { return getName().copy(); }

    // costs
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }
    /** True when the entity can't pay this mode's magicule cost times multiplier; otherwise pays it. */
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode, float multiplier) {
        return EnergyHelper.isOutOfMagiculeConsuming(entity, getMagiculeCost(entity, instance, mode) * multiplier) > 0.0D;
    }
    public double getDefaultAcquiringMagiculeCost() { return 0.0D; }
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) { return getDefaultAcquiringMagiculeCost(); }
    /** Mastery points given on acquiring. */
    public int getAcquirementMastery(LivingEntity entity) { return 0; }
    /** False unless a skill states its own requirement: magicule alone obtains nothing (the mod's royal game tests). */
    public boolean checkAcquiringRequirement(Player player, double magicule) { return false; }

    // key handling
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return true; }
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    /** Called when a player puts the ability on a slot; false cancels. */
    public boolean onAbilityEquipped(Player player, Changeable<ManasSkillInstance> instance, Changeable<Integer> preset, Changeable<Integer> slot, Changeable<Integer> mode) { return true; }

    /** True when the skill sits on a slot of the entity's active preset. */
    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        for (AbilitySlot slot : ability.getPreset(ability.getActivePreset()).getAbilities())
            if (slot != null && slot.getSkill() == this) return true;
        return false;
    }

    /** True when the skill sits on a slot of the entity's active preset with this mode. */
    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance, int mode) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        for (AbilitySlot slot : ability.getPreset(ability.getActivePreset()).getAbilities())
            if (slot != null && slot.getSkill() == this && slot.getMode() == mode) return true;
        return false;
    }
}
