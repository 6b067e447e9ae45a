/*
 * Draws three nested spheres around the local player's mid-height after particles render, while
 * the player has CLOUD_FALL and CaedrosPostFx reports active. The layers are a dark distortion
 * dome, an additive shimmer just inside it and an additive ring layer just outside it.
 * CaedrosPostFx supplies the radius, alpha and thunder flash every frame, and the radius breathes
 * by up to 2%. renderSphere tessellates each sphere into triangles, and put colours each vertex,
 * blending from near-black toward pink on the lower part and brightening it with thunder.
 */
package com.github.prinevo.moreskills.client.vfx;

import com.github.prinevo.moreskills.client.fx.CaedrosPostFx;
import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;

@EventBusSubscriber(value = Dist.CLIENT)
public final class CaedrosEclipseWorldVfx {
  private CaedrosEclipseWorldVfx() {}

  @SubscribeEvent
  public static void onRenderLevelStage(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    if (player == null || mc.level == null) return;
    if (!player.hasEffect(ModEffects.CLOUD_FALL)) return;
    if (!CaedrosPostFx.isActive()) return;

    float radius = CaedrosPostFx.worldRadiusBlocks();
    float aBubble = CaedrosPostFx.bubbleAlpha01();
    float aStorm = CaedrosPostFx.storm01() * 0.18F;
    // Bubble alpha 1 and storm 1 give 0.7 + 0.18 = 0.88; the clamp keeps larger inputs within
    // 0..1.
    float alpha = Mth.clamp(aBubble * 0.7F + aStorm, 0.0F, 1.0F);

    float time = mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
    // The period is 2π / 0.15, about 42 game ticks, so the radius swings between 98% and 102%.
    float pulse = 0.02F * Mth.sin(time * 0.15F);
    float r1 = radius * (1.0F + pulse);
    float thunder = CaedrosPostFx.thunderFlash01();

    PoseStack pose = event.getPoseStack();
    Camera cam = mc.gameRenderer.getMainCamera();
    Vec3 camPos = cam.getPosition();

    // The pose here is relative to the camera, so translating by centre minus camera position
    // places the sphere origin at the player's body centre.
    Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
    pose.pushPose();
    pose.translate(center.x - camPos.x, center.y - camPos.y, center.z - camPos.z);

    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

    VertexConsumer dome = buffers.getBuffer(CaedrosRenderTypes.vertexDistortionDome(CaedrosRenderTypes.DARKNESS_TEX));
    // 56 longitude by 38 latitude cells give 2128 quads, or 12768 vertices, per layer.
    renderSphere(dome, pose, r1, 56, 38, alpha, thunder);

    VertexConsumer shimmer = buffers.getBuffer(CaedrosRenderTypes.additiveTexture(CaedrosRenderTypes.FOLLY_TEX));
    renderSphere(shimmer, pose, r1 * 0.93F, 56, 38, alpha * 0.45F, thunder * 0.6F);

    VertexConsumer ring = buffers.getBuffer(CaedrosRenderTypes.additiveTexture(CaedrosRenderTypes.RING_TEX));
    renderSphere(ring, pose, r1 * 1.003F, 56, 38, alpha * 0.7F, thunder);

    // Flushes every pending batch in the shared buffer source, so the layers draw during this
    // stage while the pushed pose is still in effect.
    buffers.endBatch();
    pose.popPose();
  }

