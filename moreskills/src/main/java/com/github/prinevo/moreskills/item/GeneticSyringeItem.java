/*
 * Implements a single-item syringe whose state and payload live in a GeneSyringe compound inside
 * the stack's custom data. The write methods move a syringe between the empty, sample and full
 * states, and only a full syringe can be injected, either by using it on a living target or by
 * left-clicking a Mob. Injection hands Mobs to GeneEditorMobHandler and gives other targets
 * permanent attribute modifiers and learned skills. It then heals the target, and the stack is
 * consumed. Reads go through getSyringe and writes through saveSyringe, which keeps other
 * custom-data keys intact.
 */
package com.github.prinevo.moreskills.item;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.GeneEditorMobHandler;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class GeneticSyringeItem extends Item {
   /**
    * Key and state names for the stored compound. The methods below repeat these same strings as
    * literals, so a rename must change both places.
    */
   private static final String ROOT = "GeneSyringe";
   private static final String STATE = "State";
   private static final String EMPTY = "empty";
   private static final String SAMPLE = "sample";
   private static final String FULL = "full";
   private static final String SKILLS = "Skills";
   private static final String EP = "EP";
   private static final String MP = "MP";
   private static final String HP = "HP";
   private static final String SHP = "SHP";
   /**
    * Each attribute gets its own fixed modifier id in the tensuramoreskills namespace, which is
    * passed to addPermanentAttribute along with the amount.
    */
   private static final ResourceLocation HP_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_hp");
   private static final ResourceLocation MP_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_mp");
   private static final ResourceLocation SHP_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_shp");
   private static final ResourceLocation AURA_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_aura");
   private static final ResourceLocation WILL_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_will");
   private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_speed");
   private static final ResourceLocation DMG_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_damage");
   private static final ResourceLocation ATK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_attack_speed");
   private static final ResourceLocation VISION_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_presence");
   private static final ResourceLocation CHANT_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_chant");
   private static final ResourceLocation DODGE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_projectile_dodge");
   private static final ResourceLocation RESIST_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_editor_resistance_degradation");

   public GeneticSyringeItem(Properties properties) {
      // Stack size is forced to 1 because the state is stored per stack, and an injection shrinks
      // the stack by one, which consumes the whole syringe.
      super(properties.stacksTo(1));
   }

   /**
    * The config is fetched on each call, so an injection uses the config values current at that
    * moment.
    */
   private static MoreSkillsConfigs.GeneEditorConfig cfg() {
      return MoreSkillsConfigs.GRAND.geneEditor;
   }

   /**
    * Left-clicking a Mob with a full syringe injects through the main hand instead of attacking,
    * and returning true cancels the attack in NeoForge. Any other case returns false and falls
    * through to a normal hit.
    */
   public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
      if (entity instanceof Mob mob && !stack.isEmpty() && isFull(stack)) {
         this.interactLivingEntity(stack, player, mob, InteractionHand.MAIN_HAND);
         return true;
      }

      return false;
   }

   @Override
   public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
      // The client returns SUCCESS after only the basic checks, so the interaction counts as
      // handled there. The player and fullness checks, which show messages, run only on the
      // server.
      if (stack.isEmpty() || !target.isAlive() || target.isRemoved() || player.isSpectator()) {
         return InteractionResult.FAIL;
      } else if (player.level().isClientSide()) {
         return InteractionResult.SUCCESS;
      } else if (target instanceof Player) {
         player.displayClientMessage(
            Component.translatable("tensuramoreskills.skill.gene_editor.no_player_injection").withStyle(ChatFormatting.RED), true
         );
         return InteractionResult.FAIL;
      } else if (!isFull(stack)) {
         player.displayClientMessage(
            Component.translatable("tensuramoreskills.skill.gene_editor.not_full_syringe").withStyle(ChatFormatting.RED), true
         );
         return InteractionResult.FAIL;
      } else {
         // applyInjection must run before shrink. It rejects an empty stack and reads the payload
         // from it, so shrinking first would skip the injection.
         applyInjection(stack, player, target);
         stack.shrink(1);
         player.swing(hand, true);
         // Passing a null player to playSound sends the sound to all nearby players, the injector
         // included.
         player.level()
            .playSound(
               null, target.getX(), target.getY(), target.getZ(), SoundEvents.HONEY_DRINK, SoundSource.PLAYERS, 0.9F, 1.2F
            );
         player.displayClientMessage(
            Component.translatable("tensuramoreskills.skill.gene_editor.injected", target.getDisplayName()).withStyle(ChatFormatting.GREEN), true
         );
         return InteractionResult.SUCCESS;
      }
   }

   /**
    * Re-checks the side, the fullness and whether the target is alive, because this method is
    * public and can be reached without interactLivingEntity. Any target that is not a Mob, a
    * Player included, takes the branch that applies attributes and skills directly.
    */
   public static void applyInjection(ItemStack stack, Player injector, LivingEntity target) {
      if (!target.level().isClientSide() && !stack.isEmpty() && isFull(stack) && target.isAlive() && !target.isRemoved()) {
         CompoundTag data = getSyringe(stack);
         List<ResourceLocation> skills = readSkills(data);
         // Absent keys read as 0.0, so a missing stat contributes nothing.
         double ep = data.getDouble("EP");
         double mp = data.getDouble("MP");
         double hp = data.getDouble("HP");
         double shp = data.getDouble("SHP");
         // Mobs get their data through GeneEditorMobHandler rather than through direct modifiers
         // and skill learning.
         if (target instanceof Mob mob) {
            GeneEditorMobHandler.addInjectedData(mob, skills, ep, mp, hp, shp);
         } else {
            applyBaseInjectedAttributes(target, ep, mp, hp, shp);

            for (ResourceLocation id : skills) {
               // Ids that are not in the skill registry are skipped rather than failing the
               // injection.
               ManasSkill skill = (ManasSkill)SkillAPI.getSkillRegistry().get(id);
               if (skill != null) {
                  SkillHelper.learnSkill(target, skill);
               }
            }
         }

         // Healing is capped at the missing health: with max 20, health 12 and hp 30, the target
         // heals 8. getMaxHealth is read after the attributes are applied, so any max-health gain
         // from them counts toward the cap.
         if (target.getHealth() < target.getMaxHealth()) {
            target.heal((float)Math.min(hp, target.getMaxHealth() - target.getHealth()));
         }
      }
   }

   /**
    * Adds twelve permanent flat modifiers. hp, mp and shp go straight to max health, max magicule
    * and max spiritual health. ep is scaled by the config multiplier into max aura, so ep 1000 at
    * 0.5 gives 500. The other eight amounts come only from config, not from the syringe.
    */
   public static void applyBaseInjectedAttributes(LivingEntity target, double ep, double mp, double hp, double shp) {
      AttributeHelper.addPermanentAttribute(target, Attributes.MAX_HEALTH, HP_ID, hp, AttributeModifier.Operation.ADD_VALUE);
      AttributeHelper.addPermanentAttribute(target, TensuraAttributes.MAX_MAGICULE, MP_ID, mp, AttributeModifier.Operation.ADD_VALUE);
      AttributeHelper.addPermanentAttribute(
         target, TensuraAttributes.MAX_SPIRITUAL_HEALTH, SHP_ID, shp, AttributeModifier.Operation.ADD_VALUE
      );
      AttributeHelper.addPermanentAttribute(
         target,
         TensuraAttributes.MAX_AURA,
         AURA_ID,
         ep * cfg().injectedEpToAuraMultiplier.get(),
         AttributeModifier.Operation.ADD_VALUE
      );
      AttributeHelper.addPermanentAttribute(
         target,
         Attributes.KNOCKBACK_RESISTANCE,
         WILL_ID,
         cfg().injectedKnockbackResistance.get(),
         AttributeModifier.Operation.ADD_VALUE
      );
      AttributeHelper.addPermanentAttribute(
         target, Attributes.MOVEMENT_SPEED, SPEED_ID, cfg().injectedMovementSpeed.get(), AttributeModifier.Operation.ADD_VALUE
      );
      AttributeHelper.addPermanentAttribute(
         target, Attributes.ATTACK_DAMAGE, DMG_ID, cfg().injectedAttackDamage.get(), AttributeModifier.Operation.ADD_VALUE
      );
      AttributeHelper.addPermanentAttribute(
         target, Attributes.ATTACK_SPEED, ATK_SPEED_ID, cfg().injectedAttackSpeed.get(), AttributeModifier.Operation.ADD_VALUE
      );
      AttributeHelper.addPermanentAttribute(
         target, TensuraAttributes.PRESENCE_SENSE, VISION_ID, cfg().injectedPresenceSense.get(), AttributeModifier.Operation.ADD_VALUE
      );
      AttributeHelper.addPermanentAttribute(
         target, TensuraAttributes.CHANT_SPEED, CHANT_ID, cfg().injectedChantSpeed.get(), AttributeModifier.Operation.ADD_VALUE
      );
      AttributeHelper.addPermanentAttribute(
         target,
         TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,
         DODGE_ID,
         cfg().injectedProjectileDodgeChance.get(),
         AttributeModifier.Operation.ADD_VALUE
      );
      AttributeHelper.addPermanentAttribute(
         target,
         TensuraAttributes.RESISTANCE_DEGRADATION,
         RESIST_ID,
         cfg().injectedResistanceDegradation.get(),
         AttributeModifier.Operation.ADD_VALUE
      );
   }

   public static boolean isEmpty(ItemStack stack) {
      return state(stack).equals("empty");
   }

   public static boolean isSample(ItemStack stack) {
      return state(stack).equals("sample");
   }

   public static boolean isFull(ItemStack stack) {
      return state(stack).equals("full");
   }

   /**
    * A stack with no GeneSyringe data or no State key counts as empty, so a fresh syringe needs no
    * initial write. Any other stored string matches none of isEmpty, isSample or isFull.
    */
   public static String state(ItemStack stack) {
      CompoundTag tag = getSyringe(stack);
      return tag.contains("State") ? tag.getString("State") : "empty";
   }

   public static void writeEmpty(ItemStack stack) {
      // Starts from a fresh compound, so stored skills and stats are dropped; saveSyringe still
      // keeps custom-data keys outside GeneSyringe.
      CompoundTag tag = new CompoundTag();
      tag.putString("State", "empty");
      saveSyringe(stack, tag);
   }

   public static void writeSample(ItemStack stack, List<ResourceLocation> skills, double ep, double mp, double hp, double shp) {
      write(stack, "sample", skills, ep, mp, hp, shp);
   }

   public static void writeFull(ItemStack stack, List<ResourceLocation> skills, double ep, double mp, double hp, double shp) {
      write(stack, "full", skills, ep, mp, hp, shp);
   }

   /**
    * Replaces the whole payload. Skills are de-duplicated in first-seen order, so [a, b, a] stores
    * [a, b], and negative stats are clamped to 0.
    */
   private static void write(ItemStack stack, String state, List<ResourceLocation> skills, double ep, double mp, double hp, double shp) {
      CompoundTag tag = new CompoundTag();
      tag.putString("State", state);
      ListTag list = new ListTag();
      Set<ResourceLocation> unique = new LinkedHashSet<>(skills);

      for (ResourceLocation id : unique) {
         list.add(StringTag.valueOf(id.toString()));
      }

      tag.put("Skills", list);
      tag.putDouble("EP", Math.max(0.0, ep));
      tag.putDouble("MP", Math.max(0.0, mp));
      tag.putDouble("HP", Math.max(0.0, hp));
      tag.putDouble("SHP", Math.max(0.0, shp));
      saveSyringe(stack, tag);
   }

   public static List<ResourceLocation> readSkills(CompoundTag tag) {
      List<ResourceLocation> out = new ArrayList<>();
      // 8 is the string tag type. If Skills is missing or holds another type, the list is empty,
      // and entries that fail to parse are dropped without error.
      ListTag list = tag.getList("Skills", 8);

      for (int i = 0; i < list.size(); i++) {
         try {
            out.add(ResourceLocation.parse(list.getString(i)));
         } catch (Exception ignored) {
         }
      }

      return out;
   }

   /**
    * Returns the first inventory index that holds an empty syringe, then 40, the offhand slot
    * index, or -1 when none is found. A caller must handle -1 before using the index.
    */
   public static int findEmptySyringeSlot(Player player) {
      for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
         ItemStack stack = player.getInventory().getItem(i);
         if (stack.getItem() instanceof GeneticSyringeItem && isEmpty(stack)) {
            return i;
         }
      }

      ItemStack offhand = player.getOffhandItem();
      return offhand.getItem() instanceof GeneticSyringeItem && isEmpty(offhand) ? 40 : -1;
   }

   /**
    * copyTag returns a copy, so edits to the returned compound do not reach the stack until they
    * are passed to saveSyringe. A missing GeneSyringe entry yields an empty compound.
    */
   public static CompoundTag getSyringe(ItemStack stack) {
      CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
      CompoundTag root = data.copyTag();
      return root.getCompound("GeneSyringe");
   }

   /**
    * Reads, modifies and writes back the whole custom-data root: sibling keys are preserved, and a
    * new CustomData component replaces the old one.
    */
   private static void saveSyringe(ItemStack stack, CompoundTag syringe) {
      CustomData old = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
      CompoundTag root = old.copyTag();
      root.put("GeneSyringe", syringe);
      stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
   }

   @Override
   public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
      CompoundTag tag = getSyringe(stack);
      // The state string becomes part of a translation key, so each state needs a matching
      // language entry, and stored stats are shown rounded to whole numbers.
      String state = state(stack);
      tooltip.add(
         Component.translatable("tensuramoreskills.item.genetic_syringe.state", Component.translatable("tensuramoreskills.item.genetic_syringe.state." + state))
            .withStyle(ChatFormatting.AQUA)
      );
      if (!state.equals("empty")) {
         ListTag storedSkills = tag.getList("Skills", 8);
         tooltip.add(
            Component.translatable("tensuramoreskills.item.genetic_syringe.skills", storedSkills.size()).withStyle(ChatFormatting.GRAY)
         );

         for (int i = 0; i < storedSkills.size(); i++) {
            tooltip.add(Component.literal(storedSkills.getString(i)).withStyle(ChatFormatting.DARK_GRAY));
         }

         tooltip.add(Component.literal("EP: " + Math.round(tag.getDouble("EP"))).withStyle(ChatFormatting.DARK_PURPLE));
         tooltip.add(Component.literal("MP: " + Math.round(tag.getDouble("MP"))).withStyle(ChatFormatting.BLUE));
         tooltip.add(Component.literal("HP: " + Math.round(tag.getDouble("HP"))).withStyle(ChatFormatting.RED));
         tooltip.add(Component.literal("SHP: " + Math.round(tag.getDouble("SHP"))).withStyle(ChatFormatting.LIGHT_PURPLE));
      }

      super.appendHoverText(stack, context, tooltip, flag);
   }
}
