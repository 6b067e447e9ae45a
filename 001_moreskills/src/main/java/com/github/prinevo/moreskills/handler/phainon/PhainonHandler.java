/*
 * Runs the server-side logic of the Phainon skill. It accrues Core Flame progress from gameplay,
 * turns the flame count into attribute modifiers and effect immunities, scales damage, and runs a
 * one-time "shatter" state that cheats death. Event handlers find the skill instance through
 * getPhainon and send every gain through grantOrMessage or grantDirect. When a flame is newly
 * gained, those two re-run clearOwnedEvil and updateCoreAttributes. State is shared through
 * PhainonProgress.get(instance) and the instance's NBT tag, whose keys (PhainonShatterTicks,
 * PhainonFallUnlocked, PhainonDelivererTicks and others) are read and written across these methods
 * and the Deliverer, Soulscorch and Dawnmaker helpers.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class PhainonHandler {
   /**
    * The same id is used to add and to remove each modifier, so every update first strips the
    * modifier it may reapply.
    */
   public static final ResourceLocation CORE_RESISTANCE_DEGRADATION = ResourceLocation.fromNamespaceAndPath(
      "tensuramoreskills", "phainon_core_resistance_degradation"
   );
   public static final ResourceLocation CORE_DODGE_NEGATION = ResourceLocation.fromNamespaceAndPath(
      "tensuramoreskills", "phainon_core_dodge_negation"
   );

   private PhainonHandler() {
   }

   /**
    * Empty when the entity lacks the skill; each event handler uses this as its gate.
    */
   public static Optional<ManasSkillInstance> getPhainon(LivingEntity entity) {
      return SkillAPI.getSkillsFrom(entity).getSkill(ShadeSkills.PHAINON.get());
   }

   /**
    * Does nothing on the client. Heavy upkeep (attributes, blocked effects, severance/cook
    * cleanup) runs only on ticks divisible by 80. The sub-module ticks run on every call, and
    * flame sampling runs every 20 or 10 ticks.
    */
   public static void tick(LivingEntity entity, ManasSkillInstance instance) {
      if (!entity.level().isClientSide()) {
         CompoundTag tag = instance.getOrCreateTag();
         if (entity.tickCount % 80 == 0) {
            updateCoreAttributes(entity, instance);
            removeBlockedEffects(entity, instance);
            clearOwnedEvil(entity, instance);
         }

         PhainonDelivererActions.tick(entity, instance);
         PhainonSoulscorchEdict.tick(entity, instance);
         PhainonFallToMyName.tick(entity, instance);
         // Each one-second sample adds 20 points, so Worldbearing and Time grow by one point per
         // tick the condition holds at the sample.
         if (entity.tickCount % 20 == 0) {
            if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN))) {
               grantOrMessage(entity, instance, PhainonProgress.CoreFlame.WORLDBEARING, 20);
            }

            if (hasTemporaryBuff(entity)) {
               grantOrMessage(entity, instance, PhainonProgress.CoreFlame.TIME, 20);
            }

            updateRomance(entity, instance);
         }

         // Elytra flight distance since the last sample counts toward the Sky flame
         if (entity instanceof Player player && player.isFallFlying() && entity.tickCount % 10 == 0) {
            // The stored position is only meaningful when the previous sample set
            // PhainonSkyTracking, which is why it is checked before any gain is counted.
            Vec3 old = new Vec3(
               tag.getDouble("PhainonSkyX"),
               tag.getDouble("PhainonSkyY"),
               tag.getDouble("PhainonSkyZ")
            );
            Vec3 now = entity.position();
            if (tag.getBoolean("PhainonSkyTracking")) {
               int gain = (int)Math.floor(old.distanceTo(now));
               // Distance is floored, so 35.7 blocks gives 35 points and sub-block drift gives
               // none. Jumps of 200 or more blocks in one 10-tick window are ignored.
               if (gain > 0 && gain < 200) {
                  grantOrMessage(entity, instance, PhainonProgress.CoreFlame.SKY, gain);
               }
            }

            // The current position is saved after the check, so the next sample measures the
            // distance flown since this one.
            tag.putBoolean("PhainonSkyTracking", true);
            tag.putDouble("PhainonSkyX", now.x);
            tag.putDouble("PhainonSkyY", now.y);
            tag.putDouble("PhainonSkyZ", now.z);
         } else if (!(entity instanceof Player flyer && flyer.isFallFlying())) {
            tag.putBoolean("PhainonSkyTracking", false);
         }
      }
   }

   /**
    * Only players receive this. It prints a header, the totals line and one line per flame, marked
    * [CORE] and green when held and grey otherwise.
    */
   public static void sendCoreFlameProgress(LivingEntity entity, ManasSkillInstance instance) {
      if (entity instanceof Player player) {
         PhainonProgress progress = PhainonProgress.get(instance);
         player.sendSystemMessage(Component.literal("Phainon, The Deliverer").withStyle(ChatFormatting.GOLD));
         player.sendSystemMessage(
            Component.literal(
                  "Core Flames: "
                     + progress.getCoreFlameCount()
                     + "/12 | Cycles: "
                     + progress.getCycles()
                     + " | Blaze: "
                     + progress.getBlaze()
                     + "/8"
               )
               .withStyle(ChatFormatting.YELLOW)
         );

         for (PhainonProgress.CoreFlame flame : PhainonProgress.CoreFlame.values()) {
            boolean has = progress.has(flame);
            int value = progress.getProgress(flame);
            player.sendSystemMessage(
               Component.literal((has ? "[CORE] " : "[----] ") + flame.display + ": " + value + "/" + flame.max + " - " + flame.requirement)
                  .withStyle(has ? ChatFormatting.GREEN : ChatFormatting.GRAY)
            );
         }
      }
   }

   /**
    * Progress is always added. Side effects happen only when add returns true: evil is cleared
    * first, so a newly gained Law or Trickery acts at once, then attributes are refreshed for the
    * new count.
    */
   public static void grantOrMessage(LivingEntity entity, ManasSkillInstance instance, PhainonProgress.CoreFlame flame, int amount) {
      PhainonProgress progress = PhainonProgress.get(instance);
      boolean gained = progress.add(flame, amount);
      if (gained) {
         clearOwnedEvil(entity, instance);
         entity.sendSystemMessage(Component.literal("Core Flame acquired: " + flame.display).withStyle(ChatFormatting.GOLD));
         updateCoreAttributes(entity, instance);
      }
   }

   /**
    * Skips progress accumulation for flames earned by a single condition, such as Romance reaching
    * its max or a bare-handed kill for Strife.
    */
   public static void grantDirect(LivingEntity entity, ManasSkillInstance instance, PhainonProgress.CoreFlame flame) {
      PhainonProgress progress = PhainonProgress.get(instance);
      if (progress.grant(flame)) {
         clearOwnedEvil(entity, instance);
         entity.sendSystemMessage(Component.literal("Core Flame acquired: " + flame.display).withStyle(ChatFormatting.GOLD));
         updateCoreAttributes(entity, instance);
      }
   }

   /**
    * Fills each flame's progress to its max before granting it. The message is sent even if every
    * flame was already held.
    */
   public static void grantAllCoreFlames(LivingEntity entity, ManasSkillInstance instance) {
      PhainonProgress progress = PhainonProgress.get(instance);

      for (PhainonProgress.CoreFlame flame : PhainonProgress.CoreFlame.values()) {
         progress.setProgress(flame, flame.max);
         progress.grant(flame);
      }

      clearOwnedEvil(entity, instance);
      updateCoreAttributes(entity, instance);
      entity.sendSystemMessage(Component.literal("All Core Flames have been granted.").withStyle(ChatFormatting.GOLD));
   }

   /**
    * Clears progress, held cores and blaze but leaves cycles untouched. The modifiers are then
    * recomputed from the cleared state.
    */
   public static void resetAllCoreFlames(LivingEntity entity, ManasSkillInstance instance) {
      PhainonProgress progress = PhainonProgress.get(instance);

      for (PhainonProgress.CoreFlame flame : PhainonProgress.CoreFlame.values()) {
         progress.setProgress(flame, 0);
      }

      progress.clearCores();
      progress.setBlaze(0);
      updateCoreAttributes(entity, instance);
      entity.sendSystemMessage(Component.literal("All Core Flames have been reset.").withStyle(ChatFormatting.RED));
   }

   /**
    * Thresholds by flame count: below 3 there is no modifier, 3 to 5 gives +1 resistance
    * degradation, and 6 or more also gives +100 dodge negate chance. For example, 4 cores gives
    * only the +1. Removing first lets a falling count drop the modifiers.
    */
   public static void updateCoreAttributes(LivingEntity entity, ManasSkillInstance instance) {
      int cores = PhainonProgress.get(instance).getCoreFlameCount();
      AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, CORE_RESISTANCE_DEGRADATION);
      AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, CORE_DODGE_NEGATION);
      if (cores >= 3) {
         AttributeHelper.addPermanentAttribute(
            entity, TensuraAttributes.RESISTANCE_DEGRADATION, CORE_RESISTANCE_DEGRADATION, 1.0, AttributeModifier.Operation.ADD_VALUE
         );
      }

      if (cores >= 6) {
         AttributeHelper.addPermanentAttribute(
            entity, TensuraAttributes.DODGE_NEGATE_CHANCE, CORE_DODGE_NEGATION, 100.0, AttributeModifier.Operation.ADD_VALUE
         );
      }
   }

   /**
    * Strips both modifiers without reading any progress, for callers that have no instance.
    */
   public static void clearCoreAttributes(LivingEntity entity) {
      AttributeHelper.removeAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, CORE_RESISTANCE_DEGRADATION);
      AttributeHelper.removeAttribute(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, CORE_DODGE_NEGATION);
   }

   /**
    * All five conditions must hold. PhainonFallUnlocked is set by startShatter and cleared only in
    * cleanupAfterTrueDeath, so shatter triggers at most once until that cleanup runs.
    */
   public static boolean canStartShatter(LivingEntity entity, ManasSkillInstance instance) {
      PhainonProgress progress = PhainonProgress.get(instance);
      CompoundTag tag = instance.getOrCreateTag();
      return entity.isAlive()
         && PhainonDelivererActions.isActive(instance)
         && progress.getCycles() >= 34
         && tag.getInt("PhainonShatterTicks") <= 0
         && !tag.getBoolean("PhainonFallUnlocked");
   }

   /**
    * Shatter lasts 1200 ticks, and Deliverer is extended to at least 1200 ticks without being
    * shortened. Health is clamped into [1, max] so the entity is alive, and invulnerableTime is
    * reset to 0.
    */
   public static void startShatter(LivingEntity entity, ManasSkillInstance instance) {
      CompoundTag tag = instance.getOrCreateTag();
      tag.putInt("PhainonShatterTicks", 1200);
      tag.putBoolean("PhainonFallUnlocked", true);
      tag.putInt("PhainonDelivererTicks", Math.max(tag.getInt("PhainonDelivererTicks"), 1200));
      entity.setHealth(Math.max(1.0F, Math.min(entity.getMaxHealth(), entity.getHealth())));
      entity.invulnerableTime = 0;
      entity.sendSystemMessage(Component.literal("Shatter the skies! No fate, no king, no god!").withStyle(ChatFormatting.GOLD));
   }

   /**
    * Zeroes the shared tag state before stopping Deliverer and restoring Dawnmaker, so the next
    * canStartShatter check sees a fresh life.
    */
   public static void cleanupAfterTrueDeath(LivingEntity entity, ManasSkillInstance instance) {
      CompoundTag tag = instance.getOrCreateTag();
      tag.putInt("PhainonDelivererTicks", 0);
      tag.putInt("PhainonBlaze", 0);
      tag.putInt("PhainonBlazeHitCooldown", 0);
      tag.putInt("PhainonSoulscorchGuard", 0);
      tag.putInt("PhainonShatterTicks", 0);
      tag.putBoolean("PhainonFallUnlocked", false);
      PhainonDelivererActions.stop(entity, instance);
      PhainonDawnmaker.restore(entity, instance);
   }

   /**
    * Only beneficial effects with a positive remaining duration count. Infinite-duration instances
    * report -1 and are therefore excluded.
    */
   private static boolean hasTemporaryBuff(LivingEntity entity) {
      return entity.getActiveEffects()
         .stream()
         .anyMatch(effect -> effect.getDuration() > 0 && effect.getEffect().value().isBeneficial());
   }

   /**
    * Counts live allies, not including the entity itself, in its bounding box grown by 128 blocks
    * on every side. Progress is overwritten with the current count rather than accumulated, so it
    * can fall. Once Romance is held, updates stop.
    */
   private static void updateRomance(LivingEntity entity, ManasSkillInstance instance) {
      int count = entity.level()
         .getEntitiesOfClass(
            LivingEntity.class, entity.getBoundingBox().inflate(128.0), target -> target != entity && target.isAlive() && target.isAlliedTo(entity)
         )
         .size();
      PhainonProgress progress = PhainonProgress.get(instance);
      if (!progress.has(PhainonProgress.CoreFlame.ROMANCE)) {
         progress.setProgress(PhainonProgress.CoreFlame.ROMANCE, count);
         if (count >= PhainonProgress.CoreFlame.ROMANCE.max) {
            grantDirect(entity, instance, PhainonProgress.CoreFlame.ROMANCE);
         }
      }
   }

   /**
    * Removes every effect that the current flames make the entity immune to.
    */
   private static void removeBlockedEffects(LivingEntity entity, ManasSkillInstance instance) {
      for (Holder<MobEffect> effect : getBlockedEffects(instance)) {
         entity.removeEffect(effect);
      }
   }

   /**
    * Twelve flames or Trickery give the full list. Otherwise each of eight flames unlocks one
    * effect; for example, holding only Passage and Death blocks Spatial Blockade and Soul Drain.
    * The list is rebuilt on each call.
    */
   private static List<Holder<MobEffect>> getBlockedEffects(ManasSkillInstance instance) {
      PhainonProgress progress = PhainonProgress.get(instance);
      ArrayList<Holder<MobEffect>> list = new ArrayList<>();
      if (progress.getCoreFlameCount() >= 12 || progress.has(PhainonProgress.CoreFlame.TRICKERY)) {
         list.addAll(getAbnormalConditionEffects());
         addEffect(list, TensuraMobEffects.SPATIAL_BLOCKADE);
         addEffect(list, TensuraMobEffects.BLACK_BURN);
         addEffect(list, TensuraMobEffects.INFINITE_IMPRISONMENT);
         addEffect(list, TensuraMobEffects.MAGIC_INTERFERENCE);
         addEffect(list, TensuraMobEffects.ANTI_SKILL);
         addEffect(list, TensuraMobEffects.MIND_CONTROL);
         addEffect(list, TensuraMobEffects.DISINTEGRATING);
         addEffect(list, TensuraMobEffects.SOUL_DRAIN);
         addEffect(list, TensuraMobEffects.MOVEMENT_INTERFERENCE);
         addEffect(list, TensuraMobEffects.SLEEP);
         addEffect(list, TensuraMobEffects.FEAR);
         addEffect(list, TensuraMobEffects.CONFUSION);
         addEffect(list, TensuraMobEffects.DROWSINESS);
         addEffect(list, TensuraMobEffects.MAGICULE_POISON);
         addEffect(list, TensuraMobEffects.CORROSION);
         addEffect(list, TensuraMobEffects.FROST);
         addEffect(list, TensuraMobEffects.CHILL);
         addEffect(list, TensuraMobEffects.WEBBED);
         addEffect(list, TensuraMobEffects.INSANITY);
         return list;
      } else {
         if (progress.has(PhainonProgress.CoreFlame.PASSAGE)) {
            addEffect(list, TensuraMobEffects.SPATIAL_BLOCKADE);
         }

         if (progress.has(PhainonProgress.CoreFlame.OCEAN)) {
            addEffect(list, TensuraMobEffects.BLACK_BURN);
         }

         if (progress.has(PhainonProgress.CoreFlame.SKY)) {
            addEffect(list, TensuraMobEffects.INFINITE_IMPRISONMENT);
         }

         if (progress.has(PhainonProgress.CoreFlame.WORLDBEARING)) {
            addEffect(list, TensuraMobEffects.MAGIC_INTERFERENCE);
         }

         if (progress.has(PhainonProgress.CoreFlame.REASON)) {
            addEffect(list, TensuraMobEffects.ANTI_SKILL);
         }

         if (progress.has(PhainonProgress.CoreFlame.ROMANCE)) {
            addEffect(list, TensuraMobEffects.MIND_CONTROL);
         }

         if (progress.has(PhainonProgress.CoreFlame.STRIFE)) {
            addEffect(list, TensuraMobEffects.DISINTEGRATING);
         }

         if (progress.has(PhainonProgress.CoreFlame.DEATH)) {
            addEffect(list, TensuraMobEffects.SOUL_DRAIN);
         }

         return list;
      }
   }

   /**
    * Vanilla holders are added directly, while Tensura suppliers go through addEffect, which skips
    * null references and duplicates.
    */
   private static List<Holder<MobEffect>> getAbnormalConditionEffects() {
      ArrayList<Holder<MobEffect>> list = new ArrayList<>();
      list.add(MobEffects.HUNGER);
      list.add(MobEffects.POISON);
      list.add(MobEffects.BLINDNESS);
      list.add(MobEffects.CONFUSION);
      list.add(MobEffects.DARKNESS);
      list.add(MobEffects.DIG_SLOWDOWN);
      list.add(MobEffects.MOVEMENT_SLOWDOWN);
      list.add(MobEffects.WEAKNESS);
      addEffect(list, TensuraMobEffects.BURDEN);
      addEffect(list, TensuraMobEffects.FRAGILITY);
      addEffect(list, TensuraMobEffects.CURSE);
      addEffect(list, TensuraMobEffects.FATAL_POISON);
      addEffect(list, TensuraMobEffects.PARALYSIS);
      addEffect(list, TensuraMobEffects.PETRIFICATION);
      addEffect(list, TensuraMobEffects.HYPNOSIS);
      return list;
   }

   /**
    * Resolves the supplier and adds it only if it is non-null and not already listed.
    */
   private static void addEffect(List<Holder<MobEffect>> list, RegistrySupplier<MobEffect> supplier) {
      Holder<MobEffect> effect = TensuraMobEffects.getReference(supplier);
      if (effect != null && !list.contains(effect)) {
         list.add(effect);
      }
   }

   /**
    * Law or twelve flames clears severance and cooked HP. Trickery or twelve flames strips blocked
    * effects.
    */
   private static void clearOwnedEvil(LivingEntity entity, ManasSkillInstance instance) {
      PhainonProgress progress = PhainonProgress.get(instance);
      if (progress.has(PhainonProgress.CoreFlame.LAW) || progress.getCoreFlameCount() >= 12) {
         clearSeverance(entity);
         CookSkill.removeCookedHP(entity);
      }

      if (progress.has(PhainonProgress.CoreFlame.TRICKERY) || progress.getCoreFlameCount() >= 12) {
         removeBlockedEffects(entity, instance);
      }
   }

   /**
    * Writes and marks the storage dirty only when there is severance to clear.
    */
   private static void clearSeverance(LivingEntity entity) {
      IEffect effect = TensuraStorages.getEffectFrom(entity);
      if (effect.getSeveranceAmount() > 0.0F) {
         effect.setSeveranceAmount(0.0F);
         effect.markDirty();
      }
   }

   /**
    * Has two independent roles. A living source that applies any harmful effect gains one Trickery
    * point, and this can be the same entity as the target. A skill holder then has the just-added
    * effect removed if its flames block it.
    */
   @SubscribeEvent
   public static void onEffectAdded(MobEffectEvent.Added event) {
      if (event.getEffectSource() instanceof LivingEntity living && event.getEffectInstance() != null && !event.getEffectInstance().getEffect().value().isBeneficial()) {
         getPhainon(living).ifPresent(instance -> grantOrMessage(living, instance, PhainonProgress.CoreFlame.TRICKERY, 1));
      }

      getPhainon(event.getEntity()).ifPresent(instance -> {
         if (event.getEffectInstance() != null && getBlockedEffects(instance).contains(event.getEffectInstance().getEffect())) {
            event.getEntity().removeEffect(event.getEffectInstance().getEffect());
         }
      });
   }

   /**
    * Runs at HIGHEST priority, before normal-priority listeners. The target branch handles
    * defence; the attacker branch below still runs afterwards, because return only leaves the
    * lambda.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onIncomingDamage(LivingIncomingDamageEvent event) {
      LivingEntity target = event.getEntity();
      getPhainon(target).ifPresent(instance -> {
         CompoundTag tag = instance.getOrCreateTag();
         PhainonProgress progress = PhainonProgress.get(instance);
         // While shatter ticks remain, all damage is cancelled and health is held at 1 or more.
         if (tag.getInt("PhainonShatterTicks") > 0) {
            event.setCanceled(true);
            target.setHealth(Math.max(target.getHealth(), 1.0F));
            target.invulnerableTime = 0;
         } else {
            // Fatal means the hit reaches health plus absorption, or the damage id looks like a
            // kill. For example, 10 health, 4 absorption and a 14-damage hit is fatal.
            float incoming = Math.max(0.0F, event.getAmount());
            float survivalPool = target.getHealth() + target.getAbsorptionAmount();
            boolean fatal = incoming >= survivalPool || isKillCommandDamage(event.getSource());
            if (fatal && canStartShatter(target, instance)) {
               event.setCanceled(true);
               startShatter(target, instance);
            } else {
               // Soulscorch guard quarters the damage, so 20 becomes 5.
               if (tag.getInt("PhainonSoulscorchGuard") > 0) {
                  event.setAmount(event.getAmount() * 0.25F);
               }

               // Blaze grows by one per hit at most once per cooldown: 100 ticks if mastered, 200
               // otherwise.
               if (PhainonDelivererActions.isActive(instance) && tag.getInt("PhainonBlazeHitCooldown") <= 0) {
                  progress.addBlaze(1);
                  tag.putInt("PhainonBlazeHitCooldown", instance.isMastered(target) ? 100 : 200);
               }

               // Law damage adds its amount (at least 1) to Law. Once Law is held, including when
               // this very call gained it, the hit is cancelled and severance and cooked HP are
               // cleared.
               if (isLawDamage(event.getSource(), target)) {
                  grantOrMessage(target, instance, PhainonProgress.CoreFlame.LAW, Math.max(1, (int)event.getAmount()));
                  if (progress.has(PhainonProgress.CoreFlame.LAW)) {
                     clearSeverance(target);
                     CookSkill.removeCookedHP(target);
                     event.setCanceled(true);
                     return;
                  }
               }

               // With Strife, damage taken while Disintegrating is cancelled.
               if (progress.has(PhainonProgress.CoreFlame.STRIFE)
                  && target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.DISINTEGRATING))) {
                  event.setCanceled(true);
               } else {
                  // Recomputed after the quartering, so Earth counts the reduced amount and only
                  // for non-lethal hits. For example, a 20 hit quartered to 5 at 10 health gives
                  // Earth +5.
                  incoming = Math.max(0.0F, event.getAmount());
                  survivalPool = target.getHealth() + target.getAbsorptionAmount();
                  if (incoming > 0.0F && incoming < survivalPool) {
                     grantOrMessage(target, instance, PhainonProgress.CoreFlame.EARTH, Math.max(1, (int)incoming));
                  }
               }
            }
         }
      });
      // The attacker multiplier is applied after the target-side changes and also when the target
      // holds the skill. It is 1 + 0.08 per core, times 5 during Deliverer and times 10 during
      // shatter; 12 cores gives 1.96, or 98 with both active.
      Entity attacker = event.getSource().getEntity();
      if (attacker instanceof LivingEntity living) {
         getPhainon(living).ifPresent(instance -> {
            int cores = PhainonProgress.get(instance).getCoreFlameCount();
            float multiplier = 1.0F + cores * 0.08F;
            if (PhainonDelivererActions.isActive(instance)) {
               multiplier *= 5.0F;
            }

            if (instance.getOrCreateTag().getInt("PhainonShatterTicks") > 0) {
               multiplier *= 10.0F;
            }

            event.setAmount(event.getAmount() * multiplier);
         });
      }
   }

   /**
    * A holder's Earth progress is reset on every death event, even one that shatter then cancels.
    * If shatter is already running, neither branch fires and the state is kept.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onDeath(LivingDeathEvent event) {
      LivingEntity entity = event.getEntity();
      getPhainon(entity).ifPresent(instance -> {
         PhainonProgress progress = PhainonProgress.get(instance);
         progress.setProgress(PhainonProgress.CoreFlame.EARTH, 0);
         if (canStartShatter(entity, instance)) {
            event.setCanceled(true);
            startShatter(entity, instance);
         } else if (instance.getOrCreateTag().getInt("PhainonShatterTicks") <= 0) {
            cleanupAfterTrueDeath(entity, instance);
         }
      });
      // The killer gains one Death point, and a kill with an empty main hand grants Strife
      // outright.
      Entity attacker = event.getSource().getEntity();
      if (attacker instanceof LivingEntity living) {
         getPhainon(living).ifPresent(instance -> {
            grantOrMessage(living, instance, PhainonProgress.CoreFlame.DEATH, 1);
            if (living.getMainHandItem().isEmpty()) {
               grantDirect(living, instance, PhainonProgress.CoreFlame.STRIFE);
            }
         });
      }
   }

   /**
    * Each fishing event adds one Ocean point.
    */
   @SubscribeEvent
   public static void onFish(ItemFishedEvent event) {
      getPhainon(event.getEntity())
         .ifPresent(instance -> grantOrMessage(event.getEntity(), instance, PhainonProgress.CoreFlame.OCEAN, 1));
   }

   /**
    * A dead player's state is cleaned up on each tick while dead. Alive, the enchanted main-hand
    * item is checked once per second.
    */
   @SubscribeEvent
   public static void onPlayerTick(PlayerTickEvent.Post event) {
      Player player = event.getEntity();
      getPhainon(player).ifPresent(instance -> {
         if (!player.isAlive()) {
            cleanupAfterTrueDeath(player, instance);
         } else {
            if (player.tickCount % 20 == 0 && player.getMainHandItem().isEnchanted()) {
               CompoundTag tag = instance.getOrCreateTag();
               int hash = player.getMainHandItem().hashCode();
               // Only the last hash is stored, so switching to any stack whose hashCode differs
               // adds a Reason point, including switching back to an earlier item.
               if (tag.getInt("PhainonLastEnchantHash") != hash) {
                  tag.putInt("PhainonLastEnchantHash", hash);
                  grantOrMessage(player, instance, PhainonProgress.CoreFlame.REASON, 1);
               }
            }
         }
      });
   }

   /**
    * Either form of severance damage counts, as does any damage id containing "cook" after
    * lower-casing.
    */
   private static boolean isLawDamage(DamageSource source, LivingEntity target) {
      if (TensuraDamageHelper.isSeveranceDamage(source, target, true)) {
         return true;
      } else if (TensuraDamageHelper.isSeveranceDamage(source, target, false)) {
         return true;
      } else {
         String id = source.getMsgId().toLowerCase(Locale.ROOT);
         return id.contains("cook") || id.contains("cooked");
      }
   }

   /**
    * Substring match on the lower-cased id. Any id containing "kill" counts as fatal whatever its
    * amount.
    */
   private static boolean isKillCommandDamage(DamageSource source) {
      String id = source.getMsgId().toLowerCase(Locale.ROOT);
      return id.contains("out_of_world")
         || id.contains("felloutofworld")
         || id.contains("generic_kill")
         || id.contains("kill");
   }
}
