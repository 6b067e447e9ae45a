/*
 * Draws glowing, swaying ribbons over nearby portal blocks after particles are rendered. Each
 * frame, tickStrands fades every tracked strand toward full while its block is still a portal
 * within 48 blocks of the camera, and drops strands that have faded out. On every 21st call it
 * also scans a box around the camera for new portal blocks, up to a cap of 16. render then draws
 * each visible strand as two crossed ribbons spinning about the block's vertical axis, with
 * additive blending and depth writes off.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class PathsPortalStrandRenderer {

    /**
     * At most one strand per block position, because hasStrand guards every add.
     */
    private static final List<PortalStrand> STRANDS = new ArrayList<>();

    /**
     * The scan box spans ±32 blocks horizontally and ±16 vertically. Its corner lies 48 blocks
     * from the centre, so about every scanned portal begins inside KEEP_RADIUS.
     */
    private static final int SCAN_RADIUS = 32;
    private static final int KEEP_RADIUS = 48;
    private static final int MAX_STRANDS = 16;

    /**
     * Calls left before the next scan.
     */
    private static int scanCooldown = 0;

    private PathsPortalStrandRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage, and only this stage draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            // Clearing here stops strands from a world that has been left from carrying over.
            STRANDS.clear();
            return;
        }

        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = level.getGameTime() + partialTick;

        tickStrands(level, camPos);
        // Ticking happens before this check, so fading and scanning run even when nothing is
        // drawn.
        if (STRANDS.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();

        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        // Additive blending with depth writes off lets overlapping translucent strands add up
        // instead of hiding each other.
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
        );
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        for (PortalStrand strand : STRANDS) {
            float alpha = strand.alpha;
            if (alpha <= 0.01F) continue;

            double x = strand.pos.getX() + 0.5D;
            // Centred on the block horizontally and 0.05 above its floor, placed relative to the
            // camera.
            double y = strand.pos.getY() + 0.05D;
            double z = strand.pos.getZ() + 0.5D;

            poseStack.pushPose();
            poseStack.translate(x - camPos.x, y - camPos.y, z - camPos.z);

            // Spins 1.15 degrees per tick, with a per-block offset from the seed so neighbouring
            // strands are out of step.
            float yaw = time * 1.15F + strand.seed * 360.0F;
            poseStack.mulPose(new Quaternionf().rotateY((float) Math.toRadians(yaw)));

            renderSingleStrand(poseStack, time, strand.seed, alpha);

            // A second ribbon, turned 90 degrees with a shifted time and seed at 72% opacity,
            // forms a cross with the first.
            poseStack.mulPose(new Quaternionf().rotateY((float) Math.toRadians(90.0D)));
            renderSingleStrand(poseStack, time + 11.0F, strand.seed + 0.37F, alpha * 0.72F);

            poseStack.popPose();
        }

        // Puts back the render state changed above.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Each call moves alpha 12% of the way toward its target; from 0 toward 1 this gives 0.12,
     * then about 0.23, and so on.
     */
    private static void tickStrands(ClientLevel level, Vec3 camPos) {
        Iterator<PortalStrand> iterator = STRANDS.iterator();
        while (iterator.hasNext()) {
            PortalStrand strand = iterator.next();

            double dx = strand.pos.getX() + 0.5D - camPos.x;
            // Measures from the block centre, while render anchors the strand near the block
            // floor.
            double dy = strand.pos.getY() + 0.5D - camPos.y;
            double dz = strand.pos.getZ() + 0.5D - camPos.z;
            double distSq = dx * dx + dy * dy + dz * dz;

            boolean stillPortal = level.getBlockState(strand.pos).is(ModBlocks.PATHS_PORTAL.get());
            boolean closeEnough = distSq <= KEEP_RADIUS * KEEP_RADIUS;

            float target = stillPortal && closeEnough ? 1.0F : 0.0F;
            strand.alpha = Mth.lerp(0.12F, strand.alpha, target);

            // A strand is removed only when its target is 0. A new strand starting at alpha 0 with
            // target 1 is therefore kept.
            if (strand.alpha < 0.02F && (!stillPortal || !closeEnough)) {
                iterator.remove();
            }
        }

        // Starting from 0, this scans, sets 20, then skips 20 calls, so a scan runs on every 21st
        // call.
        if (scanCooldown-- > 0) return;
        scanCooldown = 20;

        if (STRANDS.size() >= MAX_STRANDS) return;

        BlockPos center = BlockPos.containing(camPos);
        for (BlockPos scanPos : BlockPos.betweenClosed(
                center.offset(-SCAN_RADIUS, -16, -SCAN_RADIUS),
                center.offset(SCAN_RADIUS, 16, SCAN_RADIUS)
        )) {
            // Stops in the middle of the scan once the cap is reached.
            if (STRANDS.size() >= MAX_STRANDS) return;

            BlockState state = level.getBlockState(scanPos);
            if (!state.is(ModBlocks.PATHS_PORTAL.get())) continue;
            if (hasStrand(scanPos)) continue;

            // betweenClosed reuses one mutable position, so an immutable copy is stored.
            STRANDS.add(new PortalStrand(scanPos.immutable(), hash(scanPos)));
        }
    }

    private static boolean hasStrand(BlockPos pos) {
        for (PortalStrand strand : STRANDS) {
            if (strand.pos.equals(pos)) return true;
        }
        return false;
    }

    /**
     * One ribbon 7.5 tall built from 42 segments, with its base at the local origin.
     */
    private static void renderSingleStrand(PoseStack poseStack, float time, float seed, float alpha) {
        Matrix4f mat = poseStack.last().pose();
        int segments = 42;
        float height = 7.5F;
        float width = 0.34F;
        // Breathes between 0.45 and 0.85 in width scale.
        float pulse = 0.65F + Mth.sin(time * 0.12F + seed * 6.28F) * 0.20F;

        // Each half of the band is its own strip, from one edge to the centre line.
        for (int side = -1; side <= 1; side += 2) {
            BufferBuilder bb = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLE_STRIP,
                    DefaultVertexFormat.POSITION_COLOR
            );
            for (int i = 0; i <= segments; i++) {
                float t = i / (float) segments;
                float y = t * height;

                // Zero at the two ends and 1 at mid-height, so sway, width and opacity all taper
                // at the tips.
                float middle = Mth.sin(t * (float) Math.PI);
                float waveA = Mth.sin(time * 0.080F + seed * 12.0F + t * 11.0F) * 0.28F;
                float waveB = Mth.sin(time * 0.045F + seed * 7.0F + t * 23.0F) * 0.11F;
                float sway = (waveA + waveB) * middle;

                // Half-width ranges from 0.153·pulse at the ends to 0.544·pulse at the middle.
                float strandWidth = width * (0.45F + middle * 1.15F) * pulse;

                // At full alpha in the middle, the edge gets alpha 80 and the centre line gets
                // 185.
                int aOuter = Mth.clamp((int) (alpha * middle * 80.0F), 0, 255);
                int aInner = Mth.clamp((int) (alpha * middle * 185.0F), 0, 255);

                bb.addVertex(mat, sway + side * strandWidth, y, 0.0F)
                        .setColor(0x69, 0x2A, 0xFF, aOuter);

                bb.addVertex(mat, sway, y, 0.0F)
                        .setColor(0xD2, 0xB9, 0xFF, aInner);
            }

            BufferUploader.drawWithShader(bb.buildOrThrow());
        }
    }

    // Mixes the packed block position into a stable seed in [0, 1].
    private static float hash(BlockPos pos) {
        long value = pos.asLong();
        value ^= (value >>> 33);
        value *= 0xff51afd7ed558ccdL;
        value ^= (value >>> 33);
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= (value >>> 33);
        // The low 24 bits are divided by 2²⁴ − 1, giving a value from 0 to 1 inclusive.
        return (value & 0xFFFFFFL) / 16777215.0F;
    }

    /**
     * Per-portal state: a fixed position and seed, and an alpha that starts at 0 and fades in.
     */
    private static final class PortalStrand {
        private final BlockPos pos;
        private final float seed;
        private float alpha;

        private PortalStrand(BlockPos pos, float seed) {
            this.pos = pos;
            this.seed = seed;
            this.alpha = 0.0F;
        }
    }
}
