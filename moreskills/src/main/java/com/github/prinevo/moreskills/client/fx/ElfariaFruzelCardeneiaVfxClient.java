/*
 * Keeps client-side state for one ice cathedral field and a short queue of ice spike effects, and
 * draws the spikes. spawnCathedral either creates the field or merges a nearby request into it,
 * and tick ages the field and spikes and drops expired ones. Each cathedral change republishes an
 * immutable CathedralSnapshot through a volatile field for readers of snapshot(). render draws
 * only spikes, a triangle pass then a line pass between beginIce and endIce. Every public entry
 * point calls init first; the entropy feature is activated on each cathedral spawn and deactivated
 * when the field expires.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ElfariaFruzelCardeneiaVfxClient {
    /**
     * Oldest spike first; spawnSpike appends and trims from index 0.
     */
    private static final List<Spike> SPIKES = new ArrayList<>();
    private static Cathedral cathedral;
    /**
     * Volatile so a reader on another thread sees the latest whole snapshot; null whenever there
     * is no cathedral.
     */
    private static volatile CathedralSnapshot snapshot;
    private static boolean initialized;
    private ElfariaFruzelCardeneiaVfxClient() {}
    /**
     * The flag makes ElfariaFruzelEntropyFeature.init run only on the first call.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        ElfariaFruzelEntropyFeature.init();
    }
    public static void spawnCathedral(Vec3 center, Vec3 caster, float radius, int life, long seed, boolean main) {
        init();
        // Radius and life get a floor boost. Main with radius 8 gives max(10.24, 10.6) = 10.6,
        // non-main gives max(9.12, 9.4) = 9.4, and main with life 100 gives max(184, 166) = 184.
        float boostedRadius = main ? Math.max(radius * 1.28F, radius + 2.6F) : Math.max(radius * 1.14F, radius + 1.4F);
        int boostedLife = Math.max(main ? 184 : 142, life + (main ? 66 : 38));
        // 近くに既存フィールドがあれば再生成せず、滑らかに追従させる。
        if (cathedral != null && cathedral.center.distanceToSqr(center) <= Math.max(24.0, boostedRadius * boostedRadius * 0.50)) {
            // For radius 10.6 the merge threshold is max(24, 56.18), so a request within about 7.5
            // blocks of the current center merges instead of replacing.
            cathedral.refresh(center, caster, boostedRadius, boostedLife, seed, main);
        } else cathedral = new Cathedral(center, caster, boostedRadius, boostedLife, seed, main);
        updateSnapshot();
        ElfariaFruzelEntropyFeature.activate();
    }
    public static void spawnSpike(Vec3 center, float radius, long seed) {
        init();
        // Spikes have a fixed 38-tick life and a radius floor of 1.2; the loop below caps the
        // queue at 18 by dropping the oldest.
        SPIKES.add(new Spike(center, Math.max(1.2F, radius * 0.95F), 38, seed));
        while (SPIKES.size() > 18) SPIKES.remove(0);
    }
    public static void tick() {
        init();
        // Age is pre-incremented, so a field with expireAge 184 is cleared on the 184th tick;
        // otherwise the snapshot is rebuilt each tick so that it carries the new age.
        if (cathedral != null && ++cathedral.age >= cathedral.expireAge) {
            cathedral = null;
            snapshot = null;
            ElfariaFruzelEntropyFeature.deactivate();
        } else if (cathedral != null) updateSnapshot();
        // Each spike ages once per tick and is removed when its age reaches its life of 38.
        SPIKES.removeIf(v -> ++v.age >= v.life);
    }
    public static void render(PoseStack poseStack, float partialTicks) {
        init();
        // With no spikes nothing is drawn; the cathedral itself is never drawn by this method.
        if (SPIKES.isEmpty()) return;
        ElfariaVfxVertexHelper.beginIce();
        Vec3 cam = ElfariaVfxVertexHelper.camera();
        Matrix4f matrix = poseStack.last().pose();
        // The triangle buffer is finished before the line buffer is begun, so the two passes never
        // share a buffer.
        BufferBuilder tris = ElfariaVfxVertexHelper.beginTriangles();
        for (Spike spike : SPIKES) renderSpikePrisms(tris, matrix, cam, spike, partialTicks);
        ElfariaVfxVertexHelper.finish(tris);
        BufferBuilder lines = ElfariaVfxVertexHelper.beginLines();
        for (Spike spike : SPIKES) renderSpikeLines(lines, matrix, cam, spike, partialTicks);
        ElfariaVfxVertexHelper.finish(lines);
        ElfariaVfxVertexHelper.endIce();
    }
    /**
     * May return null; callers must check.
     */
    static CathedralSnapshot snapshot() { return snapshot; }
    private static void updateSnapshot() {
        if (cathedral == null) { snapshot = null; return; }
        // Forward is the horizontal direction from caster to center; when the caster is almost
        // exactly above or at the center, it falls back to +Z.
        Vec3 forward = cathedral.center.subtract(cathedral.caster);
        forward = new Vec3(forward.x, 0.0, forward.z);
        if (forward.lengthSqr() < 0.001) forward = new Vec3(0.0, 0.0, 1.0); else forward = forward.normalize();
        // The life slot receives expireAge, which refresh may have extended.
        snapshot = new CathedralSnapshot(cathedral.center.x, cathedral.center.y, cathedral.center.z, forward.x, forward.z, cathedral.radius, cathedral.expireAge, cathedral.age, cathedral.seed, cathedral.main);
    }
    private static void renderSpikePrisms(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Spike spike, float partialTicks) {
        // Prisms reach full growth at t = 0.4 and fade only over t from 0.72 to 1; with life 38
        // that is about 15 ticks of growth, with fading from about tick 27.
        double t = (spike.age + partialTicks) / spike.life;
        double grow = smooth(Math.min(1.0, t * 2.50));
        double fade = 1.0 - smooth(Math.max(0.0, (t - 0.72) / 0.28));
        Vec3 c = ElfariaVfxVertexHelper.rel(spike.center, cam);
        ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, c.add(0, 0.04, 0), spike.radius * (3.20 + grow), spike.radius * 0.27, 7, fade, spike.seed);
        // Ten satellite prisms at 36-degree steps on a ring that widens with grow; hash varies
        // each one's size deterministically from the seed.
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI * 2.0 / 10.0;
            double h = hash(spike.seed, i);
            Vec3 base = c.add(Math.cos(a) * spike.radius * (0.48 + grow * 0.38), 0.04, Math.sin(a) * spike.radius * (0.48 + grow * 0.38));
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, spike.radius * (0.70 + grow * (1.0 + h)), spike.radius * (0.055 + h * 0.025), 5, fade * 0.76, spike.seed + i + 1L);
        }
    }
    private static void renderSpikeLines(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Spike spike, float partialTicks) {
        double t = (spike.age + partialTicks) / spike.life;
        double grow = smooth(Math.min(1.0, t * 2.50));
        // Unlike the prisms, the lines fade across the whole life.
        double fade = 1.0 - smooth(Math.min(1.0, t));
        Vec3 c = ElfariaVfxVertexHelper.rel(spike.center, cam);
        ElfariaAlbisIceSheetRenderer.albisDiscLines(buffer, matrix, c, spike.radius * grow * 2.15, fade * 0.78, spike.seed, 0.06);
        ElfariaAlbisIceSheetRenderer.albisDiscLines(buffer, matrix, c.add(0, 0.025, 0), spike.radius * grow * 1.18, fade * 0.94, spike.seed + 7L, 0.040);
    }
    /**
     * Clamped smoothstep: 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    private static double smooth(double t) { t = Math.max(0.0, Math.min(1.0, t)); return t * t * (3.0 - 2.0 * t); }
    // シードとソルトから [0, 1] の擬似乱数を得る。
    private static double hash(long seed, int salt) { long x = seed + salt * -7046029254386353131L; x ^= x >>> 30; x *= -4658895280553007687L; x ^= x >>> 27; x *= -7723592293110705685L; x ^= x >>> 31; return (x & 0xFFFFFFL) / 16777215.0; }
    /**
     * Immutable copy of the field state; life holds expireAge, and age counts from the field's
     * creation.
     */
    record CathedralSnapshot(double x, double y, double z, double forwardX, double forwardZ, float radius, int life, int age, long seed, boolean main) {}
    /**
     * Mutable field state. refresh eases center and caster 12% toward the new request, never
     * shrinks radius, extends expireAge to at least age plus life without resetting age, mixes the
     * seed, and keeps main once it is set.
     */
    private static final class Cathedral {
        private Vec3 center; private Vec3 caster; private float radius; private int expireAge; private long seed; private boolean main; private int age;
        private Cathedral(Vec3 center, Vec3 caster, float radius, int life, long seed, boolean main) { this.center = center; this.caster = caster; this.radius = radius; this.expireAge = life; this.seed = seed; this.main = main; }
        private void refresh(Vec3 center, Vec3 caster, float radius, int life, long seed, boolean main) { this.center = this.center.lerp(center, 0.12); this.caster = this.caster.lerp(caster, 0.12); this.radius = Math.max(this.radius, radius); this.expireAge = Math.max(this.expireAge, this.age + life); this.seed ^= seed + age * 131L; this.main = this.main || main; }
    }
    /**
     * Spike parameters are fixed at creation; only age changes.
     */
    private static final class Spike { private final Vec3 center; private final float radius; private final int life; private final long seed; private int age; private Spike(Vec3 center, float radius, int life, long seed) { this.center = center; this.radius = radius; this.life = life; this.seed = seed; } }
}
