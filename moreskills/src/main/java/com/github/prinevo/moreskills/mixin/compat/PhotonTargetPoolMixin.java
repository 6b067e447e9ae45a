/*
 * Lets an optional mod's post-effect target pool read its budget setting before its config has
 * loaded. It wraps the ConfigValue.get call inside enforceBudget and answers with the value's
 * default in that one case. Pseudo together with require = 0 keeps the mixin from failing when the
 * target class or call is absent.
 */
package com.github.prinevo.moreskills.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.lowdragmc.photon.client.postfx.runtime.PostFXTargetPool", remap = false)
public abstract class PhotonTargetPoolMixin {
    @WrapOperation(method = "enforceBudget()V",
            at = @At(value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/common/ModConfigSpec$ConfigValue;get()Ljava/lang/Object;"),
            require = 0, remap = false)
    private static Object moreskills$readPhotonBudget(
            ModConfigSpec.ConfigValue<?> value, Operation<Object> original) {
        try {
            return original.call(value);
        } catch (IllegalStateException error) {
            // Only this exact message counts as the not-yet-loaded case; any other
            // IllegalStateException is rethrown unchanged.
            if (!"Cannot get config value before config is loaded.".equals(error.getMessage())) {
                throw error;
            }
            // Config not loaded yet: fall back to the value's default.
            return value.getDefault();
        }
    }
}
