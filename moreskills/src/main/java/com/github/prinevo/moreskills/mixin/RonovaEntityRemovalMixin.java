/*
 * Cancels Entity.discard at its start whenever RonovaDeathHandler.preventRemoval says the entity
 * must stay, so the entity is not removed.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.ronova.RonovaDeathHandler;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class RonovaEntityRemovalMixin {
    @Inject(method = "discard()V", at = @At("HEAD"), cancellable = true)
    private void moreskills$ronovaDiscard(CallbackInfo callback) {
        // The cast goes through Object because the mixin class is not a subtype of Entity at
        // compile time.
        if (RonovaDeathHandler.preventRemoval((Entity) (Object) this)) {
            callback.cancel();
        }
    }
}
