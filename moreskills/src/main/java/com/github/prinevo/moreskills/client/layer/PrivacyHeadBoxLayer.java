/*
 * Draws a jittering, pulsing textured cube over a player's head while that player wears the
 * privacy helmet, but only while the local camera points near that head. faceLock turns the angle
 * between the camera's look vector and the direction to the head into a factor from 0 to 1. render
 * maps that factor to an intensity, which sets the size of the jitter, the pulse and the chance of
 * a larger translucent second cube. glitch supplies stepped pseudo-random offsets per player, and
 * the three face helpers emit each side of the cube through vertex.
 */
package com.github.prinevo.moreskills.client.layer;

import com.github.prinevo.moreskills.item.PrivacyHelmetItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class PrivacyHeadBoxLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/entity/privacy_box.png");

    public PrivacyHeadBoxLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(
            PoseStack ps,
            MultiBufferSource buf,
            int light,
            AbstractClientPlayer p,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (!PrivacyHelmetItem.isWearing(p)) return;

        // Both early returns come before pushPose, so the pose stack stays balanced on every path.
        float face = faceLock(p, partialTick);
        if (face <= 0.0f) return;

        float t = p.tickCount + partialTick;
        // t counts ticks including the partial tick, for smooth animation; moving the pose onto
        // the head part next makes the box follow the head's turn and tilt.
        ps.pushPose();

        ((net.minecraft.client.model.PlayerModel<?>) this.getParentModel())
                .head.translateAndRotate(ps);

        ps.translate(0.0, -0.24, 0.02);

        float intensity = 0.25f + face * 0.75f; // ずっと少し揺れ、見るとさらに強くなる。
        // Because face is above 0 here, intensity lies in (0.25, 1]; at intensity 1 the x and z
        // jitter reaches ±0.085 and the y jitter ±0.07.
        float jx = glitch(t, p.getId(), 13) * (0.03f + 0.055f * intensity);
        float jy = glitch(t, p.getId(), 31) * (0.025f + 0.045f * intensity);
        float jz = glitch(t, p.getId(), 57) * (0.03f + 0.055f * intensity);
        ps.translate(jx, jy, jz);

        // The scale never drops below 1.18; at intensity 1 it swings up to 1.18 + 0.063 = 1.243,
        // and the sine runs faster as intensity rises.
        float pulse = 1.18f + Mth.abs(Mth.sin(t * (1.5f + 0.9f * intensity))) * (0.018f + 0.045f * intensity);
        ps.scale(pulse, pulse, pulse);

        // Cutout without culling, so every face shows from either side whatever its winding.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(TEX));
        float x0 = -0.32f, x1 = 0.32f;
        float y0 = -0.32f, y1 = 0.32f;
        float z0 = -0.32f, z1 = 0.32f;
        PoseStack.Pose pose = ps.last();
        // Each face is a 0.64-unit square at ±0.32 with an outward normal. The back, left and
        // bottom faces list their corners in swapped order, so all six faces wind
        // counter-clockwise seen from outside, which the culled translucent pass below needs.
        int alpha = 255;

        faceXY(vc, pose, light, x0, y0, x1, y1, z1, 0, 0, 1, alpha);
        faceXY(vc, pose, light, x1, y0, x0, y1, z0, 0, 0, -1, alpha);
        faceYZ(vc, pose, light, y0, z0, y1, z1, x0, -1, 0, 0, alpha);
        faceYZ(vc, pose, light, y0, z1, y1, z0, x1, 1, 0, 0, alpha);
        faceXZ(vc, pose, light, x0, z1, x1, z0, y1, 0, 1, 0, alpha);
        faceXZ(vc, pose, light, x0, z0, x1, z1, y0, 0, -1, 0, alpha);

        // The overlay is drawn only while the sine exceeds the gate: at intensity 1 the gate is
        // 0.82 and the sine stays above it for about 19% of each cycle; at intensity 0.25 the gate
        // is 0.895, for about 15%.
        float flickGate = 0.92f - 0.10f * intensity;
        if (Mth.sin(t * (2.8f + 1.6f * intensity)) > flickGate) {
            // A nested push keeps the overlay's extra offset and enlargement out of the outer
            // pose.
            ps.pushPose();
            ps.translate(
                    glitch(t, p.getId(), 91) * (0.02f + 0.045f * intensity),
                    glitch(t, p.getId(), 103) * (0.02f + 0.045f * intensity),
                    glitch(t, p.getId(), 127) * (0.02f + 0.045f * intensity)
            );
            ps.scale(1.12f + 0.10f * intensity, 1.12f + 0.10f * intensity, 1.12f + 0.10f * intensity);

            // Translucent with back-face culling, drawn 1.145 to 1.22 times the size of the opaque
            // cube so it encloses it.
            VertexConsumer vc2 = buf.getBuffer(RenderType.entityTranslucentCull(TEX));
            PoseStack.Pose pose2 = ps.last();
            // Ranges from 127 at intensity 0.25 to 180 at intensity 1.
            int flickAlpha = (int) (110 + 70f * intensity);
            faceXY(vc2, pose2, light, x0, y0, x1, y1, z1, 0, 0, 1, flickAlpha);
            faceXY(vc2, pose2, light, x1, y0, x0, y1, z0, 0, 0, -1, flickAlpha);
            faceYZ(vc2, pose2, light, y0, z0, y1, z1, x0, -1, 0, 0, flickAlpha);
            faceYZ(vc2, pose2, light, y0, z1, y1, z0, x1, 1, 0, 0, flickAlpha);
            faceXZ(vc2, pose2, light, x0, z1, x1, z0, y1, 0, 1, 0, flickAlpha);
            faceXZ(vc2, pose2, light, x0, z0, x1, z1, y0, 0, -1, 0, flickAlpha);
            ps.popPose();
        }

        ps.popPose();
    }

    private static float faceLock(AbstractClientPlayer target, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Returns 0 when there is no local player or camera, which makes render skip the box.
        if (mc.player == null || mc.gameRenderer.getMainCamera() == null) return 0.0f;

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 camPos = cam.getPosition();
        Vec3 look = new Vec3(cam.getLookVector().x(), cam.getLookVector().y(), cam.getLookVector().z()).normalize();
        // Aims at a point 0.12 below eye height on the interpolated position, so the result
        // changes smoothly between ticks.
        Vec3 headPos = target.getPosition(partialTick).add(0.0, target.getEyeHeight() - 0.12, 0.0);
        Vec3 toHead = headPos.subtract(camPos);
        double dist = toHead.length();
        // Prevents dividing by a near-zero length when the camera sits on the aim point.
        if (dist < 0.001) return 0.0f;
        Vec3 dir = toHead.scale(1.0 / dist);

        double dot = look.dot(dir);
        float in = 0.90f;  // 画面中央に近い。
        float out = 0.78f; // この付近から反応し始める。
        // Linear ramp between out and in: a dot of 0.84 gives (0.84 - 0.78) / 0.12 = 0.5; a dot of
        // 0.78 or less clamps to 0, and 0.90 or more clamps to 1.
        float f = (float) ((dot - out) / (in - out));
        return Mth.clamp(f, 0.0f, 1.0f);
    }

    private static float glitch(float t, int id, int salt) {
        // floor(t * 4) holds the input steady for a quarter tick, so offsets jump in steps rather
        // than sliding; id gives each player its own pattern, and salt separates the axes.
        float x = Mth.floor(t * 4.0f) * 0.41f + id * 23.17f + salt;
        float s = Mth.sin(x * 12.9898f) * 43758.5453f;
        // Keeps the fractional part of s and maps it from [0, 1) to [-1, 1).
        return (s - Mth.floor(s)) * 2.0f - 1.0f;
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, int light, float x, float y, float z, int a, float u, float v, int nx, int ny, int nz) {
        // Every vertex is coloured black with the given alpha, and all four corners of a face get
        // the same normal.
        vc.addVertex(pose.pose(), x, y, z).setColor(0, 0, 0, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    private static void faceXY(VertexConsumer vc, PoseStack.Pose pose, int light, float x0, float y0, float x1, float y1, float z, int nx, int ny, int nz, int a) {
        // The v = 1 coordinate goes on the y0 edge, so the texture's top row lands on the y1 edge;
        // the other two helpers follow the same corner order.
        vertex(vc, pose, light, x0, y0, z, a, 0, 1, nx, ny, nz);
        vertex(vc, pose, light, x1, y0, z, a, 1, 1, nx, ny, nz);
        vertex(vc, pose, light, x1, y1, z, a, 1, 0, nx, ny, nz);
        vertex(vc, pose, light, x0, y1, z, a, 0, 0, nx, ny, nz);
    }

    private static void faceYZ(VertexConsumer vc, PoseStack.Pose pose, int light, float y0, float z0, float y1, float z1, float x, int nx, int ny, int nz, int a) {
        vertex(vc, pose, light, x, y0, z0, a, 0, 1, nx, ny, nz);
        vertex(vc, pose, light, x, y0, z1, a, 1, 1, nx, ny, nz);
        vertex(vc, pose, light, x, y1, z1, a, 1, 0, nx, ny, nz);
        vertex(vc, pose, light, x, y1, z0, a, 0, 0, nx, ny, nz);
    }

    private static void faceXZ(VertexConsumer vc, PoseStack.Pose pose, int light, float x0, float z0, float x1, float z1, float y, int nx, int ny, int nz, int a) {
        vertex(vc, pose, light, x0, y, z0, a, 0, 1, nx, ny, nz);
        vertex(vc, pose, light, x1, y, z0, a, 1, 1, nx, ny, nz);
        vertex(vc, pose, light, x1, y, z1, a, 1, 0, nx, ny, nz);
        vertex(vc, pose, light, x0, y, z1, a, 0, 0, nx, ny, nz);
    }
}
