/*
 * Gives HellfireVfxClient first claim on Tensura ability key events. Before onAbilityPressed or
 * onAbilityReleased runs for a slot, HellfireVfxClient.pressed or released is called with that
 * slot, and a true result cancels Tensura's own handling.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.moreskills.client.fx.hellfire.HellfireVfxClient;

import io.github.manasmods.tensura.client.TensuraKeybinds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TensuraKeybinds.class, remap = false)
public abstract class HellfireKeybindMixin {

  @Inject(
      method = "onAbilityPressed",
      at = @At("HEAD"),
      cancellable = true,
      remap = false,
      require = 1)
  private static void moreskills$keepHeldInput(
      int abilitySlot, CallbackInfo callback) {
    // A false result leaves the press to Tensura. The call happens on every press either way, so
    // HellfireVfxClient sees all slots.
    if (HellfireVfxClient.pressed(abilitySlot)) {
      callback.cancel();
    }
  }

  @Inject(
      method = "onAbilityReleased",
      at = @At("HEAD"),
      cancellable = true,
      remap = false,
      require = 1)
  private static void moreskills$physicalRelease(
      int abilitySlot, CallbackInfo callback) {
    if (HellfireVfxClient.released(abilitySlot)) {
      callback.cancel();
    }
  }
}
