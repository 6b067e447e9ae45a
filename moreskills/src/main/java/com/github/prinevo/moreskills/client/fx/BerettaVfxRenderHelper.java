/*
 * Draws translucent, camera-relative effect geometry into one shared quad buffer during the
 * after-particles level render stage. A caller gets a Frame from begin, passes it to any number of
 * shape methods, ORs their boolean results together, and hands that flag to end, which uploads the
 * mesh and restores render state. Composite effects such as warning markers, seals and blooms are
 * layered from primitives (lane, beam, pillar, rings, disk, shard, crossGlow), which append
 * vertices through quad or quadGradient into addVertex. Timing comes from age, envelope and pulse,
 * and per-index variation from hash, which gives the same value for the same seed and salt.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Holds no state of its own. begin and end must bracket each frame's drawing, because begin
 * changes global render state and opens the shared buffer, and only end draws that buffer and
 * resets the state.
 */
public final class BerettaVfxRenderHelper {
    private BerettaVfxRenderHelper() {}

    /**
     * Returns null outside the AFTER_PARTICLES stage or when no level or player exists, and in
     * that case it touches no render state. end accepts null, but every shape method reads fields
     * of the frame, so callers must skip drawing when this returns null.
     */
    public static Frame begin(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return null;

        PoseStack pose = event.getPoseStack();
        Matrix4f matrix = pose.last().pose();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long gameTime = mc.level.getGameTime();

        // Depth testing stays on so terrain still hides effects, but depth writes are off so
        // overlapping translucent layers do not cut each other out. Culling is off because the
        // quads are built with no fixed winding and must show from both sides.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(770, 1, 1, 0);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // The buffer is in QUADS mode, so every shape must append vertices in groups of four.
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Snapshots the pose matrix, camera position, game time and partial tick once, so all
        // shapes drawn this frame share the same view and clock.
        return new Frame(buffer, matrix, camera, gameTime, partial);
    }

    /**
     * The wrote flag decides whether the buffer is drawn or only emptied. Either way, the depth,
     * cull and blend calls at the end run for every non-null frame, resetting the settings changed
     * in begin.
     */
    public static void end(Frame frame, boolean wrote) {
        if (frame == null) return;
        if (wrote) {
            try {
                BufferUploader.drawWithShader(frame.buffer.buildOrThrow());
            } catch (IllegalStateException ignored) {
                // Nothing was built; skip the draw and restore state.
            }
        } else {
            // Helpers such as shard or floorSquare may still have appended invisible vertices;
            // build and release them so the shared buffer is left empty.
            MeshData mesh = frame.buffer.build();
            if (mesh != null) mesh.close();
        }
        // These calls set fixed defaults rather than any state saved in begin.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Elapsed ticks since startTick, including the fraction of the current tick. Example: gameTime
     * 105, startTick 100, partial 0.4 gives 5.4. A startTick in the future is clamped to 0.
     */
    public static float age(Frame frame, long startTick) {
        return Math.max(0.0F, frame.gameTime - startTick + frame.partial);
    }

    /**
     * Flat ribbon from one point to another, 2 * halfWidth wide. The width offset comes from side,
     * which ignores y, so the ribbon always spreads horizontally; a vertical segment spreads along
     * +X. Segments shorter than 0.01 (lengthSqr under 1.0e-4) or with alpha at or below 0.001
     * append nothing and return false.
     */
    public static boolean lane(Frame frame, Vec3 from, Vec3 to, double halfWidth, float r, float g, float b, float a) {
        Vec3 dir = to.subtract(from);
        if (dir.lengthSqr() < 1.0e-4 || a <= 0.001F) return false;
        Vec3 side = side(dir).scale(halfWidth);
        quad(frame, from.subtract(side), from.add(side), to.add(side), to.subtract(side), r, g, b, a);
        return true;
    }

    /**
     * Four crossed ribbons along the axis, so the beam looks solid from most angles. The side and
     * up planes use the full radius, and the two diagonal planes use 0.78 of it, with alpha scaled
     * to 1.0, 0.88 and 0.62.
     */
    public static boolean beam(Frame frame, Vec3 from, Vec3 to, double radius, float r, float g, float b, float a) {
        Vec3 dir = to.subtract(from);
        if (dir.lengthSqr() < 1.0e-4 || a <= 0.001F) return false;
        dir = dir.normalize();
        Vec3 side = side(dir).scale(radius);
        // Crossing the unit direction with the horizontal side vector gives the second plane,
        // perpendicular to both.
        Vec3 up = dir.cross(side);
        // Falls back to world up when the cross product is near zero.
        if (up.lengthSqr() < 1.0e-4) up = new Vec3(0.0, radius, 0.0);
        else up = up.normalize().scale(radius);

        quad(frame, from.subtract(side), from.add(side), to.add(side), to.subtract(side), r, g, b, a);
        quad(frame, from.subtract(up), from.add(up), to.add(up), to.subtract(up), r, g, b, a * 0.88F);
        Vec3 diag1 = side.add(up).normalize().scale(radius * 0.78);
        Vec3 diag2 = side.subtract(up).normalize().scale(radius * 0.78);
        quad(frame, from.subtract(diag1), from.add(diag1), to.add(diag1), to.subtract(diag1), r, g, b, a * 0.62F);
        quad(frame, from.subtract(diag2), from.add(diag2), to.add(diag2), to.subtract(diag2), r, g, b, a * 0.62F);
        return true;
    }

    /**
     * Vertical cross of four ribbons from floor to floor plus height, in fixed world axes, so it
     * does not turn with the camera. The diagonal offsets use 0.72 per axis; for example, with
     * radius 1 the diagonal half-width is about 0.72 * 1.414 = 1.02, close to the straight ones.
     */
    public static boolean pillar(Frame frame, Vec3 floor, double height, double radius,
                                 float r, float g, float b, float a) {
        if (height <= 0.01 || a <= 0.001F) return false;
        Vec3 top = floor.add(0.0, height, 0.0);
        Vec3 x = new Vec3(radius, 0.0, 0.0);
        Vec3 z = new Vec3(0.0, 0.0, radius);
        Vec3 dx = new Vec3(radius * 0.72, 0.0, radius * 0.72);
        Vec3 dz = new Vec3(radius * 0.72, 0.0, -radius * 0.72);
        quad(frame, floor.subtract(x), floor.add(x), top.add(x), top.subtract(x), r, g, b, a);
        quad(frame, floor.subtract(z), floor.add(z), top.add(z), top.subtract(z), r, g, b, a * 0.90F);
        quad(frame, floor.subtract(dx), floor.add(dx), top.add(dx), top.subtract(dx), r, g, b, a * 0.66F);
        quad(frame, floor.subtract(dz), floor.add(dz), top.add(dz), top.subtract(dz), r, g, b, a * 0.66F);
        return true;
    }

    /**
     * Sphere outline made of three great circles in the axis planes plus a thinner, tilted fourth
     * ring with fewer segments. The result is true if any ring wrote. Ring width is radius *
     * 0.052, and freeRing rejects widths at or below 0.001. For example, radius 0.015 passes this
     * check but gives width 0.00078, so every ring returns false.
     */
    public static boolean orb(Frame frame, Vec3 center, double radius,
                              float r, float g, float b, float a) {
        if (radius <= 0.01 || a <= 0.001F) return false;
        Vec3 x = new Vec3(1.0, 0.0, 0.0);
        Vec3 y = new Vec3(0.0, 1.0, 0.0);
        Vec3 z = new Vec3(0.0, 0.0, 1.0);
        boolean wrote = false;
        wrote |= freeRing(frame, center, x, y, radius, radius * 0.052, 36, r, g, b, a);
        wrote |= freeRing(frame, center, z, y, radius, radius * 0.052, 36, r, g, b, a * 0.88F);
        wrote |= freeRing(frame, center, x, z, radius, radius * 0.052, 36, r, g, b, a * 0.76F);
        wrote |= freeRing(frame, center, new Vec3(1.0, 1.0, 0.0), new Vec3(0.0, 0.0, 1.0), radius,
                radius * 0.032, 30, r, g, b, a * 0.52F);
        return wrote;
    }

    public static boolean horizontalRing(Frame frame, Vec3 center, double radius, double width, int segments,
                                         float r, float g, float b, float a) {
        return freeRing(frame, center, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0), radius, width, segments, r,
                g, b, a);
    }

