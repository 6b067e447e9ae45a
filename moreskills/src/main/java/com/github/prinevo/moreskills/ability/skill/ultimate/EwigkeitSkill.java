/*
 * Implements an ultimate skill that cannot be acquired or learned through the normal route,
 * because both acquisition checks return false. Modes 0–8 are fixed built-in actions, and every
 * mode from 9 upward stands for one learned sub-ability in the sub-slot list. Input callbacks
 * route by mode. Sub-ability modes look up their AbilitySlot and forward to that skill's own
 * sub-instance, mode 7 opens the sub-ability menu for server players, and the other modes go to
 * the Ewigkeit handler. Toggling drives Ewigkeit.conceal, and ticking runs the handler on the
 * server only.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.handler.ewigkeit.Ewigkeit;
import com.github.prinevo.moreskills.handler.ewigkeit.EwigkeitRules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilityPreset;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** The ultimate skill Ewigkeit; modes from 9 on are the learned sub-abilities. */
public final class EwigkeitSkill extends Skill implements ISubAbilityModeHolder {
    public EwigkeitSkill() { super(SkillType.ULTIMATE); }

    @Override public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/ewigkeit.png");
    }
    @Override public double getDefaultAcquiringMagiculeCost() { return 0.0D; }
    @Override public int getAcquirementMastery(LivingEntity entity) { return 0; }
    @Override public int getMaxMastery() { return Ewigkeit.config().maxMastery.get(); }
    @Override public boolean checkAcquiringRequirement(Player entity, double newEP) { return false; }
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) { return false; }

    /**
     * The value 9 here must match the literal 9 used by getModes, slot and the input callbacks, or
     * modes and sub-slots fall out of step.
     */
    @Override public int getSubModeOffset(ManasSkillInstance instance) { return 9; }
    /**
     * With three learned sub-abilities this gives 12 modes, where modes 9, 10 and 11 map to
     * sub-slots 0, 1 and 2.
     */
    @Override public int getModes(ManasSkillInstance instance) {
        return 9 + ISubAbilityModeHolder.getSubSlots(instance).size();
    }

    /**
     * Cycling is left entirely to EwigkeitRules.cycleMove, which gets the sub-slot count and the
     * mirror flag so it can account for the extra modes.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean back) {
        return EwigkeitRules.cycleMove(currentMode, ISubAbilityModeHolder.getSubSlots(instance).size(), Ewigkeit.mirror(instance), back);
    }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking depends on mastery alone and not on the toggle state, so Ewigkeit.tick runs
        // whenever mastery is non-negative.
        return instance.getMastery() >= 0;
    }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the skill off is always allowed once the mastery and config checks pass. Turning
        // it on waits until game time reaches the RevealUntil tag value, and an absent tag reads
        // as 0, so there is no wait.
        return instance.getMastery() >= 0 && Ewigkeit.config().enabled.get()
            && (instance.isToggled() || entity.level().getGameTime() >= instance.getOrCreateTag().getLong("RevealUntil"));
    }
    @Override public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Built-in modes bypass the framework cooldown gate, while sub-ability modes defer to the
        // parent rule.
        return mode < 9 || super.canIgnoreCoolDown(instance, entity, mode);
    }
    @Override public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // For built-in modes the indicator shows exactly when this instance reports that mode as
        // cooling down.
        return mode < 9 ? instance.onCoolDown(mode) : super.shouldShowCoolDown(instance, entity, mode);
    }
    @Override public MutableComponent getName() {
        return Component.translatable("tensuramoreskills.skill.ewigkeit").withStyle(style -> style.withInsertion("ewigkeit:0:name"));
    }
    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        // The mirror flag swaps the whole id table for modes 0–6. Modes 7 and 8 have the same id
        // either way, and any mode outside 0–8, including all sub-ability modes, falls back to the
        // grimoire id.
        String[] names = Ewigkeit.mirror(instance)
            ? new String[]{"mirror", "black_hole", "lightning", "golem", "mirror_copy", "feint", "final_reveal", "grimoire", "convergence"}
            : new String[]{"archivist", "zoltraak", "analysis", "echo", "mana_release", "flower_field", "domain", "grimoire", "convergence"};
        return "ewigkeit." + (mode >= 0 && mode < 9 ? names[mode] : "grimoire");
    }
    @Override public Component getModeName(ManasSkillInstance instance, int mode) {
        // A null slot means a built-in mode, so the name comes from the parent. For mode 1 outside
        // mirror, the current Zoltraak sub-mode is appended to that name.
        AbilitySlot slot = slot(instance, mode);
        if (slot == null) {
            MutableComponent out = super.getModeName(instance, mode).copy();
            if (mode == 1 && !Ewigkeit.mirror(instance)) {
                out.append(" · ").append(Component.translatable("tensuramoreskills.ewigkeit.zoltraak_mode." + Ewigkeit.zoltraakMode(instance)));
            }
            return out.withStyle(style -> style.withInsertion("ewigkeit:0:mode"));
        }
        ManasSkillInstance spell = instance.getSubInstances().get(slot.getSkill());
        MutableComponent out = slot.getSkill().getName().copy();
        // The sub-ability's own mode name is appended only when its instance exists, has several
        // modes, and the slot's mode id is not "default".
        if (spell != null && slot.getSkill() instanceof TensuraSkill ability && spell.getModes() > 1
            && !"default".equals(ability.getModeId(spell, slot.getMode()))) {
            out.append(" · ").append(ability.getModeName(spell, slot.getMode()));
        }
        return out;
    }

    /**
     * Learning can insert into the sub-slot list and shift later entries, which would leave preset
     * slots and cooldowns pointing at the wrong modes. So equipped slots and cooldowns are
     * snapshotted first and remapped after the parent call succeeds.
     */
    @Override public boolean learnSubSkill(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill, int mode, double magicule) {
        int offset = getSubModeOffset(instance);
        List<AbilitySlot> beforeSlots = ISubAbilityModeHolder.getSubSlots(instance);
        IAbility abilities = TensuraStorages.getAbilityFrom(entity);
        // Identity keys keep two preset slots with equal contents apart, so the exact slot objects
        // found here are the ones re-pointed afterward.
        IdentityHashMap<AbilitySlot, Integer> equipped = new IdentityHashMap<>();
        for (AbilityPreset preset : abilities.getPresets()) {
            for (AbilitySlot equippedSlot : preset.getAbilities()) {
                if (equippedSlot.getSkill() == this) {
                    equipped.put(equippedSlot, equippedSlot.getMode());
                }
            }
        }
        List<Integer> oldCooldown = new ArrayList<>();
        for (int i = 0; i < instance.getModes(); i++) {
            oldCooldown.add(instance.getCoolDown(i));
        }
        // On failure nothing has been touched yet, so the snapshots are simply dropped.
        if (!ISubAbilityModeHolder.super.learnSubSkill(instance, entity, skill, mode, magicule)) {
            return false;
        }
        List<AbilitySlot> afterSlots = ISubAbilityModeHolder.getSubSlots(instance);
        for (Map.Entry<AbilitySlot, Integer> entry : equipped.entrySet()) {
            // Example: the list goes from [A,B] to [A,C,B], and a preset sits on mode 10, which
            // was B. Then oldIndex is 1, B is found at index 2, and the preset moves to mode 11.
            // Built-in modes, where oldIndex is negative, and slots no longer found keep their old
            // mode.
            int oldIndex = entry.getValue() - offset;
            int slotIndex = oldIndex >= 0 && oldIndex < beforeSlots.size() ? libraryIndex(afterSlots, beforeSlots.get(oldIndex)) : -1;
            entry.getKey().setMode(slotIndex >= 0 ? offset + slotIndex : entry.getValue());
        }
        List<Integer> cooldown = new ArrayList<>();
        // The cooldown list is rebuilt to the new mode count. Built-in modes keep their own index,
        // and a sub-mode takes the cooldown of wherever its slot sat before. A newly learned slot
        // is not found before, so it starts at 0.
        for (int i = 0; i < offset + afterSlots.size(); i++) {
            int oldMode = i < offset ? i : libraryIndex(beforeSlots, afterSlots.get(i - offset));
            if (i >= offset && oldMode >= 0) {
                oldMode += offset;
            }
            cooldown.add(oldMode >= 0 && oldMode < oldCooldown.size() ? oldCooldown.get(oldMode) : 0);
        }
        instance.setCoolDownList(cooldown);
        // Both the skill instance and the entity's ability storage were changed, so both are
        // flagged.
        instance.markDirty();
        abilities.markDirty();
        return true;
    }

    /**
     * Matching uses the same skill object and the same mode, and returns the first hit or -1.
     */
    private static int libraryIndex(List<AbilitySlot> slots, AbilitySlot wanted) {
        for (int i = 0; i < slots.size(); i++) {
            AbilitySlot slot = slots.get(i);
            if (slot.getSkill() == wanted.getSkill() && slot.getMode() == wanted.getMode()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for built-in modes and for a mode past the end of the list, for example a stale
     * mode after the list shrank.
     */
    private AbilitySlot slot(ManasSkillInstance instance, int mode) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int subMode = mode - 9;
        return subMode >= 0 && subMode < slots.size() ? slots.get(subMode) : null;
    }

    @Override public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        Ewigkeit.conceal(entity, instance, true);
    }
    @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        Ewigkeit.conceal(entity, instance, false);
    }
    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide) {
            Ewigkeit.tick(entity, instance);
        }
    }
    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Handler state for the entity is cleared before the parent removal runs.
        Ewigkeit.clear(entity);
        super.onForgetSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int inputNumber, int mode) {
        // Unlike onHeld, a press is ignored on the client, at negative mastery, or when the config
        // disables the skill.
        if (entity.level().isClientSide || instance.getMastery() < 0 || !Ewigkeit.config().enabled.get()) {
            return;
        }
        if (mode >= 9) {
            AbilitySlot slot = slot(instance, mode);
            ManasSkillInstance spell = slot == null ? null : instance.getSubInstances().get(slot.getSkill());
            // A sub-ability is skipped when its instance is missing or its mode is cooling down.
            // Otherwise Ewigkeit.startSpell runs before the press is forwarded.
            if (spell != null && !spell.onCoolDown(slot.getMode())) {
                Ewigkeit.startSpell(entity, spell, slot.getMode());
                spell.onPressed(entity, inputNumber, slot.getMode());
            }
        } else if (mode == 7 && entity instanceof ServerPlayer player) {
            this.openSubAbilitySelectionMenu(player, this);
        } else {
            Ewigkeit.press(entity, instance, inputNumber, mode);
        }
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int inputTime, int mode) {
        if (mode >= 9) {
            AbilitySlot slot = slot(instance, mode);
            if (slot == null) return false;
            ManasSkillInstance spell = instance.getSubInstances().get(slot.getSkill());
            return spell != null && !spell.onCoolDown(slot.getMode()) && spell.onHeld(entity, inputTime, slot.getMode());
        }
        return Ewigkeit.hold(entity, instance, inputTime, mode);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int inputTime, int inputNumber, int mode) {
        if (mode >= 9) {
            AbilitySlot slot = slot(instance, mode);
            if (slot == null) {
                return;
            }
            ManasSkillInstance spell = instance.getSubInstances().get(slot.getSkill());
            if (spell == null) {
                return;
            }
            if (!spell.onCoolDown(slot.getMode())) {
                spell.onRelease(entity, inputTime, inputNumber, slot.getMode());
            }
            // Attribute modifiers for the sub-ability's mode are removed even when it was on
            // cooldown and the release was not forwarded.
            spell.removeAttributeModifiers(entity, slot.getMode());
            instance.markDirty();
        } else {
            Ewigkeit.release(entity, instance, mode);
        }
    }
}
