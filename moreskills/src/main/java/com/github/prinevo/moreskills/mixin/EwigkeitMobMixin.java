/*
 * Cancels the vanilla despawn check at its head for any mob that Ewigkeit.construct reports as a
 * construct, so such mobs are never removed by this despawn path; all other mobs run the normal
 * check.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.ewigkeit.Ewigkeit;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class EwigkeitMobMixin {
  @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
  private void ewigkeit$persistence(CallbackInfo ci) {
    if (Ewigkeit.construct((Mob) (Object) this)) ci.cancel();
  }
}
