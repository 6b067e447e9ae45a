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

        private void renderBeamDenseVerticalRain(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time
        ) {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 260; i++) {
                float h = hash(seed, 48000 + i);
                float q = hash(seed, 49000 + i);
                double a = h * (float) (Math.PI * 2.0);
                double d = beamRadius * (0.10 + q * 0.92);
                double x0 = x + Math.cos(a) * d;
                double z0 = z + Math.sin(a) * d;
                double cycle = (time * (0.038 + q * 0.042) + h) % 1.0;
                double y0 = y + cycle * height;
                double y1 = y0 + height * (0.018 + h * 0.028);
                float fade = smooth(Mth.clamp((float) (((height - (y1 - y)) / (height * 0.22))), 0.0F, 1.0F));
                float aFinal = alpha * fade * (0.24F + h * 0.46F);
                int rr = h > 0.62F ? 255 : 170;
                int gg = h > 0.62F ? 235 : 35;
                int bb = 255;
                wrote |= addRibbon(builder, matrix, x0, y0, z0, x0, y1, z0, 0.012F + h * 0.018F, rr, gg, bb, aFinal);
            }
            safeDraw(builder, wrote);
        }

        private void renderBeamCorePlanes(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time
        ) {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 72; i++) {
                double a = (Math.PI * i / 72.0) + time * 0.006;
                double wobble = 1.0 + Math.sin(i * 0.97 + time * 0.052) * 0.032;
                double dx = Math.cos(a) * beamRadius * wobble;
                double dz = Math.sin(a) * beamRadius * wobble;
                float band = 0.22F + 0.12F * (i % 4);
                int aa = alpha(alpha * band);
                builder.addVertex(matrix, (float) (x - dx), (float) y, (float) (z - dz)).setColor(255, 255, 255, 0);
                builder.addVertex(matrix, (float) (x + dx), (float) y, (float) (z + dz)).setColor(255, 255, 255, aa);
                builder.addVertex(matrix, (float) (x + dx), (float) (y + height), (float) (z + dz)).setColor(255, 255, 255, aa);
                builder.addVertex(matrix, (float) (x - dx), (float) (y + height), (float) (z - dz)).setColor(255, 255, 255, 0);
                wrote = true;
            }
            safeDraw(builder, wrote);
        }

        private void renderBeamOrbitalSquareStorm(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time
        ) {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 128; i++) {
                float h = hash(seed, 50000 + i);
                float q = hash(seed, 51000 + i);
                double cycle = (time * (0.018 + h * 0.030) + q) % 1.0;
                double py = y + 0.25 + cycle * height;
                float fade = smooth(Mth.clamp((float) ((1.0 - cycle) / 0.28), 0.0F, 1.0F));
                float finalAlpha = Mth.clamp(alpha * fade * (0.88F + q * 0.85F), 0.0F, 1.0F);
                double a = h * (float) (Math.PI * 2.0) + time * (0.020 + q * 0.028);
                double d = beamRadius * (0.30 + q * 0.86);
                double px = x + Math.cos(a) * d;
                double pz = z + Math.sin(a) * d;
                float size = 0.34F + h * 0.92F;
                double spin = time * (0.060 + q * 0.035) + a;
                wrote |= addOrientedSquareFill(builder, matrix, px, py, pz, size * 0.74F, spin, finalAlpha * 0.42F);
                wrote |= addOrientedSquareOutline(builder, matrix, px, py + 0.012, pz, size, spin, 180, 35, 255, finalAlpha);
                wrote |= addOrientedSquareOutline(builder, matrix, px, py + 0.026, pz, size * 0.68F, -spin * 0.72, 255, 192, 255, finalAlpha * 0.78F);
            }
            safeDraw(builder, wrote);
        }

        private void renderBeamShockCloud(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time
        ) {
            renderSphere(matrix, x, y + radius * 0.70, z, (float) (beamRadius * 1.72), (float) (radius * 0.95), 170, 38, 255, alpha * 0.28F, 12, 80, time * 0.014, 1.2F);
            renderSphere(matrix, x, y + radius * 0.95, z, (float) (beamRadius * 2.20), (float) (radius * 1.20), 95, 0, 255, alpha * 0.16F, 12, 80, -time * 0.010, 1.8F);
        }

        private double beamWallNoise(double u, double time, int layer) {
            return 1.0
                    + Math.sin(u * (float) (Math.PI * 2.0) * 3.0 + time * (0.032 + layer * 0.006)) * (0.090 + layer * 0.030)
                    + Math.sin(u * (float) (Math.PI * 2.0) * 9.0 - time * (0.026 + layer * 0.004)) * (0.070 + layer * 0.024)
                    + Math.sin(u * (float) (Math.PI * 2.0) * 21.0 + time * (0.048 + layer * 0.003)) * (0.045 + layer * 0.016);
        }

        private void renderBeamSmokeBand(
                Matrix4f matrix,
                double x,
                double y,
                double z,
                double beamRadius,
                double height,
                float alpha,
                double time,
                int band,
                double scale,
                double speed,
                double twist,
                float redBias,
                float greenBias,
                float blueBias
        ) {
            int slices = 96;
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR
            );
            boolean wrote = false;
            for (int i = 0; i < slices; i++) {
                double u0 = (double) i / slices;
                double u1 = (double) (i + 1) / slices;
                double a0 = u0 * (float) (Math.PI * 2.0) + twist;
                double a1 = u1 * (float) (Math.PI * 2.0) + twist;
                double wave0 = 1.0
                        + Math.sin(u0 * (float) (Math.PI * 2.0) * (5.0 + band % 7) + time * speed) * 0.12
                        + Math.sin(u0 * (float) (Math.PI * 2.0) * (13.0 + band % 11) - time * speed * 0.73) * 0.07;
                double wave1 = 1.0
                        + Math.sin(u1 * (float) (Math.PI * 2.0) * (5.0 + band % 7) + time * speed) * 0.12
                        + Math.sin(u1 * (float) (Math.PI * 2.0) * (13.0 + band % 11) - time * speed * 0.73) * 0.07;
                double r0 = beamRadius * scale * wave0;
                double r1 = beamRadius * scale * wave1;
                double bottom = y + height * (0.010 * (band % 5));
                double top0 = y + height * (0.72 + 0.20 * Math.sin(u0 * (float) (Math.PI * 2.0) * 2.0 + time * 0.018 + band));
                double top1 = y + height * (0.72 + 0.20 * Math.sin(u1 * (float) (Math.PI * 2.0) * 2.0 + time * 0.018 + band));
                float pulse0 = 0.55F + 0.45F * (float) Math.sin(u0 * 300.0 + time * speed * 3.0 + band);
                float pulse1 = 0.55F + 0.45F * (float) Math.sin(u1 * 300.0 + time * speed * 3.0 + band);
                int rr = Mth.clamp((int) (255.0F * redBias), 0, 255);
                int gg = Mth.clamp((int) (255.0F * greenBias), 0, 255);
                int bb = Mth.clamp((int) (255.0F * blueBias), 0, 255);
                float aBase = Mth.clamp(alpha * (0.09F + (band % 9) * 0.010F), 0.0F, 1.0F);
                cylinderVertex(builder, matrix, x, bottom, z, r0, a0, rr, gg, bb, aBase * 0.10F);
                cylinderVertex(builder, matrix, x, top0, z, r0 * (0.88 + scale * 0.03), a0, rr, gg, bb, aBase * pulse0);
                cylinderVertex(builder, matrix, x, top1, z, r1 * (0.88 + scale * 0.03), a1, rr, gg, bb, aBase * pulse1);
                cylinderVertex(builder, matrix, x, bottom, z, r1, a1, rr, gg, bb, aBase * 0.10F);
                wrote = true;
            }
            safeDraw(builder, wrote);
        }

        private void renderBeamAuraLayer0(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 0, 0.820, 0.016, 0.000, 0.45F, 0.02F, 1.0F);
        }

        private void renderBeamAuraLayer1(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 1, 0.855, 0.019, 0.217, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer2(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 2, 0.890, 0.022, 0.434, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer3(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 3, 0.925, 0.025, 0.651, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer4(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 4, 0.960, 0.028, 0.868, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer5(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 5, 0.995, 0.031, 1.085, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer6(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 6, 1.030, 0.034, 1.302, 0.53F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer7(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 7, 1.065, 0.037, 1.519, 0.61F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer8(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 8, 1.100, 0.040, 1.736, 0.69F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer9(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 9, 1.135, 0.043, 1.953, 0.77F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer10(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 10, 1.170, 0.046, 2.170, 0.45F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer11(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 11, 1.205, 0.049, 2.387, 0.53F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer12(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 12, 1.240, 0.052, 2.604, 0.61F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer13(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 13, 1.275, 0.055, 2.821, 0.69F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer14(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 14, 1.310, 0.058, 3.038, 0.77F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer15(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 15, 1.345, 0.061, 3.255, 0.45F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer16(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 16, 1.380, 0.064, 3.472, 0.53F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer17(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 17, 1.415, 0.016, 3.689, 0.61F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer18(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 18, 1.450, 0.019, 3.906, 0.69F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer19(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 19, 1.485, 0.022, 4.123, 0.77F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer20(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 20, 1.520, 0.025, 4.340, 0.45F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer21(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 21, 1.555, 0.028, 4.557, 0.53F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer22(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 22, 1.590, 0.031, 4.774, 0.61F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer23(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 23, 1.625, 0.034, 4.991, 0.69F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer24(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 24, 1.660, 0.037, 5.208, 0.77F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer25(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 25, 1.695, 0.040, 5.425, 0.45F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer26(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 26, 1.730, 0.043, 5.642, 0.53F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer27(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 27, 1.765, 0.046, 5.859, 0.61F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer28(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 28, 1.800, 0.049, 6.076, 0.69F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer29(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 29, 1.835, 0.052, 0.010, 0.77F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer30(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 30, 0.820, 0.055, 0.227, 0.45F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer31(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 31, 0.855, 0.058, 0.444, 0.53F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer32(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 32, 0.890, 0.061, 0.661, 0.61F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer33(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 33, 0.925, 0.064, 0.878, 0.69F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer34(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 34, 0.960, 0.016, 1.095, 0.77F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer35(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 35, 0.995, 0.019, 1.312, 0.45F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer36(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 36, 1.030, 0.022, 1.529, 0.53F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer37(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 37, 1.065, 0.025, 1.746, 0.61F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer38(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 38, 1.100, 0.028, 1.963, 0.69F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer39(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 39, 1.135, 0.031, 2.180, 0.77F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer40(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 40, 1.170, 0.034, 2.397, 0.45F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer41(Matrix4f matrix, double x, double y, double z, double beamRadius, double height, float alpha, double time) {
            renderBeamSmokeBand(matrix, x, y, z, beamRadius, height, alpha, time, 41, 1.205, 0.037, 2.614, 0.53F, 0.092F, 1.0F);
        }

    }
}
