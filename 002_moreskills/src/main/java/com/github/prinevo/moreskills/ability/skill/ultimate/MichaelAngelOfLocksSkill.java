/*
 * Implements an ultimate skill that acts as a thin shell and hands nearly all behaviour to two
 * handlers. MichaelActions supplies modes, mode ids, magicule costs, input handling and cleanup,
 * while MichaelPassives supplies ticking, toggle effects and the damage hook. Acquisition depends
 * on config values checked through SkillObtainmentHelper. A spatial storage container is rebuilt
 * from the instance tag on each request.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.michael.MichaelActions;
import com.github.prinevo.moreskills.handler.michael.MichaelPassives;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class MichaelAngelOfLocksSkill extends Skill implements ISpatialStorage {
    private static final String STORAGE_TAG = "SpatialStorage";
    /**
     * The config object is captured once when the class loads, but each value is read through
     * get() at the point of use.
     */
    private static final MoreSkillsConfigs.MichaelAngelOfLocksConfig CONFIG =
            MoreSkillsConfigs.GRAND.michaelAngelOfLocks;

    public MichaelAngelOfLocksSkill() {
        super(Skill.SkillType.ULTIMATE);
        // The passive handler's init runs every time an instance of this skill class is
        // constructed.
        MichaelPassives.init();
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "tensuramoreskills", "textures/skill/ultimate/michael_angel_of_locks.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return CONFIG.acquirementMagiculeCost.get();
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return CONFIG.acquirementMastery.get();
    }

    @Override
    public int getMaxMastery() {
        return CONFIG.maxMastery.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The newEP argument is ignored; the check uses only the configured cost, the required
        // skill id and whether that skill must be mastered.
        return SkillObtainmentHelper.canAcquire(
                entity,
                CONFIG.acquirementMagiculeCost.get(),
                CONFIG.requiredSkillId.get(),
                CONFIG.requiredSkillMustBeMastered.get());
    }

    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MichaelActions.getModes(instance);
    }

    public int nextMode(LivingEntity living, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return MichaelActions.nextMode(living, instance, currentMode, reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The parent's mode id is passed in as the fallback for the handler to use.
        return MichaelActions.getModeId(instance, mode, super.getModeId(instance, mode));
    }

    public double getMagiculeCost(LivingEntity living, ManasSkillInstance instance, int mode) {
        return MichaelActions.getMagiculeCost(living, instance, mode);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity living) {
        // Ticking continues while either handler still holds state for the entity, even when the
        // skill is toggled off.
        return instance.isToggled() || MichaelPassives.hasActiveState(living) || MichaelActions.hasActiveState(living);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        MichaelPassives.onTick(instance, living);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity living) {
        MichaelPassives.onToggleOn(instance, living);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity living) {
        MichaelPassives.onToggleOff(instance, living);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity living, int inputNumber, int mode) {
        MichaelActions.onPressed(instance, living, inputNumber, mode);
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int inputTime, int mode) {
        return MichaelActions.onHeld(instance, living, inputTime, mode);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity living, int inputTime, int inputNumber, int mode) {
        MichaelActions.onRelease(instance, living, inputTime, inputNumber, mode);
    }

    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity attacker,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> amount) {
        // The passive handler may change the damage through the Changeable, and the method always
        // returns true.
        MichaelPassives.onDamageEntity(instance, attacker, target, source, amount);
        return true;
    }

    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // A new container sized from the config is built on every call.
        SpatialStorageContainer container =
                new SpatialStorageContainer(CONFIG.spatialStorageSlots.get(), CONFIG.spatialStorageStack.get());

        // The list is read as compound tags (type 10), so a missing SpatialStorage key gives an
        // empty list and an empty container.
        container.fromTag(instance.getOrCreateTag().getList(STORAGE_TAG, 10), provider);

        return container;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity living) {
        // Action state is cleaned up first, then the passive toggle-off teardown runs, and only
        // then the parent removal.
        MichaelActions.cleanup(living);
        MichaelPassives.onToggleOff(instance, living);
        super.onForgetSkill(instance, living);
    }
}
