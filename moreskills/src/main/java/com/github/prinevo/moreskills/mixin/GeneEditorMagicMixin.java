/*
 * Short-circuits Magic.isCastingBlocked to false when GeneEditorMobHandler allows parallel casting
 * for the entity. For every other entity the original check decides, so this hook can only lift a
 * block and never adds one.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.GeneEditorMobHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Magic.class, remap = false)
public abstract class GeneEditorMagicMixin {
    /// Never blocks casting for entities that are allowed to cast spells in parallel.
    @Inject(method = "isCastingBlocked(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void geneEditorParallelMagic(ManasSkillInstance instance, LivingEntity entity, CallbackInfoReturnable<Boolean> callback) {
        if (GeneEditorMobHandler.allowsParallelCasting(entity)) callback.setReturnValue(false);
    }
}
