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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class LadyDeathBeamsRenderer {

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Only the after-particles stage draws, so the beams are submitted once per frame and
        // layer over particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // Beams show during phase 3 of an active effect, or while a burst countdown is running
        // even if the effect has ended.
        boolean show = (LadyDeathClientState.ACTIVE && LadyDeathClientState.PHASE == 3)
                || LadyDeathClientState.BURST_TICKS > 0;

        if (!show) return;

        Camera cam = mc.f_91063_.m_109153_();
        PoseStack ps = event.getPoseStack();

        float t = level.m_46467_() + event.getPartialTick();

        Entity target = (LadyDeathClientState.TARGET_ID >= 0) ? level.m_6815_(LadyDeathClientState.TARGET_ID) : null;
        double cx, cy, cz;
        if (target != null) {
            cx = target.m_20185_();
            cy = target.m_20186_() + 1.15;
            cz = target.m_20189_();
        } else {
            cx = LadyDeathClientState.RX;
            cy = LadyDeathClientState.RY;
            cz = LadyDeathClientState.RZ;
        }

        // GL state
        RenderSystem.m_69465_();
        // Depth writes are off so overlapping translucent beams never hide each other.
        RenderSystem.m_69458_(false);
        RenderSystem.m_69478_();
        RenderSystem.m_69464_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        // Additive blending (source alpha, one): overlapping layers brighten instead of covering,
        // so draw order does not matter.
        RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        // The seed changes only per game tick, so directions and widths stay fixed across the
        // frames of one tick and reshuffle on the next.
        long seed = (level.m_46467_() * 341873128712L) ^ 0x77FFAA1122L;
        RandomSource r = RandomSource.m_216335_(seed);

        ps.m_85836_();
        // Vertices are built relative to the beam origin, which is moved into camera-relative
        // space here.
        ps.m_85837_(cx - cam.m_90583_().f_82479_, cy - cam.m_90583_().f_82480_, cz - cam.m_90583_().f_82481_);

        Matrix4f mat = ps.m_85850_().m_85861_();

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        int bt = LadyDeathClientState.BURST_TICKS;
        // burstK runs from 1 at 95 burst ticks down to 0; e.g. 47 ticks gives about 0.49.
        float burstK = Mth.m_14036_(bt / 95.0F, 0F, 1F);

        // baseline
        int beams = (bt > 0) ? 260 : 190;
        float lenMin = (bt > 0) ? 60.0F : 42.0F;
        float lenMax = (bt > 0) ? 240.0F : 190.0F;

        // pulso do comprimento (mais forte durante o boom)
        float pulse = (0.85F + 0.55F * (0.5F + 0.5F * Mth.m_14031_(t * 1.35F)));
        // During a burst the length factor grows as the burst runs down: 1.40 at burstK 1, 2.30 at
        // burstK 0.
        pulse *= (bt > 0) ? (1.40F + (1.0F - burstK) * 0.90F) : 1.0F;

        for (int i = 0; i < beams; i++) {

            // direção base
            float yaw = r.m_188501_() * (float) (Math.PI * 2.0);
            // Pitch spans about ±1.2 radians before the sway is added.
            float pitch = (r.m_188501_() - 0.5F) * 2.4F;

            // “corrente de vento” (suave, contínua)
            float chaos1 = (float) Math.sin(t * 0.85F + i * 0.33F) * 0.55F;
            float chaos2 = (float) Math.cos(t * 0.72F + i * 0.57F) * 0.44F;

            yaw += chaos1;
            pitch += chaos2;

            Vec3 dir = new Vec3(
                    Mth.m_14089_(yaw) * Mth.m_14089_(pitch),
                    Mth.m_14031_(pitch),
                    Mth.m_14031_(yaw) * Mth.m_14089_(pitch)
            ).m_82541_();

            float L = (lenMin + r.m_188501_() * (lenMax - lenMin)) * pulse;

            // larguras das camadas (maiores durante o boom)
            float wGlow = (bt > 0) ? (3.4F + r.m_188501_() * 1.8F) : (2.2F + r.m_188501_() * 1.2F);
            float wMid  = (bt > 0) ? (1.55F + r.m_188501_() * 0.85F) : (1.05F + r.m_188501_() * 0.65F);
            float wCore = (bt > 0) ? (0.52F + r.m_188501_() * 0.35F) : (0.32F + r.m_188501_() * 0.22F);

            // desvio aleatório da ponta do raio
            Vec3 bend = new Vec3((r.m_188500_() - 0.5) * 1.2,
                    (r.m_188500_() - 0.5) * 0.85,
                    (r.m_188500_() - 0.5) * 1.2).m_82490_(1.05 + 1.35 * (0.5 + 0.5 * Math.sin(t * 1.05 + i)));

            Vec3 p0 = new Vec3(0,0,0);
            Vec3 p1 = dir.m_82490_(L).m_82549_(bend);

            // perpendicular
            Vec3 up = new Vec3(0, 1, 0);
            Vec3 side = dir.m_82537_(up);
            // A direction nearly parallel to vertical gives a near-zero cross product, so the X
            // axis is used instead.
            if (side.m_82556_() < 1e-4) side = dir.m_82537_(new Vec3(1, 0, 0));
            side = side.m_82541_();

            // cores
            int glowR = 245, glowG = 70, glowB = 255;       // rosa/roxo
            // putBeamQuad: alpha a0 na origem, a1 na ponta (0 => esmaece até sumir)
            putBeamQuad(bb, mat, p0, p1, side, wGlow * 1.35F, glowR, glowG, glowB, 170, 0);
            // Four layers of shrinking width and rising alpha, each fading to zero at the tip; the
            // white core goes last.
            putBeamQuad(bb, mat, p0, p1, side, wGlow,           glowR, glowG, glowB, 220, 0);
            putBeamQuad(bb, mat, p0, p1, side, wMid,            glowR, glowG, glowB, 245, 0);
            putBeamQuad(bb, mat, p0, p1, side, wCore,           255,   255,   255,   255, 0);
        }

        // Every beam goes into a single buffer, uploaded in one draw call.
        BufferUploader.m_231202_(bb.m_231175_());
        ps.m_85849_();

        // Restores the default render state so later stages are not drawn with additive blending
        // or without depth writes.
        RenderSystem.m_69481_();
        RenderSystem.m_69461_();
        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();
    }

    /**
     * Builds a flat quad from p0 to p1, widened by halfWidth along sideN on each side; the p0 end
     * uses alpha a0 and the p1 end uses alpha a1.
     */
    private static void putBeamQuad(BufferBuilder bb, Matrix4f mat, Vec3 p0, Vec3 p1, Vec3 sideN,
                                   float halfWidth, int r, int g, int b, int a0, int a1) {
        Vec3 side = sideN.m_82490_(halfWidth);
        Vec3 A = p0.m_82549_(side);
        Vec3 B = p0.m_82546_(side);
        Vec3 C = p1.m_82546_(side);
        Vec3 D = p1.m_82549_(side);

        bb.m_85982_(mat, (float)A.f_82479_, (float)A.f_82480_, (float)A.f_82481_).m_6122_(r, g, b, a0).m_5752_();
        bb.m_85982_(mat, (float)B.f_82479_, (float)B.f_82480_, (float)B.f_82481_).m_6122_(r, g, b, a0).m_5752_();
        bb.m_85982_(mat, (float)C.f_82479_, (float)C.f_82480_, (float)C.f_82481_).m_6122_(r, g, b, a1).m_5752_();
        bb.m_85982_(mat, (float)D.f_82479_, (float)D.f_82480_, (float)D.f_82481_).m_6122_(r, g, b, a1).m_5752_();
    }
}
