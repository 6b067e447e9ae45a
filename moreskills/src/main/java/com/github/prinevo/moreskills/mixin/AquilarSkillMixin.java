/*
 * Gates ManasSkillInstance use around the Aquilar line. canInteractSkill always allows the
 * entity's best AquilarLineSkill instance while it repeats. Otherwise, the server denies
 * interaction, key handling and ticking when AquilarLine restricts or locks. The wrappers record
 * each server-side skill call through AquilarLine.action and run the real skill between beginSkill
 * and endSkill. The HEAD injections run before the wrapped call inside the same method, so a
 * cancelled press, hold or release never reaches the skill and is never recorded.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.client.fx.aquilar.AquilarClient;
import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import com.github.prinevo.moreskills.handler.aquilar.AquilarLineSkill;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class AquilarSkillMixin {
  @Inject(method = "canInteractSkill", at = @At("HEAD"), cancellable = true, require = 1)
  private void moreskills$aquilarGate(LivingEntity entity, CallbackInfoReturnable<Boolean> callback) {
    ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
    // The && binds tighter than ||, so the last clause reads as "client side and
    // AquilarClient.repeating". The owner is allowed if repeatingOwner holds, or, on the client,
    // if the client-side repeating state holds.
    if (instance.getSkill() instanceof AquilarLineSkill && AquilarLine.best(entity) == instance
        && (AquilarLine.repeatingOwner(entity) || entity.level().isClientSide && AquilarClient.repeating(entity))) {
      callback.setReturnValue(true);
      return;
    }
    // restricts is asked only on the server; on the client the original permission check answers.
    if (!entity.level().isClientSide && AquilarLine.restricts(entity, (ManasSkillInstance) (Object) this))
      callback.setReturnValue(false);
  }

  @Inject(method = "canTick", at = @At("HEAD"), cancellable = true, require = 1)
  private void moreskills$aquilarTickGate(
          LivingEntity entity, CallbackInfoReturnable<Boolean> callback) {
    // A locked entity's skills stop ticking on the server; the client keeps its own result.
    if (!entity.level().isClientSide && AquilarLine.locked(entity)) callback.setReturnValue(false);
  }

  @Inject(method = "onPressed", at = @At("HEAD"), cancellable = true, require = 1)
  private void moreskills$aquilarPressed(LivingEntity entity, int key, int mode, CallbackInfo callback) {
    ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
    // Only the best Aquilar instance on the server qualifies, pressed in mode 1 while its owner
    // repeats; a press in any other mode falls through to the restriction check.
    if (!entity.level().isClientSide && mode == 1 && instance.getSkill() instanceof AquilarLineSkill
        && AquilarLine.best(entity) == instance && AquilarLine.repeatingOwner(entity)) {
      // Pressing mode 1 while repeating ends the territory instead of running the skill.
      AquilarLine.stopTerritory(entity);
      callback.cancel();
      return;
    }
    // Cancelling here also skips the wrapped onPressed below, so AquilarLine.action never sees
    // this press.
    if (!entity.level().isClientSide && AquilarLine.restricts(entity, instance))
      callback.cancel();
  }

  @Inject(method = "onHeld", at = @At("HEAD"), cancellable = true, require = 1)
  private void moreskills$aquilarHeld(
          LivingEntity entity, int ticks, int mode, CallbackInfoReturnable<Boolean> callback) {
    ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
    // Returning false makes onHeld report failure without calling the skill's own onHeld.
    if (!entity.level().isClientSide && AquilarLine.restricts(entity, instance))
      callback.setReturnValue(false);
  }

  @Inject(method = "onRelease", at = @At("HEAD"), cancellable = true, require = 1)
  private void moreskills$aquilarReleased(
          LivingEntity entity, int ticks, int key, int mode, CallbackInfo callback) {
    ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
    if (!entity.level().isClientSide && AquilarLine.restricts(entity, instance))
      callback.cancel();
  }

  @WrapOperation(
      method = "onPressed",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lio/github/manasmods/manascore/skill/api/ManasSkill;onPressed(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;II)V"),
      remap = false)
  private void moreskills$aquilarPressRecord(
          ManasSkill skill,
          ManasSkillInstance instance,
          LivingEntity entity,
          int key,
          int mode,
          Operation<Void> original) {
    // Client-side presses run the skill directly and are never recorded.
    if (entity.level().isClientSide) {
      original.call(skill, instance, entity, key, mode);
      return;
    }
    // Kind 0 marks a press, recorded with the key and mode and a tick count of 0. The hold wrapper
    // passes kind 1 with key 0 and the tick count, and the release wrapper passes kind 2 with
    // both. The record is made before the skill runs.
    AquilarLine.action(instance, entity, 0, key, 0, mode);
    AquilarLine.beginSkill();
    try {
      original.call(skill, instance, entity, key, mode);
    } finally {
      // The finally block keeps beginSkill and endSkill paired even if the skill throws, so
      // AquilarLine is never left inside a skill call.
      AquilarLine.endSkill();
    }
  }

  @WrapOperation(
      method = "onHeld",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lio/github/manasmods/manascore/skill/api/ManasSkill;onHeld(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;II)Z"),
      remap = false)
  private boolean moreskills$aquilarHoldRecord(
          ManasSkill skill,
          ManasSkillInstance instance,
          LivingEntity entity,
          int ticks,
          int mode,
          Operation<Boolean> original) {
    if (entity.level().isClientSide) return original.call(skill, instance, entity, ticks, mode);
    // Kind 1 records a hold. The key is not available in onHeld, so 0 stands in, and the current
    // tick count is passed.
    AquilarLine.action(instance, entity, 1, 0, ticks, mode);
    AquilarLine.beginSkill();
    try {
      // The skill's boolean result is returned unchanged; the finally block still runs endSkill
      // after the value is computed.
      return original.call(skill, instance, entity, ticks, mode);
    } finally {
      AquilarLine.endSkill();
    }
  }

  @WrapOperation(
      method = "onRelease",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lio/github/manasmods/manascore/skill/api/ManasSkill;onRelease(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;III)V"),
      remap = false)
  private void moreskills$aquilarReleaseRecord(
          ManasSkill skill,
          ManasSkillInstance instance,
          LivingEntity entity,
          int ticks,
          int key,
          int mode,
          Operation<Void> original) {
    if (entity.level().isClientSide) {
      original.call(skill, instance, entity, ticks, key, mode);
      return;
    }
    // Kind 2 records a release with the key, the ticks held and the mode.
    AquilarLine.action(instance, entity, 2, key, ticks, mode);
    AquilarLine.beginSkill();
    try {
      original.call(skill, instance, entity, ticks, key, mode);
    } finally {
      AquilarLine.endSkill();
    }
  }
}
