/*
 * Routes LivingEntity's damage, health, kill, death and totem paths through RonovaDeathHandler.
 * The hurt method is fully wrapped: hits that are NaN or that the handler treats as execution
 * damage are rejected, the amount is rewritten by outgoing, and the original hurt runs inside a
 * Scope opened by the handler. The other hooks cancel vanilla methods at their head when the
 * handler forbids them.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.ronova.RonovaDeathHandler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class RonovaLivingCombatMixin {
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean moreskills$ronovaHurt(DamageSource source, float amount, Operation<Boolean> original) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // A NaN amount is refused before it reaches vanilla. When executionDamage returns true,
        // hurt reports that no damage was taken. The last argument is false here and true from the
        // Tensura spiritual-damage wrapper.
        if (Float.isNaN(amount) || RonovaDeathHandler.executionDamage(entity, source, amount, false)) {
            return false;
        }
        float output = RonovaDeathHandler.outgoing(entity, source, amount);
        // Try-with-resources closes the scope whether the original hurt returns or throws, so the
        // scope covers exactly this call, including nested calls such as setHealth and die.
        try (RonovaDeathHandler.Scope scope = RonovaDeathHandler.begin(
                entity,
                source,
                RonovaDeathHandler.isSeverance(source, entity),
                false,
                false,
                true
        )) {
            return original.call(source, output);
        }
    }

    @Inject(method = "setHealth(F)V", at = @At("HEAD"), cancellable = true)
    private void moreskills$ronovaHealth(float value, CallbackInfo callback) {
        if (RonovaDeathHandler.preventHealthChange((LivingEntity) (Object) this, value)) {
            callback.cancel();
        }
    }

    @Inject(method = "kill()V", at = @At("HEAD"), cancellable = true)
    private void moreskills$ronovaKill(CallbackInfo callback) {
        if (RonovaDeathHandler.protectedFromExecution((LivingEntity) (Object) this)) {
            callback.cancel();
        }
    }

    @Inject(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V", at = @At("HEAD"), cancellable = true)
    private void moreskills$ronovaDie(DamageSource source, CallbackInfo callback) {
        if (RonovaDeathHandler.preventDirectDeath((LivingEntity) (Object) this)) {
            callback.cancel();
        }
    }

    @Inject(method = "checkTotemDeathProtection(Lnet/minecraft/world/damagesource/DamageSource;)Z", at = @At("HEAD"), cancellable = true)
    private void moreskills$ronovaTotem(DamageSource source, CallbackInfoReturnable<Boolean> result) {
        // Forcing false means a totem never saves an entity whose death the handler marks as
        // permanent.
        if (RonovaDeathHandler.permanentDeath((LivingEntity) (Object) this, source)) {
            result.setReturnValue(false);
        }
    }
}