  /**
   * Walks longitude u over 0..2π and polar angle v over 0..π from the top pole. Each cell becomes
   * two triangles of three vertices each, which matches the TRIANGLES mode of both render types.
   */
  private static void renderSphere(
      VertexConsumer vc,
      PoseStack pose,
      float radius,
      int longs, int lats,
      float alpha,
      float thunder01
  ) {
    int light = 0xF000F0;

    final float endU = 6.2831855F;
    final float endV = 3.1415927F;
    float stepU = endU / longs;
    float stepV = endV / lats;

    Matrix4f mat = pose.last().pose();

    for (int i = 0; i < longs; i++) {
      for (int j = 0; j < lats; j++) {
        float u0 = i * stepU;
        float v0 = j * stepV;
        // The last column and row use the exact end angles, so float steps cannot leave a seam at
        // u = 2π or a gap at the bottom pole.
        float u1 = (i + 1 == longs) ? endU : (i + 1) * stepU;
        float v1 = (j + 1 == lats) ? endV : (j + 1) * stepV;

        Vec3 p00 = spherePoint(u0, v0, radius);
        Vec3 p01 = spherePoint(u0, v1, radius);
        Vec3 p10 = spherePoint(u1, v0, radius);
        Vec3 p11 = spherePoint(u1, v1, radius);

        // Dividing by the end angles maps the texture once around the sphere in u and once from
        // top to bottom in v.
        float tu0 = u0 / endU;
        float tv0 = v0 / endV;
        float tu1 = u1 / endU;
        float tv1 = v1 / endV;

        put(vc, mat, p00, radius, alpha, tu0, tv0, light, thunder01);
        put(vc, mat, p10, radius, alpha, tu1, tv0, light, thunder01);
        put(vc, mat, p01, radius, alpha, tu0, tv1, light, thunder01);

        put(vc, mat, p10, radius, alpha, tu1, tv0, light, thunder01);
        put(vc, mat, p11, radius, alpha, tu1, tv1, light, thunder01);
        put(vc, mat, p01, radius, alpha, tu0, tv1, light, thunder01);
      }
    }
  }

  /**
   * v = 0 gives the top pole (0, r, 0), and v = π gives the bottom pole. u rotates the point
   * around the Y axis.
   */
  private static Vec3 spherePoint(float u, float v, float radius) {
    double x = Math.cos(u) * Math.sin(v) * radius;
    double y = Math.cos(v) * radius;
    double z = Math.sin(u) * Math.sin(v) * radius;
    return new Vec3(x, y, z);
  }

  private static void put(
      VertexConsumer vc,
      Matrix4f mat,
      Vec3 p,
      float radius,
      float alpha,
      float u, float v,
      int light,
      float thunder01
  ) {
    // bottomness is 0 everywhere on the upper half and reaches 1 at the bottom pole. A vertex at y
    // = -0.6r gives 0.6, which maps to t = (0.6 - 0.35) / 0.5 = 0.5, and smoothstep returns 0.5,
    // so it is halfway to pink.
    float yn = -(float) p.y;
    float bottomness = Mth.clamp(yn / radius, 0.0F, 1.0F);
    float band = smoothstep(0.35F, 0.85F, bottomness);

    final float baseR = 0.05F;
    final float baseG = 0.05F;
    final float baseB = 0.06F;

    final float pinkR = 0.90F;
    final float pinkG = 0.20F;
    final float pinkB = 0.55F;

    // A full flash adds 0.35 to red and blue but only 0.07 to green. Red clamps at 1.0, blue
    // reaches 0.90, and green reaches 0.27.
    float thunderBoost = 0.35F * thunder01;
    float pr = Mth.clamp(pinkR + thunderBoost, 0.0F, 1.0F);
    float pg = Mth.clamp(pinkG + thunderBoost * 0.20F, 0.0F, 1.0F);
    float pb = Mth.clamp(pinkB + thunderBoost, 0.0F, 1.0F);

    float r = Mth.lerp(band, baseR, pr);
    float g = Mth.lerp(band, baseG, pg);
    float b = Mth.lerp(band, baseB, pb);

    // Every vertex gets full-bright packed light and an upward normal, so the colour does not
    // depend on world lighting or on face direction.
    vc.addVertex(mat, (float) p.x, (float) p.y, (float) p.z)
        .setColor(r, g, b, alpha)
        .setUv(u, v)
        .setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(light)
        .setNormal(0.0F, 1.0F, 0.0F);
  }

  /**
   * A Hermite ease: it is 0 at or below e0, 1 at or above e1, and 3x² - 2x² x in between, with a
   * zero slope at both ends.
   */
  private static float smoothstep(float e0, float e1, float x) {
    x = Mth.clamp((x - e0) / (e1 - e0), 0.0F, 1.0F);
    return x * x * (3.0F - 2.0F * x);
  }
}
