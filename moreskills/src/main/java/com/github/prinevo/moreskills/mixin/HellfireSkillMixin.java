/*
 * Lets HellfireLine seal skills. Before ManasSkillInstance decides whether an entity can interact
 * with a skill, or whether the skill ticks, HellfireLine.sealed is asked about this instance and
 * entity. A sealed pair gets false for both checks without the original checks running.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.hellfire.HellfireLine;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class HellfireSkillMixin {

  @Inject(
      method = "canInteractSkill",
      at = @At("HEAD"),
      cancellable = true,
      remap = false)
  private void moreskills$sealInteraction(
      LivingEntity entity, CallbackInfoReturnable<Boolean> callback) {
    // A seal only ever blocks. An unsealed skill keeps whatever the original check returns, true
    // or false.
    if (HellfireLine.sealed((ManasSkillInstance) (Object) this, entity)) {
      callback.setReturnValue(false);
    }
  }

  @Inject(
      method = "canTick",
      at = @At("HEAD"),
      cancellable = true,
      remap = false)
  private void moreskills$sealTick(
      LivingEntity entity, CallbackInfoReturnable<Boolean> callback) {
    // This is the same test as for interaction, so a sealed skill neither reacts nor ticks.
    if (HellfireLine.sealed((ManasSkillInstance) (Object) this, entity)) {
      callback.setReturnValue(false);
    }
  }
}
