/*
 * At the end of every client tick, passes the Minecraft instance first to
 * HellfireVfxClient.pollInput and then to HellfireIdleClient.tick, so both client handlers update
 * once per tick.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.moreskills.client.fx.hellfire.HellfireIdleClient;
import com.github.prinevo.moreskills.client.fx.hellfire.HellfireVfxClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class HellfireClientTickMixin {

  @Inject(method = "tick()V", at = @At("TAIL"), require = 1)
  private void moreskills$clientTick(CallbackInfo callback) {
    // Input is polled before the idle update within the same tick.
    HellfireVfxClient.pollInput((Minecraft) (Object) this);
    HellfireIdleClient.tick((Minecraft) (Object) this);
  }
}
