/*
 * Defines an ultimate skill with eight modes whose acquisition requires the owner to be a True
 * Hero, to have at least 5.0E11 max magicules and to have mastered seven listed skills and arts.
 * Learning it marks the progress record initialized, also grants Chosen One and starts an
 * acquirement animation, which each tick advances along with the main Phainon handler. Server-side
 * key presses are ignored while that animation is active, then dispatched by mode to the Phainon
 * handler classes, several of which first need a Core Flame count or an active Deliverer state.
 * Forgetting it stops the animation, Dawnmaker and Deliverer states, clears core attributes and
 * calls the unique-owner handler to release the skill.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonAcquirementAnimation;
import com.github.prinevo.moreskills.handler.phainon.PhainonDawnmaker;
import com.github.prinevo.moreskills.handler.phainon.PhainonDelivererActions;
import com.github.prinevo.moreskills.handler.phainon.PhainonEraNova;
import com.github.prinevo.moreskills.handler.phainon.PhainonFallToMyName;
import com.github.prinevo.moreskills.handler.phainon.PhainonHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonLetThereBeLight;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgress;
import com.github.prinevo.moreskills.handler.phainon.PhainonSoulscorchEdict;
import com.github.prinevo.moreskills.handler.phainon.PhainonStardeathVerdict;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.battlewill.MeleeArts;
import io.github.manasmods.tensura.registry.battlewill.UtilityArts;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PhainonSkill extends Skill {
   public PhainonSkill() {
      super(SkillType.ULTIMATE);
   }

   /**
    * The acquiring cost of 5.0E12 is ten times the 5.0E11 max-magicule threshold checked in
    * checkAcquiringRequirement.
    */
   public double getDefaultAcquiringMagiculeCost() {
      return 5.0E12;
   }

   /**
    * Checks run in order: the True Hero flag, then the max-magicule threshold, and only then the
    * mastery lookups, so an entity failing an early check never reaches the skill lookups.
    */
   public boolean checkAcquiringRequirement(Player entity, double newEP) {
      if (!TensuraStorages.getExistenceFrom(entity).isTrueHero()) {
         return false;
      } else if (EnergyHelper.getMaxMagicule(entity) < 5.0E11) {
         return false;
      } else {
         Skills skills = SkillAPI.getSkillsFrom(entity);
         // Each listed skill must be both present and mastered, and the && chain stops at the
         // first unmet one. addRequirementText repeats this same list line by line, so a change
         // here needs the matching change there.
         return hasMastered(skills, entity, (ManasSkill)UniqueSkills.BERSERKER.get()) && hasMastered(skills, entity, (ManasSkill)ExtraSkills.FLAME_DOMINATION.get()) && hasMastered(skills, entity, (ManasSkill)ExtraSkills.HEAT_WAVE.get()) && hasMastered(skills, entity, (ManasSkill)MeleeArts.AURA_SWORD.get()) && hasMastered(skills, entity, (ManasSkill)MeleeArts.HEAVY_SLASH.get()) && hasMastered(skills, entity, (ManasSkill)MeleeArts.OGRE_SWORD_GUILLOTINE.get()) && hasMastered(skills, entity, (ManasSkill)UtilityArts.VIOLENT_BREAK.get());
      }
   }

   /**
    * Returns false when the owner lacks the skill, since isMastered is only called on a present
    * instance.
    */
   private static boolean hasMastered(Skills skills, LivingEntity entity, ManasSkill skill) {
      Optional<ManasSkillInstance> optional = skills.getSkill(skill);
      return optional.isPresent() && ((ManasSkillInstance)optional.get()).isMastered(entity);
   }

   public int getAcquirementMastery(LivingEntity entity) {
      return -1;
   }

   public int getModes(ManasSkillInstance instance) {
      return 8;
   }

   /**
    * Steps by one with wraparound: with 8 modes, forward from 7 gives 0 and reverse from 0 gives
    * 7.
    */
   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
      int max = this.getModes(instance);
      return reverse ? (mode == 0 ? max - 1 : mode - 1) : (mode == max - 1 ? 0 : mode + 1);
   }

   /**
    * Ids follow the same order as the cases in onPressed; any mode outside 0..7 falls back to the
    * superclass id.
    */
   public String getModeId(ManasSkillInstance instance, int mode) {
      String id;
      switch (mode) {
         case 0 -> id = "phainon.core_flames";
         case 1 -> id = "phainon.dawnmaker";
         case 2 -> id = "phainon.deliverer";
         case 3 -> id = "phainon.let_there_be_light";
         case 4 -> id = "phainon.soulscorch_edict";
         case 5 -> id = "phainon.stardeath_verdict";
         case 6 -> id = "phainon.era_nova";
         case 7 -> id = "phainon.fall_to_my_name";
         default -> id = super.getModeId(instance, mode);
      }

      return id;
   }

   /**
    * Modes 0 and 7 and any out-of-range mode cost nothing; mode 6 at 1.0E6 is the most expensive.
    * onPressed skips the energy check only for mode 0, so mode 7 still passes through
    * isOutOfEnergy with its zero cost.
    */
   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      double cost;
      switch (mode) {
         case 1 -> cost = 2.5E4;
         case 2 -> cost = 5.0E5;
         case 3 -> cost = 2.5E4;
         case 4 -> cost = 7.5E4;
         case 5 -> cost = 1.5E5;
         case 6 -> cost = 1.0E6;
         default -> cost = 0.0;
      }

      return cost;
   }

   /**
    * Learning this skill also grants the Chosen One unique skill and starts the acquirement
    * animation, which blocks key presses in onPressed while it is active.
    */
   public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      PhainonProgress.get(instance).setInitialized();
      SkillHelper.learnSkill(entity, (ManasSkill)UniqueSkills.CHOSEN_ONE.get());
      PhainonAcquirementAnimation.start(entity, instance);
   }

   /**
    * The false flag is passed to the animation stop as is; the remaining calls undo the Dawnmaker,
    * Deliverer and core attribute state the modes can leave behind.
    */
   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onForgetSkill(instance, entity);
      PhainonAcquirementAnimation.stop(entity, instance, false);
      UniqueOwnerSkillHandler.releaseSkill(instance, entity);
      PhainonDawnmaker.restore(entity, instance);
      PhainonDelivererActions.stop(entity, instance);
      PhainonHandler.clearCoreAttributes(entity);
   }

   /**
    * Empty override: mastering this skill adds no behavior here.
    */
   public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
   }

   /**
    * Ticks whenever owned, not only when toggled, so the animation and handler tick run every
    * tick.
    */
   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      return true;
   }

   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      PhainonAcquirementAnimation.tick(entity, instance);
      PhainonHandler.tick(entity, instance);
   }

   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      // Client-side presses, presses during the acquirement animation, and presses of any mode
      // other than 0 without enough energy all end silently, with no swing and no mastery point.
      if (entity.level().isClientSide()) {
      } else if (PhainonAcquirementAnimation.isActive(instance)) {
      } else if (mode != 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
      } else {
         switch (mode) {
            case 0 -> PhainonHandler.sendCoreFlameProgress(entity, instance);
            case 1 -> {
               // Mode 1 needs at least 6 Core Flames; returning early here also skips the swing
               // and mastery point at the end.
               if (PhainonProgress.get(instance).getCoreFlameCount() < 6) {
                  entity.sendSystemMessage(Component.literal("Dawnmaker requires 6 Core Flames.").withStyle(ChatFormatting.RED));
                  return;
               }

               PhainonDawnmaker.toggle(entity, instance);
               // The cooldown of 3 is set after every toggle, whether Dawnmaker was switched on or
               // off.
               instance.setCoolDown(3, mode);
            }
            case 2 -> {
               // Deliverer needs the full 12 Core Flames, the same count Era Nova checks in mode
               // 6.
               if (PhainonProgress.get(instance).getCoreFlameCount() < 12) {
                  entity.sendSystemMessage(Component.literal("He Who Bears the World must Burn requires all 12 Core Flames.").withStyle(ChatFormatting.RED));
                  return;
               }

               PhainonDelivererActions.start(entity, instance);
               // Mastery halves the Deliverer cooldown, from 24000 to 12000.
               instance.setCoolDown(instance.isMastered(entity) ? 12000 : 24000, mode);
            }
            case 3 -> {
               // Modes 3, 4 and 5 all require the Deliverer state started by mode 2, with
               // cooldowns doubling from 200 to 400 to 800.
               if (!PhainonDelivererActions.isActive(instance)) {
                  entity.sendSystemMessage(Component.literal("The Deliverer state is not active.").withStyle(ChatFormatting.RED));
                  return;
               }

               PhainonLetThereBeLight.execute(entity, instance);
               instance.setCoolDown(200, mode);
            }
            case 4 -> {
               if (!PhainonDelivererActions.isActive(instance)) {
                  entity.sendSystemMessage(Component.literal("The Deliverer state is not active.").withStyle(ChatFormatting.RED));
                  return;
               }

               PhainonSoulscorchEdict.start(entity, instance);
               instance.setCoolDown(400, mode);
            }
            case 5 -> {
               if (!PhainonDelivererActions.isActive(instance)) {
                  entity.sendSystemMessage(Component.literal("The Deliverer state is not active.").withStyle(ChatFormatting.RED));
                  return;
               }

               PhainonStardeathVerdict.execute(entity, instance);
               instance.setCoolDown(800, mode);
            }
            case 6 -> {
               if (PhainonProgress.get(instance).getCoreFlameCount() < 12) {
                  entity.sendSystemMessage(Component.literal("Era Nova requires all 12 Core Flames.").withStyle(ChatFormatting.RED));
                  return;
               }

               PhainonEraNova.execute(entity, instance);
               instance.setCoolDown(200, mode);
            }
            case 7 -> {
               // A positive PhainonShatterTicks counter or a set PhainonFallUnlocked flag lets
               // mode 7 run; a missing key reads as 0 or false, so a fresh tag blocks it. This
               // mode sets no cooldown.
               if (instance.getOrCreateTag().getInt("PhainonShatterTicks") <= 0 && !instance.getOrCreateTag().getBoolean("PhainonFallUnlocked")) {
                  entity.sendSystemMessage(Component.literal("Fall to my name requires Shatter the skies! No fate, no king, no god!").withStyle(ChatFormatting.RED));
                  return;
               }

               PhainonFallToMyName.execute(entity, instance);
            }
         }

         // Reached only when a mode ran without an early return, so every successful press,
         // including the mode 0 progress query, swings the main hand and earns a mastery point.
         entity.swing(InteractionHand.MAIN_HAND, true);
         instance.addMasteryPoint(entity);
      }
   }

   /**
    * Sends a gold header, then one line per requirement in the same order as
    * checkAcquiringRequirement; the MP label spells out 5.0E11.
    */
   public static void addRequirementText(Player player) {
      Skills skills = SkillAPI.getSkillsFrom(player);
      player.sendSystemMessage(Component.literal("Phainon Requirements").withStyle(ChatFormatting.GOLD));
      sendRequirement(player, TensuraStorages.getExistenceFrom(player).isTrueHero(), "Awakened as True Hero");
      sendRequirement(player, EnergyHelper.getMaxMagicule(player) >= 5.0E11, "500,000,000,000 Max MP");
      sendRequirement(player, hasMastered(skills, player, (ManasSkill)UniqueSkills.BERSERKER.get()), "Berserker");
      sendRequirement(player, hasMastered(skills, player, (ManasSkill)ExtraSkills.FLAME_DOMINATION.get()), "Flame Domination");
      sendRequirement(player, hasMastered(skills, player, (ManasSkill)ExtraSkills.HEAT_WAVE.get()), "Heat Wave");
      sendRequirement(player, hasMastered(skills, player, (ManasSkill)MeleeArts.AURA_SWORD.get()), "Aura Sword");
      sendRequirement(player, hasMastered(skills, player, (ManasSkill)MeleeArts.HEAVY_SLASH.get()), "Heavy Slash");
      sendRequirement(player, hasMastered(skills, player, (ManasSkill)MeleeArts.OGRE_SWORD_GUILLOTINE.get()), "Ogre-sword Guillotine");
      sendRequirement(player, hasMastered(skills, player, (ManasSkill)UtilityArts.VIOLENT_BREAK.get()), "Violent Break");
   }

   /**
    * Met requirements show green with a [DONE] prefix, unmet ones gray with [----].
    */
   private static void sendRequirement(Player player, boolean done, String name) {
      player.sendSystemMessage(Component.literal((done ? "[DONE] " : "[----] ") + name).withStyle(done ? ChatFormatting.GREEN : ChatFormatting.GRAY));
   }

   /**
    * Returns the instance tag, creating it if absent; onPressed reads the mode 7 keys from this
    * same tag.
    */
   public static CompoundTag data(ManasSkillInstance instance) {
      return instance.getOrCreateTag();
   }
}
