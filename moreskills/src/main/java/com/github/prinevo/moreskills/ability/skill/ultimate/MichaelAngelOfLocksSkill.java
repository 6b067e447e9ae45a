/*
 * Defines an ultimate skill that requires and then consumes Infinity Prison and Suppressor, and
 * takes the configured magicule cost on learning. It also acts as a spatial storage whose contents
 * are saved in the skill instance's tag. Modes, key handling and costs are delegated to
 * MichaelActions, while ticking, toggling and on-hit behaviour go to MichaelPassives. Ticking
 * continues while either helper reports active state, and forgetting the skill clears both helpers
 * before the base cleanup.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.michael.MichaelActions;
import com.github.prinevo.moreskills.handler.michael.MichaelPassives;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class MichaelAngelOfLocksSkill extends Skill implements ISpatialStorage {

    /**
     * Key of the item list inside the skill instance tag that getSpatialStorage reads from.
     */
    private static final String STORAGE_TAG = "SpatialStorage";

    public MichaelAngelOfLocksSkill() {
        super(SkillType.ULTIMATE);
        // Runs on every construction of the skill, which sets up the passive handler alongside the
        // skill object.
        MichaelPassives.init();
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/michael_angel_of_locks.png");
    }

    public double getDefaultAcquiringMagiculeCost() { return MoreSkillsConfigs.GRAND.michaelAngelOfLocks.acquirementMagiculeCost.get(); }
    public int getAcquirementMastery(LivingEntity entity) { return MoreSkillsConfigs.GRAND.michaelAngelOfLocks.acquirementMastery.get(); }
    public int getMaxMastery() { return MoreSkillsConfigs.GRAND.michaelAngelOfLocks.maxMastery.get(); }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The shared obtainment check covers cost and the configured prerequisite; on top of that
        // both unique skills must currently be held.
        if (!SkillObtainmentHelper.canAcquire(entity, MoreSkillsConfigs.GRAND.michaelAngelOfLocks.acquirementMagiculeCost.get(), MoreSkillsConfigs.GRAND.michaelAngelOfLocks.requiredSkillId.get(), MoreSkillsConfigs.GRAND.michaelAngelOfLocks.requiredSkillMustBeMastered.get())) return false;
        Skills skills = SkillAPI.getSkillsFrom(entity);
        return skills.getSkill((ManasSkill) UniqueSkills.INFINITY_PRISON.get()).isPresent()
            && skills.getSkill((ManasSkill) UniqueSkills.SUPPRESSOR.get()).isPresent();
    }

    // Unlock-consumes Infinity Prison + Suppressor
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Temporary grants keep both unique skills and pay no magicule.
        if (instance.isTemporarySkill()) return;
        Skills skills = SkillAPI.getSkillsFrom(entity);
        Optional<ManasSkillInstance> prison = skills.getSkill((ManasSkill) UniqueSkills.INFINITY_PRISON.get());
        Optional<ManasSkillInstance> suppressor = skills.getSkill((ManasSkill) UniqueSkills.SUPPRESSOR.get());
        prison.ifPresent(skills::forgetSkill);
        suppressor.ifPresent(skills::forgetSkill);
        // Marks the skill storage changed after both removals so the loss is saved and synced.
        skills.markDirty();

        // Any entity loses the two skills, but only server players pay magicule and see the
        // message.
        if (entity instanceof ServerPlayer player) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            // The cost is clamped at zero: 1,000 magicules against a 1,500 cost leaves 0, not a
            // negative pool.
            existence.setMagicule(Math.max(0.0d, existence.getMagicule() - MoreSkillsConfigs.GRAND.michaelAngelOfLocks.acquirementMagiculeCost.get()));
            existence.markDirty();
            player.sendSystemMessage(Component.literal("Infinity Prison and Suppressor were devoured by Michael.").withStyle(ChatFormatting.GOLD));
        }
    }

    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity living) {
        return true;
    }


    @Override
    public int getModes(ManasSkillInstance instance) {
        return MichaelActions.getModes(instance);
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return MichaelActions.nextMode(entity, instance, mode, reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The base class's mode id is passed as the fallback for modes MichaelActions does not
        // name itself.
        return MichaelActions.getModeId(instance, mode, super.getModeId(instance, mode));
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return MichaelActions.getMagiculeCost(entity, instance, mode);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // onTick keeps running while either helper reports active state, even after the skill is
        // toggled off.
        return instance.isToggled() || MichaelPassives.hasActiveState(entity) || MichaelActions.hasActiveState(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        MichaelPassives.onTick(instance, entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        MichaelPassives.onToggleOn(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        MichaelPassives.onToggleOff(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        MichaelActions.onPressed(instance, entity, keyNumber, mode);
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return MichaelActions.onHeld(instance, entity, heldTicks, mode);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        MichaelActions.onRelease(instance, entity, heldTicks, keyNumber, mode);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource damageSource, Changeable<Float> amount) {
        // Passives may change the damage through the Changeable; returning true lets the hit
        // proceed.
        MichaelPassives.onDamageEntity(instance, attacker, target, damageSource, amount);
        return true;
    }

    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // A new container is built on each call, sized by the configured slot count and per-slot
        // stack limit.
        SpatialStorageContainer container = new SpatialStorageContainer(
            MoreSkillsConfigs.GRAND.michaelAngelOfLocks.spatialStorageSlots.get(),
            MoreSkillsConfigs.GRAND.michaelAngelOfLocks.spatialStorageStack.get()
        );
        // List type 10 is the NBT compound type, so only compound entries under the storage key
        // are loaded.
        container.fromTag(instance.getOrCreateTag().getList(STORAGE_TAG, 10), provider);
        return container;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Action state is cleared first, then passives get the same toggle-off as a normal
        // switch-off, and the base cleanup runs last.
        MichaelActions.cleanup(entity);
        MichaelPassives.onToggleOff(instance, entity);
        super.onForgetSkill(instance, entity);
    }
}
