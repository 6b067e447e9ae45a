/*
 * Draws an expanding, fading shockwave made of three concentric rings around a target while the
 * burst countdown in LadyDeathClientState is positive. onRender skips every render stage but the
 * after-particles one. It derives progress, radius, thickness and alpha from BURST_TICKS and game
 * time, then calls drawRing three times with additive blending. Each drawRing call builds and
 * submits its own triangle strip, so the render state set before the first call must stay in place
 * until after the third. The centre is the tracked entity when it is loaded, otherwise the stored
 * RX/RY/RZ position.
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
public class LadyDeathShockwaveRenderer {

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; drawing only in the after-particles pass
        // puts the rings over particles and draws them once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        int bt = LadyDeathClientState.BURST_TICKS;
        // A countdown of zero or less means no burst is running, so nothing is drawn.
        if (bt <= 0) return;

        // A negative TARGET_ID means no entity is tracked; an id that no longer resolves in the
        // level also gives null, and the stored coordinates are used instead.
        Entity target = LadyDeathClientState.TARGET_ID >= 0
                ? level.getEntity(LadyDeathClientState.TARGET_ID) : null;

        double cx = target != null ? target.getX() : LadyDeathClientState.RX;
        // The 1.2 offset lifts the ring from the entity's feet toward its body; the fallback RY is
        // used as given.
        double cy = target != null ? target.getY() + 1.2 : LadyDeathClientState.RY;
        double cz = target != null ? target.getZ() : LadyDeathClientState.RZ;

        Camera cam = mc.gameRenderer.getMainCamera();
        PoseStack ps = event.getPoseStack();

        float max = 55f;
        // Progress runs from 0 to 1 as BURST_TICKS falls from 55: at 55 ticks or more p is 0, at
        // 11 ticks p = 1 - 0.2 = 0.8, and at 1 tick it is about 0.98.
        float p = 1f - Mth.clamp(bt / max, 0f, 1f);

        // The partial tick is added so the wobble moves smoothly between game ticks.
        float t = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        float r0 = 8f, r1 = 205f;
        // At p = 0.8 the radius is 8 + 0.8 * 197 = 165.6 before the wobble.
        float radius = Mth.lerp(p, r0, r1);

        float thick0 = 1.8f, thick1 = 13.5f;
        float thickness = Mth.lerp(p, thick0, thick1);

        // Two sines of different frequency make the radius breathe; the factor stays between 0.85
        // and 1.15.
        float wob = 1.0f + 0.09f * Mth.sin(t * 1.2f) + 0.06f * Mth.sin(t * 2.85f);
        radius *= wob;

        float fade = (1f - p);
        // Squaring makes the rings dim quickly: at p = 0.8 fade is 0.04, so the inner alpha is
        // (int)(245 * 0.04) = 9.
        fade *= fade;

        int aInner = (int)(245 * fade);
        int aOuter = 0;

        ps.pushPose();
        ps.translate(cx - cam.getPosition().x, cy - cam.getPosition().y, cz - cam.getPosition().z);
        // The rings are built in the local XY plane, so rotating by the camera orientation turns
        // them to face the viewer.
        ps.mulPose(cam.rotation());

        // Culling, depth writes and depth testing are turned off so both sides of the strip show
        // and terrain does not hide the rings; all of them are reset after drawing.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Blend "lumineux"
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        Matrix4f mat = ps.last().pose();

        // Main ring: white at the inner edge, fading to transparent violet at the outer edge, with
        // 240 segments.
        drawRing(mat,
                radius - thickness, radius + thickness,
                255, 255, 255, aInner,
                245, 80, 255, aOuter,
                240
        );

        // A smaller, thinner violet ring sits inside the main one.
        float radius2 = radius * 0.84f;
        float thick2 = thickness * 0.70f;
        int a2 = (int)(205 * fade);
        drawRing(mat,
                radius2 - thick2, radius2 + thick2,
                180, 40, 220, a2,
                120, 0, 160, 0,
                220
        );

        // A thin white outer rim; the 0.6 floor keeps it visible while thickness is still small
        // early in the burst.
        float radius3 = radius * 1.08f;
        float thick3 = Math.max(0.6f, thickness * 0.16f);
        int a3 = (int)(225 * fade);
        drawRing(mat,
                radius3 - thick3, radius3 + thick3,
                255, 255, 255, a3,
                255, 255, 255, 0,
                280
        );

        // State is reset before popPose so later renderers do not inherit additive blending or
        // disabled depth.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();

        ps.popPose();
    }

    /**
     * Builds a flat annulus in the z = 0 plane as a triangle strip that alternates inner and outer
     * vertices. Looping up to i == seg repeats the starting angle so the strip closes on itself,
     * and with seg = 240 it emits 482 vertices. Colours are interpolated from the inner edge to
     * the outer edge.
     */
    private static void drawRing(Matrix4f mat,
                                 float innerR, float outerR,
                                 int inR, int inG, int inB, int inA,
                                 int outR, int outG, int outB, int outA,
                                 int seg) {

        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

        for (int i = 0; i <= seg; i++) {
            float ang = (i / (float) seg) * (float)(Math.PI * 2.0);
            float cx = Mth.cos(ang);
            float cy = Mth.sin(ang);

            bb.addVertex(mat, cx * innerR, cy * innerR, 0).setColor(inR, inG, inB, inA);
            bb.addVertex(mat, cx * outerR, cy * outerR, 0).setColor(outR, outG, outB, outA);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());
    }
}
