/*
 * Draws the sky and fog for a dimension whose look changes as a nearby FeldwayAwakeningEntity
 * progresses. findAwakening picks the closest living such entity within 480 blocks of a position.
 * It turns that entity's progress into three eased levels, power, climax and impact, which begin
 * to rise at progress 0.16, 0.68 and 0.88. renderSky uses these levels to tint and enlarge a
 * textured sky cube, and above a small power it adds additive glowing rings and a vertical tear.
 * The fog colour comes from the power found at the player's position.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class PathsDimensionEffects extends DimensionSpecialEffects {

    /**
     * Bound to texture slot 0 and stretched over each of the six cube faces.
     */
    private static final ResourceLocation STAR_SKY = ResourceLocation.fromNamespaceAndPath(
            "tensuramoreskills", "textures/environment/starsky.png");

    public PathsDimensionEffects() {
        // Cloud height 256 and SkyType NONE; the visible sky is drawn entirely by renderSky.
        super(256.0F, true, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // The incoming fog colour and brightness are ignored. Power 0 gives (0.20, 0.34, 0.46),
        // and power 1 gives (0.36, 0.40, 0.74).
        float awakening = getAwakeningPower();
        double r = 0.20 + awakening * 0.16;
        double g = 0.34 + awakening * 0.06;
        double b = 0.46 + awakening * 0.28;
        return new Vec3(r, g, b);
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        // Every column reports fog.
        return true;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // A fresh stack holding only the model-view matrix, so the sky geometry turns with the
        // view.
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(modelViewMatrix);

        // Searches around the camera here, while the fog colour searches around the player.
        AwakeningSky awakening = findAwakening(level, camera.getPosition());
        float power = awakening == null ? 0.0F : awakening.power;
        float climax = awakening == null ? 0.0F : awakening.climax;
        float impact = awakening == null ? 0.0F : awakening.impact;
        // Fractional ticks; this drives the ring spin and the tear's wave.
        float time = ticks + partialTick;

        // Depth test and depth writes are off so the sky never hides anything drawn afterwards.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, STAR_SKY);

        // Channels above 1 brighten the texture. At power 1 and climax 1 the tint is (1.10, 1.05,
        // 1.50), and the cube half-size grows from 180 to 200.
        float r = 1.0F + climax * 0.10F;
        float g = 1.0F + power * 0.05F;
        float b = 1.0F + power * 0.28F + climax * 0.22F;
        RenderSystem.setShaderColor(r, g, b, 1.0F);
        drawSkyCube(poseStack, 180.0F + power * 20.0F);

        // SRC_ALPHA/ONE blending adds light instead of covering the sky. Culling is off so the
        // rings and tear show from either side.
        if (awakening != null && power > 0.02F) {
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            drawTransitionOverlays(poseStack, time, power, climax, impact);
            drawSkyTear(poseStack, time, power, climax, impact);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }

        // Resets the tint so it does not leak into later drawing. Returning true tells the game
        // the sky is already drawn.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        return true;
    }

    /**
     * Six faces of a cube with half-size s around the origin. Each face is a separate draw
     * carrying the whole texture.
     */
    private static void drawSkyCube(PoseStack poseStack, float s) {
        Matrix4f mat = poseStack.last().pose();
        drawQuad(mat, -s, -s, -s,  s, -s, -s,  s,  s, -s, -s,  s, -s);
        drawQuad(mat,  s, -s,  s, -s, -s,  s, -s,  s,  s,  s,  s,  s);
        drawQuad(mat, -s, -s,  s, -s, -s, -s, -s,  s, -s, -s,  s,  s);
        drawQuad(mat,  s, -s, -s,  s, -s,  s,  s,  s,  s,  s,  s, -s);
        drawQuad(mat, -s,  s,  s, -s,  s, -s,  s,  s, -s,  s,  s,  s);
        drawQuad(mat, -s, -s, -s, -s, -s,  s,  s, -s,  s,  s, -s, -s);
    }

    /**
     * Begins, fills and uploads its own buffer. Corners take UVs (0,1), (1,1), (1,0), (0,0) in
     * order.
     */
    private static void drawQuad(Matrix4f mat, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4) {
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bb.addVertex(mat, x1, y1, z1).setUv(0.0F, 1.0F);
        bb.addVertex(mat, x2, y2, z2).setUv(1.0F, 1.0F);
        bb.addVertex(mat, x3, y3, z3).setUv(1.0F, 0.0F);
        bb.addVertex(mat, x4, y4, z4).setUv(0.0F, 0.0F);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /**
     * Six horizontal rings of 96 quads each, all in one batch, stepping down 8 units per ring from
     * y = 130.
     */
    private static void drawTransitionOverlays(PoseStack poseStack, float time, float power, float climax, float impact) {
        Matrix4f mat = poseStack.last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        int rings = 6;
        int segments = 96;
        for (int ring = 0; ring < rings; ring++) {
            float y = 130.0F - ring * 8.0F;
            // At power 0.5 and impact 0, ring 0 has radius 45 and ring 5 has radius 135.
            float radius = 34.0F + ring * 18.0F + power * 22.0F + impact * 34.0F;
            float width = 1.8F + climax * 4.0F;
            // Even rings turn one way and odd rings the other, and higher ring indices turn
            // faster.
            float spin = time * (0.010F + ring * 0.002F) * (ring % 2 == 0 ? 1.0F : -1.0F);
            // Each ring index cuts opacity by a further tenth, so ring 5 shows at half the
            // strength of ring 0.
            float alpha = (0.025F + power * 0.045F + climax * 0.060F) * (1.0F - ring * 0.10F);
            for (int i = 0; i < segments; i++) {
                float a1 = 6.2831855F * i / segments + spin;
                float a2 = 6.2831855F * (i + 1) / segments + spin;
                // Even rings are warm white and odd rings are violet.
                addSkyRingSegment(bb, mat, y, radius, width, a1, a2,
                        ring % 2 == 0 ? 255 : 150,
                        ring % 2 == 0 ? 240 : 80,
                        ring % 2 == 0 ? 210 : 255,
                        alpha);
            }
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /**
     * One vertical strip at z = -170, running from y = 150 down to y = -40 as 85 pairs of
     * vertices.
     */
    private static void drawSkyTear(PoseStack poseStack, float time, float power, float climax, float impact) {
        Matrix4f mat = poseStack.last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        int segments = 84;
        float height = 190.0F;
        // At power 1 with climax and impact 0, the half-width is 22.
        float width = 4.0F + power * 18.0F + climax * 22.0F + impact * 34.0F;

        for (int i = 0; i <= segments; i++) {
            float t = (float) i / segments;
            float y = 150.0F - height * t;
            float wave = Mth.sin(t * 17.0F + time * 0.055F) * (4.0F + climax * 16.0F);
            // sin(t·π) is 0 at both ends and 1 at the middle. The width therefore goes from 18% at
            // the tips to full in the centre, and the opacity fades to zero at the tips.
            float localWidth = width * (0.18F + Mth.sin(t * (float) Math.PI) * 0.82F);
            float alpha = (0.020F + power * 0.040F + climax * 0.080F + impact * 0.100F) * Mth.sin(t * (float) Math.PI);

            // The left edge is transparent violet and the right edge carries the alpha, so colour
            // and opacity blend across the strip.
            bb.addVertex(mat, wave - localWidth, y, -170.0F).setColor(80, 20, 255, 0);
            bb.addVertex(mat, wave + localWidth, y, -170.0F).setColor(255, 248, 220, Mth.clamp((int) (alpha * 255.0F), 0, 255));
        }

        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /**
     * One quad spanning the angles a1 to a2, from radius - width to radius + width. Its inner edge
     * is fully transparent, so the band fades inward.
     */
    private static void addSkyRingSegment(BufferBuilder bb, Matrix4f mat, float y, float radius, float width, float a1, float a2, int red, int green, int blue, float alpha) {
        float innerRadius = radius - width;
        float outerRadius = radius + width;
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        bb.addVertex(mat, Mth.cos(a1) * innerRadius, y, Mth.sin(a1) * innerRadius).setColor(red, green, blue, 0);
        bb.addVertex(mat, Mth.cos(a1) * outerRadius, y, Mth.sin(a1) * outerRadius).setColor(red, green, blue, a);
        bb.addVertex(mat, Mth.cos(a2) * outerRadius, y, Mth.sin(a2) * outerRadius).setColor(red, green, blue, a);
        bb.addVertex(mat, Mth.cos(a2) * innerRadius, y, Mth.sin(a2) * innerRadius).setColor(red, green, blue, 0);
    }

    /**
     * Uses the player's position, and returns 0 when there is no level or player.
     */
    private static float getAwakeningPower() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return 0.0F;
        AwakeningSky awakening = findAwakening(minecraft.level, minecraft.player.position());
        return awakening == null ? 0.0F : awakening.power;
    }

    /**
     * Compares squared distances against 480² (230400) so no square root is taken.
     */
    private static AwakeningSky findAwakening(ClientLevel level, Vec3 cameraPos) {
        FeldwayAwakeningEntity best = null;
        double bestDist = Double.MAX_VALUE;

        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof FeldwayAwakeningEntity awakening && awakening.isAlive()) {
                double dist = awakening.position().distanceToSqr(cameraPos);
                // The strict comparison keeps the first entity found when two are equally close.
                if (dist < bestDist && dist <= 480.0D * 480.0D) {
                    bestDist = dist;
                    best = awakening;
                }
            }
        }

        if (best == null) return null;

        float progress = best.getAwakeningProgress();
        // At progress 0.58, power is smooth(0.5) = 0.5 and climax and impact are 0. At progress
        // 0.84, power is about 0.91 and climax is 0.5.
        float power = smooth(Mth.clamp((progress - 0.16F) / 0.84F, 0.0F, 1.0F));
        float climax = smooth(Mth.clamp((progress - 0.68F) / 0.32F, 0.0F, 1.0F));
        float impact = smooth(Mth.clamp((progress - 0.88F) / 0.12F, 0.0F, 1.0F));
        return new AwakeningSky(power, climax, impact);
    }

    /**
     * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Eased levels, each within 0 to 1.
     */
    private record AwakeningSky(float power, float climax, float impact) {}
}
