/*
 * Decides whether a player may acquire a skill by combining two stateless checks. canAcquire runs
 * the magicule-capacity test first, so the skill registry is only consulted when the capacity test
 * passes. The capacity test reads the player's max-magicule attribute and the world's skill-cost
 * game rule; the prerequisite test reads the skill registry and the player's owned skills.
 */
package com.github.prinevo.moreskills.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public final class SkillObtainmentHelper {
   private SkillObtainmentHelper() {
   }

   /**
    * A null or blank id means no prerequisite and passes. An id that fails to parse or names no
    * registered skill fails, as does a player who lacks the skill. Mastery is checked only when
    * mustBeMastered is true.
    */
   public static boolean hasRequiredSkill(Player entity, String id, boolean mustBeMastered) {
      if (id == null || id.isBlank()) {
         return true;
      }

      ManasSkill required;
      try {
         required = (ManasSkill)SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
      } catch (Throwable ignored) {
         return false;
      }

      if (required == null) {
         return false;
      } else {
         Skills skills = SkillAPI.getSkillsFrom(entity);
         Optional<ManasSkillInstance> optional = skills.getSkill(required);
         if (optional.isEmpty()) {
            return false;
         } else {
            return !mustBeMastered || optional.get().isMastered(entity);
         }
      }
   }

   public static boolean hasAcquirementMagiculeCapacity(Player entity, double baseCost) {
      // A non-positive cost, or a player with infinite materials, skips the attribute check
      // entirely.
      if (baseCost <= 0.0 || entity.hasInfiniteMaterials()) {
         return true;
      } else {
         AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
         if (magicule == null) {
            return false;
         } else {
            // The game rule is a percentage: base 1000 with rule 150 gives 1500. The comparison is
            // strict, so a max magicule of exactly 1500 fails.
            double cost = baseCost * (double)entity.level().getGameRules().getInt(TensuraGameRules.MP_SKILL_COST) / 100.0;
            return magicule.getValue() > cost;
         }
      }
   }

   public static boolean canAcquire(Player entity, double baseMagiculeCost, String requiredSkillId, boolean requiredSkillMustBeMastered) {
      return hasAcquirementMagiculeCapacity(entity, baseMagiculeCost) && hasRequiredSkill(entity, requiredSkillId, requiredSkillMustBeMastered);
   }
}
