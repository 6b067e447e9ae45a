/*
 * Ultimate shade skill with a one-frame icon that forwards its modes, costs, presses, holds and
 * releases to AsmodayActions and its toggle and tick hooks to AsmodayPassives. Learning and
 * forgetting go through UniqueOwnerSkillHandler, and forgetting also tears down actions, passive
 * state and any prison realms the entity owns.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.handler.asmoday.AsmodayActions;
import com.github.prinevo.moreskills.handler.asmoday.AsmodayPassives;
import com.github.prinevo.moreskills.handler.asmoday.AsmodayPrisonRealmManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class AsmodaySkill extends AnimatedShadeSkill {

    /**
     * Only one frame is listed, so the 90 ms cycle in the base class always returns this same
     * icon.
     */
    private static final ResourceLocation[] ICON_FRAMES = {
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/asmoday_1.png"),
    };

    public AsmodaySkill() {
        super(SkillType.ULTIMATE, ICON_FRAMES, 90L);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // The mode count and the next-mode order come from AsmodayActions, not from a fixed number
        // here.
        return AsmodayActions.getModes(instance);
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return AsmodayActions.nextMode(entity, instance, currentMode, reverse);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The base learn hook runs before the exclusive-ownership handler is told about this
        // entity.
        UniqueOwnerSkillHandler.learnExclusiveSkill(instance, entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The base class's id is computed first and handed to AsmodayActions along with the mode.
        return AsmodayActions.getModeId(instance, mode, super.getModeId(instance, mode));
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return AsmodayActions.getMagiculeCost(entity, instance, mode);
    }

    /**
     * Toggling drives AsmodayPassives through the onToggleOn and onToggleOff overrides below.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking continues after toggle-off while a passive state or an owned prison is still
        // active, so onTick keeps running for them.
        return instance.isToggled() || AsmodayPassives.hasActiveState(entity)
                || AsmodayPrisonRealmManager.hasActivePrison(entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity sourceEntity, int keyNumber, int currentMode) {
        AsmodayActions.onPressed(instance, sourceEntity, keyNumber, currentMode);
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int duration, int currentMode) {
        return AsmodayActions.onHeld(instance, entity, duration, currentMode);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int duration, int keyNumber,
            int currentMode) {
        AsmodayActions.onRelease(instance, entity, duration, keyNumber, currentMode);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        // The base tick runs before the passive tick.
        super.onTick(instance, livingEntity);
        AsmodayPassives.onTick(instance, livingEntity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity livingEntity) {
        super.onToggleOn(instance, livingEntity);
        AsmodayPassives.onToggleOn(instance, livingEntity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity livingEntity) {
        super.onToggleOff(instance, livingEntity);
        AsmodayPassives.onToggleOff(instance, livingEntity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // After the base forget hook, actions are cleaned up, passives are shut down through the
        // same call used for toggle-off, owned prisons are released with the given message, and
        // ownership is given up last.
        AsmodayActions.cleanup(entity);
        AsmodayPassives.onToggleOff(instance, entity);
        AsmodayPrisonRealmManager.releaseOwnedBy(entity, true, "Phanes will be dissapointed in you.");
        UniqueOwnerSkillHandler.releaseSkill(instance, entity);
    }
}