    /**
     * Band around center in the plane spanned by axisA and axisB, from radius - width to radius +
     * width, so its total thickness is 2 * width. The axes are normalized but not made
     * perpendicular. Each segment fades from 42 percent alpha at the inner edge to full alpha at
     * the outer edge.
     */
    public static boolean freeRing(Frame frame, Vec3 center, Vec3 axisA, Vec3 axisB, double radius, double width,
                                   int segments, float r, float g, float b, float a) {
        if (radius <= 0.01 || width <= 0.001 || a <= 0.001F) return false;
        axisA = axisA.normalize();
        axisB = axisB.normalize();
        double inner = Math.max(0.0, radius - width);
        double outer = radius + width;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            // sin of five times the angle gives five bright and dim lobes per loop, with the
            // factor ranging from 0.68 to 1.0.
            float pulse0 = 0.84F + 0.16F * net.minecraft.util.Mth.sin((float) a0 * 5.0F);
            float pulse1 = 0.84F + 0.16F * net.minecraft.util.Mth.sin((float) a1 * 5.0F);
            Vec3 p0i = center.add(axisA.scale(Math.cos(a0) * inner)).add(axisB.scale(Math.sin(a0) * inner));
            Vec3 p0o = center.add(axisA.scale(Math.cos(a0) * outer)).add(axisB.scale(Math.sin(a0) * outer));
            Vec3 p1o = center.add(axisA.scale(Math.cos(a1) * outer)).add(axisB.scale(Math.sin(a1) * outer));
            Vec3 p1i = center.add(axisA.scale(Math.cos(a1) * inner)).add(axisB.scale(Math.sin(a1) * inner));
            quadGradient(frame, p0i, p0o, p1o, p1i,
                    r, g, b, a * 0.42F * pulse0, a * pulse0, a * pulse1, a * 0.42F * pulse1);
        }
        return true;
    }

    /**
     * Flat horizontal annulus split into segments, with alpha 16 percent on the inner edge and
     * full on the outer edge. An inner radius of 0 gives a filled disc whose inner vertices all
     * sit at center. If outer is not greater than inner, nothing is appended.
     */
    public static boolean disk(Frame frame, Vec3 center, double inner, double outer, int segments,
                               float r, float g, float b, float a) {
        if (outer <= inner || a <= 0.001F) return false;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            Vec3 p0i = center.add(Math.cos(a0) * inner, 0.0, Math.sin(a0) * inner);
            Vec3 p0o = center.add(Math.cos(a0) * outer, 0.0, Math.sin(a0) * outer);
            Vec3 p1o = center.add(Math.cos(a1) * outer, 0.0, Math.sin(a1) * outer);
            Vec3 p1i = center.add(Math.cos(a1) * inner, 0.0, Math.sin(a1) * inner);
            quadGradient(frame, p0i, p0o, p1o, p1i, r, g, b, a * 0.16F, a, a, a * 0.16F);
        }
        return true;
    }

    /**
     * Tapered spike, drawn as a quad whose last two vertices share the tip, so it renders as a
     * triangle. The tail sits 0.35 * length behind origin, and alpha rises from 18 and 72 percent
     * at the tail corners to full at the tip. A near-zero direction points it straight up. The
     * four vertices are always appended; only the return value depends on alpha.
     */
    public static boolean shard(Frame frame, Vec3 origin, Vec3 direction, double length, double width,
                                float r, float g, float b, float a) {
        Vec3 dir = direction.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 1.0, 0.0) : direction.normalize();
        Vec3 side = side3D(dir).scale(width);
        Vec3 tip = origin.add(dir.scale(length));
        Vec3 tail = origin.subtract(dir.scale(length * 0.35));
        quadGradient(frame, tail.subtract(side), tail.add(side), tip, tip,
                r, g, b, a * 0.18F, a * 0.72F, a, a);
        return a > 0.001F;
    }

    /**
     * count short arc marks evenly spaced around a horizontal circle, starting at angleOffset
     * radians, each with a radial tick 0.48 long through its start point.
     */
    public static boolean runeRing(Frame frame, Vec3 center, double radius, double angleOffset, int count,
                                   float r, float g, float b, float a) {
        if (a <= 0.001F) return false;
        boolean wrote = false;
        for (int i = 0; i < count; i++) {
            double angle = angleOffset + Math.PI * 2.0 * i / count;
            // The arc span cycles through 0.10, 0.122 and 0.144 radians; for example, i = 4 gives
            // 4 % 3 = 1 and a span of 0.122.
            double span = 0.10 + ((i % 3) * 0.022);
            Vec3 from = center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            Vec3 to = center.add(Math.cos(angle + span) * radius, 0.0, Math.sin(angle + span) * radius);
            wrote |= lane(frame, from, to, 0.055, r, g, b, a);
            Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            wrote |= lane(frame, from.subtract(outward.scale(0.24)), from.add(outward.scale(0.24)),
                    0.032, r, g, b, a * 0.78F);
        }
        return wrote;
    }

    /**
     * Horizontal square 2 * halfExtent on a side, turned to forward's horizontal heading. Like
     * shard, it always appends four vertices and returns false only for alpha at or below 0.001.
     */
    public static boolean floorSquare(Frame frame, Vec3 center, Vec3 forward, double halfExtent,
                                      float r, float g, float b, float a) {
        Vec3 f = flat(forward);
        Vec3 side = side(f);
        Vec3 p0 = center.add(f.scale(halfExtent)).add(side.scale(halfExtent));
        Vec3 p1 = center.add(f.scale(halfExtent)).subtract(side.scale(halfExtent));
        Vec3 p2 = center.subtract(f.scale(halfExtent)).subtract(side.scale(halfExtent));
        Vec3 p3 = center.subtract(f.scale(halfExtent)).add(side.scale(halfExtent));
        quad(frame, p0, p1, p2, p3, r, g, b, a);
        return a > 0.001F;
    }

    /**
     * Faint filled square, a border inset to 86 percent, and a line that sweeps across it along
     * forward.
     */
    public static boolean warningSquare(Frame frame, Vec3 center, Vec3 forward, double halfExtent,
                                        float progress, float alpha) {
        if (alpha <= 0.001F) return false;
        boolean wrote = false;
        wrote |= floorSquare(frame, center, forward, halfExtent, 0.68F, 0.08F, 1.0F, alpha * 0.18F);
        Vec3 f = flat(forward);
        Vec3 side = side(f);
        double edge = halfExtent * 0.86;
        Vec3 p0 = center.add(f.scale(edge)).add(side.scale(edge));
        Vec3 p1 = center.add(f.scale(edge)).subtract(side.scale(edge));
        Vec3 p2 = center.subtract(f.scale(edge)).subtract(side.scale(edge));
        Vec3 p3 = center.subtract(f.scale(edge)).add(side.scale(edge));
        wrote |= lane(frame, p0, p1, 0.075, 0.93F, 0.28F, 1.0F, alpha);
        wrote |= lane(frame, p1, p2, 0.075, 0.93F, 0.28F, 1.0F, alpha);
        wrote |= lane(frame, p2, p3, 0.075, 0.93F, 0.28F, 1.0F, alpha);
        wrote |= lane(frame, p3, p0, 0.075, 0.93F, 0.28F, 1.0F, alpha);
        // The sweep fraction repeats every 1 / 0.15, about 6.67 progress units. For example,
        // progress 5 gives 0.75 and an offset of (0.75 * 2 - 1) * 0.82 = 0.41 of halfExtent ahead
        // of center.
        double sweep = (progress * 0.15) % 1.0;
        Vec3 sweepCenter = center.add(f.scale((sweep * 2.0 - 1.0) * halfExtent * 0.82));
        wrote |= lane(frame, sweepCenter.subtract(side.scale(halfExtent * 0.82)),
                sweepCenter.add(side.scale(halfExtent * 0.82)), 0.045, 1.0F, 0.66F, 1.0F, alpha * 0.92F);
        return wrote;
    }

    /**
     * Marks a straight path with two faint fill layers, two flickering edge lines, a thin centre
     * line and moving chevrons pointing from the from point toward the to point.
     */
    public static boolean warningLane(Frame frame, Vec3 from, Vec3 to, double halfWidth,
                                      float progress, float alpha) {
        if (alpha <= 0.001F) return false;
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length <= 0.01) return false;
        Vec3 forward = delta.scale(1.0 / length);
        Vec3 side = side(forward);
        // The flicker factor ranges from 0.52 to 1.0 as progress advances.
        float flicker = 0.76F + 0.24F * net.minecraft.util.Mth.sin(progress * 0.42F);
        boolean wrote = false;
        wrote |= lane(frame, from, to, halfWidth, 0.50F, 0.0F, 1.0F, alpha * 0.17F);
        wrote |= lane(frame, from, to, halfWidth * 0.58, 0.74F, 0.04F, 1.0F, alpha * 0.10F);
        wrote |= lane(frame, from.add(side.scale(halfWidth)), to.add(side.scale(halfWidth)),
                0.075, 1.0F, 0.40F, 1.0F, alpha * flicker);
        wrote |= lane(frame, from.subtract(side.scale(halfWidth)), to.subtract(side.scale(halfWidth)),
                0.075, 1.0F, 0.40F, 1.0F, alpha * flicker);
        wrote |= lane(frame, from, to, 0.04, 1.0F, 0.78F, 1.0F, alpha * 0.82F);
        // One chevron per 3.6 units of length, clamped to 5 through 20; a 30-long lane gives 8.
        int chevrons = Math.min(20, Math.max(5, (int) (length / 3.6)));
        for (int i = 1; i < chevrons; i++) {
            // The loop starts at 1, so chevrons - 1 arrows are drawn. Adding 0.30 * progress moves
            // them toward the to point, and the modulo wraps them back to the start. Example:
            // chevrons 8, i 7, progress 5 gives 8.5 % 8 = 0.5, so the tip sits 0.5 / 8 of the way
            // along.
            double distance = ((i + progress * 0.30) % chevrons);
            Vec3 tip = from.add(forward.scale(length * distance / chevrons));
            Vec3 base = tip.subtract(forward.scale(0.72));
            // Arm spread is 48 percent of halfWidth but never more than 0.82, so wide lanes keep
            // chevrons of a fixed size.
            Vec3 left = base.add(side.scale(Math.min(halfWidth * 0.48, 0.82)));
            Vec3 right = base.subtract(side.scale(Math.min(halfWidth * 0.48, 0.82)));
            wrote |= lane(frame, left, tip, 0.032, 1.0F, 0.58F, 1.0F, alpha * 0.70F);
            wrote |= lane(frame, right, tip, 0.032, 1.0F, 0.58F, 1.0F, alpha * 0.70F);
        }
        return wrote;
    }

    /**
     * Soft disk band 0.6 either side of the rim, a bright rim ring, a breathing inner ring, and
     * eight rotating ticks. The small y offsets stack each layer slightly above the previous one.
     */
    public static boolean warningCircle(Frame frame, Vec3 center, double outerRadius,
                                        float progress, float alpha) {
        if (alpha <= 0.001F) return false;
        boolean wrote = false;
        wrote |= disk(frame, center, Math.max(0.0, outerRadius - 0.6), outerRadius + 0.6, 56,
                0.60F, 0.04F, 1.0F, alpha * 0.14F);
        wrote |= horizontalRing(frame, center.add(0.0, 0.018, 0.0), outerRadius, 0.09, 72,
                0.98F, 0.34F, 1.0F, alpha);
        // The inner ring's radius swings between 0.32 and 0.52 of outerRadius.
        wrote |= horizontalRing(frame, center.add(0.0, 0.032, 0.0),
                outerRadius * (0.42 + Math.sin(progress * 0.42) * 0.10), 0.045, 52,
                1.0F, 0.64F, 1.0F, alpha * 0.82F);
        // Each tick is 1.0 long, centred on the rim, and the set turns 0.035 radians per progress
        // unit.
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * 2.0 * i / 8.0 + progress * 0.035;
            Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 start = center.add(outward.scale(outerRadius));
            wrote |= lane(frame, start.subtract(outward.scale(0.5)), start.add(outward.scale(0.5)),
                    0.045, 1.0F, 0.52F, 1.0F, alpha * 0.88F);
        }
        return wrote;
    }

    /**
     * Builds on warningCircle with two rune rings turning in opposite directions, at 1.35 and 0.64
     * of radius, plus a horizontal cross reaching 1.65 * radius from center.
     */
    public static boolean targetSeal(Frame frame, Vec3 center, double radius,
                                     float progress, float alpha) {
        if (alpha <= 0.001F) return false;
        boolean wrote = false;
        wrote |= warningCircle(frame, center, radius, progress, alpha);
        wrote |= runeRing(frame, center.add(0.0, 0.04, 0.0), radius * 1.35,
                progress * 0.08, 16, 1.0F, 0.42F, 1.0F, alpha * 0.86F);
        wrote |= runeRing(frame, center.add(0.0, 0.06, 0.0), radius * 0.64,
                -progress * 0.11, 12, 1.0F, 0.72F, 1.0F, alpha * 0.92F);
        Vec3 x = new Vec3(radius * 1.65, 0.0, 0.0);
        Vec3 z = new Vec3(0.0, 0.0, radius * 1.65);
        wrote |= lane(frame, center.subtract(x), center.add(x), 0.045, 1.0F, 0.52F, 1.0F, alpha * 0.78F);
        wrote |= lane(frame, center.subtract(z), center.add(z), 0.045, 1.0F, 0.52F, 1.0F, alpha * 0.78F);
        return wrote;
    }

    /**
     * Ground glow, three stacked rings, and 14 shards spraying outward from the rim.
     */
    public static boolean shockwaveBloom(Frame frame, Vec3 center, double radius,
                                         float age, int seed, float alpha) {
        if (alpha <= 0.001F) return false;
        boolean wrote = false;
        wrote |= disk(frame, center.add(0.0, 0.025, 0.0), Math.max(0.0, radius - 1.2), radius + 1.2, 72,
                0.38F, 0.0F, 1.0F, alpha * 0.12F);
        wrote |= horizontalRing(frame, center.add(0.0, 0.08, 0.0), radius, 0.20, 88,
                1.0F, 0.34F, 1.0F, alpha);
        wrote |= horizontalRing(frame, center.add(0.0, 0.16, 0.0), radius * 0.96, 0.08, 88,
                1.0F, 0.90F, 1.0F, alpha);
        wrote |= horizontalRing(frame, center.add(0.0, 0.28, 0.0), radius * 1.08, 0.12, 88,
                0.48F, 0.0F, 1.0F, alpha * 0.50F);
        int rays = 14;
        for (int i = 0; i < rays; i++) {
            // hash offsets each ray's angle by up to 0.24 radians, so the same seed always gives
            // the same irregular spacing.
            double angle = Math.PI * 2.0 * i / rays + age * 0.035 + hash(seed, i) * 0.24;
            Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 p = center.add(dir.scale(radius)).add(0.0, 0.12, 0.0);
            // The added 0.30 on y tilts each shard upward before shard normalizes the direction.
            // Lengths run from 0.75 to 1.6.
            wrote |= shard(frame, p, dir.add(0.0, 0.30, 0.0), 0.75 + hash(seed, i + 40) * 0.85,
                    0.06, 1.0F, 0.44F, 1.0F, alpha * 0.72F);
        }
        return wrote;
    }

    /**
     * Same layout as warningSquare but dimmer, with a 0.84 inset border and a centre ring in place
     * of the sweep line.
     */
    public static boolean safeSquare(Frame frame, Vec3 center, Vec3 forward, double halfExtent,
                                     float progress, float alpha) {
        if (alpha <= 0.001F) return false;
        boolean wrote = false;
        wrote |= floorSquare(frame, center, forward, halfExtent, 0.72F, 0.32F, 1.0F, alpha * 0.055F);
        Vec3 f = flat(forward);
        Vec3 side = side(f);
        double inset = halfExtent * 0.84;
        Vec3 p0 = center.add(f.scale(inset)).add(side.scale(inset));
        Vec3 p1 = center.add(f.scale(inset)).subtract(side.scale(inset));
        Vec3 p2 = center.subtract(f.scale(inset)).subtract(side.scale(inset));
        Vec3 p3 = center.subtract(f.scale(inset)).add(side.scale(inset));
        wrote |= lane(frame, p0, p1, 0.045, 0.90F, 0.72F, 1.0F, alpha * 0.72F);
        wrote |= lane(frame, p1, p2, 0.045, 0.90F, 0.72F, 1.0F, alpha * 0.72F);
        wrote |= lane(frame, p2, p3, 0.045, 0.90F, 0.72F, 1.0F, alpha * 0.72F);
        wrote |= lane(frame, p3, p0, 0.045, 0.90F, 0.72F, 1.0F, alpha * 0.72F);
        // The ring radius swings between 0.26 and 0.46 of halfExtent.
        double split = 0.36 + Math.sin(progress * 0.34) * 0.10;
        wrote |= horizontalRing(frame, center.add(0.0, 0.03, 0.0), halfExtent * split, 0.045, 32,
                1.0F, 0.84F, 1.0F, alpha * 0.74F);
        return wrote;
    }

    /**
     * Three axis-aligned squares crossing at center, so the glow shows from any view. Alpha is 0
     * at the first and third corners and peaks at the second and fourth, so each square has a
     * diagonal fade. Past the guard it always returns true.
     */
    public static boolean crossGlow(Frame frame, Vec3 center, double size,
                                    float r, float g, float b, float a) {
        if (a <= 0.001F || size <= 0.01) return false;
        Vec3 x = new Vec3(size, 0.0, 0.0);
        Vec3 y = new Vec3(0.0, size, 0.0);
        Vec3 z = new Vec3(0.0, 0.0, size);
        quadGradient(frame, center.subtract(x).subtract(y), center.add(x).subtract(y),
                center.add(x).add(y), center.subtract(x).add(y),
                r, g, b, 0.0F, a * 0.35F, 0.0F, a * 0.35F);
        quadGradient(frame, center.subtract(z).subtract(y), center.add(z).subtract(y),
                center.add(z).add(y), center.subtract(z).add(y),
                r, g, b, 0.0F, a * 0.35F, 0.0F, a * 0.35F);
        quadGradient(frame, center.subtract(x).subtract(z), center.add(x).subtract(z),
                center.add(x).add(z), center.subtract(x).add(z),
                r, g, b, 0.0F, a * 0.26F, 0.0F, a * 0.26F);
        return true;
    }

    /**
     * Layered glow and orb shells with a bright core, plus 10 shards circling the centre. seed
     * shifts the phase of the pulse and flicker and picks the orbit spread.
     */
    public static boolean bloomOrb(Frame frame, Vec3 center, double radius,
                                   float age, int seed, float alpha) {
        if (alpha <= 0.001F) return false;
        boolean wrote = false;
        // pulse ranges from 0.76 to 1.0 and flicker from 0.64 to 1.0; flicker runs about twice as
        // fast.
        float pulse = 0.88F + 0.12F * net.minecraft.util.Mth.sin(age * 0.58F + seed * 0.001F);
        float flicker = 0.82F + 0.18F * net.minecraft.util.Mth.sin(age * 1.17F + seed * 0.003F);
        wrote |= crossGlow(frame, center, radius * 3.25 * pulse, 0.24F, 0.0F, 0.72F, alpha * 0.14F);
        wrote |= crossGlow(frame, center, radius * 2.35 * pulse, 0.48F, 0.0F, 1.0F, alpha * 0.22F);
        wrote |= crossGlow(frame, center, radius * 1.48 * pulse, 0.92F, 0.10F, 1.0F, alpha * 0.40F);
        wrote |= orb(frame, center, radius * 1.22 * pulse, 0.18F, 0.0F, 0.42F, alpha * 0.76F);
        wrote |= orb(frame, center, radius * 0.82 * pulse, 0.88F, 0.10F, 1.0F, alpha);
        wrote |= orb(frame, center, radius * 0.34 * flicker, 1.0F, 0.88F, 1.0F, alpha);
        wrote |= crossGlow(frame, center, radius * 0.52 * flicker, 1.0F, 0.82F, 1.0F, alpha);
        for (int i = 0; i < 10; i++) {
            // Angular speed per age unit depends on i % 3 and is 0.052, 0.061 or 0.070, so the
            // shards drift apart over time.
            double angle = age * (0.052 + (i % 3) * 0.009) + Math.PI * 2.0 * i / 10.0 + hash(seed, i) * 0.52;
            double orbit = radius * (1.28 + hash(seed, i + 50) * 0.28);
            Vec3 orbitCenter = center.add(Math.cos(angle) * orbit,
                    Math.sin(age * 0.12 + i) * radius * 0.48,
                    Math.sin(angle) * orbit);
            // Passing the offset from center as the direction points each shard straight outward
            // from the orb.
            wrote |= shard(frame, orbitCenter, orbitCenter.subtract(center),
                    radius * (0.46 + hash(seed, i + 20) * 0.42), radius * 0.04,
                    0.96F, 0.30F, 1.0F, alpha * 0.78F);
            // Only even-indexed shards get an extra glow.
            if ((i & 1) == 0) {
                wrote |= crossGlow(frame, orbitCenter, radius * 0.22, 1.0F, 0.54F, 1.0F, alpha * 0.38F);
            }
        }
        return wrote;
    }

    /**
     * Six coaxial beams from 3.65 times down to 0.11 times the radius, with only the fourth
     * pulsing, plus glowing sparks moving along the axis.
     */
    public static boolean bloomBeam(Frame frame, Vec3 from, Vec3 to, double radius,
                                    float age, int seed, float alpha) {
        if (alpha <= 0.001F) return false;
        boolean wrote = false;
        float pulse = 0.88F + 0.12F * net.minecraft.util.Mth.sin(age * 0.72F + seed * 0.002F);
        wrote |= beam(frame, from, to, radius * 3.65, 0.05F, 0.0F, 0.18F, alpha * 0.12F);
        wrote |= beam(frame, from, to, radius * 2.65, 0.18F, 0.0F, 0.56F, alpha * 0.20F);
        wrote |= beam(frame, from, to, radius * 1.82, 0.52F, 0.0F, 1.0F, alpha * 0.38F);
        wrote |= beam(frame, from, to, radius * pulse, 0.90F, 0.10F, 1.0F, alpha * 0.94F);
        wrote |= beam(frame, from, to, radius * 0.38, 1.0F, 0.76F, 1.0F, alpha);
        wrote |= beam(frame, from, to, radius * 0.11, 1.0F, 0.98F, 1.0F, alpha);
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length > 0.01) {
            Vec3 forward = delta.scale(1.0 / length);
            // side3D is used instead of side, so sparks still spread sideways when the beam is
            // vertical.
            Vec3 side = side3D(forward);
            // One spark per 3.6 units of length, clamped to 7 through 22.
            int sparks = Math.min(22, Math.max(7, (int) (length / 3.6)));
            for (int i = 0; i < sparks; i++) {
                // Evenly spaced positions move toward the to point and wrap. Example: 7 sparks, i
                // 0, age 10 gives (0.5 + 2.8) % 7 = 3.3, so t is about 0.471.
                double t = ((i + 0.5 + age * 0.28) % sparks) / sparks;
                Vec3 p = from.add(forward.scale(length * t));
                // hash values from 0 to 1 map to a lateral offset of up to 1.4 * radius either
                // side of the axis.
                double sideScale = (hash(seed, i) - 0.5) * radius * 2.8;
                p = p.add(side.scale(sideScale));
                double size = radius * (0.18 + hash(seed, i + 90) * 0.26);
                wrote |= crossGlow(frame, p, size * 2.4, 0.42F, 0.0F, 1.0F, alpha * 0.18F);
                wrote |= crossGlow(frame, p, size, 1.0F, 0.42F, 1.0F, alpha * 0.46F);
            }
        }
        return wrote;
    }

    /**
     * Has no alpha check of its own; bloomBeam and bloomOrb each reject low alpha. seed + 19 keeps
     * the orb's pattern independent of the beam's.
     */
    public static boolean verticalRay(Frame frame, Vec3 floor, double height, double radius,
                                      float age, int seed, float alpha) {
        Vec3 top = floor.add(0.0, height, 0.0);
        boolean wrote = false;
        wrote |= bloomBeam(frame, top, floor, radius, age, seed, alpha);
        wrote |= bloomOrb(frame, floor.add(0.0, 0.25, 0.0), radius * 1.5, age, seed + 19, alpha * 0.72F);
        return wrote;
    }

    public static boolean impactBloom(Frame frame, Vec3 center, double radius,
                                      float age, int seed, float alpha) {
        if (alpha <= 0.001F) return false;
        boolean wrote = false;
        // The spread grows linearly with age; age 5 gives radius * 1.65.
        double expand = radius * (0.65 + age * 0.20);
        wrote |= disk(frame, center.add(0.0, 0.02, 0.0), 0.0, expand * 0.55, 64,
                0.48F, 0.0F, 1.0F, alpha * 0.20F);
        wrote |= horizontalRing(frame, center.add(0.0, 0.04, 0.0), expand, 0.12, 72,
                0.92F, 0.22F, 1.0F, alpha);
        wrote |= horizontalRing(frame, center.add(0.0, 0.08, 0.0), expand * 1.45, 0.08, 72,
                0.62F, 0.04F, 1.0F, alpha * 0.58F);
        wrote |= pillar(frame, center, radius * (2.8 + age * 0.28), radius * 0.42,
                0.72F, 0.06F, 1.0F, alpha * 0.48F);
        wrote |= bloomOrb(frame, center.add(0.0, radius * 0.52, 0.0), radius * 0.72, age, seed, alpha * 0.78F);
        // The y component of each direction ranges from 0.45 to 1.6 before shard normalizes it, so
        // all 16 shards point upward at different slopes.
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0 * i / 16.0 + hash(seed, i) * 0.34;
            Vec3 dir = new Vec3(Math.cos(angle), 0.45 + hash(seed, i + 40) * 1.15, Math.sin(angle));
            wrote |= shard(frame, center.add(0.0, 0.12, 0.0), dir,
                    radius * (0.80 + hash(seed, i + 80) * 1.20), radius * 0.045,
                    0.88F, 0.14F, 1.0F, alpha * 0.82F);
        }
        return wrote;
    }

    /**
     * count drifting sparks scattered around center, each a soft glow with a small upward shard.
     */
    public static boolean sparkField(Frame frame, Vec3 center, double radius,
                                     float age, int seed, int count, float alpha) {
        if (alpha <= 0.001F) return false;
        boolean wrote = false;
        for (int i = 0; i < count; i++) {
            // Each spark reads salts i * 7 + 1 through i * 7 + 5, so no two sparks or fields share
            // a hash value.
            double angle = hash(seed, i * 7 + 1) * Math.PI * 2.0 + age * (0.018 + hash(seed, i * 7 + 2) * 0.032);
            double distance = radius * (0.18 + hash(seed, i * 7 + 3) * 0.88);
            // The vertical offset runs from -0.455 to 0.845 of radius, so more sparks sit above
            // center, plus a bob of up to 0.22.
            double y = center.y + (hash(seed, i * 7 + 4) - 0.35) * radius * 1.3 + Math.sin(age * 0.08 + i) * 0.22;
            Vec3 p = new Vec3(center.x + Math.cos(angle) * distance, y, center.z + Math.sin(angle) * distance);
            double size = radius * (0.025 + hash(seed, i * 7 + 5) * 0.035);
            wrote |= crossGlow(frame, p, size * 3.0, 0.68F, 0.04F, 1.0F, alpha * 0.18F);
            wrote |= shard(frame, p, new Vec3(Math.cos(angle), 0.8, Math.sin(angle)),
                    size * 2.0, size * 0.18, 1.0F, 0.52F, 1.0F, alpha * 0.78F);
        }
        return wrote;
    }

    /**
     * Turns the horizontal part of dir a quarter turn, mapping (x, z) to (-z, x). For example, (1,
     * 0, 0) gives (0, 0, 1). A vertical or zero direction returns +X.
     */
    public static Vec3 side(Vec3 dir) {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        if (flat.lengthSqr() < 1.0e-4) return new Vec3(1.0, 0.0, 0.0);
        flat = flat.normalize();
        return new Vec3(-flat.z, 0.0, flat.x);
    }

    /**
     * Unit heading in the horizontal plane; a vertical or zero input returns +Z.
     */
    public static Vec3 flat(Vec3 dir) {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        return flat.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
    }

    /**
     * Turns the flat heading about the vertical axis; for example, (1, 0, 0) by half pi gives (0,
     * 0, 1).
     */
    public static Vec3 rotate(Vec3 dir, double radians) {
        Vec3 flat = flat(dir);
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return new Vec3(flat.x * c - flat.z * s, 0.0, flat.x * s + flat.z * c).normalize();
    }

    /**
     * Clamps to 0..1, then applies the smoothstep curve: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    public static float smooth(float value) {
        value = net.minecraft.util.Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Rises over fade ticks after start and falls over fade ticks before end. Example: start 0,
     * end 20, fade 4, age 2 gives smooth(0.5) * smooth(4.5) = 0.5 * 1 = 0.5. A fade of 0 or less
     * is raised to 0.001, which makes both edges near instant.
     */
    public static float envelope(float age, float start, float end, float fade) {
        float in = smooth((age - start) / Math.max(0.001F, fade));
        float out = smooth((end - age) / Math.max(0.001F, fade));
        return in * out;
    }

    /**
     * Peak of 1 at center, falling quadratically to 0 at width away. Example: center 10, width 4,
     * age 12 gives x = 0.5 and 0.25. A width of 0 or less always yields 0.
     */
    public static float pulse(float age, float center, float width) {
        float d = Math.abs(age - center);
        if (d >= width) return 0.0F;
        float x = 1.0F - d / width;
        return x * x;
    }

    /**
     * Mixes seed and salt with xor-shifts and multiplies that wrap on int overflow, then masks off
     * the sign bit and divides, giving a value from 0 to 1 inclusive.
     */
    public static double hash(int seed, int salt) {
        int x = seed ^ (salt * 0x9E3779B9);
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return (x & 0x7fffffff) / (double) Integer.MAX_VALUE;
    }

    /**
     * Perpendicular built from a cross product, so unlike side it can tilt out of the horizontal.
     * The reference axis switches to X when dir is within about 23 degrees of vertical (|y| above
     * 0.92), which keeps the cross product well away from zero.
     */
    private static Vec3 side3D(Vec3 dir) {
        Vec3 up = Math.abs(dir.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 side = dir.cross(up);
        if (side.lengthSqr() < 1.0e-4) side = new Vec3(1.0, 0.0, 0.0);
        return side.normalize();
    }

    /**
     * Corners must be given in order around the quad, because the buffer joins them in that order.
     */
    private static void quad(Frame frame, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float r, float g, float blue, float alpha) {
        addVertex(frame, a, r, g, blue, alpha);
        addVertex(frame, b, r, g, blue, alpha);
        addVertex(frame, c, r, g, blue, alpha);
        addVertex(frame, d, r, g, blue, alpha);
    }

    private static void quadGradient(Frame frame, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                     float r, float g, float blue, float aa, float ab, float ac, float ad) {
        addVertex(frame, a, r, g, blue, aa);
        addVertex(frame, b, r, g, blue, ab);
        addVertex(frame, c, r, g, blue, ac);
        addVertex(frame, d, r, g, blue, ad);
    }

    /**
     * Subtracting the camera in double precision before casting to float keeps precision at large
     * world coordinates, and the pose matrix captured in begin then places the vertex in view.
     * Channels are clamped, so alpha scales above 1 saturate.
     */
    private static void addVertex(Frame frame, Vec3 world, float r, float g, float b, float a) {
        frame.buffer.addVertex(frame.matrix,
                        (float) (world.x - frame.camera.x),
                        (float) (world.y - frame.camera.y),
                        (float) (world.z - frame.camera.z))
                .setColor(net.minecraft.util.Mth.clamp(r, 0.0F, 1.0F),
                        net.minecraft.util.Mth.clamp(g, 0.0F, 1.0F),
                        net.minecraft.util.Mth.clamp(b, 0.0F, 1.0F),
                        net.minecraft.util.Mth.clamp(a, 0.0F, 1.0F));
    }

    /**
     * Valid only between begin and end: buffer is the shared Tesselator buffer opened in begin,
     * and gameTime and partial feed age.
     */
    public record Frame(BufferBuilder buffer, Matrix4f matrix, Vec3 camera, long gameTime, float partial) {
    }
}
