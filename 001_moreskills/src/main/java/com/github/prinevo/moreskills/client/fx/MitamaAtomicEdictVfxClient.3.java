package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class MitamaAtomicEdictVfxClient {

    private static final class AtomicCast {
        private final float radius;
        private final long seed;

        private final int durationTicks;
        private final int releaseTick;

        private final RadialStrand[] radialStrands = new RadialStrand[54];

        // Three random values per spark: angle/phase, distance and rise speed/size.
        private final float[] sparks = new float[260];

        private record RadialStrand(float angle, float length, float height, float delay, float kink) {
        }

        private record Color(int r, int g, int b) {
        }

        private void renderSparks(Matrix4f matrix, double x, double y, double z, double time, float charge,
                float release, float aftermath) {
            float live = Mth.clamp(charge + release + aftermath * 0.55F, 0.0F, 1.0F);
            if (live <= 0.001F) {
                return;
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);

            boolean wrote = false;

            for (int i = 0; i + 2 < sparks.length; i += 3) {
                float h0 = sparks[i];
                float h1 = sparks[i + 1];
                float h2 = sparks[i + 2];

                double a = h0 * 6.2831855F + time * (0.010 + h1 * 0.014);

                double dist = radius * (0.16 + h1 * 1.82) * (0.42 + live * 0.58);

                double riseCycle = (time * (0.010 + h2 * 0.012) + h0) % 1.0;

                double px = x + Math.cos(a) * dist;
                double pz = z + Math.sin(a) * dist;

                double py = y + 0.18
                        + riseCycle * radius * (1.20 + charge * 2.15)
                        + release * h1 * radius * 1.55;

                float fade = smooth(Mth.clamp((float) ((1.0 - riseCycle) / 0.34), 0.0F, 1.0F));

                float size = 0.028F + h2 * 0.070F;

                Color color = rainbow(time, h0, 1.0F, 2.10F, 0.12F);
                float alpha = Mth.clamp(live * fade * 0.95F, 0.0F, 1.0F);

                if (i % 12 != 0) {
                    wrote |= addCameraSquare(buffer, matrix, px, py, pz, size * 2.3F, 136, 24, 255, alpha * 0.20F);
                    wrote |= addCameraSquare(buffer, matrix, px, py, pz, size, color.r, color.g, color.b, alpha * 0.82F);
                }

                if ((i & 6) == 0) {
                    double lift = 0.72 + h2 * 1.75 + release * radius * 0.028;
                    double sway = 0.12 + h1 * 0.24;

                    wrote |= addRibbon(
                            buffer,
                            matrix,
                            px,
                            py,
                            pz,
                            px + Math.cos(a + 1.5707963705062866) * sway,
                            py + lift,
                            pz + Math.sin(a + 1.5707963705062866) * sway,
                            0.010F + h0 * 0.012F,
                            color.r,
                            color.g,
                            color.b,
                            alpha * 0.86F);
                }

                if (i % 18 == 0 && charge > 0.18F) {
                    float squareLive = Mth.clamp(alpha * (1.0F - release * 0.9F), 0.0F, 1.0F);
                    float squareSize = 0.10F + h1 * 0.30F;
                    double spin = time * (0.018 + h2 * 0.030) + h0 * 6.2831855F;

                    wrote |= addOrientedSquareOutline(buffer, matrix, px, py + 0.08, pz, squareSize * 1.55F, spin, 118, 12,
                            255, squareLive * 0.35F);
                    wrote |= addOrientedSquareOutline(buffer, matrix, px, py + 0.08, pz, squareSize, spin + 0.12, 255, 128,
                            255, squareLive * 0.95F);
                }
            }

            safeDraw(buffer, wrote);
        }

        private void renderCasterPressureBody(Matrix4f matrix, double x, double y, double z, double time, float charge,
                float release, float aftermath) {
            float live = Mth.clamp(charge * 1.40F + release * 1.35F + aftermath * 0.78F, 0.0F, 1.0F);

            if (live <= 0.001F) {
                return;
            }

            float pulse = 0.76F + 0.24F * (float) Math.sin(time * 0.74);
            float alpha = Mth.clamp(live * pulse * 1.70F, 0.0F, 1.0F);

            renderSphere(
                    matrix,
                    x,
                    y + 1.18,
                    z,
                    0.76F + charge * 0.24F,
                    1.34F + charge * 0.28F,
                    132,
                    0,
                    255,
                    alpha * 0.32F,
                    8,
                    64,
                    time * 0.018,
                    0.70F);

            renderSphere(
                    matrix,
                    x,
                    y + 1.24,
                    z,
                    1.08F + charge * 0.28F,
                    1.56F + charge * 0.30F,
                    82,
                    0,
                    255,
                    alpha * 0.16F,
                    8,
                    64,
                    -time * 0.011,
                    1.20F);

            renderSphere(
                    matrix,
                    x,
                    y + 0.94,
                    z,
                    0.42F + release * 0.34F,
                    0.40F + release * 0.24F,
                    255,
                    80,
                    255,
                    alpha * 0.28F,
                    8,
                    54,
                    time * 0.030,
                    0.85F);

            renderFlatDisk(
                    matrix,
                    x,
                    y + 0.045,
                    z,
                    0.18,
                    0.90 + charge * 0.42 + release * 0.82,
                    190,
                    22,
                    255,
                    alpha * 0.20F,
                    96);
        }

        private void renderCasterChargeCrown(Matrix4f matrix, double x, double y, double z, double time, float charge,
                float release) {
            if (release > 0.001F) {
                return;
            }

        }

        private void renderCasterFramingVeil(Matrix4f matrix, double x, double y, double z, double time, float charge,
                float release) {
            if (release > 0.001F) {
                return;
            }

        }

        private void renderReleaseBlip(Matrix4f matrix, double x, double y, double z, double time, float releaseLive) {
            float t = Mth.clamp((float) ((time - releaseTick) / 28.0), 0.0F, 1.0F);
            float live = (float) Math.sin(t * Math.PI) * Mth.clamp(releaseLive * 1.80F, 0.0F, 1.0F);

            if (live <= 0.001F) {
                return;
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);

            boolean wrote = false;

            double ring = 0.55 + t * 5.25;
            double yHalo = y + 2.70 + t * 0.48;

            wrote |= addHorizontalRing(
                    buffer,
                    matrix,
                    x,
                    yHalo,
                    z,
                    ring * 0.82,
                    ring,
                    0.070F + t * 0.045F,
                    255,
                    226,
                    255,
                    live);

            wrote |= addHorizontalRing(
                    buffer,
                    matrix,
                    x,
                    yHalo + 0.035,
                    z,
                    ring * 0.92,
                    ring * 1.12,
                    0.140F + t * 0.075F,
                    170,
                    24,
                    255,
                    live * 0.54F);

            for (int i = 0; i < 42; i++) {
                float h = hash(seed, 90600 + i);
                double a = i * 6.2831855F / 42.0 + time * 0.024;
                double r = ring * (0.18 + h * 0.92);

                double px = x + Math.cos(a) * r;
                double pz = z + Math.sin(a) * r;

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        px,
                        y + 0.18,
                        pz,
                        px,
                        y + 3.30 + h * 2.00,
                        pz,
                        0.022F + h * 0.018F,
                        255,
                        185,
                        255,
                        live * (0.42F + h * 0.45F));
            }

            safeDraw(buffer, wrote);
        }

        private void renderFinalCasterHalo(Matrix4f matrix, double x, double y, double z, double time) {
            float start = durationTicks - 72.0F;

            float in = smooth(Mth.clamp((float) ((time - start) / 18.0), 0.0F, 1.0F));
            float out = 1.0F - smooth(Mth.clamp((float) ((time - durationTicks - 36.0) / 58.0), 0.0F, 1.0F));
            float live = Mth.clamp(in * out, 0.0F, 1.0F);

            if (live <= 0.001F) {
                return;
            }

            float blip = (float) Math
                    .sin(Mth.clamp((float) ((time - start) / 104.0), 0.0F, 1.0F) * Math.PI);

            float alpha = Mth.clamp((0.76F + blip * 1.80F) * live, 0.0F, 1.0F);

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);

            boolean wrote = false;

            double wobble = Math.sin(time * 0.080) * 0.035;

            double yHalo = y + 3.12 + blip * 0.22;

            double outer = 1.74 + blip * 0.62;
            double inner = outer - 0.105;

            wrote |= addHorizontalRing(buffer, matrix, x, yHalo, z, inner - 0.28, outer + 0.28, 0.115F, 128, 0, 255,
                    alpha * 0.56F);
            wrote |= addHorizontalRing(buffer, matrix, x, yHalo + 0.020, z, inner, outer, 0.042F, 255, 232, 255, alpha);
            wrote |= addHorizontalRing(buffer, matrix, x, yHalo + 0.045, z, inner + wobble, outer + wobble, 0.020F, 255, 85,
                    255, alpha * 0.98F);

            for (int i = 0; i < 10; i++) {
                float h = hash(seed, 90800 + i);
                double a = i * 6.2831855F / 10.0 + time * 0.018;

                double px = x + Math.cos(a) * (0.86 + h * 1.52);
                double pz = z + Math.sin(a) * (0.86 + h * 1.52);

                double y0 = y + 0.35 + h * 0.45;
                double y1 = yHalo - 0.12 + h * 0.22;

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        px,
                        y0,
                        pz,
                        px,
                        y1,
                        pz,
                        0.040F,
                        120,
                        0,
                        255,
                        alpha * 0.34F);

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        px,
                        y0 + 0.018,
                        pz,
                        px,
                        y1 + 0.018,
                        pz,
                        0.010F,
                        255,
                        225,
                        255,
                        alpha * 0.82F);
            }

            safeDraw(buffer, wrote);
        }

        private void renderVanishingApotheosis(Matrix4f matrix, double x, double y, double z, double time) {
            float start = releaseTick - 40.0F;
            float end = releaseTick - 10.0F;

            float t = Mth.clamp((float) ((time - start) / Math.max(1.0F, end - start)), 0.0F, 1.0F);
            if (t <= 0.001F || t >= 0.999F) {
                return;
            }

            float pull = smooth(t);
            float flash = Mth.clamp((float) Math.sin(t * Math.PI) * 1.55F, 0.0F, 1.0F);

            double haloY = y + 2.46 - pull * 1.26;
            double outer = Mth.lerp(pull, 2.55, 0.10);
            double inner = Math.max(0.035, outer - 0.18);

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;

            wrote |= addHorizontalRing(
                    buffer,
                    matrix,
                    x,
                    haloY,
                    z,
                    Math.max(0.035, inner - 0.46),
                    outer + 0.72,
                    0.180F,
                    130,
                    0,
                    255,
                    flash * 0.86F);

            wrote |= addHorizontalRing(
                    buffer,
                    matrix,
                    x,
                    haloY + 0.034,
                    z,
                    inner,
                    outer,
                    0.060F,
                    255,
                    238,
                    255,
                    Mth.clamp(flash * 2.25F, 0.0F, 1.0F));

            renderSphere(
                    matrix,
                    x,
                    y + 1.22,
                    z,
                    0.76F + pull * 0.42F,
                    1.12F + pull * 0.32F,
                    255,
                    110,
                    255,
                    flash * 0.34F,
                    8,
                    54,
                    time * 0.028,
                    0.88F);

            wrote |= addCameraSquare(buffer, matrix, x, y + 1.22, z, (0.26F + pull * 0.48F) * flash, 255, 238, 255,
                    Mth.clamp(flash * 1.90F, 0.0F, 1.0F));

            int total = 132;

            for (int i = 0; i < total; i++) {
                float h = hash(seed, 91000 + i);
                float q = hash(seed, 91100 + i);

                RadialStrand base = radialStrands[i % radialStrands.length];

                double baseAngle = base.angle + Math.sin(time * 0.010 + base.kink * 9.0) * 0.018;
                double maxLen = Math.min(base.length, radius * 1.02);
                double startR = 0.17;
                double pathR = startR + (maxLen - startR) * (0.10 + q * 0.88);

                double sideAngle = baseAngle + 1.5707963705062866;
                double sideOffset = radius * (q - 0.5) * 0.110;
                double sx = x + Math.cos(baseAngle) * pathR + Math.cos(sideAngle) * sideOffset;
                double sz = z + Math.sin(baseAngle) * pathR + Math.sin(sideAngle) * sideOffset;
                double sy = terrainY(sx, y, sz) + 0.08 + h * 3.35;

                double ex = Mth.lerp(pull, sx, x + Math.cos(baseAngle + pull * 0.350) * (0.02 + q * 0.05));
                double ez = Mth.lerp(pull, sz, z + Math.sin(baseAngle + pull * 0.350) * (0.02 + q * 0.05));
                double ey = Mth.lerp(pull, sy, y + 1.08 + h * 0.14);

                Color c = rainbow(time, h + q, 1.0F, 7.2F, 0.001F);
                float alpha = Mth.clamp(flash * (0.96F + pull * 0.78F), 0.0F, 1.0F);

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        sx,
                        sy,
                        sz,
                        ex,
                        ey,
                        ez,
                        0.060F + h * 0.030F,
                        125,
                        0,
                        255,
                        alpha * 0.66F);

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        sx,
                        sy + 0.018,
                        sz,
                        ex,
                        ey + 0.018,
                        ez,
                        0.015F + h * 0.009F,
                        255,
                        235,
                        255,
                        alpha);

                wrote |= addRibbon(
                        buffer,
                        matrix,
                        sx,
                        sy + 0.034,
                        sz,
                        ex,
                        ey + 0.034,
                        ez,
                        0.0072F + q * 0.0070F,
                        c.r,
                        c.g,
                        c.b,
                        alpha * 0.94F);

                if ((i & 7) == 0) {
                    wrote |= add3DSquare(
                            buffer,
                            matrix,
                            sx,
                            sy,
                            sz,
                            0.042F + q * 0.046F,
                            time * (0.074 + h * 0.042),
                            time * (0.048 + h * 0.032),
                            -time * (0.040 + q * 0.030),
                            alpha * 0.82F);
                }
            }

            safeDraw(buffer, wrote);
        }

        private static boolean addHorizontalRing(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z,
                double inner, double outer, float thickness, int red, int green, int blue, float alpha) {
            if (alpha <= 0.0005F || outer <= inner) {
                return false;
            }

            boolean wrote = false;
            int slices = 128;

            for (int i = 0; i < slices; i++) {
                double a0 = i * 6.2831855F / slices;
                double a1 = (i + 1) * 6.2831855F / slices;

                float pulse0 = 0.80F + 0.20F * (float) Math.sin(i * 0.38);
                float pulse1 = 0.80F + 0.20F * (float) Math.sin((i + 1) * 0.38);

                diskVertex(buffer, matrix, x, y - thickness * 0.35, z, inner, a0, red, green, blue, alpha * 0.26F * pulse0);
                diskVertex(buffer, matrix, x, y + thickness * 0.35, z, outer, a0, red, green, blue, alpha * pulse0);
                diskVertex(buffer, matrix, x, y + thickness * 0.35, z, outer, a1, red, green, blue, alpha * pulse1);
                diskVertex(buffer, matrix, x, y - thickness * 0.35, z, inner, a1, red, green, blue, alpha * 0.26F * pulse1);

                wrote = true;
            }

            return wrote;
        }

        private void renderExpandingBeamCore(Matrix4f matrix, double x, double y, double z, double time, float live) {
            float expansion = smooth(Mth.clamp((float) ((time - releaseTick) / 54.0), 0.0F, 1.0F));
            float blastPulse = 0.90F + 0.10F * (float) Math.sin(time * 1.20);

            double beamRadius = radius * (0.46 + expansion * 3.42) * blastPulse;
            double height = radius * (30.0 + expansion * 24.0);
            double baseY = y - Math.max(96.0, radius * 4.25);

            float alpha = Mth.clamp(live * (3.65F + expansion * 1.45F), 0.0F, 1.0F);

            renderBeamSaturatingPurpleCore(matrix, x, baseY, z, beamRadius * 0.92, height, alpha, time);

            renderBeamFilledColumn(matrix, x, baseY - 0.08, z, beamRadius * 0.92, height, alpha, time);
            renderBeamFilledColumn(matrix, x, baseY - 0.22, z, beamRadius * 1.18, height * 0.98, alpha, time + 31.0);
            renderBeamCorePlanes(matrix, x, baseY - 0.20, z, beamRadius * 1.55, height * 1.04, alpha, time);

            renderNoisyCylinder(matrix, x, baseY, z, 0.0, beamRadius * 1.34, height, 255, 230, 255, alpha, 256, time,
                    0.035 + expansion * 0.075);
            renderNoisyCylinder(matrix, x, baseY + 0.2, z, beamRadius * 0.16, beamRadius * 1.92, height * 0.98, 220, 70,
                    255, alpha * 0.96F, 256, time + 17.0, 0.180 + expansion * 0.260);

            renderBeamShockCloud(matrix, x, y, z, beamRadius, height, alpha, time);

            renderFlatDisk(matrix, x, y + 0.018, z, 0.0, beamRadius * 1.28, 255, 238, 255, alpha, 256);
            renderFlatDisk(matrix, x, y + 0.032, z, beamRadius * 0.30, beamRadius * 2.15, 190, 32, 255, alpha * 0.88F, 256);
            renderFlatDisk(matrix, x, y + 0.050, z, beamRadius * 1.10, beamRadius * 3.35, 115, 0, 255, alpha * 0.74F, 256);
            renderFlatDisk(matrix, x, y + 0.068, z, beamRadius * 2.10, beamRadius * 4.75, 100, 0, 255, alpha * 0.34F, 256);
        }
    }
}
