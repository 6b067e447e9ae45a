/*
 * Stops the client's glowing-outline check from reporting true for any entity that
 * RonovaFinalityVfxClient.hidesOutline selects, by forcing a false result at the start of
 * shouldEntityAppearGlowing; for every other entity the vanilla check runs unchanged.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.moreskills.client.fx.RonovaFinalityVfxClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class RonovaOutlineMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void ronova$hideOutline(Entity entity,
                                    CallbackInfoReturnable<Boolean> callback) {
        if (RonovaFinalityVfxClient.hidesOutline(entity)) {
            callback.setReturnValue(false);
        }
    }
}
