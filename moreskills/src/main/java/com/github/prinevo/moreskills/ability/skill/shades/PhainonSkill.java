/*
 * Defines an ultimate skill with eight modes that cycle in a ring, where each key press is sent to
 * its own handler class. Presses are gated by configured core-flame counts or by whether the
 * Deliverer state is active. Acquisition goes through canAcquire, which checks the enabled flag,
 * an optional True Hero requirement, a magicule cost and a list of mastered prerequisite skills.
 * Learning initializes PhainonProgress and starts the acquirement animation, and forgetting tears
 * down the animation, the unique ownership, Dawnmaker and the Deliverer state. Mode 2 starts the
 * Deliverer state that modes 3 to 5 need, and pressing mode 2 again while that state is active
 * ends it.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonAcquirementAnimation;
import com.github.prinevo.moreskills.handler.phainon.PhainonDawnmaker;
import com.github.prinevo.moreskills.handler.phainon.PhainonDelivererActions;
import com.github.prinevo.moreskills.handler.phainon.PhainonEraNova;
import com.github.prinevo.moreskills.handler.phainon.PhainonFallToMyName;
import com.github.prinevo.moreskills.handler.phainon.PhainonFx;
import com.github.prinevo.moreskills.handler.phainon.PhainonHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonLetThereBeLight;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgress;
import com.github.prinevo.moreskills.handler.phainon.PhainonSoulscorchEdict;
import com.github.prinevo.moreskills.handler.phainon.PhainonStardeathVerdict;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PhainonSkill extends Skill {
    public PhainonSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public MutableComponent getName() {
        // The name, the colored name and every mode name carry the same insertion string, while
        // the description carries it without the ":name" suffix.
        return super.getName().withStyle((UnaryOperator<Style>) style -> style.withInsertion("phainon:0:name"));
    }

    @Override
    public MutableComponent getColoredName() {
        return super.getColoredName().withStyle((UnaryOperator<Style>) style -> style.withInsertion("phainon:0:name"));
    }

    @Override
    public MutableComponent getSkillDescription() {
        return super.getSkillDescription().withStyle((UnaryOperator<Style>) style -> style.withInsertion("phainon:0"));
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // copy() turns the Component returned by the superclass into a MutableComponent so that
        // withStyle can be applied to it.
        return super.getModeName(instance, mode).copy().withStyle((UnaryOperator<Style>) style -> style.withInsertion("phainon:0:name"));
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return MoreSkillsConfigs.GRAND.phainon.acquirementMagiculeCost.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The newEP argument is ignored, so the result depends only on canAcquire.
        return canAcquire(entity);
    }

    /**
     * The conditions short-circuit from left to right. When the skill is disabled, false is
     * returned before any storage lookup, and when requireTrueHero is off the existence lookup is
     * skipped. The configured skill ids are copied into a String array and passed to canAcquireAll
     * together with the acquisition cost.
     */
    public boolean canAcquire(LivingEntity entity) {
        return MoreSkillsConfigs.GRAND.phainon.enabled.get()
                && (!MoreSkillsConfigs.GRAND.phainon.requireTrueHero.get() || TensuraStorages.getExistenceFrom(entity).isTrueHero())
                && SkillObtainmentHelper.canAcquireAll(
                entity,
                MoreSkillsConfigs.GRAND.phainon.acquirementMagiculeCost.get(),
                true,
                MoreSkillsConfigs.GRAND.phainon.requiredMasteredSkillIds.get().toArray(String[]::new)
        );
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return MoreSkillsConfigs.GRAND.phainon.acquirementMastery.get();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 8;
    }

    /**
     * The mode wraps in both directions. With max 8, mode 7 going forward becomes 0 and mode 0
     * going in reverse becomes 7.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = this.getModes(instance);
        return reverse ? (mode == 0 ? max - 1 : mode - 1) : (mode == max - 1 ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode ids follow the order of the cases in onPressed, and any mode outside 0 to 7 falls
        // back to the superclass id.
        return switch (mode) {
            case 0 -> "phainon.core_flames";
            case 1 -> "phainon.dawnmaker";
            case 2 -> "phainon.deliverer";
            case 3 -> "phainon.let_there_be_light";
            case 4 -> "phainon.soulscorch_edict";
            case 5 -> "phainon.stardeath_verdict";
            case 6 -> "phainon.era_nova";
            case 7 -> "phainon.fall_to_my_name";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * The default branch covers mode 0 (progress report) and mode 7 (Fall to my name), so both
     * cost nothing. Mode 2 reads pyreCost.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> MoreSkillsConfigs.GRAND.phainon.dawnmakerCost.get();
            case 2 -> MoreSkillsConfigs.GRAND.phainon.pyreCost.get();
            case 3 -> MoreSkillsConfigs.GRAND.phainon.lightCost.get();
            case 4 -> MoreSkillsConfigs.GRAND.phainon.soulscorchCost.get();
            case 5 -> MoreSkillsConfigs.GRAND.phainon.stardeathCost.get();
            case 6 -> MoreSkillsConfigs.GRAND.phainon.eraCost.get();
            default -> 0.0D;
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Progress is marked initialized before the acquirement animation starts, so the animation
        // already sees initialized state.
        PhainonProgress.get(instance).setInitialized();
        // Only non-player bearers get the persistent "PhainonBearer" flag, and onTick sets it
        // again every tick.
        if (!(entity instanceof Player)) {
            entity.getPersistentData().putBoolean("PhainonBearer", true);
        }
        if (MoreSkillsConfigs.GRAND.phainon.grantChosenOne.get()) {
            SkillHelper.learnSkill(entity, (ManasSkill) UniqueSkills.CHOSEN_ONE.get());
        }
        PhainonAcquirementAnimation.start(entity, instance);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The superclass runs first, then the Phainon state is undone: animation, ownership,
        // Dawnmaker, the Deliverer state, and finally the core attributes.
        super.onForgetSkill(instance, entity);
        PhainonAcquirementAnimation.stop(entity, instance, false);
        UniqueOwnerSkillHandler.releaseSkill(instance, entity);
        PhainonDawnmaker.restore(entity, instance);
        PhainonDelivererActions.stop(entity, instance);
        PhainonHandler.clearCoreAttributes(entity);
    }

    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
    }

    /**
     * Always true, so onTick runs on every tick for every holder.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Writing the flag again each tick restores it if anything else has removed it from the
        // entity's persistent data.
        if (!(entity instanceof Player)) {
            entity.getPersistentData().putBoolean("PhainonBearer", true);
        }
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // A mode 2 press bypasses the cooldown only while the Deliverer state is active, so the
        // state can always be ended; all other presses respect their cooldowns.
        return mode == 2 && PhainonDelivererActions.isActive(instance);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All effects, cooldowns and mastery gains happen on the server side only.
        if (entity.level().isClientSide()) {
            return;
        }
        // This press ends the Deliverer state. Returning here skips the energy check, any new
        // cooldown, the swing and the mastery point.
        if (mode == 2 && PhainonDelivererActions.isActive(instance)) {
            PhainonDelivererActions.stop(entity, instance);
            PhainonFx.stop(entity, 3, entity);
            return;
        }
        // Mode 0 only reports progress, so it is exempt from the energy check.
        if (mode != 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        switch (mode) {
            case 0 -> PhainonHandler.sendCoreFlameProgress(entity, instance);
            case 1 -> {
                // The press fails when the flame count is below the requirement. For example, with
                // a requirement of 3 and a count of 2, a red message is sent and the method
                // returns before any cooldown or mastery is applied.
                if (PhainonProgress.get(instance).getCoreFlameCount() < MoreSkillsConfigs.GRAND.phainon.dawnmakerCoreRequirement.get()) {
                    entity.sendSystemMessage(PhainonFx.text("Dawnmaker requires " + MoreSkillsConfigs.GRAND.phainon.dawnmakerCoreRequirement.get() + " Core Flames.").withStyle(ChatFormatting.RED));
                    return;
                }
                PhainonDawnmaker.toggle(entity, instance);
                // The mastered or unmastered cooldown is chosen by mastery and is set for this
                // mode only.
                instance.setCoolDown(instance.isMastered(entity)
                        ? MoreSkillsConfigs.GRAND.phainon.dawnmakerMasteredCooldown.get()
                        : MoreSkillsConfigs.GRAND.phainon.dawnmakerCooldown.get(), mode);
            }
            case 2 -> {
                if (PhainonProgress.get(instance).getCoreFlameCount() < MoreSkillsConfigs.GRAND.phainon.pyreCoreRequirement.get()) {
                    entity.sendSystemMessage(PhainonFx.text("He Who Bears the World must Burn requires " + MoreSkillsConfigs.GRAND.phainon.pyreCoreRequirement.get() + " Core Flames.").withStyle(ChatFormatting.RED));
                    return;
                }
                PhainonDelivererActions.start(entity, instance);
                instance.setCoolDown(instance.isMastered(entity)
                        ? MoreSkillsConfigs.GRAND.phainon.pyreMasteredCooldown.get()
                        : MoreSkillsConfigs.GRAND.phainon.pyreCooldown.get(), mode);
            }
            case 3 -> {
                // Modes 3, 4 and 5 only work while the Deliverer state started by mode 2 is
                // active.
                if (!PhainonDelivererActions.isActive(instance)) {
                    entity.sendSystemMessage(PhainonFx.text("The Deliverer state is not active.").withStyle(ChatFormatting.RED));
                    return;
                }
                PhainonLetThereBeLight.execute(entity, instance);
                instance.setCoolDown(instance.isMastered(entity)
                        ? MoreSkillsConfigs.GRAND.phainon.lightMasteredCooldown.get()
                        : MoreSkillsConfigs.GRAND.phainon.lightCooldown.get(), mode);
            }
            case 4 -> {
                if (!PhainonDelivererActions.isActive(instance)) {
                    entity.sendSystemMessage(PhainonFx.text("The Deliverer state is not active.").withStyle(ChatFormatting.RED));
                    return;
                }
                PhainonSoulscorchEdict.start(entity, instance);
                instance.setCoolDown(instance.isMastered(entity)
                        ? MoreSkillsConfigs.GRAND.phainon.soulscorchMasteredCooldown.get()
                        : MoreSkillsConfigs.GRAND.phainon.soulscorchCooldown.get(), mode);
            }
            case 5 -> {
                if (!PhainonDelivererActions.isActive(instance)) {
                    entity.sendSystemMessage(PhainonFx.text("The Deliverer state is not active.").withStyle(ChatFormatting.RED));
                    return;
                }
                PhainonStardeathVerdict.execute(entity, instance);
                instance.setCoolDown(instance.isMastered(entity)
                        ? MoreSkillsConfigs.GRAND.phainon.stardeathMasteredCooldown.get()
                        : MoreSkillsConfigs.GRAND.phainon.stardeathCooldown.get(), mode);
            }
            case 6 -> {
                if (PhainonProgress.get(instance).getCoreFlameCount() < MoreSkillsConfigs.GRAND.phainon.eraCoreRequirement.get()) {
                    entity.sendSystemMessage(PhainonFx.text("Era Nova requires " + MoreSkillsConfigs.GRAND.phainon.eraCoreRequirement.get() + " Core Flames.").withStyle(ChatFormatting.RED));
                    return;
                }
                PhainonEraNova.execute(entity, instance);
                instance.setCoolDown(instance.isMastered(entity)
                        ? MoreSkillsConfigs.GRAND.phainon.eraMasteredCooldown.get()
                        : MoreSkillsConfigs.GRAND.phainon.eraCooldown.get(), mode);
            }
            case 7 -> {
                // The press is allowed when "PhainonShatterTicks" is still positive or
                // "PhainonFallUnlocked" is set. Unlike the other modes, a successful press sets no
                // cooldown.
                if (data(instance).getInt("PhainonShatterTicks") <= 0 && !data(instance).getBoolean("PhainonFallUnlocked")) {
                    entity.sendSystemMessage(PhainonFx.text("Fall to my name requires Shatter the skies! No fate, no king, no god!").withStyle(ChatFormatting.RED));
                    return;
                }
                PhainonFallToMyName.execute(entity, instance);
            }
        }
        // Only reached after a successful case, because every failed gate returns earlier, so
        // failed presses never swing or earn mastery.
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
    }

    /**
     * Sends a checklist to the player, with the cost line and each prerequisite reported
     * separately. The cost check passes no skill ids, so it reflects only the magicule
     * requirement.
     */
    public static void addRequirementText(Player player) {
        player.sendSystemMessage(PhainonFx.text("Phainon Requirements").withStyle(ChatFormatting.GOLD));
        sendRequirement(player, MoreSkillsConfigs.GRAND.phainon.enabled.get(), "Normal obtainment enabled");
        if (MoreSkillsConfigs.GRAND.phainon.requireTrueHero.get()) {
            sendRequirement(player, TensuraStorages.getExistenceFrom(player).isTrueHero(), "Awakened as True Hero");
        }
        sendRequirement(
                player,
                SkillObtainmentHelper.canAcquireAll(player, MoreSkillsConfigs.GRAND.phainon.acquirementMagiculeCost.get(), true),
                String.format(Locale.ROOT, "%,.0f Base Max MP (native MP skill-cost gamerule applies)", MoreSkillsConfigs.GRAND.phainon.acquirementMagiculeCost.get())
        );
        for (String id : MoreSkillsConfigs.GRAND.phainon.requiredMasteredSkillIds.get()) {
            ManasSkill skill = (ManasSkill) SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
            // When an id is not found in the registry, the raw id string is shown in place of the
            // skill's display name.
            sendRequirement(player, SkillObtainmentHelper.hasRequiredSkill(player, id, true), (skill == null ? id : skill.getName().getString()) + " (mastered)");
        }
    }

    private static void sendRequirement(Player player, boolean done, String name) {
        // A met requirement is shown in green with "[DONE] ", and an unmet one in gray with
        // "[----] ".
        player.sendSystemMessage(PhainonFx.text((done ? "[DONE] " : "[----] ") + name).withStyle(done ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }

    /**
     * Returns the instance's NBT tag and creates it if it is missing. Mode 7 reads its shatter and
     * unlock keys from this tag.
     */
    public static CompoundTag data(ManasSkillInstance instance) {
        return instance.getOrCreateTag();
    }
}
