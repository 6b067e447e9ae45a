package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class MitamaAtomicEdictVfxClient {

    private static final class AtomicCast {

        private static boolean addCircuitRibbon(BufferBuilder builder, Matrix4f pose,
                                                double ax, double ay, double az, double bx, double by, double bz,
                                                float width,
                                                int r, int g, int b,
                                                Color color, float alpha, float quality) {
            boolean wrote = false;

            float q = Mth.clamp(alpha * quality, 0.0F, 1.0F);

            wrote |= addRibbon(
                    builder,
                    pose,
                    ax,
                    ay,
                    az,
                    bx,
                    by,
                    bz,
                    width * 12.6F,
                    132,
                    0,
                    255,
                    q * 0.70F
            );

            wrote |= addRibbon(
                    builder,
                    pose,
                    ax,
                    ay + 0.012D,
                    az,
                    bx,
                    by + 0.012D,
                    bz,
                    width * 4.20F,
                    r,
                    g,
                    b,
                    q * 0.86F
            );

            wrote |= addRibbon(
                    builder,
                    pose,
                    ax,
                    ay + 0.025D,
                    az,
                    bx,
                    by + 0.025D,
                    bz,
                    width * 1.55F,
                    255,
                    248,
                    255,
                    q
            );

            wrote |= addRibbon(
                    builder,
                    pose,
                    ax,
                    ay + 0.040D,
                    az,
                    bx,
                    by + 0.040D,
                    bz,
                    width * 0.78F,
                    color.r,
                    color.g,
                    color.b,
                    q
            );

            return wrote;
        }

        private static boolean addCircuitNode(BufferBuilder builder, Matrix4f pose,
                                              double x, double y, double z,
                                              float size, Color color, float alpha) {
            boolean wrote = false;
            float a = Mth.clamp(alpha, 0.0F, 1.0F);

            wrote |= addCameraSquare(
                    builder,
                    pose,
                    x,
                    y + 0.018D,
                    z,
                    size * 3.20F,
                    146,
                    0,
                    255,
                    a * 0.50F
            );

            wrote |= addCameraSquare(
                    builder,
                    pose,
                    x,
                    y + 0.030D,
                    z,
                    size * 1.04F,
                    255,
                    252,
                    255,
                    a * 0.92F
            );

            wrote |= addCameraSquare(
                    builder,
                    pose,
                    x,
                    y + 0.044D,
                    z,
                    size * 0.62F,
                    color.r,
                    color.g,
                    color.b,
                    a
            );

            return wrote;
        }

        private double terrainY(double x, double y, double z) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return y + 0.04D;

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int bx = Mth.floor(x);
            int bz = Mth.floor(z);
            int top = Mth.floor(y + 5.0D);
            int bottom = Mth.floor(y - 8.0D);

            // Scan downwards for the first solid block and sit just above it.
            for (int yy = top; yy >= bottom; yy--) {
                pos.set(bx, yy, bz);
                if (!minecraft.level.getBlockState(pos).isAir()) {
                    return yy + 1.035D;
                }
            }

            return y + 0.055D;
        }

        private static void sphereVertex(BufferBuilder builder, Matrix4f pose,
                                         double x, double y, double z,
                                         float radiusX, float radiusY,
                                         double theta, double phi,
                                         int r, int g, int b, float alpha,
                                         float shell, double seed) {

            float lx = (float) (Math.cos(phi) * Math.cos(theta)) * radiusX;
            float ly = (float) Math.sin(phi) * radiusY;
            float lz = (float) (Math.cos(phi) * Math.sin(theta)) * radiusX;

            float rim = Mth.clamp(
                    (float) Math.sqrt(lx * lx + lz * lz) / Math.max(0.001F, radiusX),
                    0.0F,
                    1.0F
            );

            float crackle =
                    0.72F
                            + 0.28F * (float) Math.sin(theta * 8.0D + phi * 5.0D + seed * 4.0D);

            float edge = Mth.clamp((float) Math.pow(rim, shell), 0.0F, 1.0F);

            float darkPull = alpha * edge * crackle;

            builder.addVertex(
                            pose,
                            (float) x + lx,
                            (float) y + ly,
                            (float) z + lz
                    )
                    .setColor(
                            r,
                            g,
                            b,
                            alpha(darkPull)
                    );
        }

        private static void diskVertex(BufferBuilder builder, Matrix4f pose,
                                       double x, double y, double z,
                                       double r, double a,
                                       int rr, int gg, int bb, float alpha) {
            builder.addVertex(
                            pose,
                            (float) (x + Math.cos(a) * r),
                            (float) y,
                            (float) (z + Math.sin(a) * r)
                    )
                    .setColor(rr, gg, bb, alpha(alpha));
        }

        private static void cylinderVertex(BufferBuilder builder, Matrix4f pose,
                                           double x, double y, double z,
                                           double r, double a,
                                           int rr, int gg, int bb, float alpha) {
            builder.addVertex(
                            pose,
                            (float) (x + Math.cos(a) * r),
                            (float) y,
                            (float) (z + Math.sin(a) * r)
                    )
                    .setColor(rr, gg, bb, alpha(alpha));
        }

        private static boolean addRibbon(BufferBuilder builder, Matrix4f pose,
                                         double ax, double ay, double az,
                                         double bx, double by, double bz,
                                         float thickness,
                                         int r, int g, int b, float alpha) {
            if (alpha <= 0.0005F || thickness <= 0.0001F) return false;

            Vec3 direction = new Vec3(bx - ax, by - ay, bz - az);
            Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));

            if (side.lengthSqr() < 0.0001D) {
                side = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                side = side.normalize();
            }

            side = side.scale(thickness);
            int a = alpha(alpha);

            builder.addVertex(pose, (float) (ax - side.x), (float) ay, (float) (az - side.z))
                    .setColor(r, g, b, 0);

            builder.addVertex(pose, (float) (ax + side.x), (float) ay, (float) (az + side.z))
                    .setColor(r, g, b, a);

            builder.addVertex(pose, (float) (bx + side.x), (float) by, (float) (bz + side.z))
                    .setColor(r, g, b, a);

            builder.addVertex(pose, (float) (bx - side.x), (float) by, (float) (bz - side.z))
                    .setColor(r, g, b, 0);

            return true;
        }

        private static boolean addAtomicCube(BufferBuilder builder, Matrix4f pose,
                                             double x, double y, double z,
                                             float size,
                                             double yaw, double pitch, double roll,
                                             float alpha, int index) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            float s = size * 0.58F;

            Vec3 p000 = rotateLocal(-s, -s, -s, yaw, pitch, roll);
            Vec3 p001 = rotateLocal(-s, -s, s, yaw, pitch, roll);
            Vec3 p010 = rotateLocal(-s, s, -s, yaw, pitch, roll);
            Vec3 p011 = rotateLocal(-s, s, s, yaw, pitch, roll);
            Vec3 p100 = rotateLocal(s, -s, -s, yaw, pitch, roll);
            Vec3 p101 = rotateLocal(s, -s, s, yaw, pitch, roll);
            Vec3 p110 = rotateLocal(s, s, -s, yaw, pitch, roll);
            Vec3 p111 = rotateLocal(s, s, s, yaw, pitch, roll);

            int pulse = (int) (Math.sin(index * 0.63D + yaw * 2.0D) * 18.0D);
            boolean wrote = false;

            // Filled cube faces, each shaded a little differently.
            wrote |= addCubeFace(builder, pose, x, y, z, p001, p101, p111, p011, 10 + pulse / 4, 0, 28 + pulse, alpha * 0.74F);
            wrote |= addCubeFace(builder, pose, x, y, z, p100, p000, p010, p110, 6 + pulse / 5, 0, 18 + pulse / 2, alpha * 0.58F);
            wrote |= addCubeFace(builder, pose, x, y, z, p000, p001, p011, p010, 8 + pulse / 5, 0, 34 + pulse, alpha * 0.66F);
            wrote |= addCubeFace(builder, pose, x, y, z, p101, p100, p110, p111, 20 + pulse / 3, 0, 52 + pulse, alpha * 0.72F);
            wrote |= addCubeFace(builder, pose, x, y, z, p010, p011, p111, p110, 28 + pulse / 2, 0, 68 + pulse, alpha * 0.78F);
            wrote |= addCubeFace(builder, pose, x, y, z, p000, p100, p101, p001, 4 + pulse / 6, 0, 14 + pulse / 3, alpha * 0.50F);

            float glow = Math.max(0.008F, size * 0.085F);

            // Glowing ribbons along all twelve edges.
            wrote |= addCubeEdge(builder, pose, x, y, z, p000, p001, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p010, p011, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p100, p101, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p110, p111, glow, alpha);

            wrote |= addCubeEdge(builder, pose, x, y, z, p000, p010, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p001, p011, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p100, p110, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p101, p111, glow, alpha);

            wrote |= addCubeEdge(builder, pose, x, y, z, p000, p100, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p001, p101, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p010, p110, glow, alpha);
            wrote |= addCubeEdge(builder, pose, x, y, z, p011, p111, glow, alpha);

            Vec3 centerForward = rotateLocal(0.0D, 0.0D, s * 1.025D, yaw, pitch, roll);
            Vec3 right = rotateLocal(s * 0.24D, 0.0D, s * 1.035D, yaw, pitch, roll);
            Vec3 left = rotateLocal(-s * 0.24D, 0.0D, s * 1.035D, yaw, pitch, roll);
            Vec3 up = rotateLocal(0.0D, s * 0.24D, s * 1.035D, yaw, pitch, roll);
            Vec3 down = rotateLocal(0.0D, -s * 0.24D, s * 1.035D, yaw, pitch, roll);

            wrote |= addRibbon(builder, pose, x + left.x, y + left.y, z + left.z, x + right.x, y + right.y, z + right.z, glow * 0.60F, 255, 76, 255, alpha * 0.88F);
            wrote |= addRibbon(builder, pose, x + down.x, y + down.y, z + down.z, x + up.x, y + up.y, z + up.z, glow * 0.60F, 255, 180, 255, alpha * 0.76F);
            wrote |= addCameraSquare(builder, pose, x + centerForward.x, y + centerForward.y, z + centerForward.z, glow * 1.80F, 255, 70, 255, alpha * 0.70F);

            return wrote;
        }

        private static boolean addCubeFace(BufferBuilder builder, Matrix4f pose,
                                           double cx, double cy, double cz,
                                           Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                           int r, int g, int bl, float alpha) {
            if (alpha <= 0.0005F) return false;

            int aa = alpha(alpha);

            builder.addVertex(pose, (float) (cx + a.x), (float) (cy + a.y), (float) (cz + a.z))
                    .setColor(r, g, bl, aa);
            builder.addVertex(pose, (float) (cx + b.x), (float) (cy + b.y), (float) (cz + b.z))
                    .setColor(r, g, bl, aa);
            builder.addVertex(pose, (float) (cx + c.x), (float) (cy + c.y), (float) (cz + c.z))
                    .setColor(r, g, bl, aa);
            builder.addVertex(pose, (float) (cx + d.x), (float) (cy + d.y), (float) (cz + d.z))
                    .setColor(r, g, bl, aa);

            return true;
        }

        private static boolean addCubeEdge(BufferBuilder builder, Matrix4f pose,
                                           double cx, double cy, double cz,
                                           Vec3 a, Vec3 b,
                                           float thickness, float alpha) {
            boolean wrote = false;

            wrote |= addRibbon(builder, pose, cx + a.x, cy + a.y, cz + a.z, cx + b.x, cy + b.y, cz + b.z, thickness * 3.80F, 126, 0, 255, alpha * 0.56F);
            wrote |= addRibbon(builder, pose, cx + a.x, cy + a.y + 0.006D, cz + a.z, cx + b.x, cy + b.y + 0.006D, cz + b.z, thickness, 255, 96, 255, alpha);

            return wrote;
        }

        private static boolean add3DSquare(BufferBuilder builder, Matrix4f pose,
                                           double cx, double cy, double cz,
                                           float size,
                                           double yaw, double pitch, double roll,
                                           float alpha) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            Vec3 p0 = rotateLocal(-size, -size, 0.0D, yaw, pitch, roll);
            Vec3 p1 = rotateLocal(size, -size, 0.0D, yaw, pitch, roll);
            Vec3 p2 = rotateLocal(size, size, 0.0D, yaw, pitch, roll);
            Vec3 p3 = rotateLocal(-size, size, 0.0D, yaw, pitch, roll);

            int fill = alpha(alpha * 0.76F);

            builder.addVertex(pose, (float) (cx + p0.x), (float) (cy + p0.y), (float) (cz + p0.z))
                    .setColor(0, 0, 0, fill);
            builder.addVertex(pose, (float) (cx + p1.x), (float) (cy + p1.y), (float) (cz + p1.z))
                    .setColor(0, 0, 0, fill);
            builder.addVertex(pose, (float) (cx + p2.x), (float) (cy + p2.y), (float) (cz + p2.z))
                    .setColor(0, 0, 0, fill);
            builder.addVertex(pose, (float) (cx + p3.x), (float) (cy + p3.y), (float) (cz + p3.z))
                    .setColor(0, 0, 0, fill);

            boolean wrote = true;

            float glow = Math.max(0.008F, size * 0.105F);

            wrote |= addRibbon(builder, pose, cx + p0.x, cy + p0.y, cz + p0.z, cx + p1.x, cy + p1.y, cz + p1.z, glow * 3.60F, 120, 0, 255, alpha * 0.56F);
            wrote |= addRibbon(builder, pose, cx + p1.x, cy + p1.y, cz + p1.z, cx + p2.x, cy + p2.y, cz + p2.z, glow * 3.60F, 120, 0, 255, alpha * 0.56F);
            wrote |= addRibbon(builder, pose, cx + p2.x, cy + p2.y, cz + p2.z, cx + p3.x, cy + p3.y, cz + p3.z, glow * 3.60F, 120, 0, 255, alpha * 0.56F);
            wrote |= addRibbon(builder, pose, cx + p3.x, cy + p3.y, cz + p3.z, cx + p0.x, cy + p0.y, cz + p0.z, glow * 3.60F, 120, 0, 255, alpha * 0.56F);

            wrote |= addRibbon(builder, pose, cx + p0.x, cy + p0.y + 0.010D, cz + p0.z, cx + p1.x, cy + p1.y + 0.010D, cz + p1.z, glow, 255, 225, 255, alpha);
            wrote |= addRibbon(builder, pose, cx + p1.x, cy + p1.y + 0.010D, cz + p1.z, cx + p2.x, cy + p2.y + 0.010D, cz + p2.z, glow, 255, 120, 255, alpha);
            wrote |= addRibbon(builder, pose, cx + p2.x, cy + p2.y + 0.010D, cz + p2.z, cx + p3.x, cy + p3.y + 0.010D, cz + p3.z, glow, 255, 225, 255, alpha);
            wrote |= addRibbon(builder, pose, cx + p3.x, cy + p3.y + 0.010D, cz + p3.z, cx + p0.x, cy + p0.y + 0.010D, cz + p0.z, glow, 255, 120, 255, alpha);

            return wrote;
        }

        private static Vec3 rotateLocal(double x, double y, double z,
                                        double yaw, double pitch, double roll) {
            double cr = Math.cos(roll);
            double sr = Math.sin(roll);
            double xr = x * cr - y * sr;
            double yr = x * sr + y * cr;
            double zr = z;

            double cp = Math.cos(pitch);
            double sp = Math.sin(pitch);
            double xp = xr;
            double yp = yr * cp - zr * sp;
            double zp = yr * sp + zr * cp;

            double cy = Math.cos(yaw);
            double sy = Math.sin(yaw);
            double xy = xp * cy + zp * sy;
            double zy = -xp * sy + zp * cy;

            return new Vec3(xy, yp, zy);
        }

        private static boolean addOrientedSquareFill(BufferBuilder builder, Matrix4f pose,
                                                     double cx, double cy, double cz,
                                                     float size, double angle, float alpha) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            double ux = Math.cos(angle) * size;
            double uz = Math.sin(angle) * size;
            double vx = -Math.sin(angle) * size;
            double vz = Math.cos(angle) * size;
            double yv = size * 0.18D * Math.sin(angle * 1.7D);
            int a = alpha(alpha);

            builder.addVertex(pose, (float) (cx - ux - vx), (float) (cy - yv), (float) (cz - uz - vz))
                    .setColor(0, 0, 0, a);
            builder.addVertex(pose, (float) (cx + ux - vx), (float) (cy + yv), (float) (cz + uz - vz))
                    .setColor(0, 0, 0, a);
            builder.addVertex(pose, (float) (cx + ux + vx), (float) (cy + yv), (float) (cz + uz + vz))
                    .setColor(0, 0, 0, a);
            builder.addVertex(pose, (float) (cx - ux + vx), (float) (cy - yv), (float) (cz - uz + vz))
                    .setColor(0, 0, 0, a);

            return true;
        }

        private static boolean addOrientedSquareOutline(BufferBuilder builder, Matrix4f pose,
                                                        double cx, double cy, double cz,
                                                        float size, double angle,
                                                        int r, int g, int b, float alpha) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            double ux = Math.cos(angle) * size;
            double uz = Math.sin(angle) * size;
            double vx = -Math.sin(angle) * size;
            double vz = Math.cos(angle) * size;
            double yv = size * 0.18D * Math.sin(angle * 1.7D);

            double x0 = cx - ux - vx;
            double y0 = cy - yv;
            double z0 = cz - uz - vz;

            double x1 = cx + ux - vx;
            double y1 = cy + yv;
            double z1 = cz + uz - vz;

            double x2 = cx + ux + vx;
            double y2 = cy + yv;
            double z2 = cz + uz + vz;

            double x3 = cx - ux + vx;
            double y3 = cy - yv;
            double z3 = cz - uz + vz;

            float width = Math.max(0.004F, size * 0.06F);
            boolean wrote = false;

            wrote |= addRibbon(builder, pose, x0, y0, z0, x1, y1, z1, width, r, g, b, alpha);
            wrote |= addRibbon(builder, pose, x1, y1, z1, x2, y2, z2, width, r, g, b, alpha);
            wrote |= addRibbon(builder, pose, x2, y2, z2, x3, y3, z3, width, r, g, b, alpha);
            wrote |= addRibbon(builder, pose, x3, y3, z3, x0, y0, z0, width, r, g, b, alpha);

            return wrote;
        }

        private static boolean addCameraSquare(BufferBuilder builder, Matrix4f pose,
                                               double x, double y, double z,
                                               float size, int r, int g, int b, float alpha) {
            if (alpha <= 0.0005F || size <= 0.0001F) return false;

            int a = alpha(alpha);

            builder.addVertex(pose, (float) (x - size), (float) (y - size), (float) z)
                    .setColor(r, g, b, 0);

            builder.addVertex(pose, (float) (x - size), (float) (y + size), (float) z)
                    .setColor(r, g, b, a);

            builder.addVertex(pose, (float) (x + size), (float) (y + size), (float) z)
                    .setColor(r, g, b, a);

            builder.addVertex(pose, (float) (x + size), (float) (y - size), (float) z)
                    .setColor(r, g, b, 0);

            return true;
        }

        private static void safeDraw(BufferBuilder builder, boolean wrote) {
            if (!wrote) return;

            try {
                BufferUploader.drawWithShader(builder.buildOrThrow());
            } catch (IllegalStateException ignored) {
            }
        }

        private static float smooth(float t) {
            return t * t * (3.0F - 2.0F * t);
        }

        private static int alpha(float alpha) {
            return Mth.clamp((int) (alpha * 255.0F), 0, 255);
        }

        private static Color rainbow(double time, double phase,
                                     float saturation, float brightness, float violetMix) {
            double h = time * 0.012D + phase;

            float r = 0.5F + 0.5F * (float) Math.sin(h * Mth.TWO_PI);
            float g = 0.5F + 0.5F * (float) Math.sin(h * Mth.TWO_PI + 2.0943951023931953D);
            float b = 0.5F + 0.5F * (float) Math.sin(h * Mth.TWO_PI + 4.1887902047863905D);

            r = 0.5F + (r - 0.5F) * saturation;
            g = 0.5F + (g - 0.5F) * saturation;
            b = 0.5F + (b - 0.5F) * saturation;

            r *= brightness;
            g *= brightness;
            b *= brightness;

            r = Mth.lerp(violetMix, r, 1.0F);
            g = Mth.lerp(violetMix, g, 0.18F);
            b = Mth.lerp(violetMix, b, 1.0F);

            return new Color(
                    Mth.clamp((int) (r * 255.0F), 0, 255),
                    Mth.clamp((int) (g * 255.0F), 0, 255),
                    Mth.clamp((int) (b * 255.0F), 0, 255)
            );
        }

        private static float hash(long seed, int index) {
            long v = seed ^ ((long) index * 341873128712L);
            v ^= v >>> 33;
            v *= -49064778989728563L;
            v ^= v >>> 33;
            v *= -4265267296055464877L;
            v ^= v >>> 33;
            return (v & 0xFFFFFFL) / (float) 0xFFFFFFL;
        }

        private record RadialStrand(float angle, float length, float height, float delay, float kink) {
        }

        private record OrbitStrand(float angle, float height, float speed, float size, float variant) {
        }

        private record FloatingSquare(float angle, float dist, float height, float speed, float size, float variant) {
        }

        private record RainLine(float angle, float dist, float height, float delay, float variant) {
        }

        private record AscentThread(float angle, float dist, float height, float speed, float variant) {
        }

        private record Circuit(float angle, float dist, float variant) {
        }

        private record Color(int r, int g, int b) {
        }
    }
}
