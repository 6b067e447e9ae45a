package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LadyDeathSuctionRaysRenderer {

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        float pt = event.getPartialTick();

        float suck = LadyDeathClientState.getSuck01(pt);
        float burst = LadyDeathClientState.getBurst01(pt);
        // Skips the frame when both suck and burst are nearly zero, so no empty draw is issued.
        if (suck <= 0.01f && burst <= 0.01f) return;

        Camera cam = mc.f_91063_.m_109153_();
        PoseStack ps = event.getPoseStack();

        Entity target = LadyDeathClientState.TARGET_ID >= 0
                ? level.m_6815_(LadyDeathClientState.TARGET_ID) : null;

        double cx = target != null ? target.m_20185_() : LadyDeathClientState.RX;
        double cy = target != null ? target.m_20186_() + 1.15 : LadyDeathClientState.RY;
        double cz = target != null ? target.m_20189_() : LadyDeathClientState.RZ;

        float t = level.m_46467_() + pt;

        // explosion strength: spikes when burst starts
        int bt = LadyDeathClientState.BURST_TICKS;
        float boom = 0f;
        if (bt > 0) {
            // Boom reaches 1 after 18 ticks of countdown, much sooner than the 55-tick shockwave.
            float p = 1f - Mth.m_14036_(bt / 18f, 0f, 1f); // 0->1 quickly
            boom = p * p;
        }

        // ray count: grows with suck, burst and boom
        int rays = (int)(30 + suck * 55 + burst * 40 + boom * 65);

        // The seed depends only on the game time, so the ray layout stays the same across all
        // frames of one tick and changes each tick.
        long seed = (level.m_46467_() * 341873128712L) ^ 0x5eedc0ffee55L;
        RandomSource r = RandomSource.m_216335_(seed);

        Vector3f lv = cam.m_90596_();
        Vec3 camDir = new Vec3(lv.m_122239_(), lv.m_122260_(), lv.m_122269_());

        RenderSystem.m_69464_();
        RenderSystem.m_69458_(false);
        RenderSystem.m_69465_();
        RenderSystem.m_69478_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        ps.m_85836_();
        ps.m_85837_(cx - cam.m_90583_().f_82479_, cy - cam.m_90583_().f_82480_, cz - cam.m_90583_().f_82481_);

        Matrix4f mat = ps.m_85850_().m_85861_();

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        float startBase = 260f + r.m_188501_() * 160f + boom * 180f; // explodes further
        float endBase = 18f + r.m_188501_() * 40f;

        float collapseSpeed = 2.5f + suck * 9.5f + burst * 14f + boom * 26f;
        float collapse = (LadyDeathClientState.PHASE_TICKS + pt) * collapseSpeed;

        float alphaBase = 35f + suck * 105f + burst * 160f + boom * 210f;

        for (int i = 0; i < rays; i++) {
            // random direction sphere
            double u = r.m_188500_();
            double v = r.m_188500_();
            double theta = u * (float)(Math.PI * 2.0);
            // acos(2v-1) spreads the directions evenly over the sphere instead of crowding them at
            // the poles.
            double phi = Math.acos(2.0 * v - 1.0);

            Vec3 dir = new Vec3(
                    Math.sin(phi) * Math.cos(theta),
                    Math.cos(phi),
                    Math.sin(phi) * Math.sin(theta)
            ).m_82541_();

            // bias: more rays around camera direction
            double bias = 0.30 + 0.70 * r.m_188500_();
            // Blending 65/35 with the camera direction leans the rays toward the view; the last
            // normalise cancels the bias scale, so it has no effect on length.
            dir = dir.m_82490_(0.65).m_82549_(camDir.m_82490_(0.35)).m_82541_().m_82490_(bias).m_82541_();

            float jitter = (float)(Math.sin(t * 0.8 + i * 0.7) * (12.0 + boom * 22.0));
            float startR = startBase + r.m_188501_() * (170f + boom * 220f);
            float endR = endBase + r.m_188501_() * 38f;

            // explode => moving far out first (bigger stretch), then collapse rapidly
            startR -= collapse * (0.20f + 0.02f * i);
            startR += jitter * (0.12f + suck * 0.06f);

            // Keeps each ray at least 8 blocks long, so a large collapse never turns it inside
            // out.
            if (startR < endR + 8f) startR = endR + 8f;

            // extra stretch on burst
            float burstStretch = 1.0f + burst * burst * 2.8f + boom * 2.2f;
            startR *= burstStretch;

            Vec3 p0 = dir.m_82490_(startR);
            Vec3 p1 = dir.m_82490_(endR);

            Vec3 side = dir.m_82537_(camDir);
            // Falls back to world up when the ray is parallel to the camera direction, where the
            // cross product would be zero.
            if (side.m_82556_() < 1e-5) side = dir.m_82537_(new Vec3(0, 1, 0));
            side = side.m_82541_();

            // thickness more on burst + boom
            float w = 0.12f + (float) r.m_188500_() * 0.35f + suck * 0.18f + burst * 0.45f + boom * 0.65f;
            Vec3 s = side.m_82490_(w);

            int a0 = (int)Mth.m_14036_(alphaBase * (0.65f + 0.55f * (float) r.m_188500_()), 0, 255);
            int a1 = 0;

            // color a bit “hot” when boom
            int rr = (r.m_188501_() < 0.20f + boom * 0.45f) ? 255 : 235;
            int gg = (r.m_188501_() < 0.15f + boom * 0.25f) ? 255 : 80;
            int bb2 = 255;

            // Vertex order goes around the quad: the outer end gets alpha a0 and the inner end is
            // transparent.
            putQuad(bb, mat,
                    p0.m_82549_(s), p0.m_82546_(s),
                    p1.m_82546_(s), p1.m_82549_(s),
                    rr, gg, bb2, a0, a1
            );
        }

        // Draws all rays in one upload; the pose push and pop must stay around it.
        BufferUploader.m_231202_(bb.m_231175_());
        ps.m_85849_();

        RenderSystem.m_69461_();
        RenderSystem.m_69481_();
        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();
    }

    private static void putQuad(BufferBuilder bb, Matrix4f mat,
                                Vec3 A, Vec3 B, Vec3 C, Vec3 D,
                                int r, int g, int b,
                                int a0, int a1) {
        bb.m_85982_(mat, (float)A.f_82479_, (float)A.f_82480_, (float)A.f_82481_).m_6122_(r, g, b, a0).m_5752_();
        bb.m_85982_(mat, (float)B.f_82479_, (float)B.f_82480_, (float)B.f_82481_).m_6122_(r, g, b, a0).m_5752_();
        bb.m_85982_(mat, (float)C.f_82479_, (float)C.f_82480_, (float)C.f_82481_).m_6122_(r, g, b, a1).m_5752_();
        bb.m_85982_(mat, (float)D.f_82479_, (float)D.f_82480_, (float)D.f_82481_).m_6122_(r, g, b, a1).m_5752_();
    }
}
