/*
 * Adds server-side vetoes to SkillUtils' cancel checks. Interaction is cancelled for locked
 * entities unless they are the repeating owner. Dimension travel and teleportation are cancelled
 * when AquilarLine.mayLeave refuses. Jumping is cancelled for locked entities or those inside a
 * gravity enemy. Each hook can only force true; in every other case, and always on the client, the
 * original check decides.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import com.github.prinevo.moreskills.handler.aquilar.AquilarRealms;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillUtils.class, remap = false)
public abstract class AquilarInteractionMixin {
  @Inject(
      method = "shouldCancelInteraction(Lnet/minecraft/world/entity/LivingEntity;)Z",
      at = @At("HEAD"),
      cancellable = true,
      require = 1)
  private static void moreskills$aquilarInteraction(
          LivingEntity entity, CallbackInfoReturnable<Boolean> callback) {
    if (entity.level().isClientSide || !AquilarLine.locked(entity) || AquilarLine.repeatingOwner(entity)) return;
    // Locked entities cannot interact unless they are the repeating owner.
    callback.setReturnValue(true);
  }

  /**
   * One handler serves both methods because they share the same LivingEntity-to-boolean signature.
   */
  @Inject(
      method = {"shouldCancelDimensionTravel", "shouldCancelTeleportation"},
      at = @At("HEAD"),
      cancellable = true,
      require = 1)
  private static void moreskills$aquilarTravel(LivingEntity entity, CallbackInfoReturnable<Boolean> callback) {
    if (!entity.level().isClientSide && !AquilarLine.mayLeave(entity)) callback.setReturnValue(true);
  }

  @Inject(method = "shouldCancelJump", at = @At("HEAD"), cancellable = true, require = 1)
  private static void moreskills$aquilarJump(
          LivingEntity entity, CallbackInfoReturnable<Boolean> callback) {
    if (entity.level().isClientSide) return;
    // A locked entity cannot jump even when mayLeave would let it travel; the gravity-enemy case
    // applies whether or not the entity is locked.
    if (AquilarLine.locked(entity) || AquilarRealms.inGravityEnemy(entity))
      callback.setReturnValue(true);
  }
}
