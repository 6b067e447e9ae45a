/*
 * Wraps a list of stored sub-abilities behind one unique skill. Mode 0 opens the Nirvana archive
 * through NirvanaHandler, and each later mode n drives the sub-ability in slot n - 1 of
 * ISubAbilityModeHolder.getSubSlots. Press, hold, release and scroll are forwarded to the nested
 * instance with the slot's own mode, and press and release move any cooldown the nested skill set
 * onto this skill's matching mode. Damage and projectile hooks reach slotted skills that isInSlot
 * accepts for the holder, death and respawn reach every slotted skill with an instance, and a
 * nested false return vetoes the event.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.handler.NirvanaHandler;
import com.github.prinevo.moreskills.nirvana.NirvanaData;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Unique skill "Nirvana" - single-instance skill with one mode per stored sub-ability slot.
 * <p>
 * <b>Migration mode</b> (mode 0) opens the Nirvana Archive on use. Every other mode forwards to the
 * archived skill in the matching {@link ISubAbilityModeHolder} slot.
 */
public class NirvanaSkill extends Skill implements ISubAbilityModeHolder {

    public NirvanaSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getMaxMastery() {
        return SKILL_CONFIG.Mastery.masteryUnique;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity holder) {
        super.onForgetSkill(instance, holder);
        // The stored Nirvana data survives when the NirvanaHandledDeath flag in NirvanaData.root
        // is true; otherwise forgetting the skill wipes it. Non-player holders skip the clearing.
        if (holder instanceof Player player && !NirvanaData.root(player).getBoolean("NirvanaHandledDeath")) {
            NirvanaData.clearAll(player);
        }
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/nirvana.png");
    }

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        // Reserves mode 0 for migration, so every lookup here reaches slot i as mode i + 1.
        return 1;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        // One mode for migration plus one per slot; for example, three slots give modes 0 to 3.
        return slots.isEmpty() ? 1 : 1 + slots.size();
    }

    @Override
    public int nextMode(LivingEntity holder, ManasSkillInstance instance, int currentMode, boolean backwards) {
        if (backwards) {
            // Wraps over instance.getModes(): with four modes, backwards from 0 gives 3 and
            // forward from 3 gives 0. With no slots, both directions stay on 0.
            return currentMode == 0 ? instance.getModes() - 1 : currentMode - 1;
        }
        return currentMode == instance.getModes() - 1 ? 0 : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int modeValue) {
        // Every slot mode shares one id, and the per-slot label comes from getModeName instead.
        return modeValue == 0 ? "nirvana.migration" : "nirvana.archived";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int modeValue) {
        if (modeValue == 0) {
            return Component.translatable("skill.moreskills.nirvana.migration");
        }
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int slotIndex = modeValue - getSubModeOffset(instance);
        if (slotIndex >= 0 && slotIndex < slots.size()) {
            AbilitySlot slot = slots.get(slotIndex);
            ManasSkill nested = slot.getSkill();
            // A Tensura skill with a sub-instance shows its own mode name for the slot's mode, or
            // its plain skill name when that mode's id is "default". Otherwise the nested skill's
            // name is used, and an empty slot or out-of-range mode falls back to the parent's
            // name.
            if (nested instanceof TensuraSkill tensura) {
                ManasSkillInstance nestedInstance = instance.getSubInstances().get(nested);
                if (nestedInstance != null) {
                    return Objects.equals(tensura.getModeId(nestedInstance, slot.getMode()), "default")
                            ? nested.getName()
                            : tensura.getModeName(nestedInstance, slot.getMode());
                }
            }
            return nested == null ? super.getModeName(instance, modeValue) : nested.getName();
        }
        return super.getModeName(instance, modeValue);
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity holder, int modeValue) {
        ManasSkillInstance nested = getSubInstance(instance, modeValue);
        AbilitySlot slot = getSlot(instance, modeValue);
        // Mode 0 and unresolved slots cannot scroll, because getSlot or getSubInstance returns
        // null for them.
        return nested != null && slot != null && nested.canScroll(holder, slot.getMode());
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity holder, int modeValue) {
        // Migration ignores cooldown so the archive can always be opened; slot modes ask the
        // nested skill about the slot's mode.
        if (modeValue == 0) {
            return true;
        }
        ManasSkillInstance nested = getSubInstance(instance, modeValue);
        AbilitySlot slot = getSlot(instance, modeValue);
        return nested != null && slot != null && nested.canIgnoreCoolDown(holder, slot.getMode());
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int modeValue) {
        // Hidden for mode 0, matching its exemption in canIgnoreCoolDown.
        return modeValue == 0 ? false : super.shouldShowCoolDown(instance, entity, modeValue);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity holder, int keyNumber, int modeValue) {
        if (modeValue == 0) {
            // The archive opens only for a server-side player. Any other holder just returns, and
            // mode 0 is never forwarded.
            if (holder instanceof ServerPlayer serverPlayer) {
                NirvanaHandler.openArchive(serverPlayer);
            }
            return;
        }
        ManasSkillInstance nested = getSubInstance(instance, modeValue);
        AbilitySlot slot = getSlot(instance, modeValue);
        if (nested == null || slot == null) {
            return;
        }
        if (nested == null || slot == null) {
            return;
        }
        nested.onPressed(holder, keyNumber, slot.getMode());
        nested.addHeldAttributeModifiers(holder, slot.getMode());
        // Moves the nested cooldown onto this mode, keeping the longer of the two, then resets the
        // nested one. Sub-instances are keyed by skill, so slots holding the same skill share one
        // nested instance, and that instance is left without cooldown. Example: nested sets 100
        // ticks while this mode has 40, giving 100 here and 0 on the nested instance.
        instance.setCoolDown(Math.max(nested.getCoolDown(slot.getMode()), instance.getCoolDown(modeValue)), modeValue);
        nested.setCoolDown(0, slot.getMode());
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity holder, int ticks, int modeValue) {
        ManasSkillInstance nested = getSubInstance(instance, modeValue);
        AbilitySlot slot = getSlot(instance, modeValue);
        // False when the mode has no resolvable slot; otherwise whatever the nested skill returns
        // for the slot's mode.
        return nested != null && slot != null && nested.onHeld(holder, ticks, slot.getMode());
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity holder, int ticks, int keyNumber, int modeValue) {
        ManasSkillInstance nested = getSubInstance(instance, modeValue);
        AbilitySlot slot = getSlot(instance, modeValue);
        if (nested == null || slot == null) {
            return;
        }
        nested.onRelease(holder, ticks, keyNumber, slot.getMode());
        // Takes off the held attribute modifiers that onPressed added for the slot's mode.
        nested.removeAttributeModifiers(holder, slot.getMode());
        // Same cooldown transfer as onPressed, because the nested release may be what starts the
        // cooldown.
        instance.setCoolDown(Math.max(nested.getCoolDown(slot.getMode()), instance.getCoolDown(modeValue)), modeValue);
        nested.setCoolDown(0, slot.getMode());
    }

    @Override
    public void onScroll(ManasSkillInstance instance, LivingEntity holder, double delta, int modeValue) {
        ManasSkillInstance nested = getSubInstance(instance, modeValue);
        AbilitySlot slot = getSlot(instance, modeValue);
        if (nested != null && slot != null) {
            nested.onScroll(holder, delta, slot.getMode());
        }
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity holder, DamageSource source, float amount) {
        // Visits slots in list order and stops at the first nested false, so later slots are not
        // consulted. A slot is skipped when its skill has no sub-instance or isInSlot rejects it.
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        for (int i = 0; i < subSlots.size(); i++) {
            AbilitySlot slot = subSlots.get(i);
            ManasSkillInstance nested = instance.getSubInstances().get(slot.getSkill());
            // Each slot resolves to its own mode by position, so two equal slots stay distinct.
            if (nested != null && isInSlot(holder, instance, i + getSubModeOffset(instance))) {
                if (!nested.onBeingDamaged(holder, source, amount)) return false;
            }
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity holder, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        for (int i = 0; i < subSlots.size(); i++) {
            AbilitySlot slot = subSlots.get(i);
            ManasSkillInstance nested = instance.getSubInstances().get(slot.getSkill());
            if (nested != null && isInSlot(holder, instance, i + getSubModeOffset(instance))) {
                // The same Changeable amount passes through each matching slot in order, so a
                // later slot sees any change made by an earlier one.
                if (!nested.onDamageEntity(holder, target, source, amount)) return false;
            }
        }
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity holder, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        for (int i = 0; i < subSlots.size(); i++) {
            AbilitySlot slot = subSlots.get(i);
            ManasSkillInstance nested = instance.getSubInstances().get(slot.getSkill());
            if (nested != null && isInSlot(holder, instance, i + getSubModeOffset(instance))) {
                if (!nested.onTakenDamage(holder, source, amount)) return false;
            }
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity holder, DamageSource source) {
        // Unlike the damage hooks, death reaches every slotted skill with a sub-instance, with no
        // isInSlot filter. The first false return stops the loop and is passed on.
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(instance)) {
            ManasSkillInstance nested = instance.getSubInstances().get(slot.getSkill());
            if (nested != null) {
                if (!nested.onDeath(holder, source)) return false;
            }
        }
        return true;
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer holder, boolean wasEndTrip) {
        // Every slotted skill with a sub-instance is told of the respawn, and there is no result
        // to combine.
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(instance)) {
            ManasSkillInstance nested = instance.getSubInstances().get(slot.getSkill());
            if (nested != null) {
                nested.onRespawn(holder, wasEndTrip);
            }
        }
    }

    @Override
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity holder, EntityHitResult result, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> hitResult) {
        // Filtered by slot like the damage hooks, but with no early exit. Every matching slot runs
        // and can change the shared deflection and hitResult values in turn.
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        for (int i = 0; i < subSlots.size(); i++) {
            AbilitySlot slot = subSlots.get(i);
            ManasSkillInstance nested = instance.getSubInstances().get(slot.getSkill());
            if (nested != null && isInSlot(holder, instance, i + getSubModeOffset(instance))) {
                nested.onProjectileHit(holder, result, projectile, deflection, hitResult);
            }
        }
    }

    private AbilitySlot getSlot(ManasSkillInstance instance, int modeValue) {
        if (modeValue == 0) {
            return null;
        }
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int slotIndex = modeValue - getSubModeOffset(instance);
        // Null for mode 0 and for modes past the last slot; for example, mode 3 with two slots
        // gives index 2 and null.
        return slotIndex >= 0 && slotIndex < slots.size() ? slots.get(slotIndex) : null;
    }

    private ManasSkillInstance getSubInstance(ManasSkillInstance instance, int modeValue) {
        AbilitySlot slot = getSlot(instance, modeValue);
        // Null when there is no slot, when the slot holds no skill, or when the map has no
        // instance for that skill. Callers treat all three as nothing to forward.
        if (slot == null || slot.getSkill() == null) {
            return null;
        }
        Map<ManasSkill, ManasSkillInstance> nestedInstances = instance.getSubInstances();
        return nestedInstances.get(slot.getSkill());
    }
}
