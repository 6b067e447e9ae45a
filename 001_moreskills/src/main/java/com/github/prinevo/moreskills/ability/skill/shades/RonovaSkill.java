/*
 * Defines an animated ultimate skill with five modes whose costs, and the cooldowns of modes 0 and
 * 1, come from the Ronova config. No mode works until the skill is toggled on; toggling on and
 * off, ticking, learning and forgetting each call the base class first and then the matching
 * RonovaPlayerHandler hook. Presses dispatch modes 0, 1, 2 and 4 to handlers, while mode 3 runs
 * through holding and releasing the key, and the RonovaDeathFieldActive tag flag lets it bypass
 * its cooldown. Learning also registers the skill with the unique-owner handler as exclusive, and
 * forgetting releases it.
 */
package com.github.prinevo.moreskills.ability.skill.shades;

import com.github.prinevo.moreskills.ability.skill.shades.ronova.RonovaConfigAccess;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.handler.ronova.RonovaDeathHandler;
import com.github.prinevo.moreskills.handler.ronova.RonovaPlayerHandler;
import com.github.prinevo.moreskills.handler.ronova.RonovaSoulHandler;
import com.github.prinevo.moreskills.handler.ronova.RonovaWorldEraseHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class RonovaSkill extends AnimatedShadeSkill {
   /**
    * Only one icon frame is listed; it is passed with 500L to the animated base class.
    */
   private static final ResourceLocation[] ICON_FRAMES = new ResourceLocation[]{ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/ronova.png")};

   public RonovaSkill() {
      super(Skill.SkillType.ULTIMATE, ICON_FRAMES, 500L);
   }

   public int getModes(ManasSkillInstance instance) {
      return 5;
   }

   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
      // Wraps between 0 and 4; the <= and >= guards also pull out-of-range modes back, e.g.
      // reverse from -1 gives 4 and forward from 7 gives 0.
      return reverse ? (mode <= 0 ? 4 : mode - 1) : (mode >= 4 ? 0 : mode + 1);
   }

   public String getModeId(ManasSkillInstance instance, int mode) {
      String id;
      switch (mode) {
         case 0 -> id = "ronova.spiritual_force";
         case 1 -> id = "ronova.salvation_lord";
         case 2 -> id = "ronova.ally_sacrifice";
         case 3 -> id = "ronova.death_field";
         case 4 -> id = "ronova.finality";
         default -> id = super.getModeId(instance, mode);
      }

      return id;
   }

   /**
    * Builds the translation key by prefixing the mode id, e.g. mode 3 gives
    * tensuramoreskills.skill.mode.ronova.death_field.
    */
   public Component getModeName(ManasSkillInstance instance, int mode) {
      return Component.translatable("tensuramoreskills.skill.mode." + this.getModeId(instance, mode)).withStyle(ChatFormatting.GRAY);
   }

   /**
    * Each cost is read from the config value on every call; out-of-range modes cost 0.
    */
   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      MoreSkillsConfigs.RonovaConfig cfg = RonovaConfigAccess.cfg();
      double cost;
      switch (mode) {
         case 0 -> cost = (Double)cfg.spiritualForceCost.get();
         case 1 -> cost = (Double)cfg.salvationLordCost.get();
         case 2 -> cost = (Double)cfg.allySacrificeCost.get();
         case 3 -> cost = (Double)cfg.deathFieldCost.get();
         case 4 -> cost = (Double)cfg.finalityCost.get();
         default -> cost = 0.0;
      }

      return cost;
   }

   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      // Ticks only while toggled, and onTick checks isToggled again before calling the handler.
      return instance.isToggled();
   }

   public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
      // A mastery of 0 or more allows toggling; only a negative mastery blocks it.
      return instance.getMastery() >= 0.0;
   }

   public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
      // Mode 3 ignores its cooldown only while the RonovaDeathFieldActive flag is set; onToggleOff
      // clears that flag.
      return mode == 3 && instance.getOrCreateTag().getBoolean("RonovaDeathFieldActive");
   }

   public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
      super.onToggleOn(instance, entity);
      RonovaPlayerHandler.onRonovaToggleOn(instance, entity);
   }

   public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
      super.onToggleOff(instance, entity);
      RonovaPlayerHandler.onRonovaToggleOff(instance, entity);
      // Clearing the flag after the handler runs keeps the cooldown bypass in canIgnoreCoolDown
      // from outliving the toggle.
      instance.getOrCreateTag().putBoolean("RonovaDeathFieldActive", false);
   }

   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      super.onTick(instance, entity);
      if (instance.isToggled()) {
         RonovaPlayerHandler.onRonovaSkillTick(instance, entity);
      }
   }

   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      // When not toggled, players see a red action-bar message, and for any entity a low bass note
      // plays at its position; the null player argument makes the sound heard by everyone nearby.
      if (!instance.isToggled()) {
         if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova.toggle_first").withStyle(ChatFormatting.RED), true);
         }

         entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), (SoundEvent)SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 1.0F, 0.6F);
      } else if (mode == 3 || !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
         // Death Field (mode 3) is handled through onHeld and onRelease
         switch (mode) {
            // Spiritual Force toggles, then always sets its configured cooldown and grants a
            // mastery point.
            case 0:
               RonovaPlayerHandler.toggleSpiritualForce(instance, entity);
               instance.setCoolDown((Integer)RonovaConfigAccess.cfg().spiritualForceCooldown.get(), mode);
               instance.addMasteryPoint(entity);
               break;
            case 1:
               // The cooldown and mastery point apply only when tryRescue reports success, so a
               // failed rescue leaves the mode ready to press again.
               if (RonovaSoulHandler.tryRescue(entity, true)) {
                  instance.setCoolDown((Integer)RonovaConfigAccess.cfg().salvationLordCooldown.get(), mode);
                  instance.addMasteryPoint(entity);
               }
               break;
            case 2:
               // This method sets no cooldown or mastery point for modes 2 and 4; those calls get
               // only the instance and entity.
               RonovaDeathHandler.allySacrifice(instance, entity);
               break;
            case 3:
            // Unknown modes share this branch and do nothing on press.
            default:
               break;
            case 4:
               RonovaWorldEraseHandler.finality(instance, entity);
         }

      }
   }

   /**
    * Returns the death handler's result only when toggled and in mode 3, otherwise false. Energy
    * is checked only while heldTicks is at most 1, so later ticks of a hold skip that check.
    */
   public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
      if (!instance.isToggled()) {
         return false;
      } else if (mode != 3) {
         return false;
      } else if (heldTicks <= 1 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
         return false;
      } else {
         return RonovaDeathHandler.deathFieldHeld(instance, entity, heldTicks);
      }
   }

   /**
    * Release does nothing unless the skill is toggled and in mode 3; the final heldTicks goes to
    * the death handler.
    */
   public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
      if (instance.isToggled()) {
         if (mode == 3) {
            RonovaDeathHandler.deathFieldRelease(instance, entity, heldTicks);
         }
      }
   }

   /**
    * After the base learn, the unique-owner handler registers the skill as exclusive before the
    * player handler's learn hook runs.
    */
   public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onLearnSkill(instance, entity);
      UniqueOwnerSkillHandler.learnExclusiveSkill(instance, entity);
      RonovaPlayerHandler.onRonovaLearn(instance, entity);
   }

   /**
    * Mirrors onLearnSkill: after the base forget, the unique-owner entry is released before the
    * player handler's forget hook.
    */
   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onForgetSkill(instance, entity);
      UniqueOwnerSkillHandler.releaseSkill(instance, entity);
      RonovaPlayerHandler.onRonovaForget(instance, entity);
   }
}
