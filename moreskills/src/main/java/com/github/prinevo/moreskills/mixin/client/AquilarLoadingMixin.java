/*
 * Lets AquilarClient take part in the Minecraft client loop. It can suppress the level-receiving
 * screen, it advances its own state at the end of every client tick, and it resets when the client
 * level is cleared.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.moreskills.client.fx.aquilar.AquilarClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class AquilarLoadingMixin {
    @Inject(
            method = "setScreen",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void moreskills$aquilarLoading(Screen screen, CallbackInfo callback) {
        // Only ReceivingLevelScreen is blocked, and only while hideLoading is true. Every other
        // screen opens normally.
        if (screen instanceof ReceivingLevelScreen && AquilarClient.hideLoading()) callback.cancel();
    }

    @Inject(method = "tick", at = @At("TAIL"), require = 1)
    private void moreskills$aquilarTransitionTick(CallbackInfo callback) {AquilarClient.tick();}

    @Inject(method = "clearClientLevel", at = @At("HEAD"), require = 1)
    private void moreskills$aquilarDisconnect(Screen screen, CallbackInfo callback) {AquilarClient.clear();}
}
