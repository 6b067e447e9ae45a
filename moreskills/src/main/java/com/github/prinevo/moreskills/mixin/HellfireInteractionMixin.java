/*
 * Hooks the start of SkillUtils.shouldCancelInteraction. When the check is for an interaction that
 * deals damage and HellfireLine.forcingHitOn reports the entity, the check returns false, so the
 * interaction is not cancelled.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.hellfire.HellfireLine;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillUtils.class, remap = false)
public abstract class HellfireInteractionMixin {

  @Inject(
      method = "shouldCancelInteraction(Lnet/minecraft/world/entity/LivingEntity;Z)Z",
      at = @At("HEAD"),
      cancellable = true,
      remap = false,
      require = 1)
  private static void moreskills$injusticeContact(
      LivingEntity entity, boolean takeDamage, CallbackInfoReturnable<Boolean> callback) {
    // Both conditions must hold. Checks made without takeDamage, or for entities that are not
    // forced, go on to the original logic unchanged.
    if (takeDamage && HellfireLine.forcingHitOn(entity)) {
      callback.setReturnValue(false);
    }
  }
}
