/*
 * Defines a two-mode unique skill whose key presses open work menus for Genesis (mode 0) and
 * Divine Increment (mode 1). Acquiring it requires a chain of checks: the shared obtainment rules,
 * enough EP, Black Flame, essence counts and a nether star in hand. While the skill is held it
 * keeps several effects in place: a mastery-gain modifier, four analysis and presence modifiers,
 * the Anti Skill, and every learned magic raised to max mastery. These are reapplied on learn, on
 * toggle, on a periodic server tick and through restorePassiveState; forgetting the skill removes
 * only the attribute modifiers.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.GodlyScienceSmitheryHandler;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

public class GodlyScientistSkill extends Skill {
   public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "godly_scientist");
   public static final ResourceLocation UNIVERSE_THREAD = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "godly_scientist_universe_thread");
   public static final ResourceLocation OMNI_ANALYSIS_LEVEL = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "godly_scientist_analysis_level");
   public static final ResourceLocation OMNI_ANALYSIS_DISTANCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "godly_scientist_analysis_distance");
   public static final ResourceLocation OMNI_PRESENCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "godly_scientist_presence");
   public static final ResourceLocation OMNI_PRESENCE_RADIUS = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "godly_scientist_presence_radius");

   /**
    * Settings are read through .get() on every call instead of being cached in fields, so each
    * getter below returns the configured value at the time it is called.
    */
   private static MoreSkillsConfigs.GodlyScientistConfig cfg() {
        return MoreSkillsConfigs.GRAND.godlyScientist;
    }

   public GodlyScientistSkill() {
      super(SkillType.UNIQUE);
   }

   @NotNull
   @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/godly_scientist.png");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().acquirementMagiculeCost.get();
    }

   public int getAcquirementMastery(LivingEntity entity) {
      return cfg().acquirementMastery.get();
   }

   public int getMaxMastery() {
      return cfg().maxMastery.get();
   }

   /**
    * Each check returns false on the first failure, so every one must pass. For example, with
    * requiredEp at 100000 and newEP at 99999, the method returns false at the EP check and never
    * looks at the essences or the held item.
    */
   public boolean checkAcquiringRequirement(Player entity, double newEP) {
      if (!com.github.prinevo.moreskills.util.SkillObtainmentHelper.canAcquire(entity, cfg().acquirementMagiculeCost.get(), cfg().requiredSkillId.get(), cfg().requiredSkillMustBeMastered.get())) return false;
      if (newEP < cfg().requiredEp.get()) return false;
      if (SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.BLACK_FLAME.get()).isEmpty()) return false;
      if (GodlyScienceSmitheryHandler.getElementalEssenceCount(entity) < cfg().elementalEssenceRequired.get()) return false;
      if (GodlyScienceSmitheryHandler.getDragonEssenceCount(entity) < cfg().dragonEssenceRequired.get()) return false;
      return entity.getMainHandItem().is(Items.NETHER_STAR) || entity.getOffhandItem().is(Items.NETHER_STAR);
   }

   @Override
   public int getModes(ManasSkillInstance instance) {
      return 2;
   }

   /**
    * With only two modes, the direction flag makes no difference: 0 goes to 1, and any other value
    * goes back to 0.
    */
   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
      return mode == 0 ? 1 : 0;
   }

   @Override
   public String getModeId(ManasSkillInstance instance, int mode) {
      // Any mode other than 1, including 0, falls back to Genesis; getMagiculeCost below uses the
      // same fallback for its cost.
      return mode == 1 ? "godly_scientist.divine_increment" : "godly_scientist.genesis";
   }

   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return mode == 1 ? cfg().divineIncrementCost.get() : cfg().genesisCost.get();
   }

   /**
    * Toggling and ticking are both allowed whenever mastery is non-negative.
    */
   public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
      return instance.getMastery() >= 0;
   }

   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      return instance.getMastery() >= 0;
   }

   @Override
   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      // Attribute, skill and mastery changes are made only on the server side.
      if (entity.level().isClientSide()) {
         return;
      }

      long gameTime = entity.level().getGameTime();
      // Math.max(1, ...) keeps the modulus at 1 or more, because a long modulo by 0 would throw
      // ArithmeticException. A configured 0 or negative value therefore refreshes every tick; a
      // value of 20 fires at game times 0, 20, 40 and so on.
      if (gameTime % Math.max(1, cfg().spellMasteryRefreshTicks.get()) == 0L) {
         ensurePassives(entity);
         masterAllMagic(entity);
      }

      // Mastery points are gained only while the skill is toggled on, whereas the passive refresh
      // above runs regardless of toggle state.
      if (instance.isToggled() && gameTime % Math.max(1, cfg().masteryGainIntervalTicks.get()) == 0L) {
         instance.addMasteryPoint(entity);
      }
   }

   @Override
   public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      // Instances with negative mastery and temporary instances get no passives and no magic
      // mastering when learned.
      if (instance.getMastery() < 0 || instance.isTemporarySkill()) {
         return;
      }
      ensurePassives(entity);
      masterAllMagic(entity);
   }

   @Override
   public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
      // Both toggle hooks reapply the same passives, so toggling on or off does not remove them.
      ensurePassives(entity);
   }

   @Override
   public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
      ensurePassives(entity);
   }

   @Override
   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      // Only the mastery-gain modifier and the four analysis and presence modifiers are removed
      // here; the granted Anti Skill and the magic mastery are left as they are.
      super.onForgetSkill(instance, entity);
      removeOmniAnalysis(entity);
      AttributeHelper.removeAttribute(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, UNIVERSE_THREAD);
   }

   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      // The menus open only for a ServerPlayer; key presses from any other entity do nothing.
      if (!(entity instanceof ServerPlayer player)) {
         return;
      }

      // Divine Increment is checked for cooldown and energy, then opens its menu, adds a mastery
      // point and starts the configured cooldown. Genesis, below, opens its menu with none of
      // these checks or effects.
      if (mode == 1) {
         if (instance.onCoolDown(mode) || this.isOutOfEnergy(entity, instance, mode, 1.0f)) {
            return;
         }
         com.github.prinevo.moreskills.menu.GodlyWorkMenu.open(player, com.github.prinevo.moreskills.menu.GodlyWorkMenu.Kind.DIVINE_INCREMENT);
         instance.addMasteryPoint(entity);
         instance.setCoolDown(cfg().divineIncrementCooldownTicks.get(), mode);
         return;
      }

      com.github.prinevo.moreskills.menu.GodlyWorkMenu.open(player, com.github.prinevo.moreskills.menu.GodlyWorkMenu.Kind.GENESIS);
   }

   /**
    * Adds four permanent ADD_VALUE modifiers under fixed ids, and removeOmniAnalysis relies on
    * those same ids. Presence sense gets a fixed 255, while the other three amounts come from
    * config.
    */
   public static void applyOmniAnalysis(LivingEntity entity) {
      AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.ANALYSIS_LEVEL, OMNI_ANALYSIS_LEVEL, cfg().analysisLevel.get(), AttributeModifier.Operation.ADD_VALUE);
      AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.ANALYSIS_DISTANCE, OMNI_ANALYSIS_DISTANCE, cfg().analysisDistance.get(), AttributeModifier.Operation.ADD_VALUE);
      AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PRESENCE_SENSE, OMNI_PRESENCE, 255.0D, AttributeModifier.Operation.ADD_VALUE);
      AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, OMNI_PRESENCE_RADIUS, cfg().presenceSenseRadius.get(), AttributeModifier.Operation.ADD_VALUE);
   }

   public static void removeOmniAnalysis(LivingEntity entity) {
      AttributeHelper.removeAttribute(entity, TensuraAttributes.ANALYSIS_LEVEL, OMNI_ANALYSIS_LEVEL);
      AttributeHelper.removeAttribute(entity, TensuraAttributes.ANALYSIS_DISTANCE, OMNI_ANALYSIS_DISTANCE);
      AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE, OMNI_PRESENCE);
      AttributeHelper.removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, OMNI_PRESENCE_RADIUS);
   }

   /**
    * Brings the modifiers in line with whether the skill is learned. If it is absent, the
    * mastery-gain and analysis modifiers are stripped; if it is present, the passives are
    * reapplied and all magic is mastered.
    */
   public static void restorePassiveState(LivingEntity entity) {
      Skills skills = SkillAPI.getSkillsFrom(entity);
      if (skills.getSkill(AllSkills.GODLY_SCIENTIST.get()).isEmpty()) {
         AttributeHelper.removeAttribute(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, UNIVERSE_THREAD);
         removeOmniAnalysis(entity);
         return;
      }
      ensurePassives(entity);
      masterAllMagic(entity);
   }

   /**
    * The configured multiplier is a total factor, so 1 is subtracted to get the
    * ADD_MULTIPLIED_TOTAL amount. A multiplier of 3.0 gives 2.0, which makes the final value three
    * times the base. The clamp at 0 means a multiplier below 1 adds nothing instead of lowering
    * the gain.
    */
   private static void ensurePassives(LivingEntity entity) {
      AttributeHelper.addPermanentAttribute(
            entity,
            TensuraAttributes.ABILITY_MASTERY_GAIN,
            UNIVERSE_THREAD,
            Math.max(0.0D, cfg().masteryMultiplier.get() - 1.0D),
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
      );
      applyOmniAnalysis(entity);
      giveAntiSkill(entity);
   }

   /**
    * The Anti Skill is granted only if it is not already learned, at max mastery and with the
    * NoMagiculeCost tag set. An Anti Skill that is already learned is never changed.
    */
   private static void giveAntiSkill(LivingEntity entity) {
      Skills skills = SkillAPI.getSkillsFrom(entity);
      if (skills.getSkill(UniqueSkills.ANTI_SKILL.get()).isPresent()) {
         return;
      }

      TensuraSkillInstance antiSkill = new TensuraSkillInstance(UniqueSkills.ANTI_SKILL.get());
      antiSkill.setMastery(antiSkill.getMaxMastery());
      antiSkill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
      SkillHelper.learnSkill(entity, antiSkill);
   }

   /**
    * Iterates over a List.copyOf snapshot, so the loop does not read the live learned collection
    * while instances are being changed. The whole collection is marked dirty once if any instance
    * changed.
    */
   private static void masterAllMagic(LivingEntity entity) {
      Skills skills = SkillAPI.getSkillsFrom(entity);
      boolean dirty = false;
      for (ManasSkillInstance learned : List.copyOf(skills.getLearnedSkills())) {
         if (masterMagicInstance(entity, learned)) {
            dirty = true;
         }
      }
      if (dirty) {
         skills.markDirty();
      }
   }

   /**
    * Returns true only when it actually raised the mastery. It skips non-magic instances,
    * temporary instances and anything already at max. isMastered is read before setMastery, so
    * onSkillMastered fires only on a real transition: an instance at 40/100 that is not yet
    * mastered is set to 100 and fires the callback.
    */
   public static boolean masterMagicInstance(LivingEntity entity, ManasSkillInstance instance) {
      if (!isMagic(instance) || instance.isTemporarySkill() || instance.getMastery() >= instance.getMaxMastery()) {
         return false;
      }

      boolean mastered = instance.isMastered(entity);
      instance.setMastery(instance.getMaxMastery());
      if (!mastered) {
         instance.onSkillMastered(entity);
      }
      instance.markDirty();
      SkillAPI.getSkillsFrom(entity).markDirty();
      return true;
   }

   /**
    * An instance counts as magic if its skill is a Magic subclass or it carries any one of the
    * five magic tags.
    */
   public static boolean isMagic(ManasSkillInstance instance) {
      return instance.getSkill() instanceof Magic ||
            instance.is(TensuraSkillTags.MAGIC) ||
            instance.is(TensuraSkillTags.ASPECTUAL_MAGIC) ||
            instance.is(TensuraSkillTags.SPIRITUAL_MAGIC) ||
            instance.is(TensuraSkillTags.SUMMONING_MAGIC) ||
            instance.is(TensuraSkillTags.NECROMANCY_MAGIC);
   }
}
