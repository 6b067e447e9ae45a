/*
 * While the silent-death config is on, cancels every sound played at a living entity that has the
 * Ronova skill toggled on, so such an entity makes no sound.
 */
package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.ability.skill.shades.ronova.RonovaConfigAccess;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

public final class RonovaSoundHandler {
   private RonovaSoundHandler() {
   }

   public static void onSound(PlayLevelSoundEvent.AtEntity event) {
      if (RonovaConfigAccess.cfg().silentDeathEnabled.get()) {
         Entity entity = event.getEntity();
         if (entity instanceof LivingEntity) {
            LivingEntity living = (LivingEntity)entity;
            // Entities without the Ronova skill, or with it toggled off, are left alone.
            SkillAPI.getSkillsFrom(living).getSkill((ManasSkill) ShadeSkills.RONOVA.get()).ifPresent((instance) -> {
               if (SkillUtils.isSkillToggled(instance)) {
                  event.setCanceled(true);
               }

            });
         }
      }
   }
}
