/*
 * Draws a layered 3D black-hole effect once per frame, after particles, while LadyDeathClientState
 * reports phase 2 or higher, a running burst or a pending boom delay. It centres on the target
 * entity, raised 1.15 blocks, or falls back to the stored RX/RY/RZ point. It turns the shared
 * suck, burst and boom factors into a radius, spin and wobble. onRender sets the blend, depth and
 * cull state and draws through drawSoftDisc and drawRing: a dark body of tilted discs, then
 * additive rings, halo, glow, boom flashes and a final black cover. It restores the GL state at
 * the end, and the draw order matters because each layer blends over the ones before it.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.joml.Matrix4f;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class LadyDeathBlackholeRenderer {

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // The event fires once per render stage each frame, so without this check the effect would
        // be drawn several times per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // The delay and burst counters keep the effect visible after ACTIVE drops or PHASE falls
        // below 2, so the explosion can finish.
        boolean show =
                (LadyDeathClientState.ACTIVE && LadyDeathClientState.PHASE >= 2)
                        || LadyDeathClientState.BURST_TICKS > 0
                        || LadyDeathClientState.BOOM_DELAY_TICKS > 0;

        if (!show) return;

        Camera cam = mc.gameRenderer.getMainCamera();
        PoseStack ps = e.getPoseStack();

        // The partial tick makes t advance smoothly between game ticks, and every sine-based
        // animation below reads t.
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        float t = level.getGameTime() + pt;

        // A negative TARGET_ID means there is no target; an id the level cannot resolve also
        // yields null and uses the stored point.
        Entity target = (LadyDeathClientState.TARGET_ID >= 0) ? level.getEntity(LadyDeathClientState.TARGET_ID) : null;

        double cx = (target != null)
                ? target.getX()
                : LadyDeathClientState.RX;

        double cy = (target != null)
                ? (target.getY() + 1.15)
                : LadyDeathClientState.RY;

        double cz = (target != null)
                ? target.getZ()
                : LadyDeathClientState.RZ;

        float suck = LadyDeathClientState.getSuck01(pt);
        float burst = LadyDeathClientState.getBurst01(pt);

        float boom = 0.0f;
        int bt = LadyDeathClientState.BURST_TICKS;
        if (bt > 0) {
            // boom stays 0 until BURST_TICKS drops below 18, then ramps to 1 at 0 ticks; for
            // example, bt = 9 gives 0.5, squared to 0.25.
            boom = Mth.clamp((18.0f - bt) / 18.0f, 0.0f, 1.0f);
            boom *= boom;
        }

        float boomPulse = 1.0f;
        if (boom > 0.0f) {
            float fast = t * (18.0f + boom * 26.0f);
            // boomPulse swings between 0.85 and 1.20, and it oscillates faster as boom grows.
            boomPulse = 0.85f + 0.35f * (0.5f + 0.5f * Mth.sin(fast));
        }

        float super01 = 0.0f;
        if (boom > 0.0f) {
            // super01 only starts once boom passes 0.55; for example, boom 0.775 gives 0.5,
            // squared to 0.25.
            super01 = Mth.clamp((boom - 0.55f) / 0.45f, 0.0f, 1.0f);
            super01 *= super01;
        }

        // --- GL state ---
        RenderSystem.disableDepthTest();
        // Depth test and depth writes are off so the effect draws over terrain and does not hide
        // anything drawn later; both are switched back on at the end.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();

        ps.pushPose();
        // The pose stack is camera-relative here, so the centre is offset by the camera position.
        ps.translate(cx - cam.getPosition().x, cy - cam.getPosition().y, cz - cam.getPosition().z);

        int phase = LadyDeathClientState.PHASE;

        // --- параметры размера ---
        float grow = 1.0f + suck * 2.2f + (suck * suck) * 2.6f;
        float burstGrow = 1.0f + (burst * burst) * 3.8f;
        float boomGrow = 1.0f + boom * 9.5f + super01 * 8.5f;
        // The three growth factors multiply; for example, suck = 1 alone gives grow = 1 + 2.2 +
        // 2.6 = 5.8.
        float global = grow * burstGrow * boomGrow;

        // Phase 2 uses the smaller base of 18, and any higher phase uses 26.
        float base = (phase == 2) ? 18.0f : 26.0f;
        // ramp breathes between about 0.75 and 1.25.
        float ramp = 1.0f + 0.15f * Mth.sin(t * 0.22f) + 0.10f * Mth.sin(t * 0.62f);

        float R = base * ramp * global;

        // spin is an angle in degrees proportional to t, so each factor raises the rotation speed
        // rather than the angle offset.
        float spin = t * (95.0f + suck * 220.0f + burst * 420.0f + boom * 980.0f + super01 * 1800.0f);
        float wob = 20.0f + suck * 36.0f + burst * 55.0f + boom * 95.0f + super01 * 160.0f;

        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // --- 1) BODY ---
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        // The body uses normal alpha blending, so its black discs actually darken the scene; the
        // slice count grows from 36 up to 86 at full boom and super01.
        int slices = 36 + (int) (boom * 22.0f) + (int) (super01 * 28.0f);
        for (int i = 0; i < slices; i++) {
            float a = (float) i / slices;

            // tiltX sweeps from -88 to +88 degrees across the slices and tiltY makes a full turn,
            // so the discs form a rough sphere; wob then perturbs each slice.
            float tiltX = (-88f + a * 176f) + Mth.sin(t * 0.22f + i * 0.60f) * wob;
            float tiltY = (a * 360f) + Mth.cos(t * 0.18f + i * 0.90f) * (wob * 0.85f);

            ps.pushPose();
            ps.mulPose(Axis.XP.rotationDegrees(tiltX));
            ps.mulPose(Axis.YP.rotationDegrees(tiltY));
            ps.mulPose(Axis.ZP.rotationDegrees(spin * (0.8f + a * 1.2f)));

            // Each slice gets between 0.70 and 1.10 of R, offset by its index so neighbouring
            // slices differ.
            float sliceR = R * (0.70f + 0.40f * Mth.sin(t * 0.35f + i)) * (1.0f + boom * 0.25f + super01 * 0.55f);

            // boomPulse can push the value past 255, so the alpha is clamped.
            int aDisc = (int) Mth.clamp((240f + boom * 15f + super01 * 15f) * boomPulse, 0f, 255f);

            drawSoftDisc(
                    ps.last().pose(),
                    sliceR,
                    0, 0, 0,
                    aDisc,
                    120
            );

            ps.popPose();
        }

        // --- 2) ADD LAYER ---
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        // Blending is additive from here on, so a black vertex adds nothing and each ring only
        // shows where its gradient mixes in the purple outer colour.
        int ringA = (int) Mth.clamp(200f + boom * 35f + super01 * 35f, 0f, 255f);

        // Impact ripple
        int rings1 = 14 + (int) (boom * 10f) + (int) (super01 * 10f);
        for (int k = 0; k < rings1; k++) {
            float kk = (float) k / rings1;

            // Ring radii spread outward from 0.95R, and they spread wider as boom and super01
            // rise.
            float ringR = R * (0.95f + kk * (0.48f + boom * 0.30f + super01 * 0.55f));
            float ringInner = ringR * (0.72f - boom * 0.08f - super01 * 0.10f);

            ps.pushPose();
            ps.mulPose(Axis.XP.rotationDegrees(12f + kk * 32f + Mth.sin(t * 0.24f) * 12f));
            ps.mulPose(Axis.YP.rotationDegrees(spin * (1.8f + kk * 0.75f)));
            ps.mulPose(Axis.ZP.rotationDegrees(spin * (1.3f + kk * 0.55f)));

            // Late rings at full boom would go below zero, so alpha is clamped to 0–255.
            int a0 = (int) Mth.clamp(ringA - kk * (140f + boom * 60f + super01 * 110f), 0f, 255f);

            // Each ring grades from black at its inner edge to transparent purple at its outer
            // edge.
            drawRing(
                    ps.last().pose(),
                    ringInner, ringR,
                    0, 0, 0,      a0,
                    245, 70, 255, 0,
                    210
            );

            ps.popPose();
        }

        // Event horizon band
        int rings2 = 12 + (int) (boom * 8f) + (int) (super01 * 9f);
        for (int d = 0; d < rings2; d++) {
            float dd = (float) d / rings2;

            ps.pushPose();
            ps.mulPose(Axis.XP.rotationDegrees(72f + dd * 22f + Mth.sin(t * 0.45f) * 22f));
            ps.mulPose(Axis.YP.rotationDegrees(spin * (3.6f + dd * 1.25f)));

            // These bands sit outside the body, starting at 2.35R, and get brighter (innerA)
            // toward the inner bands.
            float out = R * (2.35f + dd * (0.92f + boom * 0.55f + super01 * 0.95f));
            float in = out * (0.50f + dd * 0.06f) * (1.0f - boom * 0.10f - super01 * 0.12f);

            int innerA = (int) Mth.clamp(205f - dd * 85f + boom * 45f + super01 * 55f, 0f, 255f);

            drawRing(
                    ps.last().pose(),
                    in, out,
                    0, 0, 0,      innerA,
                    245, 80, 255, 0,
                    240
            );

            ps.popPose();
        }

        // Halo
        ps.pushPose();
        // Applying the camera rotation turns the following discs into billboards that face the
        // viewer. This push stays in effect until the first popPose at the end, so the glow, flash
        // and black cover face the camera too.
        ps.mulPose(cam.rotation());

        float halo = R * (4.4f + suck * 3.8f + burst * 4.2f + boom * 9.0f + super01 * 12.0f);
        float pulse = (0.86f + 0.22f * Mth.sin(t * 0.22f)) * (1.0f + boom * 0.25f + super01 * 0.35f);
        // The halo alpha grows with suck in phase 2 and above; otherwise it starts from a flat
        // 120.
        int haloA = (int) Mth.clamp(((phase >= 2) ? (110f + suck * 80f) : 120f) + boom * 95f + super01 * 160f, 0f, 255f);

        drawSoftDisc(
                ps.last().pose(),
                halo * pulse,
                170, 40, 210,
                haloA,
                220
        );

        // Inner glow
        float inner = R * (1.55f + suck * 0.65f + boom * 0.85f + super01 * 1.15f) * (0.90f + 0.18f * Mth.sin(t * 0.45f));
        int innerA = (int) Mth.clamp(95f + boom * 120f + super01 * 140f, 0f, 255f);
        drawSoftDisc(
                ps.last().pose(),
                inner,
                245, 90, 255,
                innerA,
                190
        );

        // --- BOOM flash stack ---
        if (boom > 0.0f) {
            // The flash stack only appears during the last 18 burst ticks, when boom is above
            // zero.
            float flashR = R * (6.2f + boom * 8.5f + super01 * 14.0f) * boomPulse;
            int fa = (int) Mth.clamp(255f * boom * boomPulse, 0f, 255f);
            drawSoftDisc(
                    ps.last().pose(),
                    flashR,
                    255, 255, 255,
                    fa,
                    280
            );

            float magR = R * (8.8f + super01 * 18.0f) * (0.75f + 0.5f * boomPulse);
            int ma = (int) Mth.clamp(220f * super01 * boomPulse, 0f, 255f);
            drawSoftDisc(
                    ps.last().pose(),
                    magR,
                    255, 90, 255,
                    ma,
                    320
            );

            float shockOut = R * (10.0f + boom * 16.0f + super01 * 26.0f) * boomPulse;
            // The shock ring's inner radius is 86% of its outer radius, so it is a thin band that
            // grades from white to transparent purple.
            float shockIn = shockOut * 0.86f;
            int sa = (int) Mth.clamp(210f * boom * boomPulse + super01 * 45f, 0f, 255f);
            drawRing(
                    ps.last().pose(),
                    shockIn, shockOut,
                    255, 255, 255, sa,
                    255, 90, 255, 0,
                    320
            );
        }

        // --- 3) BLACK HOLING (чёрная дыра “наступает”) ---
        if (super01 > 0.65f) {
            // close ramps from 0 to 1 as super01 goes from 0.65 to 1, and is then squared.
            float close = Mth.clamp((super01 - 0.65f) / 0.35f, 0f, 1f);
            close *= close;

            // The cover disc grows from 14R to 94R and its alpha reaches 255 at close = 1.
            float blackR = R * (14.0f + close * 80.0f);
            int ba = (int) Mth.clamp(255f * close, 0f, 255f);

            drawSoftDisc(
                    ps.last().pose(),
                    blackR,
                    0, 0, 0,
                    ba,
                    360
            );
        }

        // The two pops match the halo billboard push and the centre translation, in that order.
        ps.popPose();
        ps.popPose();

        // These calls restore the state changed at the start: culling, default blending, and depth
        // test and writes.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Draws a triangle fan in the XY plane of mat. The centre vertex has the given colour and
     * alpha, and the seg + 1 rim vertices share that colour with alpha 0, so the disc fades out
     * toward radius. The last rim vertex repeats the first to close the fan, and the disc is
     * uploaded and drawn at once with the current shader.
     */
    private static void drawSoftDisc(Matrix4f mat, float radius, int r, int g, int b, int a, int seg) {
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);

        bb.addVertex(mat, 0f, 0f, 0f).setColor(r, g, b, a);
        for (int i = 0; i <= seg; i++) {
            float ang = (float) i / seg * (float) (Math.PI * 2.0);
            float x = Mth.cos(ang) * radius;
            float y = Mth.sin(ang) * radius;
            bb.addVertex(mat, x, y, 0f).setColor(r, g, b, 0);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /**
     * Draws an annulus as a triangle strip that alternates inner and outer vertices, each with its
     * own colour, so the fill grades across the width. seg + 1 pairs close the loop, and the ring
     * is drawn at once with the current shader.
     */
    private static void drawRing(Matrix4f mat,
                                 float inR, float outR,
                                 int inR0, int inG0, int inB0, int inA0,
                                 int inR1, int inG1, int inB1, int inA1,
                                 int seg) {
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

        for (int i = 0; i <= seg; i++) {
            float ang = (float) i / seg * (float) (Math.PI * 2.0);
            float cx = Mth.cos(ang);
            float cy = Mth.sin(ang);

            bb.addVertex(mat, cx * inR, cy * inR, 0f).setColor(inR0, inG0, inB0, inA0);
            bb.addVertex(mat, cx * outR, cy * outR, 0f).setColor(inR1, inG1, inB1, inA1);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());
    }
}
