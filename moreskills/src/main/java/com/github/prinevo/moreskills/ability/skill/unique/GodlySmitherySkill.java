/*
 * Defines a two-mode unique skill. Mode 0 opens the Divine Construction work menu; the other mode,
 * Heavenly Forge, opens an enchanting menu, with cooldown, energy check and a mastery point.
 * Acquiring it requires the shared obtainment rules, enough EP, an Ender Dragon kill as reported
 * by the handler, and an elytra in either hand. Learning it applies the handler's soul buff and
 * forgetting it removes that buff. The enchanting behaviour relies on the spatial storage and
 * enchanter interface methods at the end, whose limits come from config.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.GodlyScienceSmitheryHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IResearcherEnchanter;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.NotNull;

public class GodlySmitherySkill extends Skill implements ISpatialStorage, IResearcherEnchanter {
   public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "godly_smithery");

   /**
    * Settings are read through .get() on each call, so every getter returns the configured value
    * at the time it is called.
    */
   private static MoreSkillsConfigs.GodlySmitheryConfig cfg() {
        return MoreSkillsConfigs.GRAND.godlySmithery;
    }

   public GodlySmitherySkill() {
      super(SkillType.UNIQUE);
   }

   @NotNull
   @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/godly_smithery.png");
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
    * The checks run in order and return false on the first failure. The held-elytra test comes
    * last and is checked on both the main hand and the off hand.
    */
   public boolean checkAcquiringRequirement(Player entity, double newEP) {
      if (!com.github.prinevo.moreskills.util.SkillObtainmentHelper.canAcquire(entity, cfg().acquirementMagiculeCost.get(), cfg().requiredSkillId.get(), cfg().requiredSkillMustBeMastered.get())) return false;
      if (newEP < cfg().requiredEp.get()) return false;
      if (!GodlyScienceSmitheryHandler.hasKilledEnderDragon(entity)) return false;
      return entity.getMainHandItem().is(Items.ELYTRA) || entity.getOffhandItem().is(Items.ELYTRA);
   }

   @Override
   public int getModes(ManasSkillInstance instance) {
      return 2;
   }

   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
      return mode == 0 ? 1 : 0;
   }

   @Override
   public String getModeId(ManasSkillInstance instance, int mode) {
      // Any mode other than 1 falls back to Divine Construction, for both the id here and the cost
      // below.
      return mode == 1 ? "godly_smithery.heavenly_forge" : "godly_smithery.divine_construction";
   }

   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return mode == 1 ? cfg().heavenlyForgeCost.get() : cfg().divineConstructionCost.get();
   }

   @Override
   public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      // Instances with negative mastery and temporary instances do not receive the soul buff when
      // learned.
      if (instance.getMastery() < 0 || instance.isTemporarySkill()) {
         return;
      }
      GodlyScienceSmitheryHandler.applySoulBuff(entity);
   }

   @Override
   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onForgetSkill(instance, entity);
      GodlyScienceSmitheryHandler.removeSoulBuff(entity);
   }

   /**
    * Only a ServerPlayer can open the menus. Mode 0 opens its menu with no cooldown, energy check
    * or mastery gain, and every other mode value takes the Heavenly Forge path.
    */
   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      if (!(entity instanceof ServerPlayer player)) {
         return;
      }

      if (mode == 0) {
         com.github.prinevo.moreskills.menu.GodlyWorkMenu.open(player, com.github.prinevo.moreskills.menu.GodlyWorkMenu.Kind.DIVINE_CONSTRUCTION);
         return;
      }

      if (instance.onCoolDown(mode) || this.isOutOfEnergy(entity, instance, mode, 1.0f)) {
         return;
      }

      // The selected enchantments are set from ItemEnchantments.EMPTY, and any open container is
      // closed, before this instance's enchanting menu is opened.
      IResearcherEnchanter.addSelectedEnchantments(entity, ItemEnchantments.EMPTY, this, true);
      player.closeContainer();
      this.openEnchantingMenu(player, instance);
      player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75f, 1.0f);
      instance.addMasteryPoint(entity);
      instance.setCoolDown(cfg().heavenlyForgeCooldownTicks.get(), mode);
   }

   @NotNull
   public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
      // Each call builds a new container, sized by the configured slot count and per-stack limit,
      // and fills it from the "SpatialStorage" list of compound tags (NBT type 10) in the instance
      // tag. If there is no such list, getList returns an empty list and the container stays
      // empty.
      SpatialStorageContainer container = new SpatialStorageContainer(cfg().heavenlyForgeStorageSlots.get(), cfg().heavenlyForgeStorageStack.get());
      container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
      return container;
   }

   public int getMaximumBonusLevel() {
      return cfg().heavenlyForgeMaximumBonusLevel.get();
   }

   /**
    * No enchantments are blacklisted, either for selection or for bonus levels.
    */
   public List<String> getBlacklistEnchantments() {
      return List.of();
   }

   public List<String> getBlackListBonusLevelEnchantments() {
      return List.of();
   }

   /**
    * Engraving never adds a curse, and copying enchantments is allowed for any entity and stack.
    */
   public float getCurseChancePerEngraving() {
      return 0.0f;
   }

   public boolean isAllowedToCopyEnchantments(LivingEntity entity, ItemStack stack) {
      return true;
   }

}
