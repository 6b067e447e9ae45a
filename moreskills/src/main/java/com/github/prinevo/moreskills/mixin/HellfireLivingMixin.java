/*
 * Routes three LivingEntity hooks through HellfireLine. Every hurt call is wrapped so
 * HellfireLine.hurt decides whether the original damage runs and what it returns. Lookups of the
 * dodge-negate attribute can be forced to 100. Each entity tick ends with a call to
 * HellfireLine.tick.
 */
package com.github.prinevo.moreskills.mixin;

import com.github.prinevo.moreskills.handler.hellfire.HellfireLine;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class HellfireLivingMixin {

  @WrapMethod(
      method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
      require = 1)
  private boolean moreskills$injusticeHit(
      DamageSource source, float amount, Operation<Boolean> original) {
    // The owner is the damage source's causing entity only when that is a LivingEntity. A
    // non-living or absent causing entity gives null, and HellfireLine.hurt receives that null as
    // is.
    LivingEntity owner =
        source.getEntity() instanceof LivingEntity living ? living : null;
    // The original hurt is deferred into a supplier, so HellfireLine.hurt chooses whether it runs
    // and which boolean the caller gets back.
    return HellfireLine.hurt(owner, (LivingEntity) (Object) this,
        () -> original.call(source, amount));
  }

  @Inject(
      method = "getAttributeValue(Lnet/minecraft/core/Holder;)D",
      at = @At("HEAD"),
      cancellable = true,
      require = 1)
  private void moreskills$injusticeDodge(
      Holder<Attribute> attribute, CallbackInfoReturnable<Double> callback) {
    // The attribute is matched by holder equality against the registered dodge-negate attribute.
    // Any other attribute, or an entity HellfireLine does not flag, falls through to the normal
    // lookup.
    if (attribute.equals(TensuraAttributes.DODGE_NEGATE_CHANCE)
        && HellfireLine.negatesDodge((LivingEntity) (Object) this)) {
      // Setting the value at the head skips the method body, so 100 replaces the computed value
      // and all its modifiers.
      callback.setReturnValue(100D);
    }
  }

  /**
   * Runs after the vanilla tick body has finished, so HellfireLine sees the entity as already
   * updated for this tick.
   */
  @Inject(method = "tick", at = @At("TAIL"))
  private void moreskills$hellfireTick(CallbackInfo callback) {
    HellfireLine.tick((LivingEntity) (Object) this);
  }
}
