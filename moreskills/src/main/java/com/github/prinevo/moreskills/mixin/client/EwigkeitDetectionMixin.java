/*
 * Changes Tensura's entity analysis overlay using EwigkeitRender. Appraisal of some entities is
 * blocked outright, and the displayed current and maximum energy are scaled by a perceived
 * fraction. WrapOperation handlers receive the wrapped call's arguments first, then the Operation,
 * then the enclosing method's arguments, which is why the magicule wrapper can also take the
 * entity.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitRender;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.tensura.handler.client.OverlayHandler;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OverlayHandler.class, remap = false)
public abstract class EwigkeitDetectionMixin {
    @Inject(
            method = "renderEntityAnalysis",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void ewigkeit$block(LivingEntity entity, CallbackInfo callback) {
        if (EwigkeitRender.blocksAppraisal(entity)) callback.cancel();
    }

    @WrapOperation(
            method = "renderEntityAnalysis",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/storage/ep/IExistence;getMagicule()D"
            ),
            require = 1
    )
    private static double ewigkeit$current(IExistence existence, Operation<Double> original, LivingEntity entity) {
        // The current magicule reading is scaled directly, so a fraction of 0.5 shows half of it.
        return original.call(existence) * EwigkeitRender.perceivedFraction(entity);
    }

    @WrapOperation(
            method = "renderEntityAnalysis",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/util/EnergyHelper;getMaxEP(Lnet/minecraft/world/entity/LivingEntity;)D"
            ),
            require = 1
    )
    private static double ewigkeit$total(LivingEntity entity, Operation<Double> original) {
        double total = original.call(entity);
        double fraction = EwigkeitRender.perceivedFraction(entity);
        // Only the part of max EP above max aura is scaled, so aura always shows in full. For a
        // total of 1000, aura of 400 and fraction of 0.5, the result is 400 + 600 × 0.5 = 700. A
        // fraction of exactly 1 returns the total without looking up aura.
        if (fraction == 1.0D) return total;
        double aura = EnergyHelper.getMaxAura(entity);
        return aura + (total - aura) * fraction;
    }
}
