/*
 * Gets an Avalon Novari boss ready to fight on the server. apply adds a fixed set of permanent
 * attribute modifiers, then learns and switches on three lists of skills: core skills, magic and
 * resistances. Every skill goes through learnAndToggle, which learns it, reads the instance back,
 * and forces it toggled on with mastery no lower than zero. Some core skills are found by field
 * name through reflection in learnByName. Errors raised while learning, toggling or reflecting a
 * skill are caught and ignored, so one failing entry does not stop the ones after it.
 */
package com.github.prinevo.moreskills.world.entity.avalon;

import com.github.prinevo.moreskills.world.entity.AvalonNovariEntity;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.lang.reflect.Field;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class AvalonNovariSkillLoadout {
   /**
    * Each modifier is keyed by its own id in the tensuramoreskills namespace, so the sixteen
    * boosts stay distinct from one another and from modifiers added elsewhere to the same
    * attributes.
    */
   private static final ResourceLocation ARMOR = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_armor");
   private static final ResourceLocation TOUGHNESS = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_toughness");
   private static final ResourceLocation KNOCKBACK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_knockback");
   private static final ResourceLocation ATTACK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_attack");
   private static final ResourceLocation ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_attack_speed");
   private static final ResourceLocation MOVEMENT = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_movement");
   private static final ResourceLocation PRESENCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_presence");
   private static final ResourceLocation PRESENCE_RADIUS = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_presence_radius");
   private static final ResourceLocation CHANT = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_chant_annulment_attribute");
   private static final ResourceLocation RESISTANCE_PIERCE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_resistance_degradation");
   private static final ResourceLocation DODGE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_auto_projectile_dodge");
   private static final ResourceLocation DODGE_NEGATE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_dodge_negate");
   private static final ResourceLocation BARRIER = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_multilayer_barrier");
   private static final ResourceLocation REGEN = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_regen");
   private static final ResourceLocation AURA_REGEN = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_aura_regen");
   private static final ResourceLocation MAGICULE_REGEN = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_novari_magicule_regen");

   private AvalonNovariSkillLoadout() {
   }

   /**
    * Entry point for the whole loadout. A null boss or a client-side level does nothing, so
    * attributes and skills are only set up on the server side.
    */
   public static void apply(AvalonNovariEntity boss) {
      if (boss != null && !boss.level().isClientSide()) {
         // Every modifier here uses ADD_VALUE, so each amount is added flat to the attribute's
         // base value rather than scaling it.
         AttributeHelper.addPermanentAttribute(boss, Attributes.ARMOR, ARMOR, (double)0.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, Attributes.ARMOR_TOUGHNESS, TOUGHNESS, (double)100.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, (double)1.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, Attributes.ATTACK_DAMAGE, ATTACK, (double)0.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, Attributes.ATTACK_SPEED, ATTACK_SPEED, (double)1024.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, Attributes.MOVEMENT_SPEED, MOVEMENT, (double)0.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.PRESENCE_SENSE, PRESENCE, (double)10.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.PRESENCE_SENSE_RADIUS, PRESENCE_RADIUS, (double)160.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.CHANT_SPEED, CHANT, (double)1000000.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.RESISTANCE_DEGRADATION, RESISTANCE_PIERCE, (double)1.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE, (double)100.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.DODGE_NEGATE_CHANCE, DODGE_NEGATE, (double)100.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.MULTILAYER_BARRIER, BARRIER, (double)1000000.0F, Operation.ADD_VALUE);
         // Health regeneration depends on the phase when apply runs: phase 2 gets 500, and any
         // other phase, for example 1 or 3, gets 1000.
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, REGEN, (double)(boss.getPhase() == 2 ? 500.0F : 1000.0F), Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AURA_REGEN, (double)100.0F, Operation.ADD_VALUE);
         AttributeHelper.addPermanentAttribute(boss, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MAGICULE_REGEN, (double)100.0F, Operation.ADD_VALUE);
         // Skills are learned after the modifiers, in the order core, magic, resistances. Magic is
         // only added at phase 2 or lower, so a boss applied at phase 3 gets core skills and
         // resistances but no spells.
         learnCoreSkills(boss);
         if (boss.getPhase() <= 2) {
            learnMagic(boss);
         }

         learnResistances(boss);
      }
   }

   /**
    * The first seven skills come from direct registry references; the rest are resolved by name
    * through learnByName.
    */
   private static void learnCoreSkills(AvalonNovariEntity boss) {
      learnAndToggle(boss, (ManasSkill)UniqueSkills.GREAT_SAGE.get());
      learnAndToggle(boss, (ManasSkill)UniqueSkills.SEEKER.get());
      learnAndToggle(boss, (ManasSkill)UniqueSkills.OBSERVER.get());
      learnAndToggle(boss, (ManasSkill)UniqueSkills.USURPER.get());
      learnAndToggle(boss, (ManasSkill)UniqueSkills.REFLECTOR.get());
      learnAndToggle(boss, (ManasSkill)ExtraSkills.BLACK_FLAME.get());
      learnAndToggle(boss, (ManasSkill)ExtraSkills.CHANT_ANNULMENT.get());
      // Each name is read as a public static field of ExtraSkills at run time. BLACK_FLAME and
      // CHANT_ANNULMENT, already learned above, pass through learnAndToggle a second time here.
      learnByName(boss, "io.github.manasmods.tensura.registry.skill.ExtraSkills", "BLACK_LIGHTNING");
      learnByName(boss, "io.github.manasmods.tensura.registry.skill.ExtraSkills", "LAW_MANIPULATION");
      learnByName(boss, "io.github.manasmods.tensura.registry.skill.ExtraSkills", "SACRED_HAKI");
      learnByName(boss, "io.github.manasmods.tensura.registry.skill.ExtraSkills", "UNIVERSAL_PERCEPTION");
      learnByName(boss, "io.github.manasmods.tensura.registry.skill.ExtraSkills", "MULTILAYER_BARRIER");
      learnByName(boss, "io.github.manasmods.tensura.registry.skill.ExtraSkills", "INFINITE_REGENERATION");
      learnByName(boss, "io.github.manasmods.tensura.registry.skill.ExtraSkills", "ULTRASPEED_REGENERATION");
      learnByName(boss, "io.github.manasmods.tensura.registry.skill.ExtraSkills", "BLACK_FLAME");
      learnByName(boss, "io.github.manasmods.tensura.registry.skill.ExtraSkills", "CHANT_ANNULMENT");
   }

   /**
    * Grants the aspectual and spiritual spells, each learned and toggled on like the core skills;
    * apply calls this only for phase 2 or lower.
    */
   private static void learnMagic(AvalonNovariEntity boss) {
      learnAndToggle(boss, (ManasSkill)AspectualMagics.FIRE_BALL.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.FIRE_STORM.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.ACID_SHELL.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.ICE_BREAKER.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.ICE_BLIZZARD.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.TORNADO_BLADE.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.WATER_JAIL.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.MUD_HAND.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.MUD_SPEARS.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.STONE_SHOT.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.THUNDER_ORB.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.THUNDER_RAIN.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.THUNDER_LANCE.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.REINFORCED_BARRIER.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.MENTAL_CRUSH.get());
      learnAndToggle(boss, (ManasSkill)AspectualMagics.HYPNOS.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.DARKNESS.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.TRUE_DARKNESS.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.DARK_CUBE.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.DARKNESS_CANNON.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.SHADOW_BIND.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.FIRE_BOLT.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.HELLFIRE.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.BLIZZARD.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.ACID_RAIN.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.MEGIDDO.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.LIGHTNING_LANCE.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.ELECTRO_BLAST.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.SOLAR_BEAM.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.SOLAR_RAIN.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.SPACE.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.SWIPE.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.SHRINK.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.CURSE.get());
      learnAndToggle(boss, (ManasSkill)SpiritualMagics.CURSE_BIND.get());
   }

   /**
    * Grants the nullification resistances; apply always calls this last, whatever the phase.
    */
   private static void learnResistances(AvalonNovariEntity boss) {
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.COLD_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.CORROSION_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.FLAME_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.HEAT_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.HOLY_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.MAGIC_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.PAIN_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.PARALYSIS_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.PIERCE_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.POISON_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.WATER_ATTACK_NULLIFICATION.get());
      learnAndToggle(boss, (ManasSkill)ResistanceSkills.WIND_ATTACK_NULLIFICATION.get());
   }

   /**
    * Learns one skill and makes sure its instance ends up active; a null boss or skill does
    * nothing.
    */
   private static void learnAndToggle(AvalonNovariEntity boss, ManasSkill skill) {
      if (boss != null && skill != null) {
         // Learning sits in its own try block, so if it throws, the lookup below still runs and
         // can switch on an instance the entity already holds.
         try {
            SkillHelper.learnSkill(boss, skill);
         } catch (Throwable ignored) {
         }

         try {
            Skills skills = SkillAPI.getSkillsFrom(boss);
            // Reads the instance back from the entity's skill store; if there is none, the method
            // stops without changing anything.
            ManasSkillInstance instance = (ManasSkillInstance)skills.getSkill(skill).orElse(null);
            if (instance == null) {
               return;
            }

            // Mastery is raised to at least zero: a value of -1 becomes 0, while 0 or higher is
            // left as it is.
            if (instance.getMastery() < (double)0.0F) {
               instance.setMastery((double)0.0F);
            }

            // The toggle is only flipped when it is off, so an instance that is already on keeps
            // its state.
            if (!instance.isToggled()) {
               instance.setToggled(true);
            }

            // Both the instance and the store are flagged as changed on every call, even when
            // neither mastery nor toggle was altered.
            instance.markDirty();
            skills.markDirty();
         } catch (Throwable ignored) {
         }

      }
   }

   // Looks the skill up by reflection so that registry entries missing from the installed version are skipped.
   private static void learnByName(AvalonNovariEntity boss, String className, String fieldName) {
      // Any failure along the chain, such as a missing class or field, a null field value, or a
      // value without a get method, lands in the catch and skips this skill.
      try {
         Class<?> type = Class.forName(className);
         Field field = type.getField(fieldName);
         Object holder = field.get((Object)null);
         // The field's value is expected to expose a no-argument get method, which is invoked
         // reflectively to obtain the skill object itself.
         Object skillObject = holder.getClass().getMethod("get").invoke(holder);
         // Only a ManasSkill result is learned; any other type is ignored silently.
         if (skillObject instanceof ManasSkill) {
            ManasSkill skill = (ManasSkill)skillObject;
            learnAndToggle(boss, skill);
         }
      } catch (Throwable ignored) {
      }

   }
}
