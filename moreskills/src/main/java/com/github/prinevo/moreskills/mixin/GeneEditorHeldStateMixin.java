/*
 * Makes both isTickingSkill overloads return true early when GeneEditorMobHandler.isHolding
 * reports that the entity holds the skill; the mode overload also passes the mode along. Otherwise
 * the original check answers, so these hooks can only add ticking results and never remove one.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.GeneEditorMobHandler;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.TickingSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Reports skills held by Gene Editor mobs as ticking skills.
@Mixin(value = TickingSkill.class, remap = false)
public abstract class GeneEditorHeldStateMixin {
    @Inject(method = "isTickingSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkill;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void geneEditorHolding(LivingEntity entity, ManasSkill skill, CallbackInfoReturnable<Boolean> callback) {
        if (GeneEditorMobHandler.isHolding(entity, skill)) callback.setReturnValue(true);
    }

    /**
     * This overload forwards the mode, so a hold reported for one mode does not make the skill
     * tick in another unless the handler says so.
     */
    @Inject(method = "isTickingSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkill;I)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void geneEditorHoldingMode(LivingEntity entity, ManasSkill skill, int mode, CallbackInfoReturnable<Boolean> callback) {
        if (GeneEditorMobHandler.isHolding(entity, skill, mode)) callback.setReturnValue(true);
    }
}
