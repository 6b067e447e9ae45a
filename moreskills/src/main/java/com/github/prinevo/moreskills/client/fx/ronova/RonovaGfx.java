/*
 * Collects one frame's camera-facing effect geometry into fourteen vertex batches, two per texture
 * slot, one blended normally and one additively. Each frame starts with begin, which records the
 * camera, timing and partial tick, creates or clears the batches and resets the colour and blend
 * state. The shape helpers (sprites, streaks, ribbons, rings, cylinders, spheres) all reduce to
 * quad, which writes camera-relative vertices tagged with the current colour, opacity and blend
 * mode. After that the batches can be read back through count, data and indices, with slotOf and
 * additiveBatch naming each one's texture slot and blend mode. The remaining helpers are easing
 * curves, a seeded hash and partial-tick entity positions shared by the effects.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class RonovaGfx {
    public static final int MAX_VERTICES = 160_000;
    /**
     * Bytes per vertex: nine floats (x, y, z, u, v, r, g, b, a) of four bytes each, matching what
     * vertex writes.
     */
    public static final int STRIDE = 36;
    /**
     * Vertex cap for a single batch, checked before each quad alongside the frame-wide
     * MAX_VERTICES.
     */
    public static final int PER_BATCH = 65_536;
    // Seven texture slots, each with an alpha batch (0..6) and an additive batch (7..13).
    private static final Batch[] BATCHES = new Batch[14];
    /**
     * Camera state set by begin; vertices are stored relative to camera, and streak and billboards
     * orient against it.
     */
    public static Vec3 camera = Vec3.ZERO;
    public static Vec3 right = new Vec3(1, 0, 0);
    public static Vec3 up = new Vec3(0, 1, 0);
    public static Vec3 forward = new Vec3(0, 0, -1);
    /**
     * Game time, partial tick and frame length as passed to begin; partial drives pos, eye and
     * look.
     */
    public static double now;
    public static float partial;
    public static float seconds;
    /**
     * Drawing state that applies to every later quad until changed; begin restores additive white
     * at full opacity.
     */
    private static boolean additive = true;
    private static float red = 1, green = 1, blue = 1, opacity = 1;
    /**
     * Vertices written this frame across all batches, checked against MAX_VERTICES.
     */
    private static int vertices;

    private RonovaGfx() {
    }

    /**
     * Must run before any drawing or buffer reads each frame, because the batches are created here
     * on first use.
     */
    public static void begin(Vec3 cameraPos, Vec3 cameraRight, Vec3 cameraUp,
                             double gameTime, float partialTick, float frameSeconds) {
        camera = cameraPos;
        right = cameraRight;
        up = cameraUp;
        // Forward is up × right, normalised; if the two are nearly parallel the cross product
        // vanishes and a fixed -z is used.
        Vec3 f = cameraUp.cross(cameraRight);
        forward = f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, -1) : f.normalize();
        now = gameTime;
        partial = partialTick;
        seconds = frameSeconds;
        for (int i = 0; i < BATCHES.length; i++) {
            if (BATCHES[i] == null) {
                BATCHES[i] = new Batch();
            }
            // Reset keeps each batch's grown buffers, so capacity reached in one frame carries
            // into the next.
            BATCHES[i].reset();
        }
        vertices = 0;
        additive = true;
        opacity = 1;
        blue = green = red = 1;
    }

    public static int batches() {
        return BATCHES.length;
    }

    public static int slotOf(int batch) {
        return batch % 7;
    }

    public static boolean additiveBatch(int batch) {
        return batch >= 7;
    }

    public static int count(int batch) {
        return BATCHES[batch] == null ? 0 : BATCHES[batch].count;
    }

    public static ByteBuffer data(int batch) {
        return BATCHES[batch].data;
    }

    public static IntBuffer indices(int batch) {
        return BATCHES[batch].indices;
    }

    public static int vertices() {
        return vertices;
    }

    public static boolean full() {
        // Leaves eight vertices (two quads) of headroom, so callers can stop before quads start
        // being silently dropped.
        return vertices >= MAX_VERTICES - 8;
    }

    public static float budget() {
        // Fraction of the vertex budget still free, e.g. 40 000 used of 160 000 gives 1 - 0.25 =
        // 0.75.
        return Mth.clamp(1 - vertices / (float) MAX_VERTICES, 0, 1);
    }

    public static void add() {
        additive = true;
    }

    public static void alpha() {
        additive = false;
    }

    /**
     * Colour channels are stored unclamped, so hdr can push them above 1; only opacity is limited
     * to 0..1.
     */
    public static void rgba(float r, float g, float b, float a) {
        red = r;
        green = g;
        blue = b;
        opacity = Mth.clamp(a, 0, 1);
    }

    public static void rgb(int hex, float a) {
        // Splits a 0xRRGGBB value into channels, e.g. 0xFF8000 gives r 1, g 128/255 ≈ 0.502, b 0.
        rgba(((hex >> 16) & 255) / 255f, ((hex >> 8) & 255) / 255f, (hex & 255) / 255f, a);
    }

    /**
     * Scales the current colour only; the next rgba or rgb call or begin replaces it.
     */
    public static void hdr(float intensity) {
        red *= intensity;
        green *= intensity;
        blue *= intensity;
    }

    public static float opacity() {
        return opacity;
    }

    public static void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, RonovaRegion t) {
        quad(a, b, c, d, t, 0, 0, 1, 1, 1, 1, 1, 1);
    }

    public static void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, RonovaRegion t,
                            float s0, float t0, float s1, float t1) {
        quad(a, b, c, d, t, s0, t0, s1, t1, 1, 1, 1, 1);
    }

    /**
     * Writes corners a, b, c, d as two triangles a-b-c and a-c-d. s and t are fractions inside
     * region t, with a at (s0, t1) and c at (s1, t0). fa..fd multiply opacity per corner.
     */
    public static void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, RonovaRegion t,
                            float s0, float t0, float s1, float t1,
                            float fa, float fb, float fc, float fd) {
        // Quads are dropped rather than drawn when nearly invisible or when the frame-wide vertex
        // budget is spent.
        if (t == null || opacity <= .002f || vertices + 4 > MAX_VERTICES
                || fa + fb + fc + fd <= .004f) {
            return;
        }
        // Picks the slot's alpha batch (0..6) or additive batch (slot + 7), so the region's slot
        // is assumed to be in 0..6.
        Batch batch = BATCHES[t.slot() + (additive ? 7 : 0)];
        if (batch == null || batch.count + 4 > PER_BATCH) {
            return;
        }
        batch.ensure();
        float u0 = t.u(s0), u1 = t.u(s1), v0 = t.v(t0), v1 = t.v(t1);
        // Indices are local to the batch, counted from its vertex total before this quad, so each
        // batch is indexed independently.
        int i = batch.count;
        vertex(batch, a, u0, v1, fa);
        vertex(batch, b, u1, v1, fb);
        vertex(batch, c, u1, v0, fc);
        vertex(batch, d, u0, v0, fd);
        batch.indices.put(i).put(i + 1).put(i + 2).put(i).put(i + 2).put(i + 3);
    }

    /**
     * st holds four (s, t) pairs in corner order a, b, c, d, so each corner can take its own
     * texture position.
     */
    public static void quadUv(Vec3 a, Vec3 b, Vec3 c, Vec3 d, RonovaRegion t, float[] st,
                              float fa, float fb, float fc, float fd) {
        if (t == null || st == null || st.length < 8 || opacity <= .002f
                || vertices + 4 > MAX_VERTICES || fa + fb + fc + fd <= .004f) {
            return;
        }
        Batch batch = BATCHES[t.slot() + (additive ? 7 : 0)];
        if (batch == null || batch.count + 4 > PER_BATCH) {
            return;
        }
        batch.ensure();
        int i = batch.count;
        vertex(batch, a, t.u(st[0]), t.v(st[1]), fa);
        vertex(batch, b, t.u(st[2]), t.v(st[3]), fb);
        vertex(batch, c, t.u(st[4]), t.v(st[5]), fc);
        vertex(batch, d, t.u(st[6]), t.v(st[7]), fd);
        batch.indices.put(i).put(i + 1).put(i + 2).put(i).put(i + 2).put(i + 3);
    }

    public static void tri(Vec3 a, Vec3 b, Vec3 c, RonovaRegion t, float[] st,
                           float fa, float fb, float fc) {
        if (st == null || st.length < 6) {
            return;
        }
        // Sent as a quad whose last corner repeats c, which makes triangle a-c-c zero-area; it
        // still uses four vertices of the budget.
        quadUv(a, b, c, c, t, new float[]{st[0], st[1], st[2], st[3], st[4], st[5], st[4], st[5]},
                fa, fb, fc, fc);
    }

    public static void sprite(Vec3 p, Vec3 axisX, Vec3 axisY, float w, float h, RonovaRegion t, float turn) {
        if (w <= .0005f || h <= .0005f) {
            return;
        }
        // Rotates the two axes by turn within their plane; at turn 0, x is just axisX * w/2 and y
        // is axisY * h/2.
        double c = Math.cos(turn), s = Math.sin(turn);
        Vec3 x = axisX.scale(c).add(axisY.scale(s)).scale(w * .5);
        Vec3 y = axisY.scale(c).subtract(axisX.scale(s)).scale(h * .5);
        quad(p.subtract(x).subtract(y), p.add(x).subtract(y), p.add(x).add(y), p.subtract(x).add(y), t);
    }

    public static void billboard(Vec3 p, float size, RonovaRegion t, float turn) {
        sprite(p, right, up, size, size, t, turn);
    }

    public static void billboard(Vec3 p, float w, float h, RonovaRegion t, float turn) {
        sprite(p, right, up, w, h, t, turn);
    }

    public static void upright(Vec3 p, float w, float h, RonovaRegion t) {
        // Keeps only the horizontal part of the camera's right vector so the sprite stays
        // vertical; falls back to +x when right has no horizontal part.
        Vec3 side = new Vec3(right.x, 0, right.z);
        sprite(p, side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize(), new Vec3(0, 1, 0), w, h, t, 0);
    }

    public static void streak(Vec3 a, Vec3 b, float width, RonovaRegion t, float s0, float s1) {
        streak(a, b, width, width, t, s0, s1, 1, 1);
    }

    public static void streak(Vec3 a, Vec3 b, float width, RonovaRegion t) {
        streak(a, b, width, width, t, 0, 1, 1, 1);
    }

    public static void streak(Vec3 a, Vec3 b, float widthA, float widthB, RonovaRegion t,
                              float s0, float s1, float alphaA, float alphaB) {
        Vec3 dir = b.subtract(a);
        if (dir.lengthSqr() < 1.0e-8) {
            return;
        }
        // The side vector is perpendicular both to the segment and to the view from its midpoint,
        // so the strip faces the camera. If the camera looks straight along the segment, camera
        // right is used instead.
        Vec3 side = dir.cross(camera.subtract(a.add(b).scale(.5)));
        if (side.lengthSqr() < 1.0e-10) {
            side = right;
        }
        side = side.normalize();
        Vec3 sa = side.scale(widthA * .5);
        Vec3 sb = side.scale(widthB * .5);
        // u runs s0 to s1 along the segment and v runs 0 to 1 across it; widths and alphas are per
        // end.
        quad(a.subtract(sa), b.subtract(sb), b.add(sb), a.add(sa), t, s0, 0, s1, 1,
                alphaA, alphaB, alphaB, alphaA);
    }

    public static void ribbon(Vec3[] points, int count, float widthHead, float widthTail,
                              RonovaRegion t, float s0, float s1, float alphaHead, float alphaTail) {
        if (points == null || count < 2) {
            return;
        }
        // Segment i spans fractions i/(count-1) to (i+1)/(count-1); with count 5, segment 1 covers
        // 0.25 to 0.5. Neighbouring segments share endpoint widths, u and alpha, so the ribbon is
        // continuous. Reads points[0..count-1].
        for (int i = 0; i + 1 < count; i++) {
            float f0 = i / (float) (count - 1);
            float f1 = (i + 1) / (float) (count - 1);
            streak(points[i], points[i + 1], Mth.lerp(f0, widthHead, widthTail),
                    Mth.lerp(f1, widthHead, widthTail), t, Mth.lerp(f0, s0, s1),
                    Mth.lerp(f1, s0, s1), Mth.lerp(f0, alphaHead, alphaTail),
                    Mth.lerp(f1, alphaHead, alphaTail));
        }
    }

    public static void ring(Vec3 center, Vec3 axisA, Vec3 axisB, float inner, float outer,
                            int segments, RonovaRegion t, float turn, int repeats) {
        if (outer <= .001f || segments < 3) {
            return;
        }
        // The texture repeats every per segments, e.g. 32 segments and 4 repeats give per 8, so s
        // runs 0..1 over each run of eight.
        int per = Math.max(1, segments / Math.max(1, repeats));
        for (int i = 0; i < segments; i++) {
            double a0 = turn + i * Math.PI * 2 / segments;
            double a1 = turn + (i + 1) * Math.PI * 2 / segments;
            Vec3 d0 = axisA.scale(Math.cos(a0)).add(axisB.scale(Math.sin(a0)));
            Vec3 d1 = axisA.scale(Math.cos(a1)).add(axisB.scale(Math.sin(a1)));
            float s0 = (i % per) / (float) per;
            float s1 = ((i % per) + 1) / (float) per;
            // v is 0 on the inner edge and 1 on the outer edge; inner 0 makes a filled disc.
            quad(center.add(d0.scale(inner)), center.add(d1.scale(inner)), center.add(d1.scale(outer)),
                    center.add(d0.scale(outer)), t, s0, 0, s1, 1);
        }
    }

    public static void ground(Vec3 center, float size, RonovaRegion t, float turn) {
        // Lies in the horizontal x-z plane, lifted 0.03 above center so it does not share a plane
        // with a surface at that height.
        sprite(center.add(0, .03, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), size, size, t, turn);
    }

    public static void cylinder(Vec3 a, Vec3 b, float radiusA, float radiusB, int segments,
                                RonovaRegion t, float turn, int repeats, float t0, float t1) {
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1.0e-8 || segments < 3) {
            return;
        }
        // Basis gives two unit vectors perpendicular to the axis that trace each end circle.
        Basis basis = Basis.of(a, axis);
        int per = Math.max(1, segments / Math.max(1, repeats));
        for (int i = 0; i < segments; i++) {
            double a0 = turn + i * Math.PI * 2 / segments;
            double a1 = turn + (i + 1) * Math.PI * 2 / segments;
            Vec3 d0 = basis.right().scale(Math.cos(a0)).add(basis.up().scale(Math.sin(a0)));
            Vec3 d1 = basis.right().scale(Math.cos(a1)).add(basis.up().scale(Math.sin(a1)));
            float s0 = (i % per) / (float) per;
            float s1 = ((i % per) + 1) / (float) per;
            // Each side quad joins matching angles on the a circle (radiusA) and the b circle
            // (radiusB); t0 and t1 set v at a and b.
            quad(a.add(d0.scale(radiusA)), a.add(d1.scale(radiusA)), b.add(d1.scale(radiusB)),
                    b.add(d0.scale(radiusB)), t, s0, t0, s1, t1);
        }
    }

    public static void crossed(Vec3 a, Vec3 b, float width, int planes, RonovaRegion t, float turn) {
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1.0e-8) {
            return;
        }
        Basis basis = Basis.of(a, axis);
        for (int i = 0; i < Math.max(1, planes); i++) {
            // Planes are spread over half a turn, since a plane at θ and one at θ + π coincide;
            // three planes sit at 0°, 60° and 120°.
            double angle = turn + Math.PI * i / Math.max(1, planes);
            Vec3 side = basis.right().scale(Math.cos(angle)).add(basis.up().scale(Math.sin(angle))).scale(width * .5);
            quad(a.subtract(side), b.subtract(side), b.add(side), a.add(side), t);
        }
    }

    public static void sphere(Vec3 center, float radius, int stacks, int slices, RonovaRegion t,
                              float turn, int repeats) {
        if (radius <= .001f) {
            return;
        }
        stacks = Math.max(2, stacks);
        slices = Math.max(3, slices);
        int per = Math.max(1, slices / Math.max(1, repeats));
        for (int y = 0; y < stacks; y++) {
            // Polar angle 0 is the top (y + radius) and π the bottom. v runs y/stacks down the
            // sphere, and u repeats per slices as in ring.
            double p0 = Math.PI * y / stacks, p1 = Math.PI * (y + 1) / stacks;
            for (int x = 0; x < slices; x++) {
                double q0 = turn + Math.PI * 2 * x / slices, q1 = turn + Math.PI * 2 * (x + 1) / slices;
                float s0 = (x % per) / (float) per;
                float s1 = ((x % per) + 1) / (float) per;
                // Each band's lower edge (p1) is passed as corners a and b, which quad maps to v =
                // t1.
                quad(onSphere(center, radius, p1, q0), onSphere(center, radius, p1, q1),
                        onSphere(center, radius, p0, q1), onSphere(center, radius, p0, q0), t,
                        s0, y / (float) stacks, s1, (y + 1) / (float) stacks);
            }
        }
    }

    public static void cone(Vec3 base, Vec3 apex, float radius, int segments, RonovaRegion t, float turn) {
        // A cylinder whose far radius is zero, so every side quad closes to a point at the apex.
        cylinder(base, apex, radius, 0, segments, t, turn, 1, 0, 1);
    }

    private static Vec3 onSphere(Vec3 c, float r, double polar, double azimuth) {
        double s = Math.sin(polar);
        return new Vec3(c.x + r * s * Math.cos(azimuth), c.y + r * Math.cos(polar),
                c.z + r * s * Math.sin(azimuth));
    }

    /**
     * Position is stored minus the camera. Colour is whatever is current when the vertex is
     * written, and alpha is opacity × fade clamped to 0..1.
     */
    private static void vertex(Batch batch, Vec3 p, float u, float v, float fade) {
        batch.data.putFloat((float) (p.x - camera.x)).putFloat((float) (p.y - camera.y))
                .putFloat((float) (p.z - camera.z));
        batch.data.putFloat(u).putFloat(v)
                .putFloat(red).putFloat(green).putFloat(blue)
                .putFloat(Mth.clamp(opacity * fade, 0, 1));
        batch.count++;
        vertices++;
    }

    public static float smooth(double x) {
        x = Mth.clamp(x, 0, 1);
        // Smoothstep 3x² − 2x³ on input clamped to 0..1, with zero slope at both ends.
        return (float) (x * x * (3 - 2 * x));
    }

    public static float window(double t, double start, double end, double ramp) {
        // Rises over [start, start + ramp], holds at 1, then falls over [end − ramp, end]; with
        // start 0, end 2 and ramp 0.5, t = 1 gives 1 × (1 − 0) = 1.
        return smooth((t - start) / ramp) * (1 - smooth((t - end + ramp) / ramp));
    }

    public static float easeOut(double x) {
        x = Mth.clamp(x, 0, 1);
        return (float) (1 - Math.pow(1 - x, 3));
    }

    public static float easeIn(double x) {
        x = Mth.clamp(x, 0, 1);
        return (float) (x * x * x);
    }

    public static float easeInOut(double x) {
        x = Mth.clamp(x, 0, 1);
        // Cubic in and out, meeting at 0.5 when x = 0.5.
        return (float) (x < .5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2);
    }

    public static float clamp01(double x) {
        return (float) Mth.clamp(x, 0, 1);
    }

    public static float hash(long seed, int index) {
        // Same seed and index always give the same value, so effects can vary per element without
        // stored random state.
        long value = (seed + index * -7046029254386353131L) ^ (seed >>> 25);
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        // Keeps the top 24 bits and divides by 2^24, giving a value in [0, 1) in steps of 2^-24.
        return (value >>> 40 & 16_777_215L) / 16_777_216f;
    }

    public static float signed(long seed, int index) {
        return hash(seed, index) * 2 - 1;
    }

    public static Vec3 pos(Entity entity) {
        return entity.getPosition(partial);
    }

    public static Vec3 eye(Entity entity) {
        return entity.getEyePosition(partial);
    }

    public static Vec3 look(Entity entity) {
        return entity.getViewVector(partial);
    }

    public static Vec3 hand(Entity entity) {
        Vec3 look = look(entity);
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // Point offset from the eye 0.55 along the view, 0.36 along look × up and 0.42 down.
        // Looking along +z, the side vector is (−1, 0, 0).
        return eye(entity).add(look.scale(.55)).add(side.scale(.36)).add(0, -.42, 0);
    }

    /**
     * Orthonormal frame around a direction; at maps local (x, y, z) along right, up and normal to
     * world space.
     */
    public record Basis(Vec3 origin, Vec3 right, Vec3 up, Vec3 normal) {
        public static Basis of(Vec3 origin, Vec3 direction) {
            Vec3 n = direction.lengthSqr() < 1.0e-10 ? new Vec3(0, 0, 1) : direction.normalize();
            // Right is the normal × world up; for a vertical normal that is zero, so +x is used.
            Vec3 r = n.cross(new Vec3(0, 1, 0));
            r = r.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : r.normalize();
            return new Basis(origin, r, r.cross(n).normalize(), n);
        }

        public static Basis flat(Vec3 origin, Vec3 direction) {
            Vec3 d = new Vec3(direction.x, 0, direction.z);
            // Drops the vertical part so the frame's normal is horizontal, with +z when the
            // direction is vertical.
            return of(origin, d.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : d);
        }

        public Vec3 at(double x, double y, double z) {
            return origin.add(right.scale(x)).add(up.scale(y)).add(normal.scale(z));
        }
    }

    private static final class Batch {
        /**
         * Initial room for 294 912 / 36 = 8 192 vertices and 49 152 / 4 = 12 288 indices, which is
         * 2 048 quads.
         */
        private ByteBuffer data = ByteBuffer.allocateDirect(294912)
                .order(ByteOrder.nativeOrder());
        private IntBuffer indices = ByteBuffer.allocateDirect(49152)
                .order(ByteOrder.nativeOrder()).asIntBuffer();
        private int count;

        private void reset() {
            data.clear();
            indices.clear();
            count = 0;
        }

        private void ensure() {
            // Grows before a quad when fewer than four vertices (144 bytes) or six indices remain.
            // flip then put copies only what was written, and leaves the new buffer positioned to
            // continue appending.
            if (data.remaining() < STRIDE * 4) {
                ByteBuffer larger = ByteBuffer.allocateDirect(data.capacity() * 2)
                        .order(ByteOrder.nativeOrder());
                data.flip();
                larger.put(data);
                data = larger;
            }
            if (indices.remaining() < 6) {
                IntBuffer larger = ByteBuffer.allocateDirect(indices.capacity() * 8)
                        .order(ByteOrder.nativeOrder()).asIntBuffer();
                indices.flip();
                larger.put(indices);
                indices = larger;
            }
        }
    }
}
