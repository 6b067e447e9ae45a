/*
 * Hooks Tensura's damage helper in two places. RonovaDeathHandler can force severance checks to
 * return true. directSpiritualHurt is wrapped much like LivingEntity.hurt, with an added
 * directional-hit block check. Spiritual damage goes through outgoing and then spiritualIncoming
 * before the original runs inside a handler Scope.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.ronova.RonovaDeathHandler;
import com.github.prinevo.moreskills.handler.ronova.RonovaPlayerHandler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraDamageHelper.class, remap = false)
public abstract class RonovaTensuraDamageMixin {
    @Inject(method = "isSeveranceDamage", at = @At("HEAD"), cancellable = true)
    private static void moreskills$ronovaSeverance(
            DamageSource source,
            LivingEntity entity,
            boolean engraving,
            CallbackInfoReturnable<Boolean> result
    ) {
        // This only ever raises the answer to true. When the handler says no, Tensura's own check
        // runs unchanged, including its engraving argument.
        if (RonovaDeathHandler.isSeverance(source, entity)) result.setReturnValue(true);
    }

    @WrapMethod(method = "directSpiritualHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;FF)Z")
    private static boolean moreskills$ronovaSpirit(
            LivingEntity target,
            Entity attacker,
            DamageSource source,
            float amount,
            float resistance,
            Operation<Boolean> original
    ) {
        // A null source is replaced with a SOUL_SCATTER entity damage source credited to the
        // attacker, so the checks below and the original call work on that source instead.
        DamageSource use = source == null
                ? TensuraDamageTypes.getEntityDamageSource(target.level(), TensuraDamageTypes.SOUL_SCATTER, attacker)
                : source;
        if (RonovaPlayerHandler.blocksDirectionalHit(target, use)
                || Float.isNaN(amount)
                || RonovaDeathHandler.executionDamage(target, use, amount, true)) return false;

        // outgoing adjusts the amount first and spiritualIncoming then adjusts that result, so
        // both changes stack on the same hit. The resistance value is passed through untouched.
        float output = RonovaDeathHandler.spiritualIncoming(
                target,
                RonovaDeathHandler.outgoing(target, use, amount)
        );
        try (RonovaDeathHandler.Scope scope = RonovaDeathHandler.begin(
                target,
                use,
                use != null && RonovaDeathHandler.isSeverance(use, target),
                false,
                false,
                true
        )) {
            return original.call(target, attacker, use, output, resistance);
        }
    }
}
