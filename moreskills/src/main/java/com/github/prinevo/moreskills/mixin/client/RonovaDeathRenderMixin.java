/*
 * Replaces the vanilla death animation of any living entity for which RonovaPresentation.deathAge
 * returns a non-negative age with a flinch, kneel and crumble, an ember colour ramp, a fading glow
 * and no hurt tint. The HEAD injection stores the entity and zeroes its deathTime. The
 * setupRotations injection reshapes the pose, and three ModifyArg handlers rewrite the light,
 * overlay and colour arguments of the renderToBuffer call. The RETURN injection restores deathTime
 * and clears the stored entity, so the argument handlers act only between HEAD and RETURN of the
 * same render call.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.moreskills.client.fx.RonovaFilm;
import com.github.prinevo.moreskills.client.fx.RonovaPresentation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import static com.github.prinevo.moreskills.client.fx.RonovaFilm.smooth;
import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;

@Mixin(LivingEntityRenderer.class)
public abstract class RonovaDeathRenderMixin {
    /**
     * Entity drawn by the current render call, kept here because the argument handlers receive
     * only the argument; it is null outside a render, and the handlers then pass values through
     * unchanged.
     */
    @Unique private LivingEntity ronova$entity;
    /**
     * The real deathTime saved before it is zeroed, so the RETURN injection can put it back.
     */
    @Unique private int ronova$deathTime;
    /**
     * Key ages of the colour ramp; RONOVA$C holds the RGB multipliers reached at each of these
     * ages, index for index.
     */
    @Unique private static final float[] RONOVA$T = {0f, .12f, .40f, .80f};
    @Unique private static final float[][] RONOVA$C = {
            {1f, .92f, .88f}, {1f, .25f, .17f}, {.47f, .063f, .047f}, {.15f, .035f, .03f}
    };

    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"))
    private void ronova$before(LivingEntity entity, float yaw, float partial, PoseStack pose,
                               MultiBufferSource buffers, int light, CallbackInfo ci) {
        ronova$entity = entity;
        // Saved for every entity, but only entities with a custom death have it written back at
        // RETURN, since only those were changed.
        ronova$deathTime = entity.deathTime;
        if (RonovaPresentation.deathAge(entity) >= 0f) {
            // Suppress the vanilla death pose while the custom collapse plays; restored after rendering.
            entity.deathTime = 0;
        }
    }

    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void ronova$collapse(LivingEntity entity, PoseStack pose, float age, float yaw,
                                 float partial, float scale, CallbackInfo ci) {
        float t = RonovaPresentation.deathAge(entity);
        if (t < 0f || !Float.isFinite(t)) {
            return;
        }
        // Flinch, kneel, then dissolve.
        float flinch = t < .14f ? (float) sin(t / .14f * PI) : 0f;
        float kneel = smooth((t - .12f) / .40f);
        float crumble = smooth((t - .50f) / .45f);
        float gone = smooth((t - 1.40f) / .50f);
        // Jitter ramps up over the first sixth of age, fades as crumble rises and then becomes a
        // smaller tremble until gone takes over; adding the entity id to the sine phase keeps
        // nearby corpses from shaking in step.
        float shiver = ((1f - crumble) * min(1f, t * 6f) * .018f)
                + (crumble * (1f - gone) * .006f);
        pose.translate(sin(t * 97f + entity.getId()) * shiver,
                0d, cos(t * 81f + entity.getId()) * shiver);
        pose.mulPose(Axis.XP.rotationDegrees(flinch * 9f - kneel * (1f - crumble) * 16f));
        // Example with kneel at 1 and crumble and gone at 0: height scale 0.68 and width scale 1.
        // The .02 floor keeps every axis above zero even when gone reaches 1.
        float sy = max(.02f, (1f - kneel * .32f) * (1f - crumble * .95f) * (1f - gone));
        float sxz = max(.02f, (1f + crumble * .30f) * (1f - gone * .98f));
        pose.scale(sxz, sy, sxz);
    }

    @ModifyArg(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"),
            index = 4)
    private int ronova$char(int color) {
        if (ronova$entity == null) {
            return color;
        }
        float t = RonovaPresentation.deathAge(ronova$entity);
        if (t < 0f || !Float.isFinite(t)) {
            return color;
        }
        // Finds the segment that holds t. At t = .26, i moves past .12 and stops at 2 because .26
        // is not above .40, so the colour eases from RONOVA$C[1] to RONOVA$C[2] with input (.26 -
        // .12) / .28 = .5. The loop never lets i pass 3, so ages beyond .80 stay in the last
        // segment.
        int i = 1;
        while (i < RONOVA$T.length - 1 && t > RONOVA$T[i]) {
            i++;
        }
        float q = RonovaFilm.smooth((t - RONOVA$T[i - 1]) / (RONOVA$T[i] - RONOVA$T[i - 1]));
        float[] a = RONOVA$C[i - 1];
        float[] b = RONOVA$C[i];
        // After age .60, a flicker tied to the entity id adds up to .09 to the red factor only,
        // and red is capped at 1 below.
        float ember = t > .60f ? max(0f, (float) sin(t * 23f + ronova$entity.getId())) * .09f : 0f;
        float r = min(1f, a[0] + (b[0] - a[0]) * q + ember);
        float g = a[1] + (b[1] - a[1]) * q;
        float bl = a[2] + (b[2] - a[2]) * q;
        // Each channel of the incoming colour is scaled by its factor while alpha is kept as is; a
        // 255 channel with factor .25 becomes 63.
        int sr = (color >> 16) & 255, sg = (color >> 8) & 255, sb = color & 255;
        return (color & 0xFF000000) | ((int) (sr * r) << 16)
                | ((int) (sg * g) << 8) | (int) (sb * bl);
    }

    @ModifyArg(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"),
            index = 2)
    private int ronova$glow(int light) {
        if (ronova$entity == null) {
            return light;
        }
        float t = RonovaPresentation.deathAge(ronova$entity);
        if (t < 0f || !Float.isFinite(t)) {
            return light;
        }
        // heat is 15 where smooth returns 0 and 0 where it returns 1. Taking the max with both
        // block and sky light means the effect can only brighten the model, never darken it.
        int heat = Math.round(15f * (1f - RonovaFilm.smooth((t - .15f) / .35f)));
        return LightTexture.pack(Math.max(LightTexture.block(light), heat),
                Math.max(LightTexture.sky(light), heat));
    }

    @ModifyArg(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"),
            index = 3)
    private int ronova$overlay(int overlay) {
        if (ronova$entity == null) {
            return overlay;
        }
        float t = RonovaPresentation.deathAge(ronova$entity);
        // Drop the vanilla hurt tint once the death effect is under way.
        return t > .08f && Float.isFinite(t) ? OverlayTexture.NO_OVERLAY : overlay;
    }

    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"))
    private void ronova$after(LivingEntity entity, float yaw, float partial, PoseStack pose,
                              MultiBufferSource buffers, int light, CallbackInfo ci) {
        // deathAge is evaluated again here, so deathTime comes back only if it still reports a
        // custom death, as it did at HEAD.
        if (RonovaPresentation.deathAge(entity) >= 0f) {
            entity.deathTime = ronova$deathTime;
        }
        ronova$entity = null;
    }
}
