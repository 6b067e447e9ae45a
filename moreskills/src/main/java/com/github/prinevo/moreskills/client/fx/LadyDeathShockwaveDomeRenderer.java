/*
 * Draws an expanding, fading magenta dome with a bright rim ring while BURST_TICKS is positive. It
 * is centred on the target entity when TARGET_ID resolves in the client level, and otherwise on
 * RX/RY/RZ. Progress p comes from the countdown and drives the radius (8 to 210 blocks), the alpha
 * fade and the upward lift, with a sine wobble on top. onRender sets additive, depth-free state,
 * translates to the centre and passes one pose matrix to drawHemisphere and drawHemisphereEdge,
 * each of which builds and submits its own triangle strips; render state is reset afterwards.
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
public class LadyDeathShockwaveDomeRenderer {

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        int bt = LadyDeathClientState.BURST_TICKS;
        if (bt <= 0) return;

        // Use target entity position when available (so dome sticks to them nicely)
        Entity target = (LadyDeathClientState.TARGET_ID >= 0) ? level.getEntity(LadyDeathClientState.TARGET_ID) : null;

        // When getEntity returns null, or no id is set, the stored point is used instead.
        double cx = (target != null) ? target.getX() : LadyDeathClientState.RX;
        double cy = (target != null) ? (target.getY() + 1.2) : LadyDeathClientState.RY; // slightly above feet
        double cz = (target != null) ? target.getZ() : LadyDeathClientState.RZ;

        Camera cam = mc.gameRenderer.getMainCamera();
        PoseStack ps = event.getPoseStack();

        // Animation progress
        float max = 55f;                 // tweak: bigger = slower expansion
        // Any bt at or above 55 gives p=0, so the dome stays at its smallest until the counter
        // drops under 55; bt=27.5 gives p=0.5.
        float p = 1f - Mth.clamp(bt / max, 0f, 1f); // 0 -> 1

        float t = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Sizes (radius)
        float r0 = 8.0f;
        float r1 = 210.0f;              // target radius
        // At p=0.5 the radius is 109 blocks before the wobble.
        float radius = Mth.lerp(p, r0, r1);

        // slight wobble/breathing
        float wob = 1f + 0.10f * Mth.sin(t * 1.1f) + 0.06f * Mth.sin(t * 2.8f);
        // Together the two sines keep wob between 0.84 and 1.16.
        radius *= wob;

        // alpha fade (quadratic)
        float fade = 1f - p;
        fade = fade * fade;

        // fade is squared: at p=0.5 it is 0.25, giving dome alpha 51 and edge alpha 63; at p=0
        // they are 205 and 255.
        int aDome = (int)(205f * fade);
        int aEdge = (int)(255f * fade);

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Source-alpha-to-one blending adds the dome's light to the scene instead of covering it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        ps.pushPose();
        // Subtracting the camera position places the origin at the dome centre in camera-relative
        // space.
        ps.translate(cx - cam.getPosition().x, cy - cam.getPosition().y, cz - cam.getPosition().z);

        Matrix4f mat = ps.last().pose();

        // Vertical offset of the dome, rising as it expands
        float lift = 0.12f + 0.62f * p;

        // The edge ring is drawn after the dome at a 2% larger radius, so it sits just outside the
        // dome's rim.
        drawHemisphere(mat, radius, lift, aDome);
        drawHemisphereEdge(mat, radius * 1.02f, lift, aEdge);

        ps.popPose();

        // Resets the blend function and flags to the defaults later world rendering expects.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Builds the dome as 20 latitude bands from the top pole (theta=0) down to theta=0.58π, about
     * 104°; each band is its own triangle strip and draw call. Each strip pairs a point on the
     * upper ring with one on the lower ring at 85 angles, and the last angle repeats the first, so
     * the band closes without a seam.
     */
    private static void drawHemisphere(Matrix4f mat, float radius, float yLift, int alpha) {
        int lon = 84;  // vertical-ish circles
        int lat = 20;  // horizontal-ish rings

        float thetaMin = 0f;
        float thetaMax = (float)(Math.PI * 0.58); // slightly past PI/2, so the dome flares below its equator

        for (int j = 0; j < lat; j++) {
            float v0 = (float) j / lat;
            float v1 = (float) (j + 1) / lat;

            float th0 = Mth.lerp(v0, thetaMin, thetaMax);
            float th1 = Mth.lerp(v1, thetaMin, thetaMax);

            // Past 90° the cosine is negative, so the lowest ring sits about 0.25×radius below
            // yLift.
            float y0 = Mth.cos(th0) * radius + yLift;
            float y1 = Mth.cos(th1) * radius + yLift;
            float r0 = Mth.sin(th0) * radius;
            float r1 = Mth.sin(th1) * radius;

            // Alpha falls linearly to 0 at the rim; with alpha=205 the top ring gets 112 and the
            // ring at v=0.5 gets 56.
            int a0 = (int)(alpha * (1f - v0) * 0.55f);
            int a1 = (int)(alpha * (1f - v1) * 0.55f);

            BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

            for (int i = 0; i <= lon; i++) {
                float u = (float) i / lon;
                float ang = u * (float)(Math.PI * 2);

                float cx = Mth.cos(ang);
                float cz = Mth.sin(ang);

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

                bb.addVertex(mat, x0, y0, z0).setColor(rr0, gg0, bb0, a0);
                bb.addVertex(mat, x1, y1, z1).setColor(rr1, gg1, bb1, a1);
            }

            BufferUploader.drawWithShader(bb.buildOrThrow());
        }
    }

    /**
     * Draws one flat ring at the dome's rim angle, spanning 0.988 to 1.035 times the rim radius.
     * Inner vertices are white at the given alpha and outer ones have alpha 0, so the ring fades
     * outward; 221 vertex pairs close the loop.
     */
    private static void drawHemisphereEdge(Matrix4f mat, float radius, float yLift, int alpha) {
        int seg = 220;
        float theta = (float)(Math.PI * 0.58);

        // Because onRender passes radius×1.02, this ring lies slightly wider and lower than the
        // dome's bottom edge.
        float y = Mth.cos(theta) * radius + yLift;
        float r = Mth.sin(theta) * radius;

        float inner = r * 0.988f;
        float outer = r * 1.035f;

        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

        for (int i = 0; i <= seg; i++) {
            float a = (i / (float)seg) * (float)(Math.PI * 2);
            float cx = Mth.cos(a);
            float cz = Mth.sin(a);

            bb.addVertex(mat, cx * inner, y, cz * inner).setColor(255, 255, 255, alpha);
            bb.addVertex(mat, cx * outer, y, cz * outer).setColor(245, 80, 255, 0);
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());
    }
}
