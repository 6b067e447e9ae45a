package com.github.prinevo.moreskills.client.fx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class MitamaAtomicEdictVfxClient {

    private static final class AtomicCast {
        private void renderBeamAuraLayer318(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 318, 1.450, 0.052, 6.176, 0.690F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer319(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 319, 1.485, 0.055, 0.110, 0.770F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer320(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 320, 1.520, 0.058, 0.327, 0.450F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer321(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 321, 1.555, 0.061, 0.544, 0.530F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer322(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 322, 1.590, 0.064, 0.761, 0.610F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer323(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 323, 1.625, 0.016, 0.978, 0.690F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer324(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 324, 1.660, 0.019, 1.195, 0.770F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer325(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 325, 1.695, 0.022, 1.412, 0.450F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer326(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 326, 1.730, 0.025, 1.629, 0.530F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer327(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 327, 1.765, 0.028, 1.846, 0.610F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer328(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 328, 1.800, 0.031, 2.063, 0.690F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer329(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 329, 1.835, 0.034, 2.280, 0.770F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer330(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 330, 0.820, 0.037, 2.497, 0.450F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer331(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 331, 0.855, 0.040, 2.714, 0.530F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer332(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 332, 0.890, 0.043, 2.931, 0.610F, 0.056F, 1.0F);
        }

        private void renderBeamAuraLayer333(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 333, 0.925, 0.046, 3.148, 0.690F, 0.068F, 1.0F);
        }

        private void renderBeamAuraLayer334(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 334, 0.960, 0.049, 3.365, 0.770F, 0.080F, 1.0F);
        }

        private void renderBeamAuraLayer335(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 335, 0.995, 0.052, 3.582, 0.450F, 0.092F, 1.0F);
        }

        private void renderBeamAuraLayer336(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 336, 1.030, 0.055, 3.799, 0.530F, 0.020F, 1.0F);
        }

        private void renderBeamAuraLayer337(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 337, 1.065, 0.058, 4.016, 0.610F, 0.032F, 1.0F);
        }

        private void renderBeamAuraLayer338(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 338, 1.100, 0.061, 4.233, 0.690F, 0.044F, 1.0F);
        }

        private void renderBeamAuraLayer339(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            renderBeamSmokeBand(pose, cx, y, cz, radius, length, alpha, age, 339, 1.135, 0.064, 4.450, 0.770F, 0.056F, 1.0F);
        }

        private void renderBeamSaturatingPurpleCore(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            int slices = 224;
            for (int i = 0; i < slices; i++) {
                double a0 = i * Mth.TWO_PI / slices;
                double a1 = (i + 1) * Mth.TWO_PI / slices;
                double r0 = radius * (0.960 + 0.025 * Math.sin(a0 * 17.0 + age * 0.090));
                double r1 = radius * (0.960 + 0.025 * Math.sin(a1 * 17.0 + age * 0.090));
                cylinderVertex(buffer, pose, cx, y, cz, r0, a0, 168, 20, 255, alpha * 0.960F);
                cylinderVertex(buffer, pose, cx, y + length, cz, r0, a0, 255, 228, 255, alpha);
                cylinderVertex(buffer, pose, cx, y + length, cz, r1, a1, 255, 228, 255, alpha);
                cylinderVertex(buffer, pose, cx, y, cz, r1, a1, 168, 20, 255, alpha * 0.960F);
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        private void renderBeamPurpleOverpressure(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            int bands = 128;
            for (int i = 0; i < bands; i++) {
                double u = (double) i / (double) bands;
                double a = u * Mth.TWO_PI + age * 0.010;
                double side = a + Mth.HALF_PI;
                double r = radius * (0.420 + hash(seed, 61_000 + i) * 1.080);
                double x0 = cx + Math.cos(a) * r;
                double z0 = cz + Math.sin(a) * r;
                double cycle = (age * (0.018 + hash(seed, 62_000 + i) * 0.032) + hash(seed, 63_000 + i)) % 1.0;
                double y0 = y + cycle * length;
                double y1 = y0 + length * (0.055 + hash(seed, 64_000 + i) * 0.085);
                double x1 = x0 + Math.cos(side) * radius * (0.010 + hash(seed, 65_000 + i) * 0.022);
                double z1 = z0 + Math.sin(side) * radius * (0.010 + hash(seed, 65_000 + i) * 0.022);
                float fade = smooth(Mth.clamp((float) ((1.0 - cycle) / 0.26), 0.0F, 1.0F));
                float aFinal = Mth.clamp(alpha * fade * 1.10F, 0.0F, 1.0F);
                wrote |= addRibbon(buffer, pose, x0, y0, z0, x1, y1, z1, 0.080F + hash(seed, 66_000 + i) * 0.080F, 120, 0, 255, aFinal * 0.700F);
                wrote |= addRibbon(buffer, pose, x0, y0 + 0.014, z0, x1, y1 + 0.014, z1, 0.024F + hash(seed, 67_000 + i) * 0.030F, 255, 232, 255, aFinal);
            }
            safeDraw(buffer, wrote);
        }

        private void renderBeamCircuitStorm(
                Matrix4f pose, double cx, double y, double cz, double radius, double length, float alpha, double age
        ) {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 96; i++) {
                float h = hash(seed, 68_000 + i);
                float q = hash(seed, 69_000 + i);
                double a = h * Mth.TWO_PI;
                double r = radius * (0.720 + q * 0.720);
                double px = cx + Math.cos(a) * r;
                double pz = cz + Math.sin(a) * r;
                double py = y + ((age * (0.020 + q * 0.038) + h) % 1.0) * length;
                double side = a + (h > 0.5F ? Mth.HALF_PI : -Mth.HALF_PI);
                double midX = px + Math.cos(side) * radius * (0.034 + q * 0.055);
                double midZ = pz + Math.sin(side) * radius * (0.034 + q * 0.055);
                double endY = py + length * (0.018 + h * 0.030);
                float fade = smooth(Mth.clamp((float) ((length - (endY - y)) / (length * 0.24)), 0.0F, 1.0F));
                float aFinal = alpha * fade * (0.720F + h * 0.500F);
                wrote |= addRibbon(buffer, pose, px, py, pz, midX, py + 0.050, midZ, 0.020F, 255, 220, 255, aFinal);
                wrote |= addRibbon(buffer, pose, midX, py + 0.050, midZ, midX, endY, midZ, 0.018F, 170, 32, 255, aFinal * 0.92F);
            }
            safeDraw(buffer, wrote);
        }

        private void renderImpactRings(
                Matrix4f pose, double x, double y, double z, double age, float release, float aftermath
        ) {
            float beamAge = Mth.clamp((float) ((age - releaseTick) / 145.0), 0.0F, 1.0F);
            double expansion = this.radius * (0.280 + smooth(beamAge) * 2.700);
            renderFlatDisk(pose, x, y + 0.060, z, expansion * 0.860, expansion * 1.080, 255, 128, 255, release * 0.560F, 128);
            renderFlatDisk(pose, x, y + 0.070, z, expansion * 0.180, expansion * 1.340, 120, 30, 255, release * 0.440F + aftermath * 0.200F, 128);
            renderFlatDisk(pose, x, y + 0.085, z, expansion * 1.020, expansion * 1.960, 88, 0, 255, release * 0.260F + aftermath * 0.160F, 128);
        }

        private void renderSphere(
                Matrix4f pose, double cx, double cy, double cz, float radiusX, float radiusY,
                int r, int g, int b, float alpha, int stacks, int slices, double spin, float rimPower
        ) {
            if (alpha <= 0.0005F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int stack = 0; stack < stacks; stack++) {
                double v0 = (double) stack / stacks;
                double v1 = (double) (stack + 1) / stacks;
                double phi0 = -Mth.HALF_PI + Math.PI * v0;
                double phi1 = -Mth.HALF_PI + Math.PI * v1;
                for (int slice = 0; slice < slices; slice++) {
                    double u0 = (double) slice / slices;
                    double u1 = (double) (slice + 1) / slices;
                    double theta0 = Mth.TWO_PI * u0 + spin;
                    double theta1 = Mth.TWO_PI * u1 + spin;
                    sphereVertex(buffer, pose, cx, cy, cz, radiusX, radiusY, theta0, phi0, r, g, b, alpha, rimPower, spin);
                    sphereVertex(buffer, pose, cx, cy, cz, radiusX, radiusY, theta0, phi1, r, g, b, alpha, rimPower, spin);
                    sphereVertex(buffer, pose, cx, cy, cz, radiusX, radiusY, theta1, phi1, r, g, b, alpha, rimPower, spin);
                    sphereVertex(buffer, pose, cx, cy, cz, radiusX, radiusY, theta1, phi0, r, g, b, alpha, rimPower, spin);
                    wrote = true;
                }
            }
            safeDraw(buffer, wrote);
        }

        private void renderFlatDisk(
                Matrix4f pose, double cx, double y, double cz, double innerRadius, double outerRadius,
                int r, int g, int b, float alpha, int slices
        ) {
            if (alpha <= 0.0005F || outerRadius <= innerRadius) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < slices; i++) {
                double a0 = i * Mth.TWO_PI / slices;
                double a1 = (i + 1) * Mth.TWO_PI / slices;
                diskVertex(buffer, pose, cx, y, cz, innerRadius, a0, r, g, b, 0.0F);
                diskVertex(buffer, pose, cx, y, cz, innerRadius, a1, r, g, b, alpha * 0.720F);
                diskVertex(buffer, pose, cx, y, cz, outerRadius, a1, r, g, b, alpha);
                diskVertex(buffer, pose, cx, y, cz, outerRadius, a0, r, g, b, 0.0F);
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        private void renderCylinder(
                Matrix4f pose, double cx, double y, double cz, double bottomRadius, double topRadius, double height,
                int r, int g, int b, float alpha, int slices
        ) {
            if (alpha <= 0.0005F || topRadius <= bottomRadius) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            double top = y + height;
            for (int i = 0; i < slices; i++) {
                double a0 = i * Mth.TWO_PI / slices;
                double a1 = (i + 1) * Mth.TWO_PI / slices;
                double wave0 = 0.940 + 0.060 * Math.sin(a0 * 13.0 + height * 0.012);
                double wave1 = 0.940 + 0.060 * Math.sin(a1 * 13.0 + height * 0.012);
                cylinderVertex(buffer, pose, cx, y, cz, topRadius * wave0, a0, r, g, b, alpha * 0.880F);
                cylinderVertex(buffer, pose, cx, top, cz, topRadius * wave0, a0, r, g, b, alpha);
                cylinderVertex(buffer, pose, cx, top, cz, topRadius * wave1, a1, r, g, b, alpha);
                cylinderVertex(buffer, pose, cx, y, cz, topRadius * wave1, a1, r, g, b, alpha * 0.880F);
                cylinderVertex(buffer, pose, cx, y + height * 0.020, cz, bottomRadius, a0, r, g, b, 0.0F);
                cylinderVertex(buffer, pose, cx, y + height * 0.980, cz, bottomRadius, a0, r, g, b, alpha * 0.780F);
                cylinderVertex(buffer, pose, cx, y + height * 0.980, cz, bottomRadius, a1, r, g, b, alpha * 0.780F);
                cylinderVertex(buffer, pose, cx, y + height * 0.020, cz, bottomRadius, a1, r, g, b, 0.0F);
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        private void renderNoisyCylinder(
                Matrix4f pose, double cx, double y, double cz, double bottomRadius, double topRadius, double height,
                int r, int g, int b, float alpha, int slices, double age, double turbulence
        ) {
            if (alpha <= 0.0005F || topRadius <= bottomRadius) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            double top = y + height;
            for (int i = 0; i < slices; i++) {
                double a0 = i * Mth.TWO_PI / slices;
                double a1 = (i + 1) * Mth.TWO_PI / slices;
                double n0 = 1.0 + turbulence * (Math.sin(a0 * 9.0 + age * 0.050) * 0.550 + Math.sin(a0 * 17.0 - age * 0.036) * 0.450);
                double n1 = 1.0 + turbulence * (Math.sin(a1 * 9.0 + age * 0.050) * 0.550 + Math.sin(a1 * 17.0 - age * 0.036) * 0.450);
                double topN0 = 1.0 + turbulence * (Math.sin(a0 * 11.0 + age * 0.041) * 0.600 + Math.sin(a0 * 23.0 + age * 0.028) * 0.400);
                double topN1 = 1.0 + turbulence * (Math.sin(a1 * 11.0 + age * 0.041) * 0.600 + Math.sin(a1 * 23.0 + age * 0.028) * 0.400);
                cylinderVertex(buffer, pose, cx, y, cz, topRadius * n0, a0, r, g, b, alpha * 0.820F);
                cylinderVertex(buffer, pose, cx, top, cz, topRadius * topN0, a0, r, g, b, alpha);
                cylinderVertex(buffer, pose, cx, top, cz, topRadius * topN1, a1, r, g, b, alpha);
                cylinderVertex(buffer, pose, cx, y, cz, topRadius * n1, a1, r, g, b, alpha * 0.820F);
                if (bottomRadius > 0.001) {
                    cylinderVertex(buffer, pose, cx, y + height * 0.020, cz, bottomRadius, a0, r, g, b, alpha * 0.300F);
                    cylinderVertex(buffer, pose, cx, y + height * 0.980, cz, bottomRadius, a0, r, g, b, alpha * 0.820F);
                    cylinderVertex(buffer, pose, cx, y + height * 0.980, cz, bottomRadius, a1, r, g, b, alpha * 0.820F);
                    cylinderVertex(buffer, pose, cx, y + height * 0.020, cz, bottomRadius, a1, r, g, b, alpha * 0.300F);
                }
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        private void renderCrossCore(
                Matrix4f pose, double cx, double y, double cz, double radius, double height, float alpha, double age
        ) {
            if (alpha <= 0.0005F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 10.0 + age * 0.006;
                double dx = Math.cos(a) * radius;
                double dz = Math.sin(a) * radius;
                int r = i % 2 == 0 ? 255 : 236;
                int g = i % 2 == 0 ? 255 : 206;
                int b = 255;
                int aa = alpha(alpha * (0.300F + i % 3 * 0.055F));
                buffer.addVertex(pose, (float) (cx - dx), (float) y, (float) (cz - dz)).setColor(r, g, b, 0);
                buffer.addVertex(pose, (float) (cx + dx), (float) y, (float) (cz + dz)).setColor(r, g, b, aa);
                buffer.addVertex(pose, (float) (cx + dx), (float) (y + height), (float) (cz + dz)).setColor(r, g, b, aa);
                buffer.addVertex(pose, (float) (cx - dx), (float) (y + height), (float) (cz - dz)).setColor(r, g, b, 0);
                wrote = true;
            }
            safeDraw(buffer, wrote);
        }

        private final float radius;
        private final long seed;
        private final int releaseTick;
    }
}
