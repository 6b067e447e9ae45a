/*
 * Draws a burst of glowing radial beams around the Lady Death effect center during level
 * rendering, reading its shared state from LadyDeathClientState. onRender picks the center and
 * sets additive, depth-free GL state. It then passes four stacked quads per beam, each fading
 * toward the tip, through putBeamQuad into one buffer and draws them in a single call. Beam
 * directions come from a random source reseeded from the game time, so they hold still within a
 * tick and reshuffle on the next.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class LadyDeathBeamsRenderer {

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Only this stage is handled, so the beams are drawn once per frame and every other stage
        // passes through.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // Beams show in phase 3 while the effect is active, or during any burst countdown even
        // when ACTIVE is false.
        boolean show = (LadyDeathClientState.ACTIVE && LadyDeathClientState.PHASE == 3)
                || LadyDeathClientState.BURST_TICKS > 0;

        if (!show) return;

        Camera cam = mc.gameRenderer.getMainCamera();
        PoseStack ps = event.getPoseStack();

        // Adding the partial tick keeps the sine-driven wobble and pulse smooth between game
        // ticks.
        float t = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // A negative TARGET_ID, or an entity the client cannot find, falls back to the stored
        // RX/RY/RZ point; a found target is followed 1.15 blocks above its feet.
        Entity target = (LadyDeathClientState.TARGET_ID >= 0) ? level.getEntity(LadyDeathClientState.TARGET_ID) : null;
        double cx, cy, cz;
        if (target != null) {
            cx = target.getX();
            cy = target.getY() + 1.15;
            cz = target.getZ();
        } else {
            cx = LadyDeathClientState.RX;
            cy = LadyDeathClientState.RY;
            cz = LadyDeathClientState.RZ;
        }

        // GL state
        RenderSystem.disableDepthTest();
        // Source-alpha-plus-one blending makes overlapping layers brighten rather than cover each
        // other. With depth off the beams show through blocks, and with culling off each quad is
        // visible from both sides; all of it is restored after drawing.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        // The seed uses only the whole game time, not the partial tick, so every frame within one
        // tick replays the same random sequence.
        long seed = (level.getGameTime() * 341873128712L) ^ 0x77FFAA1122L;
        RandomSource r = RandomSource.create(seed);

        ps.pushPose();
        // Shifting by center minus camera lets every beam vertex be built around a local origin at
        // the effect center.
        ps.translate(cx - cam.getPosition().x, cy - cam.getPosition().y, cz - cam.getPosition().z);

        Matrix4f mat = ps.last().pose();

        Tesselator tess = Tesselator.getInstance();
        BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        int bt = LadyDeathClientState.BURST_TICKS;
        // burstK is 1 at 95 burst ticks and falls linearly to 0; counts above 95 clamp to 1.
        float burstK = Mth.clamp(bt / 95.0F, 0F, 1F);

        // baseline
        int beams = (bt > 0) ? 260 : 190;
        float lenMin = (bt > 0) ? 60.0F : 42.0F;
        float lenMax = (bt > 0) ? 240.0F : 190.0F;

        // pulso do comprimento (mais forte durante o boom)
        float pulse = (0.85F + 0.55F * (0.5F + 0.5F * Mth.sin(t * 1.35F)));
        // The base pulse swings between 0.85 and 1.40. During a burst it is multiplied by 1.40 at
        // bt 95, rising toward 2.30 as bt nears 0, so the beams stretch as the burst runs out.
        pulse *= (bt > 0) ? (1.40F + (1.0F - burstK) * 0.90F) : 1.0F;

        for (int i = 0; i < beams; i++) {

            // direção base
            float yaw = r.nextFloat() * (float) (Math.PI * 2.0);
            // Pitch spans about plus or minus 1.2 radians before the wobble below adds up to 0.44
            // more.
            float pitch = (r.nextFloat() - 0.5F) * 2.4F;

            // “corrente de vento” (suave, contínua)
            float chaos1 = (float) Math.sin(t * 0.85F + i * 0.33F) * 0.55F;
            float chaos2 = (float) Math.cos(t * 0.72F + i * 0.57F) * 0.44F;

            yaw += chaos1;
            pitch += chaos2;

            Vec3 dir = new Vec3(
                    Mth.cos(yaw) * Mth.cos(pitch),
                    Mth.sin(pitch),
                    Mth.sin(yaw) * Mth.cos(pitch)
            ).normalize();

            // Outside a burst, a draw of 0.5 gives 42 + 0.5 * 148 = 116 blocks, which is then
            // scaled by pulse.
            float L = (lenMin + r.nextFloat() * (lenMax - lenMin)) * pulse;

            // larguras das camadas (maiores durante o boom)
            float wGlow = (bt > 0) ? (3.4F + r.nextFloat() * 1.8F) : (2.2F + r.nextFloat() * 1.2F);
            float wMid  = (bt > 0) ? (1.55F + r.nextFloat() * 0.85F) : (1.05F + r.nextFloat() * 0.65F);
            float wCore = (bt > 0) ? (0.52F + r.nextFloat() * 0.35F) : (0.32F + r.nextFloat() * 0.22F);

            // desvio aleatório da ponta do raio
            Vec3 bend = new Vec3((r.nextDouble() - 0.5) * 1.2,
                    (r.nextDouble() - 0.5) * 0.85,
                    (r.nextDouble() - 0.5) * 1.2).scale(1.05 + 1.35 * (0.5 + 0.5 * Math.sin(t * 1.05 + i)));

            Vec3 p0 = new Vec3(0,0,0);
            // The tip is pushed off the straight ray by a random offset scaled between 1.05 and
            // 2.40 over time, which tilts each beam slightly.
            Vec3 p1 = dir.scale(L).add(bend);

            // perpendicular
            Vec3 up = new Vec3(0, 1, 0);
            Vec3 side = dir.cross(up);
            // When dir points nearly straight up or down, its cross with up is close to zero, so
            // the X axis supplies a usable width direction instead.
            if (side.lengthSqr() < 1e-4) side = dir.cross(new Vec3(1, 0, 0));
            side = side.normalize();

            // cores
            int glowR = 245, glowG = 70, glowB = 255;       // rosa/roxo
            // putBeamQuad: alpha a0 na origem, a1 na ponta (0 => esmaece até sumir)
            putBeamQuad(bb, mat, p0, p1, side, wGlow * 1.35F, glowR, glowG, glowB, 170, 0);
            // Layers run from the widest and faintest to the narrowest: the first glow is 1.35
            // times wider at alpha 170, and a white core sits inside them all.
            putBeamQuad(bb, mat, p0, p1, side, wGlow,           glowR, glowG, glowB, 220, 0);
            putBeamQuad(bb, mat, p0, p1, side, wMid,            glowR, glowG, glowB, 245, 0);
            putBeamQuad(bb, mat, p0, p1, side, wCore,           255,   255,   255,   255, 0);
        }

        // All layers of every beam go to the GPU in this single upload and draw.
        BufferUploader.drawWithShader(bb.buildOrThrow());
        ps.popPose();

        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Builds a flat strip 2 * halfWidth wide from p0 to p1 along sideN, which must be unit length
     * for halfWidth to mean half the width. The origin edge gets alpha a0 and the tip edge a1, so
     * the color fades linearly along the beam.
     */
    private static void putBeamQuad(BufferBuilder bb, Matrix4f mat, Vec3 p0, Vec3 p1, Vec3 sideN,
                                   float halfWidth, int r, int g, int b, int a0, int a1) {
        Vec3 side = sideN.scale(halfWidth);
        Vec3 A = p0.add(side);
        Vec3 B = p0.subtract(side);
        Vec3 C = p1.subtract(side);
        Vec3 D = p1.add(side);

        // The vertex order A, B, C, D walks around the strip's outline, so the four vertices form
        // one quad rather than a crossed shape.
        bb.addVertex(mat, (float)A.x, (float)A.y, (float)A.z).setColor(r, g, b, a0);
        bb.addVertex(mat, (float)B.x, (float)B.y, (float)B.z).setColor(r, g, b, a0);
        bb.addVertex(mat, (float)C.x, (float)C.y, (float)C.z).setColor(r, g, b, a1);
        bb.addVertex(mat, (float)D.x, (float)D.y, (float)D.z).setColor(r, g, b, a1);
    }
}
