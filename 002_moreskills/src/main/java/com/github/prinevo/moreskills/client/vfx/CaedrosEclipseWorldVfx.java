package com.github.prinevo.moreskills.client.vfx;

import com.github.prinevo.moreskills.client.fx.CaedrosPostFx;
import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class CaedrosEclipseWorldVfx {
  private CaedrosEclipseWorldVfx() {}

  @SubscribeEvent
  public static void onRenderLevelStage(RenderLevelStageEvent event) {
    // Drawn after particles so the dome layers over them within this frame.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

    Minecraft mc = Minecraft.m_91087_();
    LocalPlayer player = mc.f_91074_;
    if (player == null || mc.f_91073_ == null) return;
    // Needs both the effect on the local player and an active post effect; either one alone draws
    // nothing.
    if (!player.m_21023_(ModEffects.CLOUD_FALL.get())) return;
    if (!CaedrosPostFx.isActive()) return;

    float radius = CaedrosPostFx.worldRadiusBlocks();
    float aBubble = CaedrosPostFx.bubbleAlpha01();
    float aStorm = CaedrosPostFx.storm01() * 0.18F;
    // Storm adds at most 0.18 on top of 70% of the bubble alpha, clamped so the sum stays within 0
    // to 1.
    float alpha = Mth.m_14036_(aBubble * 0.7F + aStorm, 0.0F, 1.0F);

    float time = mc.f_91073_.m_46467_() + mc.m_91296_();
    // Breathing of plus or minus 2% of the radius, slow enough to read as a pulse.
    float pulse = 0.02F * Mth.m_14031_(time * 0.15F);
    float r1 = radius * (1.0F + pulse);
    float thunder = CaedrosPostFx.thunderFlash01();

    PoseStack pose = event.getPoseStack();
    Camera cam = mc.f_91063_.m_109153_();
    Vec3 camPos = cam.m_90583_();

    // Centered on the player's mid-height and offset by the camera position, since the pose stack
    // is camera-relative at this stage.
    Vec3 center = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
    pose.m_85836_();
    pose.m_85837_(center.f_82479_ - camPos.f_82479_, center.f_82480_ - camPos.f_82480_, center.f_82481_ - camPos.f_82481_);

    MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

    VertexConsumer dome = buffers.m_6299_(CaedrosRenderTypes.vertexDistortionDome(CaedrosRenderTypes.DARKNESS_TEX));
    renderSphere(dome, pose, r1, 56, 38, alpha, thunder);

    VertexConsumer shimmer = buffers.m_6299_(CaedrosRenderTypes.additiveTexture(CaedrosRenderTypes.FOLLY_TEX));
    // The shimmer sits slightly inside and the ring slightly outside the dome so the three shells
    // do not z-fight.
    renderSphere(shimmer, pose, r1 * 0.93F, 56, 38, alpha * 0.45F, thunder * 0.6F);

    VertexConsumer ring = buffers.m_6299_(CaedrosRenderTypes.additiveTexture(CaedrosRenderTypes.RING_TEX));
    renderSphere(ring, pose, r1 * 1.003F, 56, 38, alpha * 0.7F, thunder);

    // Flushes these buffers before the pose is popped, while the translation still applies.
    buffers.m_109911_();
    pose.m_85849_();
  }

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
    // u spans a full turn and v a half turn, pole to pole; 56 by 38 cells gives 4256 quads, two
    // triangles each.
    float stepU = endU / longs;
    float stepV = endV / lats;

    Matrix4f mat = pose.m_85850_().m_85861_();

    for (int i = 0; i < longs; i++) {
      for (int j = 0; j < lats; j++) {
        float u0 = i * stepU;
        float v0 = j * stepV;
        // The last step uses the exact end angle so float rounding leaves no seam gap.
        float u1 = (i + 1 == longs) ? endU : (i + 1) * stepU;
        float v1 = (j + 1 == lats) ? endV : (j + 1) * stepV;

        Vec3 p00 = spherePoint(u0, v0, radius);
        Vec3 p01 = spherePoint(u0, v1, radius);
        Vec3 p10 = spherePoint(u1, v0, radius);
        Vec3 p11 = spherePoint(u1, v1, radius);

        // Texture coordinates are the angles normalized to 0..1.
        float tu0 = u0 / endU;
        float tv0 = v0 / endV;
        float tu1 = u1 / endU;
        float tv1 = v1 / endV;

        // Two triangles per quad, since the render types use TRIANGLES mode.
        put(vc, mat, p00, radius, alpha, tu0, tv0, light, thunder01);
        put(vc, mat, p10, radius, alpha, tu1, tv0, light, thunder01);
        put(vc, mat, p01, radius, alpha, tu0, tv1, light, thunder01);

        put(vc, mat, p10, radius, alpha, tu1, tv0, light, thunder01);
        put(vc, mat, p11, radius, alpha, tu1, tv1, light, thunder01);
        put(vc, mat, p01, radius, alpha, tu0, tv1, light, thunder01);
      }
    }
  }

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
    float yn = -(float) p.f_82480_;
    // Only the lower half tints: bottomness is 0 at or above the equator and 1 at the bottom pole.
    float bottomness = Mth.m_14036_(yn / radius, 0.0F, 1.0F);
    // Pink fades in between 35% and 85% of the way down, e.g. 0.6 gives 0.5.
    float band = smoothstep(0.35F, 0.85F, bottomness);

    final float baseR = 0.05F;
    final float baseG = 0.05F;
    final float baseB = 0.06F;

    final float pinkR = 0.90F;
    final float pinkG = 0.20F;
    final float pinkB = 0.55F;

    // Thunder brightens mostly red and blue, green only a fifth as much, keeping the pink hue.
    float thunderBoost = 0.35F * thunder01;
    float pr = Mth.m_14036_(pinkR + thunderBoost, 0.0F, 1.0F);
    float pg = Mth.m_14036_(pinkG + thunderBoost * 0.20F, 0.0F, 1.0F);
    float pb = Mth.m_14036_(pinkB + thunderBoost, 0.0F, 1.0F);

    float r = Mth.m_14179_(band, baseR, pr);
    float g = Mth.m_14179_(band, baseG, pg);
    float b = Mth.m_14179_(band, baseB, pb);

    vc.m_85982_(mat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
        .m_85950_(r, g, b, alpha)
        .m_7421_(u, v)
        .m_86008_(OverlayTexture.f_118083_)
        .m_85969_(light)
        .m_5601_(0.0F, 1.0F, 0.0F)
        .m_5752_();
  }

  private static float smoothstep(float e0, float e1, float x) {
    x = Mth.m_14036_((x - e0) / (e1 - e0), 0.0F, 1.0F);
    // Classic Hermite smoothstep; e0 must differ from e1 or the division fails.
    return x * x * (3.0F - 2.0F * x);
  }
}
