/*
 * Draws additive light rays that converge on the Lady Death target, driven by the suck and burst
 * progress values and the tick counters in LadyDeathClientState. Once per frame in the
 * after-particles stage, onRender computes shared strengths (boom, ray count, collapse, base
 * alpha). It then fills one quad buffer with a tapered quad per ray through putQuad and submits it
 * in a single draw. Directions and lengths come from a RandomSource seeded by game time, so the
 * pattern holds within a tick and changes from one tick to the next.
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
import org.joml.Vector3f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class LadyDeathSuctionRaysRenderer {

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Only the after-particles pass draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        float suck = LadyDeathClientState.getSuck01(pt);
        float burst = LadyDeathClientState.getBurst01(pt);
        // When both phases are below 1%, the effect counts as off and nothing is drawn.
        if (suck <= 0.01f && burst <= 0.01f) return;

        Camera cam = mc.gameRenderer.getMainCamera();
        PoseStack ps = event.getPoseStack();

        Entity target = LadyDeathClientState.TARGET_ID >= 0
                ? level.getEntity(LadyDeathClientState.TARGET_ID) : null;

        double cx = target != null ? target.getX() : LadyDeathClientState.RX;
        // The 1.15 offset aims at the entity's body rather than its feet.
        double cy = target != null ? target.getY() + 1.15 : LadyDeathClientState.RY;
        double cz = target != null ? target.getZ() : LadyDeathClientState.RZ;

        float t = level.getGameTime() + pt;

        // explosion strength: spikes when burst starts
        int bt = LadyDeathClientState.BURST_TICKS;
        float boom = 0f;
        if (bt > 0) {
            // Boom stays 0 while BURST_TICKS is 18 or more and rises quadratically as it falls: at
            // bt = 9, p = 0.5 and boom = 0.25.
            float p = 1f - Mth.clamp(bt / 18f, 0f, 1f); // 0->1 quickly
            boom = p * p;
        }

        // ray count: grows with suck, burst and boom
        int rays = (int)(30 + suck * 55 + burst * 40 + boom * 65);

        // The seed depends only on game time, so all frames within one tick reuse the same rays
        // and do not flicker. Values are drawn in a fixed order, so adding or moving a next call
        // reshuffles every ray after it.
        long seed = (level.getGameTime() * 341873128712L) ^ 0x5eedc0ffee55L;
        RandomSource r = RandomSource.create(seed);

        Vector3f lv = cam.getLookVector();
        // The look direction is used to pull rays toward the line of sight and to build each ray's
        // width vector.
        Vec3 camDir = new Vec3(lv.x(), lv.y(), lv.z());

        // Uses the same no-cull, no-depth, additive setup as the shockwave; it is undone after the
        // draw.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        ps.pushPose();
        // There is no camera rotation here, so rays are placed in world-aligned space around the
        // target.
        ps.translate(cx - cam.getPosition().x, cy - cam.getPosition().y, cz - cam.getPosition().z);

        Matrix4f mat = ps.last().pose();

        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // startBase and endBase are drawn once per frame and shared by every ray; each ray then
        // adds its own random spread.
        float startBase = 260f + r.nextFloat() * 160f + boom * 180f; // explodes further
        float endBase = 18f + r.nextFloat() * 40f;

        float collapseSpeed = 2.5f + suck * 9.5f + burst * 14f + boom * 26f;
        // collapse grows with PHASE_TICKS and pulls ray starts inward over time: at PHASE_TICKS 10
        // with suck = 1 and nothing else, the speed is 12 and collapse is about 120.
        float collapse = (LadyDeathClientState.PHASE_TICKS + pt) * collapseSpeed;

        float alphaBase = 35f + suck * 105f + burst * 160f + boom * 210f;

        // One quad is drawn per iteration; with suck = 1 and no burst or boom there are 30 + 55 =
        // 85 rays, and with all four terms at 1 there are 190.
        for (int i = 0; i < rays; i++) {
            // random direction sphere
            double u = r.nextDouble();
            double v = r.nextDouble();
            double theta = u * (float)(Math.PI * 2.0);
            // Taking acos of 2v - 1 spreads the polar angle evenly over the sphere instead of
            // bunching rays at the poles.
            double phi = Math.acos(2.0 * v - 1.0);

            Vec3 dir = new Vec3(
                    Math.sin(phi) * Math.cos(theta),
                    Math.cos(phi),
                    Math.sin(phi) * Math.sin(theta)
            ).normalize();

            // bias: more rays around camera direction
            double bias = 0.30 + 0.70 * r.nextDouble();
            // Blending in 35% of the look vector skews rays toward the camera direction; the final
            // normalize leaves dir as a unit vector.
            dir = dir.scale(0.65).add(camDir.scale(0.35)).normalize().scale(bias).normalize();

            float jitter = (float)(Math.sin(t * 0.8 + i * 0.7) * (12.0 + boom * 22.0));
            float startR = startBase + r.nextFloat() * (170f + boom * 220f);
            float endR = endBase + r.nextFloat() * 38f;

            // explode => moving far out first (bigger stretch), then collapse rapidly
            startR -= collapse * (0.20f + 0.02f * i);
            // The line above shortened startR by collapse * (0.20 + 0.02 * i), so higher-index
            // rays shrink faster. The index-shifted sine jitter then wobbles each start by up to
            // (12 + 22 * boom) * (0.12 + 0.06 * suck).
            startR += jitter * (0.12f + suck * 0.06f);

            // Keeps each start at least 8 units beyond its end, so a fully collapsed ray keeps a
            // visible length and does not flip past the centre.
            if (startR < endR + 8f) startR = endR + 8f;

            // extra stretch on burst
            float burstStretch = 1.0f + burst * burst * 2.8f + boom * 2.2f;
            // The stretch applies after the clamp; with burst = 1 and boom = 1 the start distance
            // is multiplied by 1 + 2.8 + 2.2 = 6.
            startR *= burstStretch;

            Vec3 p0 = dir.scale(startR);
            Vec3 p1 = dir.scale(endR);

            // The width vector is perpendicular to both the ray and the view direction, so each
            // quad shows its broad side to the viewer. When the ray is nearly parallel to the
            // view, world up is used instead.
            Vec3 side = dir.cross(camDir);
            if (side.lengthSqr() < 1e-5) side = dir.cross(new Vec3(0, 1, 0));
            side = side.normalize();

            // thickness more on burst + boom
            float w = 0.12f + (float) r.nextDouble() * 0.35f + suck * 0.18f + burst * 0.45f + boom * 0.65f;
            Vec3 s = side.scale(w);

            // Per-ray alpha ranges from 0.65 to 1.2 times alphaBase, clamped to 0..255. The inner
            // end gets alpha 0, so each ray fades out as it nears the target.
            int a0 = (int)Mth.clamp(alphaBase * (0.65f + 0.55f * (float) r.nextDouble()), 0, 255);
            int a1 = 0;

            // color a bit “hot” when boom
            int rr = (r.nextFloat() < 0.20f + boom * 0.45f) ? 255 : 235;
            // Red is 255 or 235 and green is 255 or 80, each picked at random with odds that rise
            // with boom; blue is always 255, so rays range from violet toward white.
            int gg = (r.nextFloat() < 0.15f + boom * 0.25f) ? 255 : 80;
            int bb2 = 255;

            putQuad(bb, mat,
                    p0.add(s), p0.subtract(s),
                    p1.subtract(s), p1.add(s),
                    rr, gg, bb2, a0, a1
            );
        }

        // All rays go out in one draw call before the pose is popped.
        BufferUploader.drawWithShader(bb.buildOrThrow());
        ps.popPose();

        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Emits four vertices for QUADS mode in the order A, B, C, D, so callers must pass the corners
     * in order around the quad. A and B form the outer edge at alpha a0, and C and D form the
     * inner edge at alpha a1.
     */
    private static void putQuad(BufferBuilder bb, Matrix4f mat,
                                Vec3 A, Vec3 B, Vec3 C, Vec3 D,
                                int r, int g, int b,
                                int a0, int a1) {
        bb.addVertex(mat, (float)A.x, (float)A.y, (float)A.z).setColor(r, g, b, a0);
        bb.addVertex(mat, (float)B.x, (float)B.y, (float)B.z).setColor(r, g, b, a0);
        bb.addVertex(mat, (float)C.x, (float)C.y, (float)C.z).setColor(r, g, b, a1);
        bb.addVertex(mat, (float)D.x, (float)D.y, (float)D.z).setColor(r, g, b, a1);
    }
}
