/*
 * Keeps client-side lists of ice barriers and freeze fields, ages them each tick and draws them
 * each frame. A spawn call either merges into a nearby live effect or appends a new one, and the
 * oldest entries are trimmed past 8 barriers or 12 fields. tick must run once per client tick,
 * because expiry and fade timings count in ticks. render draws both lists in three batched passes
 * (triangles, then quads, then lines) inside one beginIce and endIce bracket.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ElfariaMyrdasFridolieteVfxClient {
    /**
     * Ordered oldest first, because new barriers are appended and the cap removes index 0.
     */
    private static final List<Barrier> BARRIERS = new ArrayList<>();
    /**
     * Holds both break bursts and freeze fields, so the cap of 12 counts both kinds together.
     */
    private static final List<FreezeField> FIELDS = new ArrayList<>();
    private static final int EDGE = ElfariaVfxVertexHelper.rgba(244, 255, 255, 220);

    private ElfariaMyrdasFridolieteVfxClient() {
    }

    public static void spawnBarrier(Vec3 center, float radius, int life, long seed, boolean main) {
        // A nearby barrier is refreshed instead of stacking a new one
        for (Barrier barrier : BARRIERS) {
            // Squared-distance test: merge within max(2, radius/2) blocks, so radius 6 merges
            // within 3 and radius 2 within 2. Only the first match in list order is refreshed.
            if (barrier.center.distanceToSqr(center) <= Math.max(4.0D, radius * radius * 0.25D)) {
                barrier.refresh(center, radius, Math.max(16, life), seed, main);
                return;
            }
        }
        // A life below 16 ticks is raised to 16, both here and in refresh.
        BARRIERS.add(new Barrier(center, radius, Math.max(16, life), seed, main));
        while (BARRIERS.size() > 8) BARRIERS.remove(0);
    }

    public static void spawnBreak(Vec3 center, float radius, long seed) {
        // Bursts are always appended and never merged, at 1.55 times the radius with a fixed life
        // of 38 ticks.
        FIELDS.add(new FreezeField(center, radius * 1.55f, 38, seed, true));
        while (FIELDS.size() > 12) FIELDS.remove(0);
    }

    public static void spawnFieldFreeze(Vec3 center, float radius, long seed) {
        for (FreezeField field : FIELDS) {
            // Break bursts are skipped, so a freeze never merges into one. Other fields merge
            // within max(3, about 0.67 of the radius) blocks, so radius 10 gives about 6.7.
            if (!field.breakBurst && field.center.distanceToSqr(center) <= Math.max(9.0D, radius * radius * 0.45D)) {
                field.refresh(center, radius, seed);
                return;
            }
        }
        FIELDS.add(new FreezeField(center, radius, 52, seed, false));
        while (FIELDS.size() > 12) FIELDS.remove(0);
    }

    public static void tick() {
        // Ages every effect by one tick and drops the expired ones
        BARRIERS.removeIf(v -> ++v.age >= v.expireAge);
        FIELDS.removeIf(v -> ++v.age >= v.expireAge);
    }

    public static void render(PoseStack poseStack, float partialTicks) {
        if (BARRIERS.isEmpty() && FIELDS.isEmpty()) return;
        ElfariaVfxVertexHelper.beginIce();
        Vec3 cam = ElfariaVfxVertexHelper.camera();
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder tris = ElfariaVfxVertexHelper.beginTriangles();
        for (Barrier barrier : BARRIERS) renderBarrier(tris, matrix, cam, barrier, partialTicks);
        for (FreezeField field : FIELDS) renderFieldSpikes(tris, matrix, cam, field, partialTicks);
        ElfariaVfxVertexHelper.finish(tris);
        // Each buffer is finished before the next one begins, so the three primitive kinds never
        // share a buffer.
        BufferBuilder quads = ElfariaVfxVertexHelper.beginQuads();
        for (FreezeField field : FIELDS) renderFieldSheet(quads, matrix, cam, field, partialTicks);
        ElfariaVfxVertexHelper.finish(quads);
        BufferBuilder lines = ElfariaVfxVertexHelper.beginLines();
        for (Barrier barrier : BARRIERS) renderBarrierEdges(lines, matrix, cam, barrier, partialTicks);
        for (FreezeField field : FIELDS) renderFieldLines(lines, matrix, cam, field, partialTicks);
        ElfariaVfxVertexHelper.finish(lines);
        ElfariaVfxVertexHelper.endIce();
    }

    private static void renderBarrier(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Barrier barrier, float partialTicks) {
        // Faces fade in over the first 5 ticks and out over the last 8, and live is the product of
        // the two. Nearly invisible barriers are skipped.
        double birth = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, (barrier.age + partialTicks) / 5.0D));
        double remain = barrier.expireAge - barrier.age - partialTicks;
        double fade = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, remain / 8.0D));
        double live = birth * fade;
        if (live <= 0.002D) return;
        Vec3 c = ElfariaVfxVertexHelper.rel(barrier.center, cam).add(0.0D, 0.04D, 0.0D);
        // Main barriers are wider and taller: radius 4 gives a 4.6 base and 10.2 height, against
        // 4.08 and 8.72 otherwise.
        double r = barrier.radius * (barrier.main ? 1.15D : 1.02D);
        double h = barrier.radius * (barrier.main ? 2.55D : 2.18D);
        ElfariaAlbisIceSheetRenderer.purePyramid(buffer, matrix, c, r, h, live * 0.88D);
    }

    /**
     * Repeats the face math so the outline matches the pyramid, but draws at full live alpha
     * instead of 0.88 of it.
     */
    private static void renderBarrierEdges(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Barrier barrier, float partialTicks) {
        double birth = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, (barrier.age + partialTicks) / 5.0D));
        double remain = barrier.expireAge - barrier.age - partialTicks;
        double fade = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, remain / 8.0D));
        double live = birth * fade;
        if (live <= 0.002D) return;
        Vec3 c = ElfariaVfxVertexHelper.rel(barrier.center, cam).add(0.0D, 0.04D, 0.0D);
        double r = barrier.radius * (barrier.main ? 1.15D : 1.02D);
        double h = barrier.radius * (barrier.main ? 2.55D : 2.18D);
        ElfariaAlbisIceSheetRenderer.pyramidEdges(buffer, matrix, c, r, h, live);
    }

    private static void renderFieldSheet(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, FreezeField field, float partialTicks) {
        // t is the fraction of life used. A break burst reaches full size by t of about 0.385 and
        // fades over the last 28 percent of its life, from about tick 27 of 38. A freeze field
        // keeps full size and fades over its last 8 ticks.
        double t = (field.age + partialTicks) / field.expireAge;
        double grow = field.breakBurst ? ElfariaVfxVertexHelper.smooth(Math.min(1.0D, t * 2.6D)) : 1.0D;
        double fade = field.breakBurst
                ? 1.0D - ElfariaVfxVertexHelper.smooth(Math.max(0.0D, (t - 0.72D) / 0.28D))
                : ElfariaVfxVertexHelper.smooth(Math.min(1.0D, (field.expireAge - field.age - partialTicks) / 8.0D));
        Vec3 c = ElfariaVfxVertexHelper.rel(field.center, cam);
        double radius = field.radius * grow;
        ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, c, radius, fade * 0.70D, field.seed, 0.032D);
    }

    private static void renderFieldLines(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, FreezeField field, float partialTicks) {
        double t = (field.age + partialTicks) / field.expireAge;
        double grow = field.breakBurst ? ElfariaVfxVertexHelper.smooth(Math.min(1.0D, t * 2.6D)) : 1.0D;
        // Unlike the sheet and the spikes, a burst's lines fade across its whole life rather than
        // only near the end.
        double fade = field.breakBurst
                ? 1.0D - ElfariaVfxVertexHelper.smooth(t)
                : ElfariaVfxVertexHelper.smooth(Math.min(1.0D, (field.expireAge - field.age - partialTicks) / 8.0D));
        Vec3 c = ElfariaVfxVertexHelper.rel(field.center, cam);
        ElfariaAlbisIceSheetRenderer.albisDiscLines(buffer, matrix, c, field.radius * grow, fade * 0.75D, field.seed, 0.06D);
    }

    private static void renderFieldSpikes(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, FreezeField field, float partialTicks) {
        double t = (field.age + partialTicks) / field.expireAge;
        // Spikes grow more slowly than the sheet and reach full ring size at t of about 0.455.
        double grow = field.breakBurst ? ElfariaVfxVertexHelper.smooth(Math.min(1.0D, t * 2.2D)) : 1.0D;
        double fade = field.breakBurst
                ? 1.0D - ElfariaVfxVertexHelper.smooth(Math.max(0.0D, (t - 0.72D) / 0.28D))
                : ElfariaVfxVertexHelper.smooth(Math.min(1.0D, (field.expireAge - field.age - partialTicks) / 8.0D));
        Vec3 c = ElfariaVfxVertexHelper.rel(field.center, cam);
        int count = field.breakBurst ? 56 : 42;
        double inner = field.radius * 1.14D * grow;
        double outer = field.radius * 1.62D * grow;
        // Spikes sit at even angles on a ring between 1.14 and 1.62 times the radius. Each spike's
        // ring distance, height and width come from hash with the field seed and differently
        // offset index keys, so the three vary separately. Height also scales with fade, so spikes
        // sink as they fade.
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2.0D / count;
            double h = ElfariaVfxVertexHelper.hash(field.seed, i * 31L);
            double rr = inner + (outer - inner) * h;
            double height = field.radius * (0.28D + ElfariaVfxVertexHelper.hash(field.seed, 400L + i) * 0.72D) * fade;
            double width = field.radius * (0.018D + ElfariaVfxVertexHelper.hash(field.seed, 700L + i) * 0.022D);
            Vec3 base = c.add(Math.cos(a) * rr, 0.04D, Math.sin(a) * rr);
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, height, width, 5, fade * 0.92D, field.seed + i);
        }
    }

    private static final class Barrier {
        private Vec3 center;
        private float radius;
        private int expireAge;
        private long seed;
        private boolean main;
        private int age;

        private Barrier(Vec3 center, float radius, int life, long seed, boolean main) {
            this.center = center;
            this.radius = radius;
            this.expireAge = life;
            this.seed = seed;
            this.main = main;
        }

        private void refresh(Vec3 center, float radius, int life, long seed, boolean main) {
            // The center eases 20 percent toward the new position and the radius only grows.
            // Expiry moves to at least age plus life, so age 10, expireAge 20 and life 16 give 26.
            // Main stays set once any merged spawn is main.
            this.center = this.center.lerp(center, 0.2D);
            this.radius = Math.max(this.radius, radius);
            this.expireAge = Math.max(this.expireAge, age + life);
            this.seed ^= seed;
            this.main = this.main || main;
        }
    }

    private static final class FreezeField {
        private Vec3 center;
        private float radius;
        private int expireAge;
        private long seed;
        /**
         * Fixed at creation. It picks the growth and fade curves and keeps bursts out of merging.
         */
        private final boolean breakBurst;
        private int age;

        private FreezeField(Vec3 center, float radius, int life, long seed, boolean breakBurst) {
            this.center = center;
            this.radius = radius;
            this.expireAge = life;
            this.seed = seed;
            this.breakBurst = breakBurst;
        }

        private void refresh(Vec3 center, float radius, long seed) {
            // Same merge rule as a barrier, except the center eases 18 percent and expiry extends
            // to age plus 52, the freeze field's spawn life.
            this.center = this.center.lerp(center, 0.18D);
            this.radius = Math.max(this.radius, radius);
            this.expireAge = Math.max(this.expireAge, age + 52);
            this.seed ^= seed;
        }
    }
}
