/*
 * Wraps the call that fires the Architectury living-death event from inside one of SkillStorage's
 * init lambdas. The normal listener still runs, but its answer is thrown away when
 * RonovaDeathHandler reports a permanent death. Because require is 0, nothing is applied and
 * loading still succeeds if that lambda or call is not found.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.ronova.RonovaDeathHandler;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SkillStorage.class)
public abstract class RonovaDeathDispatchMixin {
    @WrapOperation(
            method = "lambda$init$3",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/architectury/event/events/common/EntityEvent$LivingDeath;die(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;)Ldev/architectury/event/EventResult;"
            ),
            remap = false,
            require = 0
    )
    private static EventResult moreskills$ronovaDeath(
            EntityEvent.LivingDeath callback,
            LivingEntity entity,
            DamageSource source,
            Operation<EventResult> original
    ) {
        EventResult result = original.call(callback, entity, source);
        // The original callback always runs first, so its side effects still happen. A permanent
        // death then forces pass, so a cancelling result from the skill listeners cannot stop that
        // death.
        return RonovaDeathHandler.permanentDeath(entity, source) ? EventResult.pass() : result;
    }
}
