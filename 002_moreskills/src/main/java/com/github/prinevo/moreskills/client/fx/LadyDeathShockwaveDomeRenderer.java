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

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws an expanding, fading magenta dome at the burst centre for the last 55 ticks of
 * BURST_TICKS.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LadyDeathShockwaveDomeRenderer {

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        int bt = LadyDeathClientState.BURST_TICKS;
        if (bt <= 0) return;

        // Use target entity position when available (so dome sticks to them nicely)
        Entity target = (LadyDeathClientState.TARGET_ID >= 0) ? level.m_6815_(LadyDeathClientState.TARGET_ID) : null;

        double cx = (target != null) ? target.m_20185_() : LadyDeathClientState.RX;
        double cy = (target != null) ? (target.m_20186_() + 1.2) : LadyDeathClientState.RY; // slightly above feet
        double cz = (target != null) ? target.m_20189_() : LadyDeathClientState.RZ;

        Camera cam = mc.f_91063_.m_109153_();
        PoseStack ps = event.getPoseStack();

        // Animation progress
        float max = 55f;                 // tweak: bigger = slower expansion
        // While bt ≥ 55, p stays 0, so the dome sits at radius 8. Since bt = 0 returns early, p
        // peaks just below 1, at about 0.98 when bt is 1.
        float p = 1f - Mth.m_14036_(bt / max, 0f, 1f); // 0 -> 1

        float t = level.m_46467_() + event.getPartialTick();

        // Sizes (radius)
        float r0 = 8.0f;
        float r1 = 210.0f;              // target radius
        float radius = Mth.m_14179_(p, r0, r1);

        // slight wobble/breathing
        float wob = 1f + 0.10f * Mth.m_14031_(t * 1.1f) + 0.06f * Mth.m_14031_(t * 2.8f);
        // The wobble varies the radius by up to ±16%.
        radius *= wob;

        // alpha fade (quadratic)
        float fade = 1f - p;
        fade = fade * fade;

        // fade is quadratic, so at p = 0.5 the dome alpha is 205 * 0.25 = 51.
        int aDome = (int)(205f * fade);
        int aEdge = (int)(255f * fade);

        RenderSystem.m_69465_();
        RenderSystem.m_69458_(false);
        RenderSystem.m_69464_();
        RenderSystem.m_69478_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        ps.m_85836_();
        ps.m_85837_(cx - cam.m_90583_().f_82479_, cy - cam.m_90583_().f_82480_, cz - cam.m_90583_().f_82481_);

        Matrix4f mat = ps.m_85850_().m_85861_();

        // Vertical offset of the dome, rising as it expands
        float lift = 0.12f + 0.62f * p;

        drawHemisphere(mat, radius, lift, aDome);
        // The edge ring is drawn 2% wider so it sits just outside the dome surface.
        drawHemisphereEdge(mat, radius * 1.02f, lift, aEdge);

        ps.m_85849_();

        RenderSystem.m_69461_();
        RenderSystem.m_69481_();
        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();
    }

    private static void drawHemisphere(Matrix4f mat, float radius, float yLift, int alpha) {
        int lon = 84;  // vertical-ish circles
        int lat = 20;  // horizontal-ish rings

        float thetaMin = 0f;
        // 0.58π is about 104°. Its cosine is negative, so the lowest ring lies below yLift.
        float thetaMax = (float)(Math.PI * 0.58); // slightly past PI/2, so the dome flares below its equator

        for (int j = 0; j < lat; j++) {
            float v0 = (float) j / lat;
            float v1 = (float) (j + 1) / lat;

            float th0 = Mth.m_14179_(v0, thetaMin, thetaMax);
            float th1 = Mth.m_14179_(v1, thetaMin, thetaMax);

            float y0 = Mth.m_14089_(th0) * radius + yLift;
            float y1 = Mth.m_14089_(th1) * radius + yLift;
            float r0 = Mth.m_14031_(th0) * radius;
            float r1 = Mth.m_14031_(th1) * radius;

            // Alpha is 55% of the input at the top and falls to about 0 at the rim.
            int a0 = (int)(alpha * (1f - v0) * 0.55f);
            int a1 = (int)(alpha * (1f - v1) * 0.55f);

            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            // Each latitude band is its own strip and is uploaded at the end of its own loop pass.
            bb.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

            // i runs up to lon inclusive, so the last pair of vertices repeats the first and
            // closes the seam.
            for (int i = 0; i <= lon; i++) {
                float u = (float) i / lon;
                float ang = u * (float)(Math.PI * 2);

                float cx = Mth.m_14089_(ang);
                float cz = Mth.m_14031_(ang);

                float x0 = cx * r0;
                float z0 = cz * r0;
                float x1 = cx * r1;
                float z1 = cz * r1;

                // color: brighter magenta near the top, dimmer toward the rim
                int rr0 = (int)(210 + 45 * (1f - v0));
                int gg0 = (int)(30  + 30 * (1f - v0));
                int bb0 = (int)(240 + 15 * (1f - v0));

                int rr1 = (int)(210 + 45 * (1f - v1));
                int gg1 = (int)(30  + 30 * (1f - v1));
                int bb1 = (int)(240 + 15 * (1f - v1));

                bb.m_85982_(mat, x0, y0, z0).m_6122_(rr0, gg0, bb0, a0).m_5752_();
                bb.m_85982_(mat, x1, y1, z1).m_6122_(rr1, gg1, bb1, a1).m_5752_();
            }

            BufferUploader.m_231202_(bb.m_231175_());
        }
    }

    private static void drawHemisphereEdge(Matrix4f mat, float radius, float yLift, int alpha) {
        int seg = 220;
        float theta = (float)(Math.PI * 0.58);

        float y = Mth.m_14089_(theta) * radius + yLift;
        float r = Mth.m_14031_(theta) * radius;

        float inner = r * 0.988f;
        // The outer vertices have alpha 0, so the ring fades outward from a bright inner edge.
        float outer = r * 1.035f;

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        for (int i = 0; i <= seg; i++) {
            float a = (i / (float)seg) * (float)(Math.PI * 2);
            float cx = Mth.m_14089_(a);
            float cz = Mth.m_14031_(a);

            bb.m_85982_(mat, cx * inner, y, cz * inner).m_6122_(255, 255, 255, alpha).m_5752_();
            bb.m_85982_(mat, cx * outer, y, cz * outer).m_6122_(245, 80, 255, 0).m_5752_();
        }

        BufferUploader.m_231202_(bb.m_231175_());
    }
}
