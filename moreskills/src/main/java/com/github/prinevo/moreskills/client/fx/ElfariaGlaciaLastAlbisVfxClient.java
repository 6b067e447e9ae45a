/*
 * Client-side ice effects: phoenixes that fly in an arc from a start point to a target, and burst
 * shockwaves that appear where they land or where a caller asks. The spawn methods fill three
 * static lists (phoenixes, live bursts and bursts held back until a phoenix lands), each capped at
 * four entries with the oldest dropped first. tick() turns each expired phoenix into a burst,
 * releases held bursts whose time has come and drops finished bursts. render() then draws
 * everything in three passes (quads, triangles, lines), each with its own buffer, between
 * beginIce() and endIce(). All timing uses one millisecond clock that counts from class load.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ElfariaGlaciaLastAlbisVfxClient {
    /**
     * Base for clientMillis(), so every timestamp here is relative to when the class was first
     * loaded.
     */
    private static final long START_NANOS = System.nanoTime();
    /**
     * Active phoenixes in spawn order; index 0 is the oldest and is the first evicted past four
     * entries.
     */
    private static final List<Phoenix> PHOENIXES = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Bursts held back until a phoenix near their centre has landed; tick() releases them by time
     * or hands one to a landing phoenix.
     */
    private static final List<PendingBurst> PENDING_BURSTS = new ArrayList<>();

    /**
     * Base colours; render code multiplies their alpha with scaleAlpha by a per-element factor
     * such as live or fade.
     */
    private static final int ICE = ElfariaVfxVertexHelper.rgba(70, 198, 246, 132);
    private static final int ICE_SOFT = ElfariaVfxVertexHelper.rgba(128, 238, 255, 122);
    private static final int ICE_BRIGHT = ElfariaVfxVertexHelper.rgba(246, 255, 255, 232);
    private static final int LINE = ElfariaVfxVertexHelper.rgba(232, 254, 255, 220);
    private static final int DEEP = ElfariaVfxVertexHelper.rgba(30, 126, 220, 88);

    private ElfariaGlaciaLastAlbisVfxClient() {
    }

    /**
     * Elapsed milliseconds from System.nanoTime, which only moves forward, so lifetimes do not
     * jump if the wall clock is changed.
     */
    private static long clientMillis() {
        return (System.nanoTime() - START_NANOS) / 1_000_000L;
    }

    /**
     * A repeat request whose start is within 6 blocks (36 = 6²) and target within 8 blocks (64 =
     * 8²) of an existing phoenix merges into it instead of adding a second bird, so repeated
     * triggers do not stack copies.
     */
    public static void spawnPhoenix(Vec3 start, Vec3 target, float radius, long seed, boolean main) {
        long now = clientMillis();
        for (Phoenix phoenix : PHOENIXES) {
            if (phoenix.start.distanceToSqr(start) < 36.0D && phoenix.target.distanceToSqr(target) < 64.0D) {
                // Only the first matching phoenix is refreshed; its creation time stays the same,
                // so the merge never lengthens its flight.
                phoenix.refresh(seed, radius, main, now);
                return;
            }
        }
        PHOENIXES.add(new Phoenix(start, target, radius, seed, main, now));
        // Caps the list at four by dropping the oldest; a dropped phoenix never reaches tick(), so
        // it produces no landing burst.
        while (PHOENIXES.size() > 4) {
            PHOENIXES.remove(0);
        }
    }

    public static void spawnBurst(Vec3 center, float radius, long seed) {
        long now = clientMillis();
        // A burst near a phoenix still in flight waits until that phoenix has landed.
        for (Phoenix phoenix : PHOENIXES) {
            // The match radius grows with the burst: its square is max(144, 9·r²), so the distance
            // is max(12, 3r). With r = 5 that is 15 blocks; with r = 2 it stays 12. Phoenixes that
            // are already dead are ignored, so a burst after landing shows at once.
            if (!phoenix.dead(now) && phoenix.target.distanceToSqr(center) <= Math.max(144.0D, radius * radius * 9.0D)) {
                // Release time is the phoenix's end of life plus 80 ms; tick() usually hands the
                // burst to the phoenix at its death before this time passes.
                queuePendingBurst(center, radius, seed, phoenix.created + phoenix.lifeMs + 80L);
                return;
            }
        }
        addBurstNow(center, radius, seed, now);
    }

    /**
     * Merges with a held burst when the centres are within max(12, 3r) blocks, using the new
     * radius r. A merge keeps the newest centre, the larger radius and the later release time, and
     * XORs the seeds so the combined shape still varies.
     */
    private static void queuePendingBurst(Vec3 center, float radius, long seed, long releaseAt) {
        for (PendingBurst pending : PENDING_BURSTS) {
            if (pending.center.distanceToSqr(center) <= Math.max(144.0D, radius * radius * 9.0D)) {
                pending.center = center;
                pending.radius = Math.max(pending.radius, radius);
                pending.seed ^= seed;
                pending.releaseAt = Math.max(pending.releaseAt, releaseAt);
                return;
            }
        }
        // Without a match a new entry is added; past four entries the oldest held burst is dropped
        // and never shown.
        PENDING_BURSTS.add(new PendingBurst(center, radius, seed, releaseAt));
        while (PENDING_BURSTS.size() > 4) {
            PENDING_BURSTS.remove(0);
        }
    }

    private static void addBurstNow(Vec3 center, float radius, long seed, long now) {
        // Radius is widened by 2.05 with a floor of 28: r = 10 gives 28 (20.5 is below the floor),
        // r = 20 gives 41.
        BURSTS.add(new Burst(center, Math.max(28.0F, radius * 2.05F), seed, now));
        while (BURSTS.size() > 4) {
            BURSTS.remove(0);
        }
    }

    /**
     * Must run before render() each frame or client tick; it is the only place phoenixes end and
     * held or landing bursts become visible.
     */
    public static void tick() {
        long now = clientMillis();
        // Each dead phoenix is removed and spawns exactly one burst at its landing point.
        PHOENIXES.removeIf(entry -> {
            if (!entry.dead(now)) {
                return false;
            }
            // A held burst near this target takes the landing slot, so the caller's burst replaces
            // the phoenix's own rather than showing twice.
            PendingBurst taken = takePendingBurst(entry.target);
            if (taken != null) {
                addBurstNow(taken.center, taken.radius, taken.seed, now);
            } else {
                // Own landing burst: radius scale 10.5 for a main phoenix and 4.5 otherwise, with
                // a floor of 42, then addBurstNow applies ×2.05. A main phoenix of radius 6 gives
                // 63, then 129.15; a small one of radius 2 gives 42, then 86.1.
                addBurstNow(entry.target, Math.max(42.0F, entry.radius * (entry.main ? 10.5F : 4.5F)),
                        entry.seed ^ 0x6C61626973494645L, now);
            }
            return true;
        });
        // Walks backwards so remove(i) does not shift an unvisited entry into the current index.
        // It runs after the phoenix pass, so any burst a landing phoenix took this tick is already
        // gone.
        for (int i = PENDING_BURSTS.size() - 1; i >= 0; i--) {
            PendingBurst pending = PENDING_BURSTS.get(i);
            if (now >= pending.releaseAt) {
                addBurstNow(pending.center, pending.radius, pending.seed, now);
                PENDING_BURSTS.remove(i);
            }
        }
        // Runs after the new bursts are added; those have just been created and are not dead yet.
        BURSTS.removeIf(entry -> entry.dead(now));
    }

    /**
     * Matches with the held burst's own radius, not the phoenix's: its square distance must be
     * within max(144, 9·r²). The first match in list order (oldest first) is removed and returned;
     * null means none matched.
     */
    private static PendingBurst takePendingBurst(Vec3 target) {
        for (int i = 0; i < PENDING_BURSTS.size(); i++) {
            PendingBurst pending = PENDING_BURSTS.get(i);
            if (pending.center.distanceToSqr(target) <= Math.max(144.0D, pending.radius * pending.radius * 9.0D)) {
                PENDING_BURSTS.remove(i);
                return pending;
            }
        }
        return null;
    }

    /**
     * Three passes because each buffer holds one primitive type. Phoenixes draw before bursts in
     * each pass, and each pass is finished before the next buffer begins.
     */
    public static void render(PoseStack poseStack, float partialTicks) {
        // Held bursts are not drawn, so nothing needs to be set up when only those remain.
        if (PHOENIXES.isEmpty() && BURSTS.isEmpty()) {
            return;
        }
        long now = clientMillis();
        ElfariaVfxVertexHelper.beginIce();
        Vec3 cam = ElfariaVfxVertexHelper.camera();
        // One pose matrix for the whole frame; every vertex below is made relative to cam via rel,
        // so positions stay small near the viewer.
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder quads = ElfariaVfxVertexHelper.beginQuads();
        for (Phoenix phoenix : PHOENIXES) {
            renderPhoenixQuads(quads, matrix, cam, phoenix, now);
        }
        for (Burst burst : BURSTS) {
            renderBurstQuads(quads, matrix, cam, burst, now);
        }
        ElfariaVfxVertexHelper.finish(quads);

        BufferBuilder tris = ElfariaVfxVertexHelper.beginTriangles();
        for (Phoenix phoenix : PHOENIXES) {
            renderPhoenixShards(tris, matrix, cam, phoenix, now);
        }
        for (Burst burst : BURSTS) {
            renderBurstPrisms(tris, matrix, cam, burst, now);
        }
        ElfariaVfxVertexHelper.finish(tris);

        BufferBuilder lines = ElfariaVfxVertexHelper.beginLines();
        for (Phoenix phoenix : PHOENIXES) {
            renderPhoenixLines(lines, matrix, cam, phoenix, now);
        }
        for (Burst burst : BURSTS) {
            renderBurstLines(lines, matrix, cam, burst, now);
        }
        ElfariaVfxVertexHelper.finish(lines);
        ElfariaVfxVertexHelper.endIce();
    }

    /**
     * Computed again for each of the three passes; the result depends only on the phoenix, cam and
     * now, so every pass sees the same pose.
     */
    private static Pose pose(Phoenix phoenix, Vec3 cam, long now) {
        double t = phoenix.t(now);
        // Flight finishes at 86% of the lifetime (t / 0.86 is clamped to 1), so the bird rests on
        // its target for the last 14% while it fades.
        double fly = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, t / 0.86D));
        Vec3 dir = phoenix.target.subtract(phoenix.start);
        // Falls back to a fixed direction when start and target coincide, because normalising a
        // zero vector would give a zero or NaN basis.
        if (dir.lengthSqr() < 0.001D) {
            dir = new Vec3(0.0D, -0.25D, 1.0D);
        }
        double distance = Math.max(1.0D, dir.length());
        dir = dir.normalize();
        Vec3 visualTarget = phoenix.target;
        Vec3 world = phoenix.start.lerp(visualTarget, fly);
        distance = Math.max(1.0D, phoenix.start.distanceTo(visualTarget));
        // The arc height peaks at mid-flight and returns to zero on landing; it is 7 plus 12% of
        // the distance, capped at 42. A 100-block flight rises 19 blocks; 300 blocks or more hits
        // the cap.
        double arc = Math.sin(fly * Math.PI) * Math.min(42.0D, 7.0D + distance * 0.12D);
        world = world.add(0.0D, arc, 0.0D);
        // Halving the vertical part keeps a steep dive from tipping the body fully nose-down.
        Vec3 forward = new Vec3(dir.x, dir.y * 0.5D, dir.z);
        if (forward.lengthSqr() < 0.001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.normalize();
        // right = forward × world-up. It only degenerates when forward is straight up or down; the
        // fallback keeps the basis usable, and up is then rebuilt perpendicular to both.
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();
        Vec3 up = right.cross(forward).normalize();
        // Two sine waves over the normalised life (6.5 and 2.5 full cycles) give an uneven
        // wingbeat of about ±1.06.
        double flap = Math.sin(t * Math.PI * 13.0D) * 0.78D + Math.sin(t * Math.PI * 5.0D) * 0.28D;
        // Size base: a main phoenix uses radius ×2.45 with a floor of 10, others radius ×1.2 with
        // a floor of 5.5. Distance then adds 1% per block, up to +125%. Main with radius 6 over 50
        // blocks: 14.7 × 1.5 = 22.05.
        double scale = Math.max(phoenix.main ? 10.0D : 5.5D, phoenix.radius * (phoenix.main ? 2.45D : 1.20D));
        scale *= 1.0D + Math.min(1.25D, distance * 0.010D);
        return new Pose(ElfariaVfxVertexHelper.rel(world, cam), forward, right, up, flap, scale, t, distance);
    }

    /**
     * Visibility factor: fades in over the first 8% of life and out over the last 6% (the fade
     * input runs from 0 at t = 0.94 to 1 at t = 1). The two are multiplied.
     */
    private static double live(Phoenix phoenix, long now) {
        double t = phoenix.t(now);
        double birth = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, t / 0.08D));
        double fade = 1.0D - ElfariaVfxVertexHelper.smooth(Math.max(0.0D, (t - 0.94D) / 0.06D));
        return birth * fade;
    }

    private static void renderPhoenixQuads(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Phoenix phoenix, long now) {
        double live = live(phoenix, now);
        // Below this factor the bird is almost invisible, so the many vertices are skipped; the
        // shard and line passes use the same cutoff.
        if (live <= 0.002D) {
            return;
        }
        Pose p = pose(phoenix, cam, now);
        // Layers are added in this order into the shared quad buffer; every layer scales its
        // offsets by p.scale, so the whole bird resizes together.
        renderBody(buffer, matrix, p, live);
        renderWings(buffer, matrix, p, live, phoenix.seed);
        renderTail(buffer, matrix, p, live, phoenix.seed);
        renderHalo(buffer, matrix, p, live, phoenix.seed);
        renderTrail(buffer, matrix, p, live, phoenix.seed);
        renderShineMotes(buffer, matrix, p, live, phoenix.seed);
    }

    /**
     * Shape points are offsets along the pose basis times scale; beak is the furthest point
     * forward (2.38·s) and belly the furthest back.
     */
    private static void renderBody(BufferBuilder buffer, Matrix4f matrix, Pose p, double live) {
        double s = p.scale;
        Vec3 chest = p.pos.add(p.up.scale(s * 0.16D));
        Vec3 head = p.pos.add(p.forward.scale(s * 1.42D)).add(p.up.scale(s * 0.58D));
        Vec3 beak = p.pos.add(p.forward.scale(s * 2.38D)).add(p.up.scale(s * 0.40D));
        Vec3 belly = p.pos.add(p.forward.scale(-s * 0.86D)).add(p.up.scale(-s * 0.14D));
        Vec3 back = p.pos.add(p.forward.scale(-s * 0.24D)).add(p.up.scale(s * 0.44D));
        ElfariaVfxVertexHelper.quad(buffer, matrix, beak,
                chest.add(p.right.scale(s * 0.62D)),
                belly,
                chest.add(p.right.scale(-s * 0.62D)),
                ElfariaVfxVertexHelper.scaleAlpha(ICE, live * 0.92D));
        ElfariaVfxVertexHelper.quad(buffer, matrix, head,
                chest.add(p.right.scale(-s * 0.46D)),
                belly.add(p.up.scale(s * 0.28D)),
                chest.add(p.right.scale(s * 0.46D)),
                ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, live * 0.56D));
        ElfariaVfxVertexHelper.quad(buffer, matrix, head,
                back.add(p.right.scale(s * 0.36D)),
                belly,
                back.add(p.right.scale(-s * 0.36D)),
                ElfariaVfxVertexHelper.scaleAlpha(ICE_SOFT, live * 0.62D));
        // Seven crest spikes across the head (i from -3 to 3); outer ones are taller, 0.44 +
        // 0.06·|i|, so i = ±3 reaches 0.62·s.
        for (int i = -3; i <= 3; i++) {
            Vec3 root = head.add(p.right.scale(i * s * 0.10D)).add(p.up.scale(s * 0.06D));
            Vec3 tip = root.add(p.forward.scale(s * 0.12D)).add(p.up.scale(s * (0.44D + Math.abs(i) * 0.06D)));
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, root, tip, s * 0.034D, 0.0D, ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, live));
        }
    }

    private static void renderWings(BufferBuilder buffer, Matrix4f matrix, Pose p, double live, long seed) {
        double s = p.scale;
        // sign −1 and +1 mirror one wing to the left and right of the body.
        for (int sign = -1; sign <= 1; sign += 2) {
            Vec3 shoulder = p.pos.add(p.right.scale(sign * s * 0.40D)).add(p.up.scale(s * 0.18D));
            // Flap shifts the crest and outer points up and down more than the shoulder, so the
            // wing bends as well as rises.
            Vec3 crest = shoulder.add(p.right.scale(sign * s * 2.65D)).add(p.forward.scale(-s * 0.10D)).add(p.up.scale(s * (1.35D + p.flap * 0.88D)));
            Vec3 outer = shoulder.add(p.right.scale(sign * s * 6.95D)).add(p.forward.scale(-s * 0.94D)).add(p.up.scale(s * (0.70D + p.flap * 1.50D)));
            Vec3 lower = shoulder.add(p.right.scale(sign * s * 5.70D)).add(p.forward.scale(-s * 2.25D)).add(p.up.scale(-s * (0.82D - p.flap * 0.48D)));
            ElfariaVfxVertexHelper.quad(buffer, matrix, shoulder, crest, outer, lower, ElfariaVfxVertexHelper.scaleAlpha(ICE, live * 0.78D));
            // Twenty-four feather strips hang from the shoulder-to-crest edge. Their roots use f ×
            // 1.08 clamped to 1, so the last strips (f ≥ 0.926) all start at the crest, while the
            // tips keep spreading outward and back.
            for (int i = 0; i < 24; i++) {
                double f0 = i / 24.0D;
                double f1 = (i + 1) / 24.0D;
                Vec3 r0 = shoulder.lerp(crest, Math.min(1.0D, f0 * 1.08D));
                Vec3 r1 = shoulder.lerp(crest, Math.min(1.0D, f1 * 1.08D));
                // The ripple phase includes sign, so the two wings do not ripple in step.
                double ripple0 = Math.sin(p.t * Math.PI * 12.0D + f0 * 4.0D + sign) * s * 0.10D;
                double ripple1 = Math.sin(p.t * Math.PI * 12.0D + f1 * 4.0D + sign) * s * 0.10D;
                Vec3 t0 = r0.add(p.right.scale(sign * s * (1.16D + f0 * 4.55D))).add(p.forward.scale(-s * (0.34D + f0 * 1.95D))).add(p.up.scale(-s * (0.08D + f0 * 1.52D - p.flap * 0.86D))).add(p.up.scale(ripple0));
                Vec3 t1 = r1.add(p.right.scale(sign * s * (1.16D + f1 * 4.55D))).add(p.forward.scale(-s * (0.34D + f1 * 1.95D))).add(p.up.scale(-s * (0.08D + f1 * 1.52D - p.flap * 0.86D))).add(p.up.scale(ripple1));
                int color = ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? ICE_BRIGHT : ICE_SOFT, live * (0.66D + f0 * 0.28D));
                ElfariaVfxVertexHelper.quad(buffer, matrix, r0, r1, t1, t0, color);
                // Bit 1 of i is clear for 0, 1, 4, 5 and so on, so half the strips get a shine
                // streak, in pairs.
                if ((i & 2) == 0) {
                    Vec3 shine0 = r0.lerp(t0, 0.32D);
                    Vec3 shine1 = r1.lerp(t1, 0.82D);
                    ElfariaVfxVertexHelper.ribbon(buffer, matrix, shine0, shine1, s * 0.022D, 0.0D, ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, live * 0.46D));
                }
            }
            for (int i = 0; i < 12; i++) {
                // Hash keys include sign·31, so the left wing uses keys 43969–43980 and the right
                // 44031–44042; the two sets do not overlap and the sides differ.
                double h = ElfariaVfxVertexHelper.hash(seed, 44000L + i + sign * 31L);
                Vec3 root = shoulder.add(p.right.scale(sign * s * (1.20D + h * 4.8D))).add(p.forward.scale(-s * (0.40D + h * 1.4D))).add(p.up.scale(s * (0.35D + p.flap * 0.70D - h * 1.20D)));
                Vec3 tip = root.add(p.right.scale(sign * s * (0.90D + h * 1.60D))).add(p.forward.scale(-s * (0.40D + h * 0.80D))).add(p.up.scale(-s * (0.30D + h)));
                ElfariaVfxVertexHelper.ribbon(buffer, matrix, root, tip, s * 0.034D, 0.0D, ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, live * 0.62D));
            }
        }
    }

    private static void renderTail(BufferBuilder buffer, Matrix4f matrix, Pose p, double live, long seed) {
        double s = p.scale;
        // Fifteen tail plumes; h runs from −1 to 1 and fans them sideways. The outer plumes are
        // longer and droop lower.
        for (int i = -7; i <= 7; i++) {
            double h = i / 7.0D;
            double wave = Math.sin(p.t * Math.PI * 5.0D + h * 2.0D) * s * 0.12D;
            Vec3 root = p.pos.add(p.forward.scale(-s * 0.82D)).add(p.right.scale(h * s * 0.18D)).add(p.up.scale(-s * 0.08D));
            Vec3 mid = root.add(p.forward.scale(-s * 1.90D)).add(p.right.scale(h * s * 0.66D + wave)).add(p.up.scale(-s * (0.32D + Math.abs(h) * 0.20D)));
            Vec3 tip = root.add(p.forward.scale(-s * (5.25D + Math.abs(h) * 1.60D))).add(p.right.scale(h * s * 1.32D + wave)).add(p.up.scale(-s * (1.05D + Math.abs(h) * 0.72D)));
            // Each plume is two ribbons meeting at mid; the width steps from 0.105·s to 0.055·s
            // and then to 0 at the tip.
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, root, mid, s * 0.105D, s * 0.055D, ElfariaVfxVertexHelper.scaleAlpha(ICE, live * 0.70D));
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, mid, tip, s * 0.055D, 0.0D, ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? ICE_BRIGHT : ICE_SOFT, live * 0.92D));
        }
        // Eighteen extra wisps placed by hashes of the seed, so they stay fixed for a phoenix and
        // change when a refresh XORs its seed.
        for (int i = 0; i < 18; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 47000L + i);
            Vec3 root = p.pos.add(p.forward.scale(-s * (1.0D + h * 3.0D))).add(p.right.scale((h - 0.5D) * s * 2.2D));
            Vec3 tip = root.add(p.forward.scale(-s * (1.3D + h * 2.1D))).add(p.up.scale(-s * (0.2D + h * 0.8D)));
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, root, tip, s * 0.026D, 0.0D, ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, live * 0.42D));
        }
    }

    private static void renderHalo(BufferBuilder buffer, Matrix4f matrix, Pose p, double live, long seed) {
        double s = p.scale;
        // The ring sits ahead of and above the body centre, in the plane spanned by right and up.
        Vec3 center = p.pos.add(p.forward.scale(s * 0.92D)).add(p.up.scale(s * 0.82D));
        // Seventy-two segments between radii 1.16·s and 1.44·s. The pulse varies the size by ±5.5%
        // and its phase shifts along the ring, so the pulse travels around.
        for (int i = 0; i < 72; i++) {
            double pulse = 1.0D + Math.sin(p.t * Math.PI * 8.0D + i * 0.18D) * 0.055D;
            double a0 = i * Math.PI * 2.0D / 72.0D;
            double a1 = (i + 1) * Math.PI * 2.0D / 72.0D;
            Vec3 p0 = center.add(p.right.scale(Math.cos(a0) * s * 1.16D * pulse)).add(p.up.scale(Math.sin(a0) * s * 1.16D * pulse));
            Vec3 p1 = center.add(p.right.scale(Math.cos(a0) * s * 1.44D * pulse)).add(p.up.scale(Math.sin(a0) * s * 1.44D * pulse));
            Vec3 p2 = center.add(p.right.scale(Math.cos(a1) * s * 1.44D * pulse)).add(p.up.scale(Math.sin(a1) * s * 1.44D * pulse));
            Vec3 p3 = center.add(p.right.scale(Math.cos(a1) * s * 1.16D * pulse)).add(p.up.scale(Math.sin(a1) * s * 1.16D * pulse));
            ElfariaVfxVertexHelper.quad(buffer, matrix, p0, p1, p2, p3, ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? ICE_BRIGHT : ICE_SOFT, live * 0.42D));
        }
        for (int i = 0; i < 20; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 50000L + i);
            // Motes start at a hashed angle and all drift at the same 0.9 radians per unit of t.
            double a = h * Math.PI * 2.0D + p.t * 0.9D;
            Vec3 m = center.add(p.right.scale(Math.cos(a) * s * (1.58D + h * 0.60D))).add(p.up.scale(Math.sin(a) * s * (1.58D + h * 0.60D)));
            ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, m, s * (0.040D + h * 0.055D), ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, live * (0.45D + h * 0.55D)));
        }
    }

    private static void renderTrail(BufferBuilder buffer, Matrix4f matrix, Pose p, double live, long seed) {
        double s = p.scale;
        // Long flights (over 48 blocks) get 104 trail segments instead of 70, because the trail
        // also stretches with distance.
        int count = p.distance > 48.0D ? 104 : 70;
        for (int i = 0; i < count; i++) {
            // f runs from 0 at the body to 1 at the far end; max(1, count − 1) keeps the divisor
            // positive.
            double f = (double) i / Math.max(1, count - 1);
            double sideWave = Math.sin(f * Math.PI * 4.5D + p.t * Math.PI * 3.0D) * s * (0.18D + f * 0.42D);
            Vec3 root = p.pos.add(p.forward.scale(-s * (0.68D + f * (8.4D + p.distance * 0.10D)))).add(p.right.scale(sideWave)).add(p.up.scale(-s * f * 0.40D));
            Vec3 tip = root.add(p.forward.scale(-s * (0.55D + f * 0.46D))).add(p.up.scale(-s * (0.12D + f * 0.24D)));
            // Width and alpha both shrink by (1 − f), so the last segment has zero width and
            // alpha.
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, root, tip, s * 0.065D * (1.0D - f), 0.0D, ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? ICE_BRIGHT : ICE, live * (0.62D * (1.0D - f))));
        }
        // 132 scattered streaks; each takes three separate hashes (keys from 9000, 9100 and 9200)
        // for side, length and height.
        for (int i = 0; i < 132; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 9000L + i);
            double f = ElfariaVfxVertexHelper.hash(seed, 9100L + i);
            Vec3 root = p.pos.add(p.forward.scale(-s * (1.0D + f * (7.0D + p.distance * 0.08D)))).add(p.right.scale((h - 0.5D) * s * 3.6D)).add(p.up.scale((ElfariaVfxVertexHelper.hash(seed, 9200L + i) - 0.5D) * s * 1.6D));
            Vec3 tip = root.add(p.forward.scale(-s * (0.60D + h * 1.0D))).add(p.up.scale(-s * (0.2D + h * 0.8D)));
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, root, tip, s * 0.030D, 0.0D, ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, live * 0.42D));
        }
    }

    private static void renderShineMotes(BufferBuilder buffer, Matrix4f matrix, Pose p, double live, long seed) {
        double s = p.scale;
        for (int i = 0; i < 180; i++) {
            double h = ElfariaVfxVertexHelper.hash(seed, 53000L + i);
            double f = ElfariaVfxVertexHelper.hash(seed, 53100L + i);
            // Each mote moves backward along the trail and wraps with % 1.0, so it reappears at
            // the front; h offsets their starting points and f sets the speed.
            double drift = (h + p.t * (0.18D + f * 0.18D)) % 1.0D;
            Vec3 center = p.pos.add(p.forward.scale(s * (1.4D - drift * (8.0D + p.distance * 0.06D))))
                    .add(p.right.scale((ElfariaVfxVertexHelper.hash(seed, 53200L + i) - 0.5D) * s * 7.0D * drift))
                    .add(p.up.scale((ElfariaVfxVertexHelper.hash(seed, 53300L + i) - 0.5D) * s * 3.2D));
            // The alpha factor stays between 0.25 and 1, so a blinking mote never fully
            // disappears.
            double blink = 0.25D + 0.75D * Math.abs(Math.sin(p.t * Math.PI * 18.0D + h * 11.0D));
            ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, center, s * (0.018D + f * 0.052D), ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, live * blink));
        }
    }

    /**
     * Triangle pass: 88 ice prisms in a spread band behind the body. Size and placement come from
     * the seed, and seed + i gives each prism its own value.
     */
    private static void renderPhoenixShards(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Phoenix phoenix, long now) {
        double live = live(phoenix, now);
        if (live <= 0.002D) {
            return;
        }
        Pose p = pose(phoenix, cam, now);
        double s = p.scale;
        for (int i = 0; i < 88; i++) {
            double h = ElfariaVfxVertexHelper.hash(phoenix.seed, 12000L + i);
            Vec3 base = p.pos.add(p.forward.scale(-s * (0.25D + h * 3.8D))).add(p.right.scale((ElfariaVfxVertexHelper.hash(phoenix.seed, 12100L + i) - 0.5D) * s * 8.0D)).add(p.up.scale((ElfariaVfxVertexHelper.hash(phoenix.seed, 12200L + i) - 0.3D) * s * 1.8D));
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, s * (0.22D + h * 0.48D), s * 0.022D, 5, live * 0.54D, phoenix.seed + i);
        }
    }

    /**
     * Line pass: 22 lines per wing from the shoulder, plus one spine line from nose to tail.
     */
    private static void renderPhoenixLines(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Phoenix phoenix, long now) {
        double live = live(phoenix, now);
        if (live <= 0.002D) {
            return;
        }
        Pose p = pose(phoenix, cam, now);
        double s = p.scale;
        for (int sign = -1; sign <= 1; sign += 2) {
            Vec3 shoulder = p.pos.add(p.right.scale(sign * s * 0.42D)).add(p.up.scale(s * 0.20D));
            for (int i = 0; i < 22; i++) {
                // Divides by 21 so that the last of the 22 lines reaches f = 1 exactly.
                double f = i / 21.0D;
                Vec3 tip = shoulder.add(p.right.scale(sign * s * (1.2D + f * 5.5D))).add(p.forward.scale(-s * (0.32D + f * 1.95D))).add(p.up.scale(-s * (0.03D + f * 1.38D - p.flap * 0.92D)));
                ElfariaVfxVertexHelper.line(buffer, matrix, shoulder, tip, ElfariaVfxVertexHelper.scaleAlpha(LINE, live * (0.38D + f * 0.55D)));
            }
        }
        Vec3 nose = p.pos.add(p.forward.scale(s * 2.25D)).add(p.up.scale(s * 0.42D));
        Vec3 tail = p.pos.add(p.forward.scale(-s * 5.25D)).add(p.up.scale(-s * 0.95D));
        ElfariaVfxVertexHelper.line(buffer, matrix, nose, tail, ElfariaVfxVertexHelper.scaleAlpha(LINE, live * 0.74D));
    }

    /**
     * The burst reaches full size at t ≈ 0.48 (t × 2.10 reaches 1), about 6.4 s into its 13.5 s
     * life, and fades over the last 22%. The other passes use slightly different rates.
     */
    private static void renderBurstQuads(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Burst burst, long now) {
        double t = burst.t(now);
        double grow = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, t * 2.10D));
        double fade = 1.0D - ElfariaVfxVertexHelper.smooth(Math.max(0.0D, (t - 0.78D) / 0.22D));
        Vec3 c = ElfariaVfxVertexHelper.rel(burst.center, cam);
        renderBurstPillar(buffer, matrix, c, burst, grow, fade);
        renderBurstDome(buffer, matrix, c, burst, grow, fade);
        // Disc and ring outlines come from ElfariaAlbisIceSheetRenderer; their radii grow with
        // grow, and their alpha follows fade.
        ElfariaAlbisIceSheetRenderer.albisDisc(buffer, matrix, c, burst.radius * (3.6D + grow * 2.8D), fade * 0.86D, burst.seed, 0.045D);
        ElfariaAlbisIceSheetRenderer.roundLines(buffer, matrix, c, burst.radius * (3.8D + grow * 3.1D), fade * 0.95D, burst.seed + 88L, 0.080D);
        // 148 evenly spaced radial spikes; their length scales with grow, so they start as points
        // at the inner ring (0.32·radius) and lengthen outward.
        for (int i = 0; i < 148; i++) {
            double a = i * Math.PI * 2.0D / 148.0D;
            double h = ElfariaVfxVertexHelper.hash(burst.seed, i);
            double len = burst.radius * (2.3D + h * 5.8D) * grow;
            Vec3 root = c.add(Math.cos(a) * burst.radius * 0.32D, 0.08D, Math.sin(a) * burst.radius * 0.32D);
            Vec3 tip = c.add(Math.cos(a) * len, 0.16D + ElfariaVfxVertexHelper.hash(burst.seed, 1000L + i) * burst.radius * 0.42D, Math.sin(a) * len);
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, root, tip, burst.radius * 0.060D, 0.0D, ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? ICE_BRIGHT : ICE, fade * 0.88D));
        }
        for (int i = 0; i < 180; i++) {
            double h = ElfariaVfxVertexHelper.hash(burst.seed, 61000L + i);
            double a = h * Math.PI * 2.0D;
            // Mote distance also scales with grow, so every mote starts at the centre and spreads
            // out to as far as 7.4·radius.
            double d = burst.radius * grow * (0.6D + ElfariaVfxVertexHelper.hash(burst.seed, 61100L + i) * 6.8D);
            Vec3 mote = c.add(Math.cos(a) * d, 0.30D + h * burst.radius * 1.4D, Math.sin(a) * d);
            ElfariaVfxVertexHelper.billboardDiamond(buffer, matrix, mote, burst.radius * (0.020D + h * 0.060D), ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, fade * (0.30D + h * 0.70D)));
        }
    }

    /**
     * Eighteen blades form a rising column that twists by up to 0.42 radians as it grows, plus 56
     * shards falling from just below its top.
     */
    private static void renderBurstPillar(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Burst burst, double grow, double fade) {
        double height = burst.radius * (4.0D + grow * 3.4D);
        double core = burst.radius * (0.55D + grow * 0.30D);
        for (int i = 0; i < 18; i++) {
            double a = i * Math.PI * 2.0D / 18.0D + grow * 0.42D;
            Vec3 side = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
            Vec3 tangent = new Vec3(-Math.sin(a), 0.0D, Math.cos(a));
            double w = core * (0.45D + ElfariaVfxVertexHelper.hash(burst.seed, 70000L + i) * 0.95D);
            double h = height * (0.74D + ElfariaVfxVertexHelper.hash(burst.seed, 70100L + i) * 0.44D);
            Vec3 base = c.add(side.scale(core * (0.10D + ElfariaVfxVertexHelper.hash(burst.seed, 70200L + i) * 0.32D)));
            // The top is pushed outward as well as up, so the column flares; the quad narrows to
            // 18% of its base width at the top.
            Vec3 top = base.add(0.0D, h, 0.0D).add(side.scale(core * (0.45D + grow * 0.80D)));
            ElfariaVfxVertexHelper.quad(buffer, matrix,
                    base.add(tangent.scale(w)),
                    top.add(tangent.scale(w * 0.18D)),
                    top.add(tangent.scale(-w * 0.18D)),
                    base.add(tangent.scale(-w)),
                    ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? ICE_BRIGHT : ICE_SOFT, fade * 0.88D));
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, base, top, burst.radius * 0.03D, 0.0D, ElfariaVfxVertexHelper.scaleAlpha(LINE, fade));
        }
        Vec3 top = c.add(0.0D, height * 1.04D, 0.0D);
        for (int i = 0; i < 56; i++) {
            double h = ElfariaVfxVertexHelper.hash(burst.seed, 71000L + i);
            double a = h * Math.PI * 2.0D;
            double d = burst.radius * (0.25D + ElfariaVfxVertexHelper.hash(burst.seed, 71100L + i) * 1.7D) * grow;
            Vec3 p0 = top.add(Math.cos(a) * d, -burst.radius * (0.20D + h * 0.90D), Math.sin(a) * d);
            Vec3 p1 = p0.add(Math.cos(a) * burst.radius * (0.35D + h * 0.95D), -burst.radius * (0.70D + h * 1.40D), Math.sin(a) * burst.radius * (0.35D + h * 0.95D));
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, p0, p1, burst.radius * (0.018D + h * 0.026D), 0.0D, ElfariaVfxVertexHelper.scaleAlpha(ICE_BRIGHT, fade * (0.45D + h * 0.55D)));
        }
    }

    private static void renderBurstDome(BufferBuilder buffer, Matrix4f matrix, Vec3 c, Burst burst, double grow, double fade) {
        // A flattened dome whose height is 0.58 of its radius, with eight rings from the apex
        // (ring 1 starts at radius 0) down to the rim.
        double dome = burst.radius * (2.25D + grow * 2.35D);
        for (int ring = 1; ring <= 8; ring++) {
            double f0 = (ring - 1) / 8.0D;
            double f1 = ring / 8.0D;
            double r0 = dome * Math.sin(f0 * Math.PI * 0.5D);
            double r1 = dome * Math.sin(f1 * Math.PI * 0.5D);
            double y0 = dome * Math.cos(f0 * Math.PI * 0.5D) * 0.58D;
            double y1 = dome * Math.cos(f1 * Math.PI * 0.5D) * 0.58D;
            // Alpha rises toward the rim: ring 1 uses 0.315·fade and ring 8 uses 0.56·fade. Ring
            // parity picks the colour.
            double alpha = fade * (0.28D + ring * 0.035D);
            for (int i = 0; i < 96; i++) {
                double a0 = i * Math.PI * 2.0D / 96.0D;
                double a1 = (i + 1) * Math.PI * 2.0D / 96.0D;
                // Each vertex radius is jittered between 0.96 and 1.04 by hashes keyed on ring and
                // segment, so the dome edge looks uneven.
                double n0 = 0.96D + ElfariaVfxVertexHelper.hash(burst.seed, ring * 10000L + i) * 0.08D;
                double n1 = 0.96D + ElfariaVfxVertexHelper.hash(burst.seed, ring * 12000L + i) * 0.08D;
                Vec3 p0 = c.add(Math.cos(a0) * r0 * n0, y0, Math.sin(a0) * r0 * n0);
                Vec3 p1 = c.add(Math.cos(a1) * r0 * n1, y0, Math.sin(a1) * r0 * n1);
                Vec3 p2 = c.add(Math.cos(a1) * r1 * n1, y1, Math.sin(a1) * r1 * n1);
                Vec3 p3 = c.add(Math.cos(a0) * r1 * n0, y1, Math.sin(a0) * r1 * n0);
                ElfariaVfxVertexHelper.quad(buffer, matrix, p0, p1, p2, p3, ElfariaVfxVertexHelper.scaleAlpha((ring & 1) == 0 ? ICE_SOFT : DEEP, alpha));
            }
        }
    }

    /**
     * This pass grows faster (full size at t = 0.4) and starts fading earlier (t = 0.74) than the
     * quad pass.
     */
    private static void renderBurstPrisms(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Burst burst, long now) {
        double t = burst.t(now);
        double grow = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, t * 2.50D));
        double fade = 1.0D - ElfariaVfxVertexHelper.smooth(Math.max(0.0D, (t - 0.74D) / 0.26D));
        Vec3 c = ElfariaVfxVertexHelper.rel(burst.center, cam);
        for (int i = 0; i < 164; i++) {
            double h = ElfariaVfxVertexHelper.hash(burst.seed, 2000L + i);
            double a = h * Math.PI * 2.0D;
            double d = burst.radius * (0.25D + ElfariaVfxVertexHelper.hash(burst.seed, 2100L + i) * 4.7D) * grow;
            Vec3 base = c.add(Math.cos(a) * d, 0.08D, Math.sin(a) * d);
            // Prisms alternate between 5 and 6 sides by index parity; their length shrinks by up
            // to 18% over the burst's life.
            ElfariaAlbisIceSheetRenderer.prism(buffer, matrix, base, burst.radius * (0.62D + h * 2.35D) * (1.0D - t * 0.18D), burst.radius * 0.070D, 5 + (i & 1), fade * (0.58D + h * 0.42D), burst.seed + i);
        }
    }

    private static void renderBurstLines(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Burst burst, long now) {
        double t = burst.t(now);
        double grow = ElfariaVfxVertexHelper.smooth(Math.min(1.0D, t * 2.20D));
        double fade = 1.0D - ElfariaVfxVertexHelper.smooth(Math.max(0.0D, (t - 0.78D) / 0.22D));
        Vec3 c = ElfariaVfxVertexHelper.rel(burst.center, cam);
        // 192 rays from just above the centre out to radius·(1 + 7.2·grow), that is 8.2× the
        // radius at full growth.
        for (int i = 0; i < 192; i++) {
            double a = i * Math.PI * 2.0D / 192.0D;
            Vec3 p = c.add(Math.cos(a) * burst.radius * (1.0D + grow * 7.2D), 0.08D, Math.sin(a) * burst.radius * (1.0D + grow * 7.2D));
            ElfariaVfxVertexHelper.line(buffer, matrix, c.add(0.0D, 0.10D, 0.0D), p, ElfariaVfxVertexHelper.scaleAlpha(LINE, fade * (1.0D - t * 0.20D)));
        }
    }

    /**
     * Mutable only through refresh; start, target, creation time and lifetime are fixed at spawn.
     */
    private static final class Phoenix {
        private final Vec3 start;
        private final Vec3 target;
        private float radius;
        private long seed;
        private boolean main;
        private final long created;
        private long refreshed;
        private final long lifeMs;

        private Phoenix(Vec3 start, Vec3 target, float radius, long seed, boolean main, long now) {
            this.start = start;
            this.target = target;
            this.radius = radius;
            this.seed = seed;
            this.main = main;
            this.created = now;
            this.refreshed = now;
            double distance = start.distanceTo(target);
            // Lifetime is 3400 ms plus 26 ms per block for a main phoenix (kept within 5200–11500)
            // or 24 ms per block otherwise (capped at 6500). Main over 100 blocks gives 6000 ms;
            // over 400 blocks it hits 11500.
            this.lifeMs = (long) Math.min(main ? 11500.0D : 6500.0D, Math.max(main ? 5200.0D : 3200.0D, 3400.0D + distance * (main ? 26.0D : 24.0D)));
        }

        /**
         * Merges a repeat spawn: XOR-ing the seed changes the hashed details, the radius only
         * grows and main, once true, stays true.
         */
        private void refresh(long seed, float radius, boolean main, long now) {
            this.seed ^= seed;
            this.radius = Math.max(this.radius, radius);
            this.main = this.main || main;
            this.refreshed = now;
        }

        /**
         * Normalised age clamped to [0, 1]; every animation curve above is driven by this value.
         */
        private double t(long now) {
            return Math.min(1.0D, Math.max(0.0D, (double) (now - created) / lifeMs));
        }

        /**
         * Strictly greater than, so at exactly lifeMs the phoenix still counts as alive.
         */
        private boolean dead(long now) {
            return now - created > lifeMs;
        }
    }

    /**
     * Fields are mutable so that queuePendingBurst can merge new requests into an existing entry.
     */
    private static final class PendingBurst {
        private Vec3 center;
        private float radius;
        private long seed;
        private long releaseAt;

        private PendingBurst(Vec3 center, float radius, long seed, long releaseAt) {
            this.center = center;
            this.radius = radius;
            this.seed = seed;
            this.releaseAt = releaseAt;
        }
    }

    private static final class Burst {
        private final Vec3 center;
        private final float radius;
        private final long seed;
        private final long created;
        /**
         * Every burst lasts 13.5 s regardless of its radius.
         */
        private final long lifeMs = 13500L;

        private Burst(Vec3 center, float radius, long seed, long now) {
            this.center = center;
            this.radius = radius;
            this.seed = seed;
            this.created = now;
        }

        private double t(long now) {
            return Math.min(1.0D, Math.max(0.0D, (double) (now - created) / lifeMs));
        }

        private boolean dead(long now) {
            return now - created > lifeMs;
        }
    }

    /**
     * Result of pose(): a camera-relative position, a basis (forward, right, up) built to be
     * perpendicular, plus the animation values each layer needs.
     */
    private static final class Pose {
        private final Vec3 pos;
        private final Vec3 forward;
        private final Vec3 right;
        private final Vec3 up;
        private final double flap;
        private final double scale;
        private final double t;
        private final double distance;

        private Pose(Vec3 pos, Vec3 forward, Vec3 right, Vec3 up, double flap, double scale, double t, double distance) {
            this.pos = pos;
            this.forward = forward;
            this.right = right;
            this.up = up;
            this.flap = flap;
            this.scale = scale;
            this.t = t;
            this.distance = distance;
        }
    }
}
