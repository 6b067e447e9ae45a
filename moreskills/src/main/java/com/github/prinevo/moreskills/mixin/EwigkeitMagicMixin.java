/*
 * Each hook asks Ewigkeit about the spell and its owner. When Ewigkeit.instant is true, the
 * casting time becomes 1 tick and the spell counts as an instant cast. When movingCast is true,
 * the held attribute modifiers are skipped. nativeCost replaces the MP amount before isOutOfEnergy
 * reads it, and a passing energy check then reports the spell to Ewigkeit.paidSpell. Apart from
 * the cost rewrite, every hook leaves the original logic alone when its condition is false.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.ewigkeit.Ewigkeit;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets Ewigkeit adjust casting time, chanting, held movement modifiers and MP cost of native magic.
 */
@Mixin(value = Magic.class, remap = false)
public abstract class EwigkeitMagicMixin {
  @Inject(method = "getCastingTime(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;IZ)I", at = @At("HEAD"), cancellable = true)
  private void ewigkeit$instant(ManasSkillInstance spell, LivingEntity owner, int ticks, boolean chant, CallbackInfoReturnable<Integer> cir) {
    // The result is 1 whatever the incoming tick count or chant flag.
    if (Ewigkeit.instant(owner, spell)) cir.setReturnValue(1);
  }

  @Inject(method = "isInstantCast", at = @At("HEAD"), cancellable = true)
  private void ewigkeit$chant(ManasSkillInstance spell, LivingEntity owner, CallbackInfoReturnable<Boolean> cir) {
    if (Ewigkeit.instant(owner, spell)) cir.setReturnValue(true);
  }

  @Inject(method = "addHeldAttributeModifiers", at = @At("HEAD"), cancellable = true)
  private void ewigkeit$move(ManasSkillInstance spell, LivingEntity owner, int mode, CallbackInfo ci) {
    // Cancelling at the head means none of the held modifiers are added for this cast.
    if (Ewigkeit.movingCast(owner, spell)) ci.cancel();
  }

  /**
   * ordinal 1 picks the second double parameter, the MP amount after AP. The handler gets its
   * current value as mp, and the trailing arguments are captures of the method's own parameters,
   * so originalMP matches mp here.
   */
  @ModifyVariable(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;DD)Z", at = @At("HEAD"), argsOnly = true, ordinal = 1)
  private double ewigkeit$cost(double mp, LivingEntity owner, ManasSkillInstance spell, double ap, double originalMP) {
    return Ewigkeit.nativeCost(owner, spell, mp);
  }

  /**
   * A false return from isOutOfEnergy means the owner had enough energy, which is the only case
   * reported as paid.
   */
  @Inject(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;DD)Z", at = @At("RETURN"))
  private void ewigkeit$cast(LivingEntity owner, ManasSkillInstance spell, double ap, double mp, CallbackInfoReturnable<Boolean> cir) {
    // Only record the spell once the energy check has passed.
    if (!cir.getReturnValue()) Ewigkeit.paidSpell(owner, spell);
  }
}
