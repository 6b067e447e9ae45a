/*
 * Keeps client-side lists of short-lived ice visual effects and draws them each frame as additive,
 * camera-relative geometry. Spawn calls append a timed entry, tick drops entries whose lifetime
 * has passed, and render turns the survivors into flat quads and then triangles. A Storm is a
 * rotating cluster of rings, glints, streaks and upright shards around a point. A Flight is a
 * swarm of trails, stars and shards moving from a start point past its target. All visuals are
 * driven by a normalized age t and a fade factor from the entry, and by hash values keyed on the
 * entry's seed, so the same entry draws the same layout every frame.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ElfariaOpIceShineVfxClient {

    /**
     * Shared by the spawn methods, tick and render; entries are appended in creation order, so
     * index 0 is always the oldest.
     */
    private static final List<Storm> STORMS = new ArrayList<>();
    private static final List<Flight> FLIGHTS = new ArrayList<>();

    /**
     * Packed colours whose alpha is later multiplied by each element's fade through scaleAlpha.
     */
    private static final int WHITE = ElfariaVfxVertexHelper.rgba(255, 255, 255, 245);
    private static final int ICE = ElfariaVfxVertexHelper.rgba(114, 235, 255, 190);
    private static final int DEEP = ElfariaVfxVertexHelper.rgba(34, 160, 255, 140);
    private static final int PALE = ElfariaVfxVertexHelper.rgba(210, 252, 255, 220);

    private ElfariaOpIceShineVfxClient() {
    }

    public static void spawnStorm(Vec3 center, float radius, long seed, int lifeMs, int strength, boolean huge) {
        // Clamps keep inputs usable: radius at least 0.8, lifetime at least 350 ms (so t never
        // divides by zero), strength at least 1.
        STORMS.add(new Storm(center, Math.max(0.8F, radius), seed, Math.max(350, lifeMs), Math.max(1, strength), huge, Util.getMillis()));
        while (STORMS.size() > 34) STORMS.remove(0);
    }

    public static void spawnFlight(Vec3 start, Vec3 target, float radius, long seed, boolean main) {
        Vec3 delta = target.subtract(start);
        double distance = delta.length();
        Vec3 end = target;
        // With start and target closer than 0.001 there is no usable direction, so the visual end
        // stays at the target.
        if (distance > 0.001) {
            Vec3 dir = delta.normalize();
            // The path overshoots the target by a distance clamped to 140..620; e.g. a main flight
            // over 100 blocks goes 310 past the target, while a side flight over 50 gives 67.5,
            // which is raised to 140.
            end = target.add(dir.scale(Math.min(620.0, Math.max(140.0, distance * (main ? 3.1 : 1.35)))));
        }
        FLIGHTS.add(new Flight(start, target, end, Math.max(1.5F, radius), seed, main, Util.getMillis()));
        while (FLIGHTS.size() > 12) FLIGHTS.remove(0);
    }

    public static void tick() {
        long now = Util.getMillis();
        // Only expiry removes entries; render itself skips faded entries but never deletes them.
        STORMS.removeIf(entry -> entry.dead(now));
        FLIGHTS.removeIf(entry -> entry.dead(now));
    }

    public static void render(PoseStack poseStack, float partialTicks) {
        if (STORMS.isEmpty() && FLIGHTS.isEmpty()) return;

        long now = Util.getMillis();
        Vec3 cam = ElfariaVfxVertexHelper.camera();
        Matrix4f matrix = poseStack.last().pose();
        // Additive blending: SRC_ALPHA, ONE for color; ONE, ZERO for alpha
        RenderSystem.blendFuncSeparate(770, 1, 1, 0);

        // All quad geometry for every entry is submitted in one batch and finished before the
        // triangle batch begins, because each buffer holds only one primitive mode.
        BufferBuilder quads = ElfariaVfxVertexHelper.beginQuads();
        for (Storm storm : STORMS) renderStormQuads(quads, matrix, cam, storm, now);
        for (Flight flight : FLIGHTS) renderFlightQuads(quads, matrix, cam, flight, now);
        ElfariaVfxVertexHelper.finish(quads);

        BufferBuilder tris = ElfariaVfxVertexHelper.beginTriangles();
        for (Storm storm : STORMS) renderStormShards(tris, matrix, cam, storm, now);
        for (Flight flight : FLIGHTS) renderFlightShards(tris, matrix, cam, flight, now);
        ElfariaVfxVertexHelper.finish(tris);

        // Restores normal blending so later rendering in the frame is not drawn additively.
        RenderSystem.defaultBlendFunc();
    }

    private static void renderStormQuads(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Storm storm, long now) {
        double t = storm.t(now);
        double live = storm.live(now);
        if (live <= 0.002) return;

        Vec3 c = ElfariaVfxVertexHelper.rel(storm.center, cam);
        // Ring radius is widened more for huge storms (1.8x) than for normal ones (1.15x); shards
        // and streaks use their own factors.
        double radius = storm.radius * (storm.huge ? 1.8 : 1.15);
        // Nine full sine cycles over the lifetime, scaling the rings by up to 4.5% in and out.
        double pulse = 1.0 + Math.sin(t * Math.PI * 18.0) * 0.045;

        int rings = storm.huge ? 5 : 3;
        for (int ring = 0; ring < rings; ring++) {
            // Rings grow and rise with their index: for ring 0 the radius is 0.45 of the storm
            // radius at height 0.08, and for ring 4 of a huge storm it is 1.33 at height 1.76.
            double rr = radius * (0.45 + ring * 0.22) * pulse;
            double y = 0.08 + ring * 0.42;
            int segments = storm.huge ? 96 : 64;
            for (int i = 0; i < segments; i++) {
                // Each ring is cut into segments and rotated over time, with outer rings turning
                // faster (0.4 plus 0.18 per ring, in radians per unit of t).
                double a0 = (Math.PI * 2.0 * i) / segments + t * (0.4 + ring * 0.18);
                double a1 = (Math.PI * 2.0 * (i + 1)) / segments + t * (0.4 + ring * 0.18);
                // Each segment is a thin band between 0.985 and 1.035 of the ring radius, with the
                // outer edge raised by 0.02.
                Vec3 p0 = c.add(Math.cos(a0) * rr * 0.985, y, Math.sin(a0) * rr * 0.985);
                Vec3 p1 = c.add(Math.cos(a0) * rr * 1.035, y + 0.02, Math.sin(a0) * rr * 1.035);
                Vec3 p2 = c.add(Math.cos(a1) * rr * 1.035, y + 0.02, Math.sin(a1) * rr * 1.035);
                Vec3 p3 = c.add(Math.cos(a1) * rr * 0.985, y, Math.sin(a1) * rr * 0.985);
                ElfariaVfxVertexHelper.quad(buffer, matrix, p0, p1, p2, p3,
                        ElfariaVfxVertexHelper.scaleAlpha((ring & 1) == 0 ? PALE : ICE, live * (0.26 + ring * 0.055)));
            }
        }

        int glints = storm.huge ? 170 : 90;
        for (int i = 0; i < glints; i++) {
            // Separate key offsets per attribute (angle 1000, distance 2000, spread 3000, height
            // 4000, size 5000) keep a glint's values from repeating each other.
            double h = ElfariaVfxVertexHelper.hash(storm.seed, 1000L + i);
            // Cubing the clipped sine gives short bright flashes, with each glint using its own
            // frequency and phase taken from h.
            double blink = Math.pow(Math.max(0.0, Math.sin(t * Math.PI * (10.0 + h * 8.0) + h * 99.0)), 3.0);
            // Dim glints are dropped unless i has bits 0 and 2 clear (i mod 8 equal to 0 or 2), so
            // a quarter of them stay drawn at a low base alpha.
            if (blink < 0.08 && (i & 5) != 0) continue;
            double a = (h * Math.PI * 2.0) + t * (0.5 + h);
            double dist = radius * Math.sqrt(ElfariaVfxVertexHelper.hash(storm.seed, 2000L + i)) * (0.25 + ElfariaVfxVertexHelper.hash(storm.seed, 3000L + i) * 0.95);
            double y = 0.25 + ElfariaVfxVertexHelper.hash(storm.seed, 4000L + i) * radius * (storm.huge ? 1.6 : 0.85);
            Vec3 p = c.add(Math.cos(a) * dist, y, Math.sin(a) * dist);
            double size = (0.08 + ElfariaVfxVertexHelper.hash(storm.seed, 5000L + i) * 0.34) * (storm.huge ? 1.65 : 1.0);
            renderStar(buffer, matrix, p, size, live * (0.36 + blink * 0.88), a + t * 3.0);
        }

        int sheens = storm.huge ? 72 : 36;
        for (int i = 0; i < sheens; i++) {
            double h = ElfariaVfxVertexHelper.hash(storm.seed, 6000L + i);
            double a = h * Math.PI * 2.0;
            double dist = radius * (0.18 + ElfariaVfxVertexHelper.hash(storm.seed, 7000L + i) * 0.92);
            // Each streak starts at a fixed hashed point and leans 0.65 radians off its radial
            // direction while rising, forming a short slanted white ribbon.
            Vec3 p0 = c.add(Math.cos(a) * dist, 0.20 + h * radius * 0.90, Math.sin(a) * dist);
            Vec3 p1 = p0.add(Math.cos(a + 0.65) * radius * (0.15 + h * 0.35), radius * (0.10 + h * 0.34), Math.sin(a + 0.65) * radius * (0.15 + h * 0.35));
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, p0, p1, 0.018 + h * 0.035, 0.0,
                    ElfariaVfxVertexHelper.scaleAlpha(WHITE, live * (0.38 + h * 0.34)));
        }
    }

    private static void renderStormShards(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Storm storm, long now) {
        double t = storm.t(now);
        double live = storm.live(now);
        if (live <= 0.002) return;

        Vec3 c = ElfariaVfxVertexHelper.rel(storm.center, cam);
        double radius = storm.radius * (storm.huge ? 1.65 : 1.0);
        // Shards spread out from the centre during the first 20% of the storm's life and then stay
        // at full spread.
        double burst = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t / 0.20));
        int count = storm.huge ? 92 : 46;
        for (int i = 0; i < count; i++) {
            double h = ElfariaVfxVertexHelper.hash(storm.seed, 9000L + i);
            double a = h * Math.PI * 2.0;
            double dist = radius * (0.26 + ElfariaVfxVertexHelper.hash(storm.seed, 9100L + i) * 1.20) * burst;
            // Shard height shrinks linearly with age, reaching 78% of its initial value at the end
            // of the life.
            double height = (0.55 + ElfariaVfxVertexHelper.hash(storm.seed, 9200L + i) * 4.80) * (storm.huge ? 1.35 : 0.85) * (1.0 - t * 0.22);
            double width = 0.055 + ElfariaVfxVertexHelper.hash(storm.seed, 9300L + i) * 0.14;
            Vec3 base = c.add(Math.cos(a) * dist, 0.04, Math.sin(a) * dist);
            Vec3 radial = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            // Horizontal vector perpendicular to the radial direction; the base edge spans plus
            // and minus width along it.
            Vec3 side = new Vec3(-radial.z, 0.0, radial.x);
            // Each tip leans outward by 1.2 times the half-width, so shards tilt away from the
            // centre.
            Vec3 tip = base.add(radial.scale(width * 1.20)).add(0.0, height, 0.0);
            ElfariaVfxVertexHelper.tri(buffer, matrix,
                    base.add(side.scale(width)), base.add(side.scale(-width)), tip,
                    ElfariaVfxVertexHelper.scaleAlpha((i & 3) == 0 ? WHITE : ICE, live * (0.50 + h * 0.40)));
        }
    }

    private static void renderStormLines(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Storm storm, long now) {
        double t = storm.t(now);
        double live = storm.live(now);
        if (live <= 0.002) return;
        Vec3 c = ElfariaVfxVertexHelper.rel(storm.center, cam);
        double radius = storm.radius * (storm.huge ? 2.05 : 1.20);
        int count = storm.huge ? 220 : 80;
        for (int i = 0; i < count; i++) {
            double h = ElfariaVfxVertexHelper.hash(storm.seed, 12000L + i);
            double a = h * Math.PI * 2.0 + Math.sin(t * 4.0 + h) * 0.08;
            double start = radius * (0.08 + ElfariaVfxVertexHelper.hash(storm.seed, 12100L + i) * 0.70);
            double len = radius * (0.12 + ElfariaVfxVertexHelper.hash(storm.seed, 12200L + i) * 0.48);
            Vec3 p0 = c.add(Math.cos(a) * start, 0.14 + h * radius * 0.55, Math.sin(a) * start);
            Vec3 p1 = c.add(Math.cos(a + (h - 0.5) * 0.35) * Math.min(radius, start + len), 0.24 + h * radius * 0.85, Math.sin(a + (h - 0.5) * 0.35) * Math.min(radius, start + len));
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1,
                    ElfariaVfxVertexHelper.scaleAlpha((i & 7) == 0 ? WHITE : PALE, live * (0.44 + h * 0.40)));
        }
    }

    private static void renderFlightQuads(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Flight flight, long now) {
        double live = flight.live(now);
        if (live <= 0.002) return;
        double t = flight.t(now);
        Vec3 axis = flight.visualEnd.subtract(flight.start);
        double length = Math.max(1.0, axis.length());
        Vec3 forward = axis.normalize();
        // If forward is nearly vertical, the world x axis replaces world up so the cross product
        // stays non-degenerate; side and normal then form a frame perpendicular to the path.
        Vec3 up = Math.abs(forward.y) > 0.90 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 side = forward.cross(up).normalize();
        Vec3 normal = side.cross(forward).normalize();
        // The head follows the shaped progress of t * 1.04, so it arrives at the visual end
        // slightly before the life runs out.
        Vec3 head = flight.start.lerp(flight.visualEnd, ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 1.04)));
        Vec3 relHead = ElfariaVfxVertexHelper.rel(head, cam);
        // Size factor with a floor: a main flight of radius 3 uses max(5.5, 3) * 2.75 = 15.125,
        // while a side flight of radius 1.5 uses 1.8 * 1.25 = 2.25.
        double scale = Math.max(flight.main ? 5.5 : 1.8, flight.radius) * (flight.main ? 2.75 : 1.25);

        for (int i = 0; i < 44; i++) {
            double h = ElfariaVfxVertexHelper.hash(flight.seed, 20000L + i);
            // Trails fall behind the head by a hashed fraction of the path, and this lag grows
            // over the first half of the life.
            double lag = (0.04 + h * 0.62) * Math.min(1.0, t * 2.0);
            Vec3 center = relHead.subtract(forward.scale(lag * length * 0.55))
                    .add(side.scale((h - 0.5) * scale * 7.5))
                    .add(normal.scale((ElfariaVfxVertexHelper.hash(flight.seed, 20100L + i) - 0.5) * scale * 4.0));
            // Each trail points backwards from its centre and sways along the normal with a
            // per-trail phase.
            Vec3 end = center.subtract(forward.scale(scale * (3.2 + h * 7.5))).add(normal.scale(Math.sin(t * 10.0 + h * 20.0) * scale));
            ElfariaVfxVertexHelper.ribbon(buffer, matrix, center, end, scale * (0.020 + h * 0.042), 0.0,
                    ElfariaVfxVertexHelper.scaleAlpha((i & 3) == 0 ? WHITE : ICE, live * (0.42 + h * 0.40)));
        }

        for (int i = 0; i < 95; i++) {
            double h = ElfariaVfxVertexHelper.hash(flight.seed, 21000L + i);
            // Stars move along the straight axis with linear t instead of the shaped head; each
            // waits h * 0.62 of the life at the start before moving and never passes the visual
            // end, since t is at most 1.
            double along = Math.max(0.0, t - h * 0.62) * length;
            Vec3 p = ElfariaVfxVertexHelper.rel(flight.start.add(forward.scale(along)), cam)
                    .add(side.scale((ElfariaVfxVertexHelper.hash(flight.seed, 21100L + i) - 0.5) * scale * 8.4))
                    .add(normal.scale((ElfariaVfxVertexHelper.hash(flight.seed, 21200L + i) - 0.5) * scale * 5.4));
            // Squared absolute sine makes every star flicker quickly, and alpha stays at least
            // 0.18 of the fade.
            double blink = Math.pow(Math.abs(Math.sin(t * 32.0 + h * 78.0)), 2.0);
            renderStar(buffer, matrix, p, scale * (0.080 + h * 0.220), live * (0.18 + blink * 0.92), h * 6.28);
        }
    }

    private static void renderFlightShards(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Flight flight, long now) {
        double live = flight.live(now);
        if (live <= 0.002) return;
        double t = flight.t(now);
        Vec3 axis = flight.visualEnd.subtract(flight.start);
        // A degenerate path has no direction, so shards are skipped entirely.
        if (axis.lengthSqr() < 0.001) return;
        Vec3 forward = axis.normalize();
        Vec3 up = Math.abs(forward.y) > 0.90 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 side = forward.cross(up).normalize();
        Vec3 normal = side.cross(forward).normalize();
        Vec3 head = flight.start.lerp(flight.visualEnd, ElfariaVfxVertexHelper.smooth(Math.min(1.0, t * 1.04)));
        Vec3 c = ElfariaVfxVertexHelper.rel(head, cam);
        // Uses slightly smaller scale factors than the trail pass (5.0 and 2.45 for main flights),
        // so the shards sit inside the trails.
        double scale = Math.max(flight.main ? 5.0 : 1.8, flight.radius) * (flight.main ? 2.45 : 1.15);

        for (int i = 0; i < 52; i++) {
            double h = ElfariaVfxVertexHelper.hash(flight.seed, 23000L + i);
            // Shard bases are scattered behind the head along forward, side and normal; each tip
            // points forward and outward along the normal.
            Vec3 base = c.subtract(forward.scale(scale * (0.80 + h * 8.0)))
                    .add(side.scale((h - 0.5) * scale * 7.0))
                    .add(normal.scale((ElfariaVfxVertexHelper.hash(flight.seed, 23100L + i) - 0.5) * scale * 4.2));
            Vec3 tip = base.add(forward.scale(scale * (0.70 + h)))
                    .add(normal.scale(scale * (0.30 + h * 0.70)));
            Vec3 s = side.scale(scale * (0.035 + h * 0.070));
            ElfariaVfxVertexHelper.tri(buffer, matrix, base.add(s), base.subtract(s), tip,
                    ElfariaVfxVertexHelper.scaleAlpha((i & 1) == 0 ? WHITE : PALE, live * (0.46 + h * 0.44)));
        }
    }

    private static void renderFlightLines(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, Flight flight, long now) {
        double live = flight.live(now);
        if (live <= 0.002) return;
        double t = flight.t(now);
        Vec3 axis = flight.visualEnd.subtract(flight.start);
        if (axis.lengthSqr() < 0.001) return;
        Vec3 forward = axis.normalize();
        Vec3 up = Math.abs(forward.y) > 0.90 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 side = forward.cross(up).normalize();
        Vec3 normal = side.cross(forward).normalize();
        double length = axis.length();
        int count = flight.main ? 70 : 38;

        for (int i = 0; i < count; i++) {
            double h = ElfariaVfxVertexHelper.hash(flight.seed, 24000L + i);
            // Same staggered linear motion as the stars, using its own key range and a delay
            // factor of 0.55.
            double a = Math.max(0.0, t - h * 0.55) * length;
            Vec3 p0 = ElfariaVfxVertexHelper.rel(flight.start.add(forward.scale(a)), cam)
                    .add(side.scale((h - 0.5) * flight.radius * 8.0));
            Vec3 p1 = p0.subtract(forward.scale(flight.radius * (2.0 + h * 7.0)))
                    .add(normal.scale((h - 0.5) * flight.radius * 4.0));
            ElfariaVfxVertexHelper.line(buffer, matrix, p0, p1,
                    ElfariaVfxVertexHelper.scaleAlpha((i & 6) == 0 ? WHITE : ICE, live * (0.36 + h * 0.48)));
        }
    }

    private static void renderStar(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double size, double live, double spin) {
        // Center is camera-relative, so its negation points from the star towards the camera; the
        // star is built in the plane facing the viewer.
        Vec3 side = ElfariaVfxVertexHelper.cameraSide(center);
        Vec3 camForward = center.scale(-1.0);
        // Fallback for a star at the camera's exact position, where no direction to the camera
        // exists.
        if (camForward.lengthSqr() < 0.0001) camForward = new Vec3(0, 0, 1);
        camForward = camForward.normalize();
        Vec3 up = side.cross(camForward).normalize();
        // a and b are perpendicular axes in the camera-facing plane, rotated by spin.
        Vec3 a = side.scale(Math.cos(spin)).add(up.scale(Math.sin(spin))).normalize();
        Vec3 b = side.scale(Math.cos(spin + Math.PI / 2.0)).add(up.scale(Math.sin(spin + Math.PI / 2.0))).normalize();
        // Two crossed thin diamonds make the sparkle: a long white one along a, 1.35 long and 0.18
        // wide, and a shorter pale one along b at 72% alpha.
        ElfariaVfxVertexHelper.quad(buffer, matrix,
                center.add(a.scale(size * 1.35)),
                center.add(b.scale(size * 0.18)),
                center.add(a.scale(-size * 1.35)),
                center.add(b.scale(-size * 0.18)),
                ElfariaVfxVertexHelper.scaleAlpha(WHITE, live));
        ElfariaVfxVertexHelper.quad(buffer, matrix,
                center.add(b.scale(size * 0.92)),
                center.add(a.scale(size * 0.14)),
                center.add(b.scale(-size * 0.92)),
                center.add(a.scale(-size * 0.14)),
                ElfariaVfxVertexHelper.scaleAlpha(PALE, live * 0.72));
    }

    /**
     * Immutable record of one storm; all animation comes from its creation time and lifetime
     * compared with the current clock.
     */
    private static final class Storm {
        private final Vec3 center;
        private final float radius;
        private final long seed;
        private final int lifeMs;
        private final int strength;
        private final boolean huge;
        private final long created;

        private Storm(Vec3 center, float radius, long seed, int lifeMs, int strength, boolean huge, long created) {
            this.center = center;
            this.radius = radius;
            this.seed = seed;
            this.lifeMs = lifeMs;
            this.strength = strength;
            this.huge = huge;
            this.created = created;
        }

        private double t(long now) {
            // Normalized age clamped to 0..1, so a clock earlier than created reads as 0 and an
            // expired storm reads as 1.
            return Math.min(1.0, Math.max(0.0, (now - created) / (double) lifeMs));
        }

        private double live(long now) {
            double t = t(now);
            // Fades in over the first 8% of the life and out over the last 22%.
            double birth = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t / 0.08));
            double fade = 1.0 - ElfariaVfxVertexHelper.smooth(Math.max(0.0, (t - 0.78) / 0.22));
            // Strength brightens the storm, capped at double: strength 1 gives 1.0, strength 3
            // gives 1.5, and strength 5 or more gives 2.0.
            return birth * fade * Math.min(2.0, 0.75 + strength * 0.25);
        }

        private boolean dead(long now) {
            // Strictly greater, so a storm exactly at its lifetime still survives one more tick.
            return now - created > lifeMs;
        }
    }

    private static final class Flight {
        private final Vec3 start;
        private final Vec3 target;
        /**
         * Overshoot point computed by spawnFlight; the drawn path runs from start to here, not to
         * the target.
         */
        private final Vec3 visualEnd;
        private final float radius;
        private final long seed;
        private final boolean main;
        private final long created;
        private final long lifeMs;

        private Flight(Vec3 start, Vec3 target, Vec3 visualEnd, float radius, long seed, boolean main, long created) {
            this.start = start;
            this.target = target;
            this.visualEnd = visualEnd;
            this.radius = radius;
            this.seed = seed;
            this.main = main;
            this.created = created;
            // Lifetime grows with path length and is clamped to 9000..22000 ms for main flights
            // and 3000..9000 ms for side flights; a side flight whose path is 190 long gets 2200 +
            // 190 * 34 = 8660 ms.
            this.lifeMs = (long) Math.min(main ? 22000.0 : 9000.0, Math.max(main ? 9000.0 : 3000.0, 2200.0 + start.distanceTo(visualEnd) * (main ? 54.0 : 34.0)));
        }

        private double t(long now) {
            return Math.min(1.0, Math.max(0.0, (now - created) / (double) lifeMs));
        }

        private double live(long now) {
            double t = t(now);
            // Unlike storms, flights have no strength factor; they fade in over 6% of the life and
            // out over the last 12%.
            double birth = ElfariaVfxVertexHelper.smooth(Math.min(1.0, t / 0.06));
            double fade = 1.0 - ElfariaVfxVertexHelper.smooth(Math.max(0.0, (t - 0.88) / 0.12));
            return birth * fade;
        }

        private boolean dead(long now) {
            return now - created > lifeMs;
        }
    }
}
