/*
 * Wraps first-person hand rendering so HellfireIdleClient can pose each hand while idling. Each
 * hand render pushes a pose and lets HellfireIdleClient.firstPerson work on it and report whether
 * the idle state applies. It then either draws the bare off arm or runs the normal item-in-hand
 * render under that pose, and pops the pose afterwards.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.moreskills.client.fx.hellfire.HellfireIdleClient;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemInHandRenderer.class)
public abstract class HellfireIdleHandMixin {

  /**
   * Mixin links calls here to the renderer's real private arm method, so this body is never
   * reached.
   */
  @Shadow
  private void renderPlayerArm(
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      float attackValue,
      float swing,
      HumanoidArm arm) {
    throw new AssertionError();
  }

  @WrapMethod(
      method =
          "renderArmWithItem(Lnet/minecraft/client/player/AbstractClientPlayer;FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
      require = 1)
  private void moreskills$idleHand(
      AbstractClientPlayer player,
      float partialTick,
      float pitch,
      InteractionHand hand,
      float swing,
      ItemStack item,
      float attackValue,
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      Operation<Void> original) {
    // The pose is pushed before firstPerson runs, so any change firstPerson makes stays local to
    // this hand and is undone by the pop in finally, even if rendering throws.
    pose.pushPose();
    try {
      boolean idle =
          HellfireIdleClient.firstPerson(pose, player, hand, partialTick);
      // Only an empty off hand is replaced. The main hand, and an off hand that holds an item,
      // still go through the original render under whatever pose firstPerson left.
      if (idle && hand == InteractionHand.OFF_HAND && item.isEmpty()) {
        // While idling, draw the bare off arm instead of the normal hand render.
        renderPlayerArm(
            pose, buffers, light, attackValue, swing,
            player.getMainArm().getOpposite());
      } else {
        original.call(
            player, partialTick, pitch, hand, swing, item, attackValue,
            pose, buffers, light);
      }
    } finally {
      pose.popPose();
    }
  }
}
