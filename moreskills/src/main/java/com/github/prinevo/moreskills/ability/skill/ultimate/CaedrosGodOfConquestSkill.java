/*
 * Implements an ultimate skill with six cast modes, four switchable aspects, a guilt resource and
 * one server-wide domain session. Key presses enter through onPressed, which routes by mode to a
 * cast method. Effects that last several ticks are held in static maps, a single static CloudData,
 * and persistent-data tags on owners and victims: the halberd charge, the beam windup, the
 * orbiting spirits and the cloud session. tickGlobal advances all of them and expects one call per
 * server tick, because every counter drops by one per call and canTick returns false. Guilt is a
 * double tag that is gained while the skill is untoggled and drained while it is toggled, once
 * every 20 ticks; its tier scales buffs and damage. Aspects change only through setActiveAspect,
 * so the old aspect's cleanup runs before the new aspect's setup.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.menu.CaedrosAspectMenu;
import com.github.prinevo.moreskills.menu.CaedrosReconstructMenu;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class CaedrosGodOfConquestSkill extends Skill {
   //MODE
   public static final int MODE_CONQUEST = 0;
   /**
    * The mode constants double as indices for getMagiculeCost, getModeId and onPressed, and must
    * stay contiguous from 0 to 5. nextMode wraps on getModes(), which returns 6, so adding or
    * removing a mode needs both updated.
    */
   public static final int MODE_PLAGUE = 1;
   public static final int MODE_BANG = 2;
   public static final int MODE_CLOUD = 3;
   public static final int MODE_FANG = 4;
   public static final int MODE_CONSTRUCT = 5;

   /**
    * Every tunable number in the class is read through this holder with .get() at the point of
    * use, never copied into a field, so each cast or tick sees the current config values.
    */
   private static final MoreSkillsConfigs.CaedrosGodOfConquest CONFIG = MoreSkillsConfigs.GRAND.caedrosGodOfConquest;
   //KEY
   private static final String TAG_CAEDROS_ASPECT_ACTIVE = "TenaddexCaedrosAspectActive";
   /**
    * These are keys into NBT persistent data that is stored with each entity, so renaming one
    * leaves old saved values under the old key. Some live on the owner (aspect, total war, guilt,
    * war base, timestamps, cloud return point) and some on victims (famine counters, control, war
    * marks, the last-killer mark).
    */
   private static final String TAG_CAEDROS_TOTAL_WAR = "TenaddexCaedrosTotalWar";
   private static final String TAG_CONTROL_LOCKED_SKILL = "TenaddexControlLockedSkill";
   private static final String TAG_FAMINE_DEBUFFS = "TenaddexFamineDebuffs";
   private static final String TAG_FAMINE_UNTIL_TICK = "TenaddexFamineUntil";
   private static final String TAG_FAMINE_STACKS = "TenaddexFamineStacks";
   private static final String TAG_CONQUERED = "TenaddexConquered";
   private static final String TAG_WAR_OWNER_EP_BASE = "TenaddexWarOwnerBaseEP";
   private static final String TAG_WAR_TEMP_GAIN = "TenaddexWarTempGain";
   private static final String TAG_REPLICA_OWNER = "TenaddexReplicaOwner";
   /**
    * TAG_CONTROL_BY and TAG_CONTROL_PREVGM sit on a CONTROL victim. They name the owner who forced
    * spectator mode and the game mode to restore, so only that owner's checks or cleanup give the
    * mode back.
    */
   private static final String TAG_CONTROL_BY = "TenaddexControlBy";
   private static final String TAG_CONTROL_PREVGM = "TenaddexControlPrevGM";
   private static final String TAG_FAMINE_BY = "TenaddexFamineBy";
   private static final String TAG_WAR_BY = "TenaddexWarBy";
   private static final String TAG_EATEN_SKILLS = "TenaddexEatenSkills";
   private static final String TAG_LAST_OUROBOROS_EAT = "TenaddexCaedrosLastOuroborosEat";
   private static final String TAG_LAST_HISS = "TenaddexCaedrosLastHiss";
   private static final String TAG_GUILT = "TenaddexCaedrosGuilt";
   private static final String TAG_CLOUD_RETURN_DIM = "TenaddexCloudReturnDimension";
   private static final String TAG_CLOUD_RETURN_X = "TenaddexCloudReturnX";
   private static final String TAG_CLOUD_RETURN_Y = "TenaddexCloudReturnY";
   private static final String TAG_CLOUD_RETURN_Z = "TenaddexCloudReturnZ";
   private static final String TAG_CAEDROS_LAST_KILLER = "TenaddexCaedrosLastKiller";
   private static final String TAG_CAEDROS_LAST_KILL_TIME = "TenaddexCaedrosLastKillTime";
   private static final String TAG_BANG_CASTING = "TenaddexCaedrosBangCasting";
   private static final String TAG_BANG_TICKS = "TenaddexCaedrosBangTicks";
   /**
    * Unlike the player tags, TAG_BANG_CIRCLE and TAG_CONQUEST_CIRCLE are keys in the skill
    * instance's own tag, passed to MagicCircle.castMagicCircle. The code writes 0 under them when
    * the beam or charge ends.
    */
   private static final String TAG_BANG_CIRCLE = "caedros_bang_circle";
   private static final String TAG_BANG_LAST_FIRE = "TenaddexCaedrosBangLastFire";
   private static final String TAG_CONQUEST_CIRCLE = "caedros_conquest_charge";
   private static final String TAG_LAST_GUILT_TICK = "TenaddexCaedrosLastGuiltTick";
   private static final String TAG_LAST_CONSTRUCT_TICK = "TenaddexCaedrosLastConstructTick";

   /**
    * CAEDROS_ID finds this skill in the skill registry for the hasCaedros-style lookups and
    * excludes it from skill eating and the lockable list. PATHS_ID is the dimension that the cloud
    * session moves players into.
    */
   private static final ResourceLocation CAEDROS_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_god_of_conquest");
   private static final ResourceLocation PATHS_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths");

   /**
    * There is one fixed modifier id per attribute, so clearToggleBuffs can remove by id exactly
    * the modifiers that applyToggledBuffs added, whatever their current amounts.
    */
   private static final ResourceLocation TOGGLE_ATTACK_DAMAGE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_toggle_attack_damage");
   private static final ResourceLocation TOGGLE_ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_toggle_attack_speed");
   private static final ResourceLocation TOGGLE_KNOCKBACK_RESIST = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_toggle_knockback_resist");
   private static final ResourceLocation TOGGLE_PROJECTILE_DODGE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_toggle_projectile_dodge");
   private static final ResourceLocation TOGGLE_MELEE_DODGE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_toggle_melee_dodge");
   private static final ResourceLocation TOGGLE_MAGICULE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_toggle_magicule");
   private static final ResourceLocation TOGGLE_AURA = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_toggle_aura");

   /**
    * CONQUEST and CONSTRUCT_SWORDS are plain in-memory maps keyed by owner UUID and are not saved
    * with the player. CLOUD holds at most one session for the whole server; castCloud refuses to
    * start another while it is in windup or active.
    */
   private static final Map<UUID, ConquestData> CONQUEST = new HashMap<>();
   private static final Map<UUID, List<SwordSpirit>> CONSTRUCT_SWORDS = new HashMap<>();
   private static CloudData CLOUD = null;

   //ENUM POWER // ASPECT
   public enum CaedrosAspect {
      CONTROL,
      FAMINE,
      WAR,
      DEATH
   }

   public CaedrosGodOfConquestSkill() {
      super(SkillType.ULTIMATE);
   }

   @Override
   public ResourceLocation getSkillIcon() {
      return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/ultimate/caedros_god_of_conquest.png");
   }

   public int getAcquirementMastery(LivingEntity entity) {
      return CONFIG.acquirementMastery.get();
   }

   public int getMaxMastery() {
      return CONFIG.maxMastery.get();
   }

   /**
    * Modes outside 0..5 cost nothing here; the other modes take their magicule cost straight from
    * config.
    */
   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return switch (mode) {
         case MODE_CONQUEST -> CONFIG.conquestCost.get();
         case MODE_PLAGUE -> CONFIG.plagueCost.get();
         case MODE_BANG -> CONFIG.bangCost.get();
         case MODE_CLOUD -> CONFIG.cloudCost.get();
         case MODE_FANG -> CONFIG.fangCost.get();
         case MODE_CONSTRUCT -> CONFIG.constructCost.get();
         default -> 0.0D;
      };
   }

   public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
      return true;
   }

   @Override
   public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
      if (entity instanceof ServerPlayer player) {
         if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.8F, 0.65F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.1F, 0.45F);
            level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 40, 0.8D, 0.9D, 0.8D, 0.01D);
            level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 28, 0.55D, 0.8D, 0.55D, 0.0D);
            level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), player.getX(), player.getY() + 0.85D, player.getZ(), 16, 0.45D, 0.35D, 0.45D, 0.0D);
            shockwave(level, player.position().add(0.0D, 0.25D, 0.0D), 5.0D, 0.2D, 28);
            applyToggledBuffs(player);
            player.displayClientMessage(Component.literal("Caedros enabled").withStyle(ChatFormatting.DARK_RED), true);
         }
      }
   }

   @Override
   public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
      if (entity instanceof ServerPlayer player) {
         if (player.level() instanceof ServerLevel level) {
            ConquestData conquest = CONQUEST.get(player.getUUID());
            if (conquest != null) {
               conquest.charging = false;
               conquest.chargeTicks = 0;
            }
            CONSTRUCT_SWORDS.remove(player.getUUID());
            player.getPersistentData().putBoolean(TAG_BANG_CASTING, false);
            player.getPersistentData().putInt(TAG_BANG_TICKS, 0);
            clearBangCircle(player);
            clearToggleBuffs(player);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 0.55F);
            level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 12, 0.4D, 0.6D, 0.4D, 0.0D);
            player.displayClientMessage(Component.literal("Caedros disabled").withStyle(ChatFormatting.GRAY), true);
         }
      }
   }

   @Override
   public int getModes(ManasSkillInstance instance) {
      return 6;
   }

   @Override
   public String getModeId(ManasSkillInstance instance, int mode) {
      return switch (mode) {
         case MODE_CONQUEST -> "caedros.conquest";
         case MODE_PLAGUE -> "caedros.plague";
         case MODE_BANG -> "caedros.bang";
         case MODE_CLOUD -> "caedros.cloud";
         case MODE_FANG -> "caedros.fang_serpent";
         case MODE_CONSTRUCT -> "caedros.construct";
         default -> super.getModeId(instance, mode);
      };
   }

   /**
    * Out-of-range input is first treated as MODE_CONQUEST. Mode 5 forward gives 0, mode 0 reversed
    * gives 5, and an invalid 9 becomes 0 and then steps forward to 1.
    */
   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
      int max = getModes(instance);
      if (mode < 0 || mode >= max) {
         mode = MODE_CONQUEST;
      }
      if (reverse) {
         return mode <= 0 ? max - 1 : mode - 1;
      }
      return mode >= max - 1 ? MODE_CONQUEST : mode + 1;
   }

   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      // Static global loop drives everything. DO NOT TICK THIS SKILL PER PLAYER
      return false;
   }

   @Override
   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      // no op
   }

   @Override
   public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onLearnSkill(instance, entity);
      UniqueOwnerSkillHandler.learnExclusiveSkill(instance, entity);
   }

   @Override
   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onForgetSkill(instance, entity);
      UniqueOwnerSkillHandler.releaseSkill(instance, entity);
      if (entity instanceof ServerPlayer player) {
         //clearing innit xd
         player.getPersistentData().remove(TAG_GUILT);
         CONSTRUCT_SWORDS.remove(player.getUUID());
         CONQUEST.remove(player.getUUID());
         clearToggleBuffs(player);
      }
   }

   /**
    * The checks run in this order: server side only, no casting while marked conquered by
    * someone's WAR aspect, the framework's interaction and energy checks, then the shift menus.
    * The menus therefore also need enough energy. With shift held, FANG mode opens the reconstruct
    * menu and every other mode opens the aspect menu; nothing is cast.
    */
   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      if (!(entity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
         return;
      }
      if (player.getPersistentData().getBoolean(TAG_CONQUERED)) {
         return;
      }
      if (!instance.canInteractSkill(player)) {
         return;
      }
      if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
         return;
      }
      if (player.isShiftKeyDown()) {
         if (mode == MODE_FANG) {
            openReconstructMenu(player);
         } else {
            openAspectMenu(player);
         }
         return;
      }
      switch (mode) {
         case MODE_CONQUEST -> castConquest(player, level, instance, mode);
         case MODE_PLAGUE -> castPlague(player, level, instance, mode);
         case MODE_BANG -> castBang(player, level, instance, mode);
         case MODE_CLOUD -> castCloud(player, level, instance, mode);
         case MODE_FANG -> castFangAndSerpent(player, level, instance, mode);
         case MODE_CONSTRUCT -> castConstruct(player, level, instance, mode);
      }
   }

   //GLOBAL LOOP
   public static void tickGlobal(MinecraftServer server) {
      if (server == null) {
         return;
      }
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
         if (!hasCaedros(player)) {
            continue;
         }
         if(!( player.level() instanceof ServerLevel level)){
            continue;
         }
         ManasSkillInstance instance = getCaedrosInstance(player);
         if (instance == null) {
            continue;
         }
         long time = level.getGameTime();
         tickPassiveGlobal(player, instance, level, time);
         tickConquestGlobal(player, instance, level);
         tickBangGlobal(player, instance, level, time);
         tickConstructGlobal(player, instance, level, time);
         CaedrosAspect aspect = getActiveAspect(player);
         if (aspect == CaedrosAspect.CONTROL) tickControl(player, level);
         if (aspect == CaedrosAspect.FAMINE) tickFamine(player, level);
         if (aspect == CaedrosAspect.WAR) tickWar(player, level);
         if (aspect == CaedrosAspect.DEATH) tickDeath(player, level);
      }
      tickCloud(server);
   }


   /**
    * The extra buffer data is written as an int holding the current aspect ordinal, or -1 when
    * none is set, then a varint count, then that many skill id strings. The menu's client-side
    * reader must consume them in exactly this order.
    */
   public static void openAspectMenu(ServerPlayer player) {
      List<String> entries = getLockableSkillIds(player);
      int current = getActiveAspect(player) == null ? -1 : getActiveAspect(player).ordinal();
      player.openMenu(
              new SimpleMenuProvider((containerId, inventory, p) -> new CaedrosAspectMenu(containerId, inventory, null), Component.literal("Caedros Aspects")),
              (RegistryFriendlyByteBuf buf) -> {
                 buf.writeInt(current);
                 buf.writeVarInt(entries.size());
                 for (String entry : entries) buf.writeUtf(entry);
              }
      );
   }

   /**
    * The buffer carries the current guilt as a double, then EP as a double, then a varint count
    * and the eaten skill ids, which rebuyEatenSkillWithGuilt and rebuyEatenSkillWithEP later
    * accept.
    */
   public static void openReconstructMenu(ServerPlayer player) {
      List<String> entries = getEatenSkills(player);
      player.openMenu(
              new SimpleMenuProvider((containerId, inventory, p) -> new CaedrosReconstructMenu(containerId, inventory, null), Component.literal("Reconstruct")),
              (RegistryFriendlyByteBuf buf) -> {
                 buf.writeDouble(getGuilt(player));
                 buf.writeDouble(getEP(player));
                 buf.writeVarInt(entries.size());
                 for (String entry : entries) buf.writeUtf(entry);
              }
      );
   }

   public static double getEP(LivingEntity entity) {
      IExistence existence = TensuraStorages.getExistenceFrom(entity);
      return existence.getEP();
   }

   /**
    * Negative values are clamped, so setEP(entity, -50) stores 0. The existence storage is then
    * marked dirty.
    */
   public static void setEP(LivingEntity entity, double value) {
      IExistence existence = TensuraStorages.getExistenceFrom(entity);
      existence.setEP(Math.max(0.0D, value));
      existence.markDirty();
   }

   /**
    * A missing tag returns null. So do the -1 written when an aspect is cleared and any stale
    * number outside the enum range.
    */
   public static CaedrosAspect getActiveAspect(ServerPlayer player) {
      if (!player.getPersistentData().contains(TAG_CAEDROS_ASPECT_ACTIVE)) {
         return null;
      }
      int v = player.getPersistentData().getInt(TAG_CAEDROS_ASPECT_ACTIVE);
      if (v < 0 || v >= CaedrosAspect.values().length) {
         return null;
      }
      return CaedrosAspect.values()[v];
   }

   /**
    * The current aspect's disable hook always runs first, even when the same aspect is picked
    * again. Reselecting WAR therefore restores the old base EP in onAspectDisable, and
    * onAspectEnable then records that restored EP as the new base.
    */
   public static void setActiveAspect(ServerPlayer player, CaedrosAspect aspect) {
      CaedrosAspect current = getActiveAspect(player);
      if (current != null) {
         onAspectDisable(player, current);
      }
      if (aspect == null) {
         player.getPersistentData().putInt(TAG_CAEDROS_ASPECT_ACTIVE, -1);
         player.getPersistentData().putBoolean(TAG_CAEDROS_TOTAL_WAR, false);
         player.getPersistentData().remove(TAG_CONTROL_LOCKED_SKILL);
         //restore base EP
         double base = player.getPersistentData().getDouble(TAG_WAR_OWNER_EP_BASE);
         if (base > 0.0D) {
            setEP(player, base);
         }
         //clear
         player.getPersistentData().remove(TAG_WAR_OWNER_EP_BASE);
         player.getPersistentData().remove(TAG_WAR_TEMP_GAIN);
         return;
      }
      player.getPersistentData().putInt(TAG_CAEDROS_ASPECT_ACTIVE, aspect.ordinal());
      onAspectEnable(player, aspect);
      player.displayClientMessage(Component.literal("Aspect: " + aspect.name()).withStyle(ChatFormatting.DARK_RED), true);
   }

   /**
    * A null id, a blank id or the word OFF in any letter case clears the lock. Any other string is
    * stored as given and is only parsed into a ResourceLocation later, when tickControl uses it.
    */
   public static void setControlLockedSkill(ServerPlayer player, String id) {
      if (id == null || id.isBlank() || "OFF".equalsIgnoreCase(id)) {
         player.getPersistentData().remove(TAG_CONTROL_LOCKED_SKILL);
         player.displayClientMessage(Component.literal("CONTROL lock cleared").withStyle(ChatFormatting.GRAY), true);
         return;
      }
      player.getPersistentData().putString(TAG_CONTROL_LOCKED_SKILL, id);
      player.displayClientMessage(Component.literal("CONTROL locked -> " + id).withStyle(ChatFormatting.DARK_PURPLE), true);
   }

   /**
    * getString returns an empty string for a missing key, so both a missing and a blank lock come
    * back as null.
    */
   public static String getControlLockedSkill(ServerPlayer player) {
      String s = player.getPersistentData().getString(TAG_CONTROL_LOCKED_SKILL);
      return (s == null || s.isBlank()) ? null : s;
   }

   /**
    * Guilt is charged before learning and refunded if learning fails, so a failed learn costs
    * nothing. The cost is max(1, base / divisor), using the mastered divisor when the skill is
    * mastered; a base of 1000 with a divisor of 4 costs 250 guilt, and a base of 2 with a divisor
    * of 4 still costs 1.
    */
   public static void rebuyEatenSkillWithGuilt(ServerPlayer player, String id) {
      if (id == null || id.isBlank()) {
         return;
      }
      List<String> eaten = getEatenSkills(player);
      if (!eaten.contains(id)) {
         return;
      }
      ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
      if (skill == null) {
         return;
      }
      double cost = Math.max(1.0D, CONFIG.reconstructBaseGuiltCost.get() / (isMasteredCaedros(player) ? CONFIG.reconstructGuiltDivisorMastered.get() : CONFIG.reconstructGuiltDivisor.get()));
      if (!consumeGuilt(player, cost)) {
         return;
      }
      // The id leaves the eaten list only after a successful learn, so it cannot be bought twice.
      if (SkillHelper.learnSkill(player, skill.createDefaultInstance())) {
         eaten.remove(id);
         saveEatenSkills(player, eaten);
      } else {
         addGuilt(player, cost);
      }
   }

   /**
    * Uses the same charge-then-refund order as the guilt variant, but spends a flat EP cost with
    * no minimum. The player must hold at least that much EP beforehand, and the refund restores
    * the amount taken.
    */
   public static void rebuyEatenSkillWithEP(ServerPlayer player, String id) {
      if (id == null || id.isBlank()) {
         return;
      }
      List<String> eaten = getEatenSkills(player);
      if (!eaten.contains(id)) {
         return;
      }
      ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
      if (skill == null) {
         return;
      }
      double cost = CONFIG.reconstructEpCost.get();
      if (getEP(player) < cost) {
         return;
      }
      setEP(player, getEP(player) - cost);
      if (SkillHelper.learnSkill(player, skill.createDefaultInstance())) {
         eaten.remove(id);
         saveEatenSkills(player, eaten);
      } else {
         setEP(player, getEP(player) + cost);
      }
   }

   /**
    * The owner's logout ends the session while the owner is still online, so the owner's attack
    * and health are restored and the owner goes back to the saved position before being saved.
    */
   public static void onPlayerLogout(ServerPlayer player) {
      if (CLOUD != null && player.getUUID().equals(CLOUD.ownerId) && player.getServer() != null) {
         endCloudSession(player.getServer(), true);
      }
   }

   //MORE DEATH / REVIVE STUFFING DEATH MODE
   public static void onPlayerDeath(ServerPlayer deadPlayer) {
      if (deadPlayer == null) {
         return;
      }
      // 1) Owner safety
      if (hasCaedros(deadPlayer) && tryDeathRevive(deadPlayer)) {
         return;
      }
      // cloud stuff
      if (CLOUD == null || !CLOUD.active) {
         return;
      }
      MinecraftServer server = deadPlayer.getServer();
      if (server == null) {
         return;
      }
      // 2) owner dies during session
      if (deadPlayer.getUUID().equals(CLOUD.ownerId)) {
         if (CONFIG.cloudStripsCaedrosIfOwnerDies.get()) {
            stripCaedros(deadPlayer);
         }
         endCloudSession(server, true);
         return;
      }
      // 3) victims respawn inside paths
      if (CONFIG.cloudRespawnsVictimsInsidePaths.get() && deadPlayer.level() instanceof ServerLevel serverLevel) {
         if (serverLevel.dimension().location().equals(PATHS_ID)) {
            deadPlayer.setHealth(deadPlayer.getMaxHealth());
            deadPlayer.removeAllEffects();
            teleportToPaths(server.getLevel(ResourceKey.create(Registries.DIMENSION, PATHS_ID)), deadPlayer);
         }
      }
   }

   /**
    * dealTrueDamage calls this after every hit, not only after kills. It stamps the victim with
    * the attacker and the game time so that onLivingDeathConstruct can credit a death that follows
    * soon after. Hits whose source entity is not a ServerPlayer with the skill leave no mark.
    */
   public static void onLivingKilledByCaedros(LivingEntity victim, DamageSource source) {
      if (victim == null || source == null) {
         return;
      }
      Entity attacker = source.getEntity();
      if (!(attacker instanceof ServerPlayer player) || !hasCaedros(player) ) {
         return;
      }
      if(!(player.level() instanceof ServerLevel level)){
         return;
      }
      // mark the killer so a death shortly after can spawn a construct sword
      victim.getPersistentData().putUUID(TAG_CAEDROS_LAST_KILLER, player.getUUID());
      victim.getPersistentData().putLong(TAG_CAEDROS_LAST_KILL_TIME, level.getGameTime());
   }

   //CONSTRUCT SWORDS STUFF
   public static void onLivingDeathConstruct(ServerLevel level, LivingEntity dead) {
      if (dead == null) {
         return;
      }
      if (!dead.getPersistentData().hasUUID(TAG_CAEDROS_LAST_KILLER)) {
         return;
      }
      UUID killerId = dead.getPersistentData().getUUID(TAG_CAEDROS_LAST_KILLER);
      long markTime = dead.getPersistentData().getLong(TAG_CAEDROS_LAST_KILL_TIME);
      if (level.getGameTime() - markTime > 10) {
         return;
      }
      ServerPlayer killer = level.getServer().getPlayerList().getPlayer(killerId);
      if (killer == null) {
         return;
      }
      if (!hasCaedros(killer)) {
         return;
      }
      if (!hasCaedrosToggled(killer)) {
         return;
      }
      queueConstructSword(killer, getCaedrosInstance(killer));
   }

   //when tossed
   public static void onItemToss(ServerPlayer player, ItemEntity entity) {
      if (player == null || entity == null) {
         return;
      }
      if(!(player.level() instanceof ServerLevel level)){
         return;
      }
      ConquestData data = CONQUEST.get(player.getUUID());
      if (data == null || !data.hasSummoned) {
         return;
      }
      ItemStack stack = entity.getItem();
      if (!isHalberdStack(stack)) {
         return;
      }
      entity.discard();
      if (player.getMainHandItem().isEmpty()) {
         player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
      }
      Vec3 look = player.getLookAngle().normalize();
      player.setDeltaMovement(look.scale(2.25D).add(0.0D, 0.25D, 0.0D));
      // Setting hurtMarked makes the server send the changed velocity to the client on the next
      // update.
      player.hurtMarked = true;
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.0F, 0.55F);
      level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 30, 0.7D, 0.7D, 0.7D, 0.01D);
      shockwave(level, player.position().add(0.0D, 0.2D, 0.0D), 10.0D, 0.35D, 40);
      AABB area = player.getBoundingBox().inflate(CONFIG.conquestSweepRadius.get());
      for (LivingEntity ent : level.getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && e != player)) {
         dealTrueDamage(player, ent, trueCaedrosSource(player, TensuraDamageTypes.MAGIC_GENERIC), applyFinalCaedrosDamage(player, CONFIG.conquestSweepDamage.get().floatValue()));
         knockAway(player, ent, 1.5D, 0.25D);
         onAspectHit(player, level, ent);
      }
   }

   //WHEN YOU HIT SOMEONE
   public static void onTargetHurtByCaedros(ServerPlayer owner, LivingEntity target) {
      if (owner == null || target == null) {
         return;
      }
      if(!(owner.level() instanceof ServerLevel level)){
         return;
      }
      if (!hasCaedros(owner)) {
         return;
      }
      if (getActiveAspect(owner) == CaedrosAspect.FAMINE && target != owner) {
         applyFamineOnHit(owner, level, target);
      }
      if (hasCaedrosToggled(owner) && target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY)) && owner.getRandom().nextFloat() < 0.6F) {
         target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 80, 2, false, false, true));
         target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 80, 1, false, false, true));
      }
   }

   //ALL THE PASSIVE

   private static void tickPassiveGlobal(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, long time) {
      handleTruePassive(player, time);
      handleFearInsanityAura(player, level, time);
      boolean toggled = instance.isToggled();
      if (time % 20L != 0L) {
         if (!toggled) {
            clearToggleBuffs(player);
         }
         return;
      }
      //save
      double before = getGuilt(player);
      //GAIN TOOOOOOOG
      if (toggled) {
         double drain = computeToggledGuiltDrain(player);
         boolean ok = consumeGuilt(player, drain);
         if (ok) {
            applyToggledBuffs(player);
         } else {
            // consumeGuilt leaves guilt unchanged when it cannot pay, so the shortfall is zeroed
            // here by hand: guilt 3 against a drain of 5 ends at 0, the buffs drop, and ouroboros
            // runs at once with no guilt tier.
            player.getPersistentData().putDouble(TAG_GUILT, 0.0D);
            clearToggleBuffs(player);
            handleOuroboros(player, level, time);
         }
      } else {
         clearToggleBuffs(player);
         double gain = computePassiveGuiltGain(player);
         addGuilt(player, gain);
      }

      if (toggled && getGuilt(player) > 0.0D) {
         // Unlike the other tier calculations, this one is not cast to int before it is capped.
         // With a divisor of 100 and guilt 450 the tier is 4.5, giving 6+4 black sparks, 4+2 red
         // sparks and 1+1 soul particles.
         double tier = Math.min(CONFIG.maxGuiltTier.get(), getGuilt(player) / CONFIG.guiltTierDivisor.get());
         level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.05D, player.getZ(), 6 + (int) tier, 0.35D, 0.55D, 0.35D, 0.0D);
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.12D, player.getZ(), 4 + (int) (tier / 2.0D), 0.24D, 0.42D, 0.24D, 0.0D);
         level.sendParticles(TensuraParticleTypes.SOUL.get(), player.getX(), player.getY() + 0.95D, player.getZ(), 1 + (int) (tier / 3.0D), 0.12D, 0.25D, 0.12D, 0.0D);
      }

      if (time % 40L == 0L) {
         // When the drain fails on a 40-tick boundary, ouroboros has already run above and stamped
         // TAG_LAST_OUROBOROS_EAT with this time. This second call then sees an elapsed time of 0
         // and returns before the upkeep step, as long as the check interval is positive.
         handleOuroboros(player, level, time);
      }

      if (time % 80L == 0L) {
         addMasteryAmbient(instance, player);
      }

      if (before != getGuilt(player)) {
         player.getPersistentData().putLong(TAG_LAST_GUILT_TICK, time);
      }
   }


   /**
    * Runs only while a charge is in progress. Swapping away from the halberd cancels the charge
    * and clears its circle. Each tick lowers chargeTicks and adds a mastery point. When it reaches
    * 0 the release fires on its own; unlike the manual release in castConquest, this path sets no
    * cooldown.
    */
   private static void tickConquestGlobal(ServerPlayer player, ManasSkillInstance instance, ServerLevel level) {
      //dataaaa for the stuff
      ConquestData data = CONQUEST.get(player.getUUID());
      if (data == null || !data.charging) {
         return;
      }
      if (!isHoldingHalberd(player)) {
         data.charging = false;
         data.chargeTicks = 0;
         instance.getOrCreateTag().putInt(TAG_CONQUEST_CIRCLE, 0);
         return;
      }
      if (data.chargeTicks > 0) {
         data.chargeTicks--;
         // The test runs after the decrement, so a 40-tick charge pulses particles and sound at
         // 30, 20, 10 and 0 ticks left.
         if (data.chargeTicks % 10 == 0) {
            level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.1D, player.getZ(), 14, 0.35D, 0.5D, 0.35D, 0.0D);
            level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.15D, player.getZ(), 7, 0.25D, 0.4D, 0.25D, 0.0D);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 0.5F);
         }
         if (data.chargeTicks == 0) {
            doConquestRelease(player, level);
            data.charging = false;
            instance.getOrCreateTag().putInt(TAG_CONQUEST_CIRCLE, 0);
         }
         instance.addMasteryPoint(player);
      }
   }

   /**
    * During windup the circle is cast again every tick and the charge beam is drawn. Its drawn
    * length is min(18, bangRange / 8) using integer division, so a range of 100 draws 12 steps. At
    * 0 the real beam fires, and the fire time is stored for castBang's repeat lockout.
    */
   private static void tickBangGlobal(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, long time) {
      if (!player.getPersistentData().getBoolean(TAG_BANG_CASTING)) {
         return;
      }
      int ticksLeft = player.getPersistentData().getInt(TAG_BANG_TICKS);
      if (ticksLeft > 0) {
         ticksLeft--;
         player.getPersistentData().putInt(TAG_BANG_TICKS, ticksLeft);
         MagicCircle.castMagicCircle(TAG_BANG_CIRCLE, 3.8F, 10, MagicCircleVariant.DEMON, true, player, instance.getOrCreateTag(), 1.6F, 96.0F, new Vec3(0.0D, 0.15D, 0.0D), instance, MODE_BANG, Pair.of(0.0D, 0.0D));
         renderCaedrosCircleFlavor(level, player, 3.8D);
         renderChargeBeam(level, player, Math.min(18, CONFIG.bangRange.get() / 8), ticksLeft);
         return;
      }
      fireBangBeam(player, level, instance);
      player.getPersistentData().putBoolean(TAG_BANG_CASTING, false);
      player.getPersistentData().putInt(TAG_BANG_TICKS, 0);
      player.getPersistentData().putLong(TAG_BANG_LAST_FIRE, time);
      clearBangCircle(player);
      instance.addMasteryPoint(player);
   }

   /**
    * Spirits orbit every tick and attack only on multiples of the attack interval. Each sword's
    * angle advances 7.5 degrees per tick and the swords are spaced evenly, so three swords sit 120
    * degrees apart. The orbit has a radius of 2.05 and bobs up to 0.30 around 1.2 above the feet.
    */
   private static void tickConstructGlobal(ServerPlayer player, ManasSkillInstance instance, ServerLevel level, long time) {
      List<SwordSpirit> current = CONSTRUCT_SWORDS.get(player.getUUID());
      if (current == null || current.isEmpty()) {
         return;
      }

      // Work runs over a copy of the stored list, and the map entry is replaced at the end of the
      // tick, so changes made to the stored list during damage calls do not disturb this loop.
      List<SwordSpirit> snapshot = new ArrayList<>(current);
      int count = snapshot.size();
      double radius = 2.05D;
      for (int i = 0; i < count; i++) {
         SwordSpirit sword = snapshot.get(i);
         double angle = Math.toRadians(time * 7.5D + (360.0D / Math.max(1, count)) * i);
         double x = player.getX() + Math.cos(angle) * radius;
         double y = player.getY() + 1.2D + Math.sin((time + i * 6L) * 0.16D) * 0.30D;
         double z = player.getZ() + Math.sin(angle) * radius;
         Vec3 now = new Vec3(x, y, z);
         Vec3 prev = sword.lastOrbitPos == null ? now : sword.lastOrbitPos;

         // Five dust points (t = 0..4) are interpolated between last tick's position and this one,
         // giving a continuous trail even though each sword moves several tenths of a block per
         // tick.
         int trailSteps = 4;
         for (int t = 0; t <= trailSteps; t++) {
            Vec3 p = prev.lerp(now, (double) t / (double) trailSteps);
            level.sendParticles(
                    new DustParticleOptions(new Vector3f(0.12F, 0.0F, 0.0F), 1.2F),
                    p.x, p.y, p.z,
                    1, 0.0D, 0.0D, 0.0D, 0.0D
            );
            if (t % 2 == 0) {
               level.sendParticles(TensuraParticleTypes.SOUL.get(), p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
         }
         level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
         sword.lastOrbitPos = now;
      }
      // On ticks without an attack the copy is stored back. It holds the same SwordSpirit objects,
      // so the lastOrbitPos updates made above are kept.
      if (time % CONFIG.constructAttackIntervalTicks.get() != 0L) {
         CONSTRUCT_SWORDS.put(player.getUUID(), snapshot);
         return;
      }
      int attackRange = instance != null && instance.isMastered(player) ? CONFIG.constructMasterRange.get() : CONFIG.constructBaseRange.get();
      AABB area = player.getBoundingBox().inflate(attackRange);
      List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && e != player);
      if (candidates.isEmpty()) {
         CONSTRUCT_SWORDS.put(player.getUUID(), snapshot);
         return;
      }
      List<SwordSpirit> survivors = new ArrayList<>();
      int pendingAdds = 0;
      for (SwordSpirit sword : snapshot) {
         // Each sword picks its own random target, so several swords can strike the same entity in
         // one volley.
         LivingEntity target = candidates.get(level.random.nextInt(candidates.size()));
         Vec3 from = sword.lastOrbitPos == null ? player.position().add(0.0D, 1.0D, 0.0D) : sword.lastOrbitPos;
         Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
         Vec3 delta = to.subtract(from);
         // The trail has ceil(distance × 1.5) steps, clamped to 8..18: a target 4 blocks away gets
         // 8 steps and one 10 blocks away gets 15.
         int steps = Math.max(8, Math.min(18, (int) Math.ceil(delta.length() * 1.5D)));
         for (int s = 0; s <= steps; s++) {
            double f = (double) s / (double) steps;
            Vec3 p = from.lerp(to, f);
            level.sendParticles(
                    new DustParticleOptions(new Vector3f(0.35F, 0.02F, 0.02F), 1.0F),
                    p.x, p.y, p.z,
                    1, 0.0D, 0.0D, 0.0D, 0.0D
            );
            if (s % 2 == 0) {
               level.sendParticles(TensuraParticleTypes.SOUL.get(), p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            if (s % 3 == 0) {
               level.sendParticles(ParticleTypes.SWEEP_ATTACK, p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
         }
         level.sendParticles(TensuraParticleTypes.SOUL.get(), target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 5, 0.15D, 0.15D, 0.15D, 0.0D);
         level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 2, 0.06D, 0.06D, 0.06D, 0.0D);
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 4, 0.16D, 0.16D, 0.16D, 0.0D);
         level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8F, 0.8F + level.random.nextFloat() * 0.2F);
         // A kill made by a sword adds a new sword after the loop, through pushConstructSword, so
         // the cap and the eviction guilt still apply.
         boolean wasAlive = target.isAlive();
         float spiritDamage = sword.masteryBonus ? CONFIG.constructSpiritMasteredDamage.get().floatValue() : CONFIG.constructSpiritBaseDamage.get().floatValue();
         dealTrueDamage(player, target, trueCaedrosSource(player, TensuraDamageTypes.DEATH_WISH), applyFinalCaedrosDamage(player, spiritDamage));
         applyConstructDebuffs(target, sword.masteryBonus);
         knockAway(player, target, 0.75D, 0.15D);
         onAspectHit(player, level, target);
         if (wasAlive && !target.isAlive()) {
            pendingAdds++;
         }
         // Every strike uses up one use. A sword that reaches 0 is not kept and adds the break
         // guilt, so with a single use each sword strikes once and then breaks.
         sword.usesLeft--;
         if (sword.usesLeft > 0) {
            survivors.add(sword);
            continue;
         }
         addGuilt(player, CONFIG.constructSwordBreakGuilt.get());
         level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), target.getX(), target.getY() + 0.9D, target.getZ(), 6, 0.18D, 0.18D, 0.18D, 0.0D);
      }
      // Swords earned by kills are appended only after every sword has attacked, so they cannot
      // attack in the same volley that created them.
      for (int i = 0; i < pendingAdds; i++) {
         pushConstructSword(survivors, player, instance);
      }
      // The map key is removed when no sword is left, so the next tick returns at the empty check.
      if (survivors.isEmpty()) {
         CONSTRUCT_SWORDS.remove(player.getUUID());
      } else {
         CONSTRUCT_SWORDS.put(player.getUUID(), survivors);
      }
      player.getPersistentData().putLong(TAG_LAST_CONSTRUCT_TICK, time);
   }

   //FANG AND SERPENT
   private static void castFangAndSerpent(ServerPlayer player, ServerLevel level, ManasSkillInstance instance, int mode) {
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SILVERFISH_HURT, SoundSource.PLAYERS, 1.5F, 0.45F);
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.PLAYERS, 1.2F, 0.55F);
      MagicCircle.castMagicCircle("caedros_hiss_circle", 2.6F, 18, player.position().add(0.0D, 0.15D, 0.0D), MagicCircleVariant.DEMON, true, player, instance.getOrCreateTag(), instance, mode, Pair.of(0.0D, 0.0D));
      renderCaedrosCircleFlavor(level, player, 2.6D);
      level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 24, 1.0D, 0.9D, 1.0D, 0.01D);
      level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), player.getX(), player.getY() + 0.8D, player.getZ(), 22, 0.6D, 0.4D, 0.6D, 0.0D);
      level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 0.95D, player.getZ(), 14, 0.5D, 0.45D, 0.5D, 0.0D);
      swingBurst(level, player.position().add(0.0D, 1.0D, 0.0D), 7.0D, 24);
      boolean toggled = hasCaedrosToggled(player);
      for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(CONFIG.fangRadius.get()), e -> e.isAlive() && e != player)) {
         if (toggled) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), CONFIG.fangFearDurationTicks.get(), 1, false, false, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), CONFIG.fangInsanityDurationTicks.get(), 1, false, false, true));
         }
         target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), CONFIG.fangBurdenDurationTicks.get(), 1, false, false, true));
         target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), CONFIG.fangMagicInterferenceDurationTicks.get(), 1, false, false, true));
         disableOrDeleteRandomSkills(target, instance.isMastered(player) ? CONFIG.fangSkillDisableAmountMastered.get() : CONFIG.fangSkillDisableAmount.get(), CONFIG.fangCanDisableUniqueSkills.get(), CONFIG.fangCanDisableUltimateSkills.get(), CONFIG.fangCanPermanentlyDeleteSkills.get());
         level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), target.getX(), target.getY() + 0.7D, target.getZ(), 8, 0.25D, 0.35D, 0.25D, 0.0D);
         level.sendParticles(TensuraParticleTypes.SOUL.get(), target.getX(), target.getY() + 0.9D, target.getZ(), 2, 0.12D, 0.25D, 0.12D, 0.0D);
      }
      player.displayClientMessage(Component.literal("Guilt: " + (long) getGuilt(player)).withStyle(ChatFormatting.DARK_RED), true);
      instance.setCoolDown(CONFIG.fangCooldownTicks.get(), mode);
      instance.addMasteryPoint(player);
   }

   //CONQUEST // sword WOWWWWWW HALBERD
   private static void castConquest(ServerPlayer player, ServerLevel level, ManasSkillInstance instance, int mode) {
      ConquestData data = CONQUEST.computeIfAbsent(player.getUUID(), k -> new ConquestData());
      if (!data.hasSummoned || !isHoldingHalberd(player)) {
         ItemStack halberd = new ItemStack(TenaddexItems.CAEDROS_ASHEN_HALBERD.get());
         // Whatever was in the main hand is replaced by the new halberd, not moved elsewhere.
         player.setItemInHand(InteractionHand.MAIN_HAND, halberd);
         data.hasSummoned = true;
         data.firedMiniBang = false;
         data.charging = false;
         data.chargeTicks = 0;
         level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 2.0F, 0.45F);
         level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 65, 0.95D, 0.95D, 0.95D, 0.01D);
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 28, 0.45D, 0.8D, 0.45D, 0.0D);
         shockwave(level, player.position().add(0.0D, 0.15D, 0.0D), 4.0D, 0.15D, 22);
         instance.setCoolDown(CONFIG.conquestSummonCooldownTicks.get(), mode);
         return;
      }
      if (!data.firedMiniBang) {
         fireConquestMiniBang(player, level);
         data.firedMiniBang = true;
         instance.setCoolDown(CONFIG.conquestMiniBangCooldownTicks.get(), mode);
         return;
      }
      if (!data.charging) {
         doConquestSweep(player, level);
         data.charging = true;
         data.chargeTicks = CONFIG.conquestChargeTicks.get();
         level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.8F, 0.55F);
         MagicCircle.castMagicCircle(TAG_CONQUEST_CIRCLE, 2.0F, CONFIG.conquestChargeTicks.get() + 8, player.position().add(0.0D, 1.15D, 0.0D), MagicCircleVariant.DEMON, true, player, instance.getOrCreateTag(), instance, mode, Pair.of(0.0D, 0.0D));
         renderCaedrosCircleFlavor(level, player, 2.0D);
         instance.setCoolDown(CONFIG.conquestSweepCooldownTicks.get(), mode);
         return;
      }
      doConquestRelease(player, level);
      data.charging = false;
      data.chargeTicks = 0;
      instance.getOrCreateTag().putInt(TAG_CONQUEST_CIRCLE, 0);
      instance.setCoolDown(CONFIG.conquestReleaseCooldownTicks.get(), mode);
   }

   /**
    * Targets are projected onto the look ray from 0.65 of body height. They are hit if they lie
    * 0..range along it and within radius + max(2, their width) of the ray. With a range of 10 and
    * radius 1, an entity 5 along and 2.5 off the axis with width 0.6 has a limit of 1 + 2 = 3 and
    * is hit.
    */
   private static void fireConquestMiniBang(ServerPlayer player, ServerLevel level) {
      Vec3 start = player.position().add(0.0D, player.getBbHeight() * 0.65D, 0.0D);
      Vec3 dir = player.getLookAngle().normalize();
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 2.2F, 1.2F);
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.4F, 1.4F);
      for (int i = 0; i <= CONFIG.conquestMiniBangRange.get(); i++) {
         Vec3 p = start.add(dir.scale(i));
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), p.x, p.y, p.z, 7, 0.12D, 0.12D, 0.12D, 0.0D);
         level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), p.x, p.y, p.z, 4, 0.08D, 0.08D, 0.08D, 0.0D);
         level.sendParticles(TensuraParticleTypes.SOUL.get(), p.x, p.y, p.z, 1, 0.05D, 0.05D, 0.05D, 0.0D);
         if (i % 2 == 0) {
            level.sendParticles(TensuraParticleUtils.getRedWave(0.9F, 1.3F, -0.1F, false), p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
         }
      }
      AABB area = player.getBoundingBox().inflate(CONFIG.conquestMiniBangRange.get() + CONFIG.conquestMiniBangRadius.get());
      for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area, x -> x.isAlive() && x != player)) {
         Vec3 rel = e.position().subtract(start);
         double along = rel.dot(dir);
         if (along < 0.0D || along > CONFIG.conquestMiniBangRange.get()) {
            continue;
         }
         Vec3 closest = start.add(dir.scale(along));
         double dist = e.position().distanceTo(closest);
         if (dist <= CONFIG.conquestMiniBangRadius.get() + Math.max(2.0D, e.getBbWidth())) {
            dealTrueDamage(player, e, trueCaedrosSource(player, TensuraDamageTypes.DISINTEGRATION), applyFinalCaedrosDamage(player, CONFIG.conquestMiniBangDamage.get().floatValue()));
            knockAway(player, e, 1.8D, 0.25D);
            onAspectHit(player, level, e);
         }
      }
   }

   /**
    * The hit area is an inflated bounding box, not a circle, so entities near the box corners, up
    * to about 1.41 × radius away horizontally, are hit too.
    */
   private static void doConquestSweep(ServerPlayer player, ServerLevel level) {
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.0F, 0.6F);
      level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 16, 0.5D, 0.6D, 0.5D, 0.01D);
      level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 12, 0.4D, 0.45D, 0.4D, 0.0D);
      swingBurst(level, player.position().add(0.0D, 1.0D, 0.0D), CONFIG.conquestSweepRadius.get(), 24);
      shockwave(level, player.position().add(0.0D, 0.2D, 0.0D), CONFIG.conquestSweepRadius.get(), 0.25D, 36);
      AABB area = player.getBoundingBox().inflate(CONFIG.conquestSweepRadius.get());
      for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && e != player)) {
         dealTrueDamage(player, target, trueCaedrosSource(player, TensuraDamageTypes.MAGIC_GENERIC), applyFinalCaedrosDamage(player, CONFIG.conquestSweepDamage.get().floatValue()));
         knockAway(player, target, 1.8D, 0.3D);
         onAspectHit(player, level, target);
      }
   }

   /**
    * Damage is computed once before the loop, so every target takes the same amount. Only targets
    * whose normalized direction has a dot product of at least 0.2 with the look vector are hit,
    * which is a cone of roughly 78 degrees around the look. A target at the owner's exact position
    * is skipped to avoid normalizing a zero vector.
    */
   private static void doConquestRelease(ServerPlayer player, ServerLevel level) {
      Vec3 look = player.getLookAngle().normalize();
      Vec3 start = player.position().add(0.0D, player.getBbHeight() * 0.65D, 0.0D);
      float damage = applyFinalCaedrosDamage(player, CONFIG.conquestChargedDamage.get().floatValue());
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.0F, 0.4F);
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 2.5F, 0.7F);
      for (int i = 1; i <= CONFIG.conquestChargedRange.get(); i++) {
         Vec3 p = start.add(look.scale(i));
         level.sendParticles(ParticleTypes.SWEEP_ATTACK, p.x, p.y, p.z, 2, 0.15D, 0.05D, 0.15D, 0.0D);
         level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), p.x, p.y, p.z, 5, 0.12D, 0.12D, 0.12D, 0.0D);
         if (i % 2 == 0) {
            level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), p.x, p.y, p.z, 3, 0.08D, 0.08D, 0.08D, 0.0D);
         }
      }
      AABB box = player.getBoundingBox().inflate(CONFIG.conquestChargedRange.get());
      for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && e != player)) {
         Vec3 to = target.position().subtract(player.position());
         if (to.lengthSqr() < 1.0E-4D || to.normalize().dot(look) < 0.2D) {
            continue;
         }
         dealTrueDamage(player, target, trueCaedrosSource(player, TensuraDamageTypes.MAGIC_GENERIC), damage);
         knockAway(player, target, 3.0D, 0.55D);
         onAspectHit(player, level, target);
      }
      shockwave(level, start, 12.0D, 0.35D, 60);
   }

   //PLAGUEEEEEEEEEE 
   private static void castPlague(ServerPlayer player, ServerLevel level, ManasSkillInstance instance, int mode) {
      boolean mastered = instance.isMastered(player);
      int slashes = mastered ? CONFIG.plagueSlashesMastered.get() : CONFIG.plagueSlashes.get();
      double reach = mastered ? CONFIG.plagueReachMastered.get() : CONFIG.plagueReach.get();
      double width = mastered ? CONFIG.plagueWidthMastered.get() : CONFIG.plagueWidth.get();
      float damage = applyFinalCaedrosDamage(player, mastered ? CONFIG.plagueMasteredDamage.get().floatValue() : CONFIG.plagueBaseDamage.get().floatValue());
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.2F, 0.55F);
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEEHIVE_DRIP, SoundSource.PLAYERS, 1.4F, 0.55F);
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.2F, 0.65F);
      MagicCircle.castMagicCircle("caedros_plague_circle", 2.8F, 16, MagicCircleVariant.DEMON, true, player, instance.getOrCreateTag(), 1.25F, 24.0F, new Vec3(0.0D, 0.0D, 0.0D), instance, mode, Pair.of(0.0D, 0.0D));
      renderCaedrosCircleFlavor(level, player, 2.8D);
      Vec3 eye = player.getEyePosition();
      Vec3 look = player.getLookAngle().normalize();
      for (int i = 0; i < slashes; i++) {
         double step = 3.0D + i * (reach / slashes);
         Vec3 center = eye.add(look.scale(step));
         plagueSlashBurst(level, center, width + i * 0.18D, 18 + i);
         for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(reach + 8.0D), e -> e.isAlive() && e != player)) {
            Vec3 rel = target.position().subtract(eye);
            double along = rel.dot(look);
            if (along < step - 2.5D || along > step + 2.5D) {
               continue;
            }
            Vec3 closest = eye.add(look.scale(along));
            double dist = target.position().distanceTo(closest);
            if (dist > width + Math.max(1.8D, target.getBbWidth())) {
               continue;
            }
            dealTrueDamage(player, target, trueCaedrosSource(player, TensuraDamageTypes.INFECTION), Math.max(1.0F, damage * (0.7F + i * 0.06F)));
            applyRandomPlagueDebuffs(target, mastered, mastered ? CONFIG.plagueDebuffPicksMastered.get() : CONFIG.plagueDebuffPicks.get());
            knockAway(player, target, 0.55D + i * 0.03D, 0.06D);
            onAspectHit(player, level, target);
         }
      }
      level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), player.getX(), player.getY() + 0.8D, player.getZ(), 28, 0.6D, 0.45D, 0.6D, 0.0D);
      level.sendParticles(TensuraParticleTypes.FALLING_ACID.get(), player.getX(), player.getY() + 0.9D, player.getZ(), 18, 0.5D, 0.4D, 0.5D, 0.0D);
      level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 0.9D, player.getZ(), 12, 0.35D, 0.4D, 0.35D, 0.0D);
      instance.setCoolDown(CONFIG.plagueCooldownTicks.get(), mode);
      instance.addMasteryPoint(player);
   }

   //BANG BEAM FIRE 9000

   private static void castBang(ServerPlayer player, ServerLevel level, ManasSkillInstance instance, int mode) {
      if (player.getPersistentData().getBoolean(TAG_BANG_CASTING)) {
         return;
      }
      long lastFire = player.getPersistentData().getLong(TAG_BANG_LAST_FIRE);
      if (level.getGameTime() - lastFire < CONFIG.bangRepeatFireLockoutTicks.get()) {
         return;
      }
      if (!consumeGuilt(player, CONFIG.bangGuiltCost.get())) {
         player.displayClientMessage(Component.literal("Not enough Guilt").withStyle(ChatFormatting.RED), true);
         return;
      }
      player.getPersistentData().putBoolean(TAG_BANG_CASTING, true);
      player.getPersistentData().putInt(TAG_BANG_TICKS, CONFIG.bangWindupTicks.get());
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 3.5F, 0.75F);
      MagicCircle.castMagicCircle(TAG_BANG_CIRCLE, 3.8F, CONFIG.bangWindupTicks.get() + 10, MagicCircleVariant.DEMON, true, player, instance.getOrCreateTag(), 1.6F, 96.0F, new Vec3(0.0D, 0.15D, 0.0D), instance, mode, Pair.of(0.0D, 0.0D));
      renderCaedrosCircleFlavor(level, player, 3.8D);
      level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 55, 1.15D, 0.9D, 1.15D, 0.01D);
      level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 32, 0.8D, 0.7D, 0.8D, 0.0D);
      instance.setCoolDown(CONFIG.bangCooldownTicks.get(), mode);
   }

   /**
    * Total war requires the WAR aspect plus the flag that tickWar sets only when every other
    * player in the owner's level is conquered; it switches range, radius, effects and damage. The
    * beam walks whole-block steps from 0 to range, drawing a slice and carving blocks at each,
    * then resolves hits once, strikes lightning at the far end and draws a ring there.
    */
   private static void fireBangBeam(ServerPlayer player, ServerLevel level, ManasSkillInstance instance) {
      boolean totalWar = getActiveAspect(player) == CaedrosAspect.WAR && player.getPersistentData().getBoolean(TAG_CAEDROS_TOTAL_WAR);
      int range = totalWar ? CONFIG.totalWarBangRange.get() : CONFIG.bangRange.get();
      int radius = totalWar ? CONFIG.totalWarBangRadius.get() : CONFIG.bangRadius.get();
      Vec3 start = player.getEyePosition();
      Vec3 dir = player.getLookAngle().normalize();
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, totalWar ? 4.5F : 2.8F, 0.8F);
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, totalWar ? 8.0F : 4.8F, 0.7F);
      for (int step = 0; step <= range; step++) {
         Vec3 p = start.add(dir.scale(step));
         renderBangSlice(level, p, radius, totalWar, step);
         // Each step scans a full vertical cylinder around its own point, roughly 250 columns by
         // 15 blocks at the minimum normal size. Neighbouring steps are one block apart, so most
         // positions are visited many times, and air is skipped after the first pass.
         carveCircularTunnel(level, player, p, radius, totalWar, instance);
      }
      hitBangTargets(level, player, start, dir, range, radius, totalWar);
      Vec3 end = start.add(dir.scale(range));
      LightningBolt bolt = new LightningBolt(EntityType.LIGHTNING_BOLT, level);
      bolt.moveTo(end.x, end.y, end.z);
      bolt.setCause(player);
      level.addFreshEntity(bolt);
      shockwave(level, end, totalWar ? 24.0D : 12.0D, 0.0D, totalWar ? 120 : 56);
   }

   /**
    * The spread grows linearly from 0.35 when the windup starts to 1.10 on the last tick: with a
    * 40-tick windup and 20 ticks left it is 0.35 + 0.5 × 0.75 = 0.725.
    */
   private static void renderChargeBeam(ServerLevel level, ServerPlayer player, int visualRange, int ticksLeft) {
      Vec3 start = player.getEyePosition();
      Vec3 dir = player.getLookAngle().normalize();
      double width = 0.35D + (CONFIG.bangWindupTicks.get() - ticksLeft) / (double) CONFIG.bangWindupTicks.get() * 0.75D;
      for (int step = 0; step <= visualRange; step++) {
         Vec3 p = start.add(dir.scale(step));
         level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 2, width * 0.12D, width * 0.12D, width * 0.12D, 0.0D);
         level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 8, width * 0.10D, width * 0.10D, width * 0.10D, 0.0D);
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), p.x, p.y, p.z, 7, width * 0.08D, width * 0.08D, width * 0.08D, 0.0D);
         level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), p.x, p.y, p.z, 6, width * 0.06D, width * 0.06D, width * 0.06D, 0.0D);
         if (step % 2 == 0) {
            level.sendParticles(ParticleTypes.FLASH, p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
         }
      }
   }

   /**
    * The ring radius is max(0.9, radius × 0.45): a radius of 4 gives 1.8 and a radius of 1 gives
    * 0.9. The ring is always laid flat in the XZ plane, whatever the beam's pitch.
    */
   private static void renderBangSlice(ServerLevel level, Vec3 p, int radius, boolean totalWar, int step) {
      int sparks = totalWar ? 42 : 18;
      double spread = totalWar ? 0.75D : 0.30D;
      level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, totalWar ? 5 : 2, spread * 0.25D, spread * 0.25D, spread * 0.25D, 0.0D);
      level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, sparks, spread, spread, spread, 0.0D);
      level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), p.x, p.y, p.z, totalWar ? 30 : 14, spread * 0.9D, spread * 0.9D, spread * 0.9D, 0.0D);
      level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), p.x, p.y, p.z, totalWar ? 26 : 12, spread * 0.8D, spread * 0.8D, spread * 0.8D, 0.0D);
      level.sendParticles(ParticleTypes.FLASH, p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
      if (step % 2 == 0) {
         level.sendParticles(TensuraParticleUtils.getRedWave(0.9F, totalWar ? 15.0F : 7.0F, -0.1F, false), p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
      }
      int ringCount = totalWar ? 20 : 10;
      double ringRadius = Math.max(0.9D, radius * 0.45D);
      for (int i = 0; i < ringCount; i++) {
         double a = (Math.PI * 2.0D * i) / ringCount;
         double ox = Math.cos(a) * ringRadius;
         double oz = Math.sin(a) * ringRadius;
         level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x + ox, p.y, p.z + oz, 1, 0.02D, 0.02D, 0.02D, 0.0D);
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), p.x + ox, p.y, p.z + oz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
      }
   }

   /**
    * Uses the same ray projection as the mini bang, with a wider tolerance of radius + max(4,
    * width). Total war hits deal the flat configured damage without the applyFinalCaedrosDamage
    * multipliers; normal hits are scaled by them.
    */
   private static void hitBangTargets(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 dir, int range, int radius, boolean totalWar) {
      AABB area = player.getBoundingBox().inflate(range + radius + 8.0D);
      for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area, x -> x.isAlive() && x != player)) {
         Vec3 rel = e.position().subtract(start);
         double along = rel.dot(dir);
         if (along < 0.0D || along > range) {
            continue;
         }
         Vec3 closest = start.add(dir.scale(along));
         double dist = e.position().distanceTo(closest);
         if (dist > radius + Math.max(4.0D, e.getBbWidth())) {
            continue;
         }
         if (totalWar) {
            dealTrueDamage(player, e, trueCaedrosSource(player, TensuraDamageTypes.LIGHTNING_ELEMENTAL), CONFIG.totalWarBangDamage.get().floatValue());
            knockAway(player, e, 8.0D, 1.2D);
         } else {
            dealTrueDamage(player, e, trueCaedrosSource(player, TensuraDamageTypes.DISINTEGRATION), applyFinalCaedrosDamage(player, CONFIG.bangDamage.get().floatValue()));
            knockAway(player, e, 4.5D, 0.9D);
         }
         onAspectHit(player, level, e);
      }
   }

   /**
    * The carved shape is a cylinder with a vertical axis, a circle in X and Z spanning straight up
    * and down, centered on the beam point rather than aligned with the beam. Normal beams use at
    * least 9 horizontally and 7 vertically (radius - 1); total war uses at least 36 and 30.
    * Unloaded, air and barrier blocks are always skipped, and bedrock only when the matching
    * config denies it.
    */
   private static void carveCircularTunnel(ServerLevel level, ServerPlayer owner, Vec3 center, int radius, boolean totalWar, ManasSkillInstance instance) {
      if (!CONFIG.bangCanDestroyBlocks.get()) {
         return;
      }
      int cx = Mth.floor(center.x);
      int cy = Mth.floor(center.y);
      int cz = Mth.floor(center.z);
      int radiusXZ = totalWar ? Math.max(radius, 36) : Math.max(9, radius);
      int radiusY = totalWar ? Math.max(radius, 30) : Math.max(7, radius - 1);
      int r2 = radiusXZ * radiusXZ;
      for (int dx = -radiusXZ; dx <= radiusXZ; dx++) {
         for (int dz = -radiusXZ; dz <= radiusXZ; dz++) {
            if (dx * dx + dz * dz > r2) {
               continue;
            }
            for (int dy = -radiusY; dy <= radiusY; dy++) {
               BlockPos pos = new BlockPos(cx + dx, cy + dy, cz + dz);
               if (!level.isLoaded(pos)) {
                  continue;
               }
               BlockState state = level.getBlockState(pos);
               if (state.isAir()) {
                  continue;
               }
               if (state.is(Blocks.BARRIER)) {
                  continue;
               }
               boolean canDestroyBedrock = totalWar ? CONFIG.totalWarBangCanDestroyBedrock.get() : CONFIG.bangCanDestroyBedrock.get();
               if (state.is(Blocks.BEDROCK) && !canDestroyBedrock) {
                  continue;
               }
               //grief mitigation hook
               if (!TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(instance, level, owner, pos.getX(), pos.getY(), pos.getZ()).isFalse()) {
                  level.destroyBlock(pos, false);
                  TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(instance, level, owner, pos.getX(), pos.getY(), pos.getZ());
               }
            }
         }
      }
   }

   //CLOUD THE SKIES GO BOOMMMMMM
   private static void castCloud(ServerPlayer player, ServerLevel level, ManasSkillInstance instance, int mode) {
      if (CLOUD != null && (CLOUD.inWindup || CLOUD.active)) {
         return;
      }
      CLOUD = new CloudData();
      CLOUD.inWindup = true;
      CLOUD.active = false;
      CLOUD.ownerId = player.getUUID();
      CLOUD.windupTicks = CONFIG.cloudWindupTicks.get();
      CLOUD.remainingTicks = CONFIG.cloudDurationTicks.get();
      CLOUD.castDimension = level.dimension().location();
      player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.GUARDED), CONFIG.cloudWindupTicks.get() + 40, 4, false, false, false));
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 3.0F, 0.55F);
      player.sendSystemMessage(Component.literal("The skies darken... Eden approaches").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
      level.sendParticles(TensuraParticleTypes.WEATHER_MANIPULATION.get(), player.getX(), player.getY() + 2.0D, player.getZ(), 180, 5.0D, 2.2D, 5.0D, 0.0D);
      level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), player.getX(), player.getY() + 3.0D, player.getZ(), 30, 3.5D, 1.2D, 3.5D, 0.01D);
      level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 2.6D, player.getZ(), 24, 2.2D, 1.0D, 2.2D, 0.0D);
      instance.setCoolDown(CONFIG.cloudCooldownTicks.get(), mode);
   }

   //clearing the bang circle
   private static void clearBangCircle(ServerPlayer player) {
      ManasSkillInstance instance = getCaedrosInstance(player);
      if (instance != null) {
         instance.getOrCreateTag().putInt(TAG_BANG_CIRCLE, 0);
         instance.markDirty();
      }
   }

   /**
    * A missing, dead or removed owner ends the session with players returned. Windup counts down
    * and opens the domain at 0. If opening fails, CLOUD stays set with both flags false: this
    * method then does nothing each tick, and castCloud's check lets a new cast replace it.
    */
   private static void tickCloud(MinecraftServer server) {
      if (server == null || CLOUD == null) {
         return;
      }
      ServerPlayer owner = server.getPlayerList().getPlayer(CLOUD.ownerId);
      if (owner == null || !owner.isAlive() || owner.isRemoved()) {
         endCloudSession(server, true);
         return;
      }
      // Always use owner current level for render/sound safety
      ServerLevel currentOwnerLevel = owner.serverLevel();
      if (CLOUD.inWindup) {
         CLOUD.windupTicks--;
         // Render particles in owner level
         currentOwnerLevel.sendParticles(
                 TensuraParticleTypes.WEATHER_MANIPULATION.get(),
                 owner.getX(), owner.getY() + 2.0D, owner.getZ(),
                 20,
                 2.6D, 0.8D, 2.6D,
                 0.0D
         );
         currentOwnerLevel.sendParticles(
                 TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(),
                 owner.getX(), owner.getY() + 2.4D, owner.getZ(),
                 12,
                 1.6D, 0.8D, 1.6D,
                 0.0D
         );
         currentOwnerLevel.sendParticles(
                 TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(),
                 owner.getX(), owner.getY() + 2.35D, owner.getZ(),
                 10,
                 1.25D, 0.65D, 1.25D,
                 0.0D
         );
         if (CLOUD.windupTicks <= 0) {
            startCloudDomain(currentOwnerLevel, CLOUD);
         }
         return;
      }
      if (CLOUD.active) {
         // While active, every player in the paths dimension gets GUARDED for 40 ticks, renewed
         // each tick, and is pulled back if they stray beyond the leash range. The session ends
         // when the counter reaches 0.
         CLOUD.remainingTicks--;
         ServerLevel paths = server.getLevel(ResourceKey.create(Registries.DIMENSION, PATHS_ID));
         if (paths == null) {
            endCloudSession(server, true);
            return;
         }
         List<ServerPlayer> snapshot = new ArrayList<>(server.getPlayerList().getPlayers());
         for (ServerPlayer sp : snapshot) {
            if (!sp.serverLevel().dimension().location().equals(PATHS_ID)) {
               continue;
            }
            sp.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.GUARDED),
                    40, 1, false, false, true
            ));
            leashToOwnerInPaths(paths, owner, sp);
            if (paths.getGameTime() % 20L == 0L) {
               paths.sendParticles(
                       TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(),
                       sp.getX(), sp.getY() + 1.0D, sp.getZ(),
                       6,
                       0.35D, 0.5D, 0.35D,
                       0.0D
               );
               paths.sendParticles(
                       TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(),
                       sp.getX(), sp.getY() + 1.0D, sp.getZ(),
                       4,
                       0.25D, 0.35D, 0.25D,
                       0.0D
               );
            }
         }
         if (CLOUD.remainingTicks <= 0) {
            endCloudSession(server, true);
         }
      }
   }

   /**
    * A player farther than the leash range is moved to range - 2 from the owner along the same
    * bearing: with a range of 40, a player 55 away lands 38 away. Height is the owner's Y, raised
    * to at least 5 above the build floor. A player at the owner's exact position is given a +X
    * bearing so normalize has a non-zero vector.
    */
   private static void leashToOwnerInPaths(ServerLevel paths, ServerPlayer owner, ServerPlayer player) {
      if (owner == null || player == null || player.level() != paths || owner.level() != paths) {
         return;
      }
      if (player == owner) {
         return;
      }
      double dist = player.distanceTo(owner);
      if (dist <= CONFIG.edenLeashRange.get()) {
         return;
      }
      Vec3 dir = player.position().subtract(owner.position());
      if (dir.lengthSqr() < 1.0E-4D) {
         dir = new Vec3(1.0D, 0.0D, 0.0D);
      }
      dir = dir.normalize();
      Vec3 target = owner.position().add(dir.scale(CONFIG.edenLeashRange.get() - 2.0D));
      player.teleportTo(paths, target.x, Math.max(paths.getMinBuildHeight() + 5, owner.getY()), target.z, player.getYRot(), player.getXRot());
      player.setDeltaMovement(Vec3.ZERO);
      player.hurtMarked = true;
      paths.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 24, 0.35D, 0.45D, 0.35D, 0.0D);
      paths.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 16, 0.25D, 0.35D, 0.25D, 0.0D);
   }

   /**
    * Saves the owner's base attack and max health and multiplies both, then heals to the new
    * maximum. If the paths dimension is missing, both are restored and the session is marked
    * inactive. Otherwise the paths border is saved and re-centered at 0,0 with the configured
    * size. Return points are stored for every online player before any teleport, so
    * endCloudSession sends each back to where they stood.
    */
   private static void startCloudDomain(ServerLevel level, CloudData cloud) {
      cloud.inWindup = false;
      cloud.active = true;
      ServerPlayer owner = level.getServer().getPlayerList().getPlayer(cloud.ownerId);
      if (owner == null) {
         cloud.active = false;
         return;
      }
      AttributeInstance atk = owner.getAttribute(Attributes.ATTACK_DAMAGE);
      if (atk != null) {
         // The -1 default in CloudData means that endCloudSession, which restores only values
         // above 0, leaves attributes alone for a session that never got this far.
         cloud.prevAttackBase = atk.getBaseValue();
         atk.setBaseValue(cloud.prevAttackBase * CONFIG.cloudOwnerAttackMultiplier.get());
      }
      AttributeInstance hp = owner.getAttribute(Attributes.MAX_HEALTH);
      if (hp != null) {
         cloud.prevHpBase = hp.getBaseValue();
         hp.setBaseValue(cloud.prevHpBase * CONFIG.cloudOwnerHealthMultiplier.get());
         owner.setHealth((float) hp.getValue());
      }
      MinecraftServer server = level.getServer();
      ServerLevel paths = server.getLevel(ResourceKey.create(Registries.DIMENSION, PATHS_ID));
      if (paths == null) {
         if (atk != null && cloud.prevAttackBase > 0.0D) {
            atk.setBaseValue(cloud.prevAttackBase);
         }
         if (hp != null && cloud.prevHpBase > 0.0D) {
            hp.setBaseValue(cloud.prevHpBase);
            owner.setHealth(Math.min(owner.getHealth(), (float) hp.getValue()));
         }
         cloud.active = false;
         return;
      }
      owner.sendSystemMessage(Component.literal("Cloud the Skies: Eden opens").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
      level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), owner.getX(), owner.getY() + 2.0D, owner.getZ(), 120, 7.0D, 1.5D, 7.0D, 0.02D);
      level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), owner.getX(), owner.getY() + 2.0D, owner.getZ(), 48, 4.0D, 1.0D, 4.0D, 0.0D);
      WorldBorder border = paths.getWorldBorder();
      cloud.prevBorderCenterX = border.getCenterX();
      cloud.prevBorderCenterZ = border.getCenterZ();
      cloud.prevBorderSize = border.getSize();
      cloud.prevBorderDamage = border.getDamagePerBlock();
      cloud.savedBorder = true;
      border.setCenter(0.0D, 0.0D);
      border.setSize(CONFIG.edenWorldBorderSize.get());
      List<ServerPlayer> snapshot = new ArrayList<>(server.getPlayerList().getPlayers());
      for (ServerPlayer player : snapshot) {
         player.getPersistentData().putString(TAG_CLOUD_RETURN_DIM, player.level().dimension().location().toString());
         player.getPersistentData().putDouble(TAG_CLOUD_RETURN_X, player.getX());
         player.getPersistentData().putDouble(TAG_CLOUD_RETURN_Y, player.getY());
         player.getPersistentData().putDouble(TAG_CLOUD_RETURN_Z, player.getZ());
      }
      if (CONFIG.cloudTeleportsAllPlayers.get()) {
         for (ServerPlayer player : snapshot) {
            if (!player.isRemoved() && player.isAlive()) {
               teleportToPaths(paths, player);
            }
         }
      } else {
         teleportToPaths(paths, owner);
      }
   }

   /**
    * Restores the owner's base attack and max health if the owner is online. Each online player
    * with a stored return point is sent back; an unparseable id or unloaded dimension skips that
    * player. The paths border returns to its saved values. Return tags are wiped only for online
    * players, and CLOUD is cleared last. Every caller in this class passes true for forceRestore.
    */
   private static void endCloudSession(MinecraftServer server, boolean forceRestore) {
      if (CLOUD == null) {
         return;
      }
      ServerPlayer owner = server.getPlayerList().getPlayer(CLOUD.ownerId);
      if (owner != null) {
         AttributeInstance atk = owner.getAttribute(Attributes.ATTACK_DAMAGE);
         if (atk != null && CLOUD.prevAttackBase > 0.0D) {
            atk.setBaseValue(CLOUD.prevAttackBase);
         }
         AttributeInstance hp = owner.getAttribute(Attributes.MAX_HEALTH);
         if (hp != null && CLOUD.prevHpBase > 0.0D) {
            hp.setBaseValue(CLOUD.prevHpBase);
            owner.setHealth(Math.min(owner.getHealth(), (float) hp.getValue()));
         }
      }
      List<ServerPlayer> snapshot = new ArrayList<>(server.getPlayerList().getPlayers());
      if (forceRestore) {
         for (ServerPlayer player : snapshot) {
            String dimStr = player.getPersistentData().getString(TAG_CLOUD_RETURN_DIM);
            // getString returns an empty string for a missing key, so players who joined after the
            // domain opened have no return point and stay where they are.
            if (dimStr.isBlank()) {
               continue;
            }
            ResourceLocation id;
            try {
               id = ResourceLocation.parse(dimStr);
            } catch (Exception ignored) {
               continue;
            }
            ServerLevel target = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            if (target == null) {
               continue;
            }
            double x = player.getPersistentData().getDouble(TAG_CLOUD_RETURN_X);
            double y = player.getPersistentData().getDouble(TAG_CLOUD_RETURN_Y);
            double z = player.getPersistentData().getDouble(TAG_CLOUD_RETURN_Z);
            if (!player.isRemoved()) {
               player.teleportTo(target, x, y, z, player.getYRot(), player.getXRot());
            }
         }
      }
      ServerLevel paths = server.getLevel(ResourceKey.create(Registries.DIMENSION, PATHS_ID));
      if (paths != null && CLOUD.savedBorder) {
         WorldBorder border = paths.getWorldBorder();
         border.setCenter(CLOUD.prevBorderCenterX, CLOUD.prevBorderCenterZ);
         border.setSize(CLOUD.prevBorderSize);
         border.setDamagePerBlock(CLOUD.prevBorderDamage);
      }
      for (ServerPlayer player : snapshot) {
         player.getPersistentData().remove(TAG_CLOUD_RETURN_DIM);
         player.getPersistentData().remove(TAG_CLOUD_RETURN_X);
         player.getPersistentData().remove(TAG_CLOUD_RETURN_Y);
         player.getPersistentData().remove(TAG_CLOUD_RETURN_Z);
      }
      CLOUD = null;
   }

   /**
    * Every arrival lands at the center of block (0, y, 0), where y is 120 or 5 above the build
    * floor, whichever is higher.
    */
   private static void teleportToPaths(ServerLevel paths, ServerPlayer player) {
      if (paths == null || player == null) {
         return;
      }
      BlockPos pos = new BlockPos(0, Math.max(paths.getMinBuildHeight() + 5, 120), 0);
      player.teleportTo(paths, pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, player.getYRot(), player.getXRot());
      paths.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 18, 0.45D, 0.65D, 0.45D, 0.01D);
      paths.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 12, 0.32D, 0.45D, 0.32D, 0.0D);
   }

   //ACTUAL CONSTRUCT
   private static void castConstruct(ServerPlayer player, ServerLevel level, ManasSkillInstance instance, int mode) {
      int range = instance.isMastered(player) ? CONFIG.constructMasterRange.get() : CONFIG.constructBaseRange.get();
      Vec3 look = player.getLookAngle().normalize();
      swingBurst(level, player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D), range, 22);
      level.sendParticles(TensuraParticleTypes.SOUL.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 18, 0.6D, 0.45D, 0.6D, 0.0D);
      level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 5, 0.35D, 0.35D, 0.35D, 0.0D);
      level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 8, 0.28D, 0.28D, 0.28D, 0.0D);
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 3.0F, 0.5F);
      float finalDamage = applyFinalCaedrosDamage(player, CONFIG.constructDamage.get().floatValue());
      AABB hitBox = player.getBoundingBox().inflate(range, 3.0D, range);
      int pendingAdds = 0;
      for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, hitBox, e -> e.isAlive() && e != player)) {
         Vec3 to = target.position().subtract(player.position());
         Vec3 flat = new Vec3(to.x, 0.0D, to.z);
         Vec3 flatLook = new Vec3(look.x, 0.0D, look.z);
         if (flat.lengthSqr() < 1.0E-4D || flatLook.lengthSqr() < 1.0E-4D) {
            continue;
         }
         if (flat.normalize().dot(flatLook.normalize()) < 0.0D) {
            continue;
         }
         boolean wasAlive = target.isAlive();
         dealTrueDamage(player, target, trueCaedrosSource(player, TensuraDamageTypes.DEATH_WISH), finalDamage);
         applyConstructDebuffs(target, instance.isMastered(player));
         onAspectHit(player, level, target);
         level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 3, 0.18D, 0.18D, 0.18D, 0.0D);
         level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 6, 0.08D, 0.08D, 0.08D, 0.0D);
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 4, 0.08D, 0.08D, 0.08D, 0.0D);
         if (wasAlive && !target.isAlive()) {
            pendingAdds++;
         }
      }
      for (int i = 0; i < pendingAdds; i++) {
         queueConstructSword(player, instance);
      }
      instance.setCoolDown(CONFIG.constructCooldownTicks.get(), mode);
   }

   //Passive
   private static void handleTruePassive(ServerPlayer player, long time) {
      if (!isMasteredCaedros(player)) {
         return;
      }
      long last = player.getPersistentData().getLong(TAG_LAST_HISS);
      if (time - last < 600L) {
         return;
      }
      if (player.getRandom().nextInt(8) == 0) {
         player.getPersistentData().putLong(TAG_LAST_HISS, time);
         player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SILVERFISH_HURT, SoundSource.PLAYERS, 0.5F, 0.55F);
      }
   }


   /**
    * Each pulse raises FEAR and INSANITY by one amplifier up to the cap, and a fresh effect starts
    * at 0: with a cap of 4, repeated pulses give 0, 1, 2, 3, 4, 4. Particles show only on every
    * second pulse.
    */
   private static void handleFearInsanityAura(ServerPlayer player, ServerLevel level, long time) {
      if (!hasCaedrosToggled(player)) {
         return;
      }
      if (time % CONFIG.fearInsanityIntervalTicks.get() != 0L) {
         return;
      }
      for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(CONFIG.fearInsanityRadius.get()), e -> e.isAlive() && e != player)) {
         MobEffectInstance fear = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
         int nextFear = fear == null ? 0 : Math.min(CONFIG.fearInsanityMaxAmplifier.get(), fear.getAmplifier() + 1);
         target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), CONFIG.fearInsanityDurationTicks.get(), nextFear, false, false, true));
         MobEffectInstance insanity = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
         int nextInsanity = insanity == null ? 0 : Math.min(CONFIG.fearInsanityMaxAmplifier.get(), insanity.getAmplifier() + 1);
         target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), CONFIG.fearInsanityDurationTicks.get(), nextInsanity, false, false, true));
         if (time % (CONFIG.fearInsanityIntervalTicks.get() * 2L) == 0L) {
            level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), target.getX(), target.getY() + 0.7D, target.getZ(), 4, 0.15D, 0.2D, 0.15D, 0.0D);
            level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), target.getX(), target.getY() + 0.8D, target.getZ(), 3, 0.12D, 0.18D, 0.12D, 0.0D);
         }
      }
   }

   //ouro start

   private static void handleOuroboros(ServerPlayer player, ServerLevel level, long time) {
      if (!hasCaedrosToggled(player)) {
         return;
      }
      double guilt = getGuilt(player);
      int inspo = Math.min(CONFIG.maxGuiltTier.get(), (int) (guilt / CONFIG.guiltTierDivisor.get()));
      if (inspo > 0) {
         for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(25.0D), e -> e.isAlive())) {
            if (!SubordinateHelper.isSubordinate(player, target)) {
               continue;
            }
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 140, Math.max(0, inspo - 1), false, false, true));
            if (level.getGameTime() % 20L == 0L) {
               level.sendParticles(TensuraParticleTypes.SOUL.get(), target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 2, 0.12D, 0.18D, 0.12D, 0.0D);
            }
         }
         player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.GUARDED), 60, Math.min(5, Math.max(0, inspo / 2)), false, false, true));
         player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), 60, Math.min(4, Math.max(0, inspo / 3)), false, false, true));
         if (inspo >= 3) {
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 60, Math.min(5, Math.max(0, inspo / 2)), false, false, true));
         }
      }

      long lastEat = player.getPersistentData().getLong(TAG_LAST_OUROBOROS_EAT);
      if (time - lastEat < CONFIG.ouroborosCheckIntervalTicks.get()) {
         return;
      }
      player.getPersistentData().putLong(TAG_LAST_OUROBOROS_EAT, time);
      // consumeGuilt reports success for a non-positive amount, so an upkeep of 0 never leads to
      // eating.
      if (consumeGuilt(player, CONFIG.ouroborosGuiltUpkeep.get())) {
         return;
      }
      if (!CONFIG.enableOuroborosSkillEating.get()) {
         return;
      }

      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 1.2F, 0.55F);
      level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 30, 0.6D, 0.8D, 0.6D, 0.0D);
      level.sendParticles(TensuraParticleTypes.SOUL.get(), player.getX(), player.getY() + 1.0D, player.getZ(), 8, 0.35D, 0.4D, 0.35D, 0.0D);
      if (!eatRandomSkill(player)) {
         if (CONFIG.allowOuroborosToKillUser.get()) {
            player.setHealth(0.0F);
            clearToggleBuffs(player);
            ManasSkillInstance inst = getCaedrosInstance(player);
            if (inst != null) {
               inst.setToggled(false);
               inst.onToggleOff(player);
            }
         }
      }
   }

   /**
    * Counted once per 20 ticks. The base per-second amount is increased for each subordinate
    * player within the radius and for each unique or ultimate skill that player has. With a base
    * of 1, a subordinate bonus of 2 and a skill bonus of 0.5, two subordinates with 3 such skills
    * each give 1 + 2 × (2 + 1.5) = 8. Only players are counted, not subordinate mobs.
    */
   private static double computePassiveGuiltGain(ServerPlayer player) {
      double amount = CONFIG.guiltOfflineGainPerSecond.get();
      MinecraftServer server = player.getServer();
      if (server == null) {
         return amount;
      }
      for (ServerPlayer other : server.getPlayerList().getPlayers()) {
         if (other == player || other.distanceTo(player) > CONFIG.guiltSubordinateRadius.get() || !SubordinateHelper.isSubordinate(player, other)) {
            continue;
         }
         amount += CONFIG.guiltSubordinateBonus.get();
         amount += countHighSkills(other) * CONFIG.guiltSkillBonus.get();
      }
      return amount;
   }

   /**
    * Mirrors computePassiveGuiltGain with the drain settings, so the same subordinate players that
    * raise the gain while untoggled raise the drain while toggled.
    */
   private static double computeToggledGuiltDrain(ServerPlayer player) {
      double amount = CONFIG.guiltToggleDrainPerSecond.get();
      MinecraftServer server = player.getServer();
      if (server == null) {
         return amount;
      }
      for (ServerPlayer other : server.getPlayerList().getPlayers()) {
         if (other == player || other.distanceTo(player) > CONFIG.guiltSubordinateRadius.get() || !SubordinateHelper.isSubordinate(player, other)) {
            continue;
         }
         amount += CONFIG.guiltSubordinateDrain.get();
         amount += countHighSkills(other) * CONFIG.guiltSkillDrain.get();
      }
      return amount;
   }

   /**
    * The tier is truncated to an int and capped. At tier 0 all modifiers are removed and no
    * effects are given. Knockback resistance and dodge chance are capped; attack and attack speed
    * multiply the total, the others add flat values. Effect amplifiers grow by one every two or
    * three tiers up to their caps: at tier 5, GUARDED is min(cap, 1 + 2) and MAGIC_AURA is
    * min(cap, 1).
    */
   private static void applyToggledBuffs(ServerPlayer player) {
      double guilt = getGuilt(player);
      int guiltTier = Math.min(CONFIG.maxGuiltTier.get(), (int) (guilt / CONFIG.guiltTierDivisor.get()));
      if (guiltTier <= 0) {
         clearToggleBuffs(player);
         return;
      }
      double attackBoost = CONFIG.toggleAttackBase.get() + (guiltTier * CONFIG.toggleAttackPerTier.get());
      double attackSpeedBoost = CONFIG.toggleAttackSpeedBase.get() + (guiltTier * CONFIG.toggleAttackSpeedPerTier.get());
      double kbResistBoost = Math.min(CONFIG.toggleKnockbackCap.get(), CONFIG.toggleKnockbackBase.get() + (guiltTier * CONFIG.toggleKnockbackPerTier.get()));
      double dodgeBoost = Math.min(CONFIG.toggleDodgeCap.get(), CONFIG.toggleDodgeBase.get() + (guiltTier * CONFIG.toggleDodgePerTier.get()));
      double energyBoost = CONFIG.toggleEnergyGainBase.get() + (guiltTier * CONFIG.toggleEnergyGainPerTier.get());

      AttributeHelper.addPermanentAttribute(player, Attributes.ATTACK_DAMAGE, TOGGLE_ATTACK_DAMAGE, attackBoost, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
      AttributeHelper.addPermanentAttribute(player, Attributes.ATTACK_SPEED, TOGGLE_ATTACK_SPEED, attackSpeedBoost, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
      AttributeHelper.addPermanentAttribute(player, Attributes.KNOCKBACK_RESISTANCE, TOGGLE_KNOCKBACK_RESIST, kbResistBoost, AttributeModifier.Operation.ADD_VALUE);
      AttributeHelper.addPermanentAttribute(player, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, TOGGLE_PROJECTILE_DODGE, dodgeBoost, AttributeModifier.Operation.ADD_VALUE);
      AttributeHelper.addPermanentAttribute(player, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, TOGGLE_MELEE_DODGE, dodgeBoost, AttributeModifier.Operation.ADD_VALUE);
      AttributeHelper.addPermanentAttribute(player, TensuraAttributes.MAGICULE_GAIN, TOGGLE_MAGICULE, energyBoost, AttributeModifier.Operation.ADD_VALUE);
      AttributeHelper.addPermanentAttribute(player, TensuraAttributes.AURA_GAIN, TOGGLE_AURA, energyBoost, AttributeModifier.Operation.ADD_VALUE);

      int duration = CONFIG.toggleBuffDurationTicks.get();
      player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.GUARDED), duration, Math.min(CONFIG.toggleGuardedMaxAmplifier.get(), 1 + (guiltTier / 2)), false, false, true));
      player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT), duration, Math.min(CONFIG.toggleHakiMaxAmplifier.get(), guiltTier / 2), false, false, true));
      player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), duration, Math.min(CONFIG.toggleStrengthenMaxAmplifier.get(), 1 + (guiltTier / 2)), false, false, true));
      player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), duration, Math.min(CONFIG.toggleInspirationMaxAmplifier.get(), 1 + (guiltTier / 2)), false, false, true));
      player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA), duration, Math.min(CONFIG.toggleMagicAuraMaxAmplifier.get(), guiltTier / 3), false, false, true));
      player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION), duration, Math.min(CONFIG.toggleSelfRegenMaxAmplifier.get(), guiltTier / 3), false, false, true));
   }

   /**
    * Removes only the attribute modifiers. Effects already given by applyToggledBuffs or
    * handleOuroboros run out on their own durations.
    */
   private static void clearToggleBuffs(ServerPlayer player) {
      AttributeHelper.removeAttribute(player, Attributes.ATTACK_DAMAGE, TOGGLE_ATTACK_DAMAGE);
      AttributeHelper.removeAttribute(player, Attributes.ATTACK_SPEED, TOGGLE_ATTACK_SPEED);
      AttributeHelper.removeAttribute(player, Attributes.KNOCKBACK_RESISTANCE, TOGGLE_KNOCKBACK_RESIST);
      AttributeHelper.removeAttribute(player, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, TOGGLE_PROJECTILE_DODGE);
      AttributeHelper.removeAttribute(player, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, TOGGLE_MELEE_DODGE);
      AttributeHelper.removeAttribute(player, TensuraAttributes.MAGICULE_GAIN, TOGGLE_MAGICULE);
      AttributeHelper.removeAttribute(player, TensuraAttributes.AURA_GAIN, TOGGLE_AURA);
   }

   private static void addMasteryAmbient(ManasSkillInstance instance, ServerPlayer player) {
      if (instance.isMastered(player)) {
         return;
      }
      instance.addMasteryPoint(player);
   }

   /**
    * Counts learned unique and ultimate skills, iterating over a copy of the learned collection.
    */
   private static int countHighSkills(ServerPlayer player) {
      int count = 0;
      Skills skills = SkillAPI.getSkillsFrom(player);
      for (ManasSkillInstance inst : List.copyOf(skills.getLearnedSkills())) {
         if (inst == null || inst.getSkill() == null) {
            continue;
         }
         if (!(inst.getSkill() instanceof Skill skill)) {
            continue;
         }
         if (skill.getType() == SkillType.UNIQUE || skill.getType() == SkillType.ULTIMATE) {
            count++;
         }
      }
      return count;
   }

   /**
    * The candidate pool excludes this skill itself and any type that config disallows. One random
    * pick is forgotten, and its id is added to the eaten list that the reconstruct menu can buy
    * back from. The method returns false when eating is off or nothing qualifies, and that false
    * is what lets handleOuroboros kill the user.
    */
   private static boolean eatRandomSkill(ServerPlayer player) {
      if (!CONFIG.enableOuroborosSkillEating.get()) {
         return false;
      }
      Skills skills = SkillAPI.getSkillsFrom(player);
      List<ManasSkillInstance> pool = new ArrayList<>();
      for (ManasSkillInstance inst : List.copyOf(skills.getLearnedSkills())) {
         if (inst == null || inst.getSkill() == null || inst.getSkillId() == null) {
            continue;
         }
         if (CAEDROS_ID.equals(inst.getSkillId())) {
            continue;
         }
         if (!(inst.getSkill() instanceof Skill skill)) {
            continue;
         }
         if (!canOuroborosEatSkillType(skill.getType())) {
            continue;
         }
         pool.add(inst);
      }
      if (pool.isEmpty()) {
         return false;
      }
      ManasSkillInstance pick = pool.get(player.getRandom().nextInt(pool.size()));
      skills.forgetSkill(pick.getSkill());
      addEatenSkill(player, pick.getSkillId().toString());
      return true;
   }

   /**
    * Skill types not listed here default to edible.
    */
   private static boolean canOuroborosEatSkillType(SkillType type) {
      return switch (type) {
         case UNIQUE -> CONFIG.allowEatingUniqueSkills.get();
         case ULTIMATE -> CONFIG.allowEatingUltimateSkills.get();
         case RESISTANCE -> CONFIG.allowEatingResistanceSkills.get();
         case INTRINSIC -> CONFIG.allowEatingIntrinsicSkills.get();
         case COMMON -> CONFIG.allowEatingCommonSkills.get();
         case EXTRA -> CONFIG.allowEatingExtraSkills.get();
         default -> true;
      };
   }

   //ACTUAL CONTROL

   private static void tickControl(ServerPlayer owner, ServerLevel level) {
      if (!CONFIG.controlEnabled.get()) {
         return;
      }
      double ownerEp = getEP(owner);
      double threshold = ownerEp * CONFIG.controlEpThresholdRatio.get();
      String lockedSkill = getControlLockedSkill(owner);
      for (ServerPlayer player : level.players()) {
         if (player == owner) {
            continue;
         }
         double ep = getEP(player);
         if (ep < threshold) {
            if (CONFIG.controlForcesSpectator.get()) {
               player.getPersistentData().putUUID(TAG_CONTROL_BY, owner.getUUID());
               // The previous mode is recorded only once, so later ticks do not overwrite it with
               // spectator.
               if (!player.getPersistentData().contains(TAG_CONTROL_PREVGM)) {
                  player.getPersistentData().putString(TAG_CONTROL_PREVGM, player.gameMode.getGameModeForPlayer().getName());
               }
               if (player.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
                  player.setGameMode(GameType.SPECTATOR);
               }
            }
            if (lockedSkill == null || lockedSkill.isBlank()) {
               continue;
            }
            if (CONFIG.controlCanPermanentlyDeleteLockedSkill.get()) {
               deleteSpecificSkill(player, lockedSkill);
            } else {
               if (CONFIG.controlCanDisableLockedSkill.get()) {
                  disableSpecificSkill(player, lockedSkill);
               }
               if (CONFIG.controlCanUnslotLockedSkill.get()) {
                  unslotSpecificSkill(player, lockedSkill);
               }
            }
         } else {
            if (player.getPersistentData().hasUUID(TAG_CONTROL_BY) && owner.getUUID().equals(player.getPersistentData().getUUID(TAG_CONTROL_BY))) {
               restoreControlVictim(player);
            }
         }
      }
   }

   /**
    * A missing tag reads as an empty string, and byName falls back to SURVIVAL for it and for any
    * unknown name. The mode is changed only if the player is still a spectator, and both control
    * tags are removed either way.
    */
   private static void restoreControlVictim(ServerPlayer player) {
      String prev = player.getPersistentData().getString(TAG_CONTROL_PREVGM);
      GameType restore = GameType.byName(prev == null ? "survival" : prev.toLowerCase(), GameType.SURVIVAL);
      if (player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
         player.setGameMode(restore);
      }
      player.getPersistentData().remove(TAG_CONTROL_BY);
      player.getPersistentData().remove(TAG_CONTROL_PREVGM);
   }

   /**
    * Toggles off every learned instance whose id matches. A bad id or any exception is swallowed,
    * leaving the skills as far as the loop had got.
    */
   private static void disableSpecificSkill(LivingEntity target, String idText) {
      try {
         Skills skills = SkillAPI.getSkillsFrom(target);
         ResourceLocation id = ResourceLocation.parse(idText);
         for (ManasSkillInstance inst : List.copyOf(skills.getLearnedSkills())) {
            if (inst == null || inst.getSkill() == null) {
               continue;
            }
            if (id.equals(inst.getSkillId())) {
               inst.setToggled(false);
               inst.onToggleOff(target);
               inst.markDirty();
            }
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Forgets only the first matching instance and then returns. Parse and lookup failures are
    * swallowed.
    */
   private static void deleteSpecificSkill(LivingEntity target, String idText) {
      try {
         Skills skills = SkillAPI.getSkillsFrom(target);
         ResourceLocation id = ResourceLocation.parse(idText);
         for (ManasSkillInstance inst : List.copyOf(skills.getLearnedSkills())) {
            if (inst == null || inst.getSkill() == null) {
               continue;
            }
            if (id.equals(inst.getSkillId())) {
               skills.forgetSkill(inst.getSkill());
               skills.markDirty();
               return;
            }
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Scans 9 presets × 8 slots and clears every slot that holds the skill, then marks the storage
    * dirty once.
    */
   private static void unslotSpecificSkill(ServerPlayer player, String idText) {
      try {
         ResourceLocation id = ResourceLocation.parse(idText);
         IAbility ability = TensuraStorages.getAbilityFrom(player);
         for (int preset = 0; preset < 9; preset++) {
            for (int slot = 0; slot < 8; slot++) {
               AbilitySlot abilitySlot = ability.getAbilitySlot(preset, slot);
               if (abilitySlot == null || abilitySlot.getSkill() == null) {
                  continue;
               }
               ResourceLocation loc = abilitySlot.getSkill().getRegistryName();
               if (id.equals(loc)) {
                  ability.setAbilitySlot(preset, slot, (ManasSkill) null, 0);
               }
            }
         }
         ability.markDirty();
      } catch (Throwable ignored) {
      }
   }

   /**
    * Only unique and ultimate skills, each type allowed by its flag, enter the pool. Picks are
    * removed from the pool, so no skill is chosen twice. An amount of 0 or an empty pool does
    * nothing, and any exception stops further picks without error.
    */
   private static void disableOrDeleteRandomSkills(LivingEntity target, int amount, boolean allowUnique, boolean allowUltimate, boolean permanentDelete) {
      try {
         Skills skills = SkillAPI.getSkillsFrom(target);
         List<ManasSkillInstance> pool = new ArrayList<>();
         for (ManasSkillInstance inst : List.copyOf(skills.getLearnedSkills())) {
            if (inst == null || inst.getSkill() == null) {
               continue;
            }
            if (!(inst.getSkill() instanceof Skill skill)) {
               continue;
            }
            if (skill.getType() == SkillType.UNIQUE && allowUnique) {
               pool.add(inst);
            } else if (skill.getType() == SkillType.ULTIMATE && allowUltimate) {
               pool.add(inst);
            }
         }
         for (int i = 0; i < amount && !pool.isEmpty(); i++) {
            ManasSkillInstance pick = pool.remove(target.getRandom().nextInt(pool.size()));
            if (permanentDelete) {
               skills.forgetSkill(pick.getSkill());
               skills.markDirty();
            } else {
               pick.setToggled(false);
               pick.onToggleOff(target);
               pick.markDirty();
            }
         }
      } catch (Throwable ignored) {
      }
   }

   //MAJOR END CONTROL DONE

   //MAJOR START FAMINE
   private static void tickFamine(ServerPlayer owner, ServerLevel level) {
      if (!CONFIG.famineEnabled.get()) {
         return;
      }
      if (CONFIG.famineStarvesPlayers.get()) {
         for (ServerPlayer player : level.players()) {
            if (player == owner) {
               continue;
            }
            FoodData fd = player.getFoodData();
            fd.setFoodLevel(0);
            fd.setSaturation(0.0F);
         }
      }
      long time = level.getGameTime();
      for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(CONFIG.famineRadius.get()), x -> x.isAlive() && x != owner)) {
         if (!e.getPersistentData().hasUUID(TAG_FAMINE_BY) || !owner.getUUID().equals(e.getPersistentData().getUUID(TAG_FAMINE_BY))) {
            continue;
         }
         if (e.getPersistentData().getLong(TAG_FAMINE_UNTIL_TICK) <= time) {
            continue;
         }
         int stacks = Math.max(1, e.getPersistentData().getInt(TAG_FAMINE_STACKS));
         applyFamineDebuffs(e, stacks, false);
      }
   }

   /**
    * Each hit raises the counter, and stacks = max(1, hits / perStack): with 3 per stack, hits 1
    * to 5 give 1 stack and hits 6 to 8 give 2. The timer restarts from the current tick on every
    * hit. The mark names the most recent hitter, so another owner's hit moves the mark to them.
    */
   private static void applyFamineOnHit(ServerPlayer owner, ServerLevel level, LivingEntity target) {
      target.getPersistentData().putUUID(TAG_FAMINE_BY, owner.getUUID());
      int debuffs = target.getPersistentData().getInt(TAG_FAMINE_DEBUFFS) + 1;
      target.getPersistentData().putInt(TAG_FAMINE_DEBUFFS, debuffs);
      int stacks = Math.max(1, debuffs / Math.max(1, CONFIG.famineDebuffsPerStack.get()));
      target.getPersistentData().putInt(TAG_FAMINE_STACKS, stacks);
      target.getPersistentData().putLong(TAG_FAMINE_UNTIL_TICK, level.getGameTime() + CONFIG.famineDurationTicks.get());
      applyFamineDebuffs(target, stacks, true);
      disableOrDeleteRandomSkills(target, CONFIG.famineDisableSkillsOnHit.get(), CONFIG.famineCanDisableUniqueSkills.get(), CONFIG.famineCanDisableUltimateSkills.get(), CONFIG.famineCanPermanentlyDeleteSkillsOnHit.get());
   }

   /**
    * Main effects use min(cap, stacks) and secondary ones min(cap, stacks / 2); SPATIAL_BLOCKADE
    * is 0 below 3 stacks and 1 from 3 up. A burst from a hit uses the burst duration, and the tick
    * refresh uses the main famine duration.
    */
   private static void applyFamineDebuffs(LivingEntity target, int stacks, boolean burst) {
      int amp = Math.min(CONFIG.famineMaxAmplifier.get(), stacks);
      int secondary = Math.min(CONFIG.famineMaxSecondaryAmplifier.get(), stacks / 2);
      int duration = burst ? CONFIG.famineBurstDurationTicks.get() : CONFIG.famineDurationTicks.get();

      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION), duration, amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), duration, amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CURSE), duration, amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), duration, amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), duration, amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), duration, amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CHILL), duration, amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), duration, amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), duration, amp, false, false, true));

      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), duration, secondary, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED), duration, secondary, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), duration, secondary, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS), duration, secondary, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), duration, secondary, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), duration, secondary, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN), duration, secondary, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), duration, Math.min(1, stacks / 3), false, false, true));
   }

   //MAJOR END FAMINE
   //MAJOR START WAR
   private static void tickWar(ServerPlayer owner, ServerLevel level) {
      if (!CONFIG.warEnabled.get()) {
         return;
      }
      double base = owner.getPersistentData().getDouble(TAG_WAR_OWNER_EP_BASE);
      if (base <= 0.0D) {
         base = getEP(owner);
         owner.getPersistentData().putDouble(TAG_WAR_OWNER_EP_BASE, base);
      }
      double threshold = base * CONFIG.warConquerThresholdRatio.get();
      boolean everyoneConquered = true;
      int count = 0;
      double tempGain = 0.0D;
      for (ServerPlayer player : level.players()) {
         if (player == owner) {
            continue;
         }
         count++;
         double ep = getEP(player);
         if (ep < threshold) {
            player.getPersistentData().putBoolean(TAG_CONQUERED, true);
            player.getPersistentData().putUUID(TAG_WAR_BY, owner.getUUID());
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), 80, 3, false, false, true));
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 80, 1, false, false, true));
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 80, 2, false, false, true));
            tempGain += ep * CONFIG.warTempEpGainRatio.get();
         } else {
            everyoneConquered = false;
            if (player.getPersistentData().hasUUID(TAG_WAR_BY) && owner.getUUID().equals(player.getPersistentData().getUUID(TAG_WAR_BY))) {
               player.getPersistentData().putBoolean(TAG_CONQUERED, false);
               player.getPersistentData().remove(TAG_WAR_BY);
            }
         }
      }
      double prevTemp = owner.getPersistentData().getDouble(TAG_WAR_TEMP_GAIN);
      // EP is rewritten only when the summed gain moves by more than 1 from the stored value. When
      // it is rewritten it becomes base + gain, replacing any other EP change the owner had
      // meanwhile.
      if (Math.abs(prevTemp - tempGain) > 1.0D) {
         owner.getPersistentData().putDouble(TAG_WAR_TEMP_GAIN, tempGain);
         setEP(owner, base + tempGain);
      }
      // Total war needs at least one other player in the level, with all of them conquered; an
      // owner alone in the level never gets it.
      owner.getPersistentData().putBoolean(TAG_CAEDROS_TOTAL_WAR, count > 0 && everyoneConquered);
   }

   //MAJOR END WAR
   //MAJOR START DEATH ASPECT
   private static void tickDeath(ServerPlayer owner, ServerLevel level) {
      if (!CONFIG.deathEnabled.get()) {
         return;
      }
      for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(CONFIG.deathReplicaFollowRadius.get()), x -> x.getPersistentData().hasUUID(TAG_REPLICA_OWNER))) {
         if (!owner.getUUID().equals(e.getPersistentData().getUUID(TAG_REPLICA_OWNER))) {
            continue;
         }
         if (e.distanceToSqr(owner) > CONFIG.deathReplicaTeleportDistanceSqr.get()) {
            Vec3 back = owner.position().subtract(owner.getLookAngle().normalize().scale(1.2D));
            e.teleportTo(back.x, owner.getY(), back.z);
         }
      }
   }

   /**
    * Every ability hit goes through here; only FAMINE has an on-hit effect.
    */
   private static void onAspectHit(ServerPlayer owner, ServerLevel level, LivingEntity target) {
      if (getActiveAspect(owner) == CaedrosAspect.FAMINE) {
         applyFamineOnHit(owner, level, target);
      }
   }

   //EXTRA
   private static float applyFinalCaedrosDamage(ServerPlayer owner, float baseDamage) {
      float damage = baseDamage;
      damage *= getFearDamageMultiplier(owner);
      CaedrosAspect aspect = getActiveAspect(owner);
      if (aspect == CaedrosAspect.WAR && CONFIG.warEnabled.get()) {
         double base = owner.getPersistentData().getDouble(TAG_WAR_OWNER_EP_BASE);
         double current = getEP(owner);
         if (base > 0.0D && current > base) {
            damage *= (float) Math.min(CONFIG.warDamageEpGainCapMultiplier.get(), 1.0D + ((current - base) / base));
         }
         damage += (float) (owner.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * CONFIG.warMagiculeDamageRatio.get() / CONFIG.warMagiculeDamageDivisor.get());
      }

      if (aspect == CaedrosAspect.DEATH) {
         int souls = getSoulPointsSafe(owner);
         damage *= (float) (1.0D + (souls / CONFIG.deathSoulDamageDivisor.get()));
      }

      if (hasCaedrosToggled(owner)) {
         int guiltTier = Math.min(CONFIG.maxGuiltTier.get(), (int) (getGuilt(owner) / CONFIG.guiltTierDivisor.get()));
         damage *= (1.0F + guiltTier * CONFIG.finalDamageGuiltPerTier.get().floatValue());
      }

      return damage;
   }

   /**
    * Each entity in the aura radius adds its FEAR amplifier + 1, allies included. Amplifiers 0 and
    * 2 give 4 stacks, and at 0.05 per stack the multiplier is 1.2. The result is 1 when the skill
    * is not toggled.
    */
   private static float getFearDamageMultiplier(ServerPlayer owner) {
      if (!hasCaedrosToggled(owner)) {
         return 1.0F;
      }
      int totalFearStacks = 0;
      for (LivingEntity e : owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(CONFIG.fearInsanityRadius.get()), x -> x.isAlive() && x != owner)) {
         MobEffectInstance fear = e.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
         if (fear != null) {
            totalFearStacks += fear.getAmplifier() + 1;
         }
      }
      float per = isMasteredCaedros(owner) ? CONFIG.fearDamagePerStackMastered.get().floatValue() : CONFIG.fearDamagePerStack.get().floatValue();
      return 1.0F + totalFearStacks * per;
   }

   private static DamageSource trueCaedrosSource(ServerPlayer player, ResourceKey<DamageType> type) {
      return TensuraDamageTypes.getEntityDamageSource(player.level(), type, player);
   }

   /**
    * Damage is raised to at least the configured minimum. Creative, spectator and invulnerable
    * players are skipped. The same amount is applied twice, as normal damage and as spiritual
    * damage. invulnerableTime is reset around both so that neither the second hit nor the next
    * ability hit is blocked by the hurt cooldown. The victim is then marked for a possible spirit.
    */
   private static void dealTrueDamage(ServerPlayer sourcePlayer, LivingEntity target, DamageSource source, float damage) {
      float amount = Math.max(CONFIG.trueDamageMinimum.get().floatValue(), damage);
      if (target instanceof Player p) {
         if (p.isCreative() || p.isSpectator() || p.getAbilities().invulnerable) {
            return;
         }
      }
      target.invulnerableTime = 0;
      target.hurt(source, amount);
      target.invulnerableTime = 0;
      TensuraDamageHelper.directSpiritualHurt(target, sourcePlayer, source, amount);
      target.invulnerableTime = 0;
      onLivingKilledByCaedros(target, source);
   }

   /**
    * The push is added to the current velocity. The direction is normalized in 3D before only x
    * and z are used, so a target well above or below the owner is pushed less horizontally, and
    * one straight above gets almost none. Vertical lift is added as given.
    */
   private static void knockAway(ServerPlayer owner, LivingEntity target, double horizontal, double vertical) {
      Vec3 push = target.position().subtract(owner.position());
      if (push.lengthSqr() < 1.0E-4D) {
         push = owner.getLookAngle();
      }
      push = push.normalize().scale(horizontal);
      target.setDeltaMovement(target.getDeltaMovement().add(push.x, vertical, push.z));
      target.hurtMarked = true;
   }

   private static void swingBurst(ServerLevel level, Vec3 center, double radius, int count) {
      for (int i = 0; i < count; i++) {
         double a = (Math.PI * 2.0D * i) / count;
         double x = center.x + Math.cos(a) * radius;
         double z = center.z + Math.sin(a) * radius;
         level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, center.y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
      }
   }

   /**
    * Points are spread evenly on a horizontal ring of the given radius, raised y above the center.
    */
   private static void shockwave(ServerLevel level, Vec3 center, double radius, double y, int points) {
      for (int i = 0; i < points; i++) {
         double a = (Math.PI * 2.0D * i) / points;
         double x = center.x + Math.cos(a) * radius;
         double z = center.z + Math.sin(a) * radius;
         level.sendParticles(TensuraParticleUtils.getRedWave(0.9F, 2.4F, -0.15F, false), x, center.y + y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
      }
   }

   /**
    * Any failure reading soul points returns 0, which makes a revive fail and leaves the DEATH
    * damage multiplier at 1.
    */
   private static int getSoulPointsSafe(ServerPlayer player) {
      try {
         return TensuraStorages.getExistenceFrom(player).getSoulPoints();
      } catch (Throwable ignored) {
         return 0;
      }
   }

   /**
    * Negative values are clamped to 0, and failures are swallowed without changing anything.
    */
   private static void setSoulPointsSafe(ServerPlayer player, int value) {
      try {
         IExistence existence = TensuraStorages.getExistenceFrom(player);
         existence.setSoulPoints(Math.max(0, value));
         existence.markDirty();
      } catch (Throwable ignored) {
      }
   }

   /**
    * Requires the config flag, the DEATH aspect and enough soul points. It pays the cost, heals to
    * full, removes every effect, including beneficial ones, and puts out fire. Returning true
    * makes onPlayerDeath skip all cloud handling.
    */
   private static boolean tryDeathRevive(ServerPlayer owner) {
      if (!CONFIG.enableDeathRevive.get()) {
         return false;
      }
      if (getActiveAspect(owner) != CaedrosAspect.DEATH) {
         return false;
      }
      int souls = getSoulPointsSafe(owner);
      if (souls < CONFIG.deathReviveSoulPointCost.get()) {
         return false;
      }
      setSoulPointsSafe(owner, souls - CONFIG.deathReviveSoulPointCost.get());
      owner.setHealth(owner.getMaxHealth());
      owner.removeAllEffects();
      owner.clearFire();
      return true;
   }

   private static void stripCaedros(ServerPlayer player) {
      try {
         Skills skills = SkillAPI.getSkillsFrom(player);
         ManasSkill skill = SkillAPI.getSkillRegistry().get(CAEDROS_ID);
         if (skill != null) {
            skills.forgetSkill(skill);
            skills.markDirty();
         }
      } catch (Throwable ignored) {
      }
   }


   /**
    * Only online players can be restored; anyone offline keeps the control tags.
    */
   private static void cleanupControl(ServerPlayer owner) {
      MinecraftServer server = owner.getServer();
      if (server == null) {
         return;
      }
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
         if (player == owner) {
            continue;
         }
         if (!player.getPersistentData().hasUUID(TAG_CONTROL_BY)) {
            continue;
         }
         if (!owner.getUUID().equals(player.getPersistentData().getUUID(TAG_CONTROL_BY))) {
            continue;
         }
         restoreControlVictim(player);
      }
   }

   /**
    * Clears famine tags on online players and on living entities within 128 blocks of any player
    * in each loaded level; the effects already applied remain. Entities farther from every player
    * keep their tags.
    */
   private static void cleanupFamine(ServerPlayer owner) {
      MinecraftServer server = owner.getServer();
      if (server == null) {
         return;
      }
      UUID ownerId = owner.getUUID();
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
         if (!player.getPersistentData().hasUUID(TAG_FAMINE_BY)) {
            continue;
         }
         if (!ownerId.equals(player.getPersistentData().getUUID(TAG_FAMINE_BY))) {
            continue;
         }
         clearFamineData(player);
      }
      for (ServerLevel level : server.getAllLevels()) {
         for (ServerPlayer player : level.players()) {
            AABB area = player.getBoundingBox().inflate(128.0D);
            for (LivingEntity entity : level.getEntitiesOfClass(
                    LivingEntity.class,
                    area,
                    e -> e.isAlive()
                            && e.getPersistentData().hasUUID(TAG_FAMINE_BY)
                            && ownerId.equals(e.getPersistentData().getUUID(TAG_FAMINE_BY))
            )) {
               clearFamineData(entity);
            }
         }
      }
   }

   private static void clearFamineData(LivingEntity entity) {
      entity.getPersistentData().remove(TAG_FAMINE_DEBUFFS);
      entity.getPersistentData().remove(TAG_FAMINE_STACKS);
      entity.getPersistentData().remove(TAG_FAMINE_UNTIL_TICK);
      entity.getPersistentData().remove(TAG_FAMINE_BY);
   }

   /**
    * Only online players marked by this owner are released; offline ones keep the conquered flag.
    */
   private static void cleanupWar(ServerPlayer owner) {
      MinecraftServer server = owner.getServer();
      if (server == null) {
         return;
      }
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
         if (player == owner) {
            continue;
         }
         if (!player.getPersistentData().hasUUID(TAG_WAR_BY)) {
            continue;
         }
         if (!owner.getUUID().equals(player.getPersistentData().getUUID(TAG_WAR_BY))) {
            continue;
         }
         player.getPersistentData().putBoolean(TAG_CONQUERED, false);
         player.getPersistentData().remove(TAG_WAR_BY);
      }
   }

   /**
    * Discards this owner's replicas found within 160 blocks of any player in each loaded level.
    */
   private static void cleanupDeath(ServerPlayer owner) {
      MinecraftServer server = owner.getServer();
      if (server == null) {
         return;
      }
      UUID ownerId = owner.getUUID();
      for (ServerLevel level : server.getAllLevels()) {
         for (ServerPlayer player : level.players()) {
            AABB area = player.getBoundingBox().inflate(160.0D);
            for (LivingEntity replica : level.getEntitiesOfClass(
                    LivingEntity.class,
                    area,
                    e -> e.getPersistentData().hasUUID(TAG_REPLICA_OWNER)
                            && ownerId.equals(e.getPersistentData().getUUID(TAG_REPLICA_OWNER))
            )) {
               replica.discard();
            }
         }
      }
   }

   /**
    * WAR records the EP at the moment of enabling as its base, so later gains from victims can be
    * undone exactly.
    */
   private static void onAspectEnable(ServerPlayer player, CaedrosAspect aspect) {
      if (aspect == CaedrosAspect.WAR) {
         //magic
         player.getPersistentData().putDouble(TAG_WAR_OWNER_EP_BASE, getEP(player));
         player.getPersistentData().putDouble(TAG_WAR_TEMP_GAIN, 0.0D);
         player.getPersistentData().putBoolean(TAG_CAEDROS_TOTAL_WAR, false);
      }
   }

   /**
    * Turning WAR off sets EP back to the recorded base, which drops the temporary gain, and then
    * releases conquered players. CONTROL also forgets the locked skill before restoring victims.
    */
   private static void onAspectDisable(ServerPlayer player, CaedrosAspect aspect) {
      if (aspect == CaedrosAspect.CONTROL) {
         player.getPersistentData().remove(TAG_CONTROL_LOCKED_SKILL);
         cleanupControl(player);
      }
      if (aspect == CaedrosAspect.FAMINE) {
         cleanupFamine(player);
      }
      if (aspect == CaedrosAspect.WAR) {
         //wartime
         player.getPersistentData().putBoolean(TAG_CAEDROS_TOTAL_WAR, false);
         //magic
         double base = player.getPersistentData().getDouble(TAG_WAR_OWNER_EP_BASE);
         if (base > 0.0D) {
            setEP(player, base);
         }
         player.getPersistentData().remove(TAG_WAR_OWNER_EP_BASE);
         player.getPersistentData().remove(TAG_WAR_TEMP_GAIN);
         cleanupWar(player);
      }
      if (aspect == CaedrosAspect.DEATH) {
         cleanupDeath(player);
      }
   }

   /**
    * Looks up the registry entry on every call; if the skill is not registered the answer is
    * false.
    */
   private static boolean hasCaedros(ServerPlayer player) {
      Skills skills = SkillAPI.getSkillsFrom(player);
      ManasSkill caedros = SkillAPI.getSkillRegistry().get(CAEDROS_ID);
      return caedros != null && skills.getSkill(caedros).isPresent();
   }

   private static boolean hasCaedrosToggled(ServerPlayer player) {
      ManasSkillInstance instance = getCaedrosInstance(player);
      return instance != null && instance.isToggled();
   }

   private static ManasSkillInstance getCaedrosInstance(ServerPlayer player) {
      Skills skills = SkillAPI.getSkillsFrom(player);
      ManasSkill caedros = SkillAPI.getSkillRegistry().get(CAEDROS_ID);
      if (caedros == null) return null;
      Optional<ManasSkillInstance> optional = skills.getSkill(caedros);
      return optional.orElse(null);
   }

   private static boolean isMasteredCaedros(ServerPlayer player) {
      Skills skills = SkillAPI.getSkillsFrom(player);
      ManasSkill caedros = SkillAPI.getSkillRegistry().get(CAEDROS_ID);
      if (caedros == null) return false;
      Optional<ManasSkillInstance> optional = skills.getSkill(caedros);
      return optional.filter(inst -> inst.isMastered(player)).isPresent();
   }

   //lockable
   private static List<String> getLockableSkillIds(ServerPlayer player) {
      List<String> out = new ArrayList<>();
      Skills skills = SkillAPI.getSkillsFrom(player);
      for (ManasSkillInstance inst : List.copyOf(skills.getLearnedSkills())) {
         if (inst == null || inst.getSkill() == null || inst.getSkillId() == null) {
            continue;
         }
         if (CAEDROS_ID.equals(inst.getSkillId())) {
            continue;
         }
         if (!(inst.getSkill() instanceof Skill skill)) {
            continue;
         }
         if (skill.getType() == SkillType.UNIQUE || skill.getType() == SkillType.ULTIMATE) {
            out.add(inst.getSkillId().toString());
         }
      }
      return out;
   }

   /**
    * Tag type 8 is the string tag type in NBT, so only a list of strings is read. A missing key
    * gives an empty list.
    */
   private static List<String> getEatenSkills(ServerPlayer player) {
      List<String> out = new ArrayList<>();
      ListTag list = player.getPersistentData().getList(TAG_EATEN_SKILLS, 8);
      for (int i = 0; i < list.size(); i++) {
         out.add(list.getString(i));
      }
      return out;
   }

   /**
    * Rewrites the whole list and drops null or blank ids.
    */
   private static void saveEatenSkills(ServerPlayer player, List<String> ids) {
      ListTag list = new ListTag();
      for (String s : ids) {
         if (s == null || s.isBlank()) {
            continue;
         }
         list.add(StringTag.valueOf(s));
      }
      player.getPersistentData().put(TAG_EATEN_SKILLS, list);
   }

   /**
    * An id already in the list is not added again, so eating the same skill twice leaves one
    * entry.
    */
   private static void addEatenSkill(ServerPlayer player, String id) {
      List<String> list = getEatenSkills(player);
      if (list.contains(id)) {
         return;
      }
      list.add(id);
      saveEatenSkills(player, list);
   }

   private static double getGuilt(Player player) {
      return player.getPersistentData().getDouble(TAG_GUILT);
   }

   /**
    * A non-positive amount succeeds without touching guilt. An amount larger than current guilt
    * fails without any partial deduction: guilt 30 against 50 returns false and stays 30.
    */
   private static boolean consumeGuilt(Player player, double amount) {
      if (amount <= 0.0D) {
         return true;
      }
      double current = getGuilt(player);
      if (current < amount) {
         return false;
      }
      player.getPersistentData().putDouble(TAG_GUILT, Math.max(0.0D, current - amount));
      return true;
   }

   /**
    * Non-positive amounts are ignored, so a config value of 0 or below never lowers guilt through
    * this path.
    */
   private static void addGuilt(Player player, double amount) {
      if (amount <= 0.0D) {
         return;
      }
      player.getPersistentData().putDouble(TAG_GUILT, getGuilt(player) + amount);
   }

   //Construct spirits
   private static void queueConstructSword(ServerPlayer owner, ManasSkillInstance instance) {
      List<SwordSpirit> list = CONSTRUCT_SWORDS.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>());
      pushConstructSword(list, owner, instance);
      CONSTRUCT_SWORDS.put(owner.getUUID(), list);
   }

   /**
    * While the list is at the cap, the oldest sword is evicted and each eviction adds break guilt.
    * With a cap of 5 and 5 swords, one is removed and the new one brings the count back to 5. The
    * new sword's trail starts one block above the owner's feet.
    */
   private static void pushConstructSword(List<SwordSpirit> list, ServerPlayer owner, ManasSkillInstance instance) {
      while (list.size() >= CONFIG.constructMaxSwords.get()) {
         list.remove(0);
         addGuilt(owner, CONFIG.constructSwordBreakGuilt.get());
      }
      SwordSpirit sword = new SwordSpirit();
      sword.usesLeft = CONFIG.constructSwordUses.get();
      sword.masteryBonus = instance != null && instance.isMastered(owner);
      sword.lastOrbitPos = owner.position().add(0.0D, 1.0D, 0.0D);
      list.add(sword);
      if (owner.level() instanceof ServerLevel level) {
         level.sendParticles(TensuraParticleTypes.SOUL.get(), owner.getX(), owner.getY() + 1.0D, owner.getZ(), 8, 0.45D, 0.35D, 0.45D, 0.0D);
         level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), owner.getX(), owner.getY() + 1.0D, owner.getZ(), 6, 0.25D, 0.25D, 0.25D, 0.0D);
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), owner.getX(), owner.getY() + 1.0D, owner.getZ(), 5, 0.20D, 0.20D, 0.20D, 0.0D);
         level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, SoundSource.PLAYERS, 1.0F, 0.6F);
      }
   }

   private static boolean isHoldingHalberd(ServerPlayer player) {
      return isHalberdStack(player.getMainHandItem());
   }

   private static boolean isHalberdStack(ItemStack stack) {
      return !stack.isEmpty() && stack.is(TenaddexItems.CAEDROS_ASHEN_HALBERD.get());
   }

   /**
    * Draws 22 red sparks in a flat ring just above the feet, with black fire on every second
    * point, and one red wave whose size is 2.1 × radius.
    */
   private static void renderCaedrosCircleFlavor(ServerLevel level, LivingEntity owner, double radius) {
      double y = owner.getY() + 0.12D;
      for (int i = 0; i < 22; i++) {
         double a = (Math.PI * 2.0D * i) / 22.0D;
         double x = owner.getX() + Math.cos(a) * radius;
         double z = owner.getZ() + Math.sin(a) * radius;
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), x, y, z, 1, 0.03D, 0.02D, 0.03D, 0.0D);
         if (i % 2 == 0) {
            level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), x, y + 0.02D, z, 1, 0.02D, 0.01D, 0.02D, 0.0D);
         }
      }
      //red wave under the magic circle
      level.sendParticles(TensuraParticleUtils.getRedWave(0.85F, (float) (radius * 2.10D), -0.08F, false), owner.getX(), y + 0.02D, owner.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
   }

   private static void plagueSlashBurst(ServerLevel level, Vec3 center, double radius, int points) {
      for (int i = 0; i < points; i++) {
         double a = (Math.PI * 2.0D * i) / points;
         double x = center.x + Math.cos(a) * radius;
         double z = center.z + Math.sin(a) * radius;

         level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, center.y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
         if (i % 2 == 0) {
            level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), x, center.y, z, 1, 0.04D, 0.04D, 0.04D, 0.0D);
         }
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), x, center.y + 0.05D, z, 1, 0.03D, 0.03D, 0.03D, 0.0D);
      }
      //red wave at the center
      level.sendParticles(TensuraParticleUtils.getRedWave(0.85F, (float) (radius * 1.50D), -0.08F, false), center.x, center.y + 0.02D, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
   }

   /**
    * Draws picks distinct effects from 12 without repeats, so more than 12 picks stops once all 12
    * are used. WEBBED is capped at amplifier 2 and five others at 1 whatever the configured
    * amplifier: with amplifier 3, INFECTION gets 3, WEBBED 2 and PARALYSIS 1.
    */
   private static void applyRandomPlagueDebuffs(LivingEntity target, boolean mastered, int picks) {
      int amp = mastered ? CONFIG.plagueDebuffAmplifierMastered.get() : CONFIG.plagueDebuffAmplifier.get();
      int dur = mastered ? CONFIG.plagueDebuffDurationMasteredTicks.get() : CONFIG.plagueDebuffDurationTicks.get();
      List<Integer> pool = new ArrayList<>();
      for (int i = 0; i < 12; i++) {
         pool.add(i);
      }
      for (int i = 0; i < picks && !pool.isEmpty(); i++) {
         int idx = pool.remove(target.getRandom().nextInt(pool.size()));
         switch (idx) {
            case 0 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION), dur, amp, false, false, true));
            case 1 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CURSE), dur, amp, false, false, true));
            case 2 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), dur, amp, false, false, true));
            case 3 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), dur, amp, false, false, true));
            case 4 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), dur, amp, false, false, true));
            case 5 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CHILL), dur, amp, false, false, true));
            case 6 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED), dur, Math.min(2, amp), false, false, true));
            case 7 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), dur, Math.min(1, amp), false, false, true));
            case 8 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), dur, Math.min(1, amp), false, false, true));
            case 9 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS), dur, Math.min(1, amp), false, false, true));
            case 10 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), dur, Math.min(1, amp), false, false, true));
            case 11 -> target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), dur, Math.min(1, amp), false, false, true));
            default -> {
            }
         }
      }
      levelParticlesForPlague(target);
   }

   private static void levelParticlesForPlague(LivingEntity target) {
      if (target.level() instanceof ServerLevel level) {
         level.sendParticles(TensuraParticleTypes.FALLING_ACID.get(), target.getX(), target.getY() + 0.8D, target.getZ(), 10, 0.22D, 0.3D, 0.22D, 0.0D);
         level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), target.getX(), target.getY() + 0.5D, target.getZ(), 10, 0.18D, 0.25D, 0.18D, 0.0D);
         level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), target.getX(), target.getY() + 0.9D, target.getZ(), 5, 0.12D, 0.12D, 0.12D, 0.0D);
      }
   }

   /**
    * Unmastered: BURDEN amplifier 1, FRAGILITY and MAGIC_INTERFERENCE amplifier 0, for 100 ticks.
    * Mastered: amplifiers 2, 1 and 1 for 140 ticks, plus OPPRESSION 0 for 80.
    */
   private static void applyConstructDebuffs(LivingEntity target, boolean mastered) {
      int amp = mastered ? 1 : 0;
      int dur = mastered ? 140 : 100;
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), dur, 1 + amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), dur, amp, false, false, true));
      target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), dur, amp, false, false, true));
      if (mastered) {
         target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.OPPRESSION), 80, 0, false, false, true));
      }
   }

   /**
    * Stage flags for the halberd press cycle in castConquest; chargeTicks counts down in
    * tickConquestGlobal while charging is true.
    */
   private static final class ConquestData {
      boolean hasSummoned = false;
      boolean firedMiniBang = false;
      boolean charging = false;
      int chargeTicks = 0;
   }

   /**
    * Holds the single server-wide cloud session. The previous attack and health values use -1 so
    * endCloudSession restores only values that were actually saved. The border defaults are
    * restored only once savedBorder is true, and by then real values have replaced them.
    */
   private static final class CloudData {
      boolean inWindup = false;
      boolean active = false;
      UUID ownerId;
      int windupTicks;
      int remainingTicks;
      double prevAttackBase = -1.0D;
      double prevHpBase = -1.0D;
      ResourceLocation castDimension;
      double prevBorderCenterX = 0.0D;
      double prevBorderCenterZ = 0.0D;
      double prevBorderSize = 6.0E7D;
      double prevBorderDamage = 0.2D;
      boolean savedBorder = false;
   }

   /**
    * usesLeft is the number of strikes before the sword breaks; pushConstructSword sets it from
    * config and fills in the mastery flag and the starting position.
    */
   private static final class SwordSpirit {
      int usesLeft = 1;
      boolean masteryBonus = false;
      Vec3 lastOrbitPos = Vec3.ZERO;
   }
}
