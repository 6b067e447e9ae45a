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
        private final RadialStrand[] radialStrands = new RadialStrand[54];
        private final RainLine[] rainLines = new RainLine[96];
        private final Circuit[] circuits = new Circuit[44];
        private final AscentThread[] ascentThreads = new AscentThread[124];
        private final FloatingSquare[] floatingSquares = new FloatingSquare[72];

        private void renderFallingDomain(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            float live = smooth(Mth.clamp((charge - 0.14F) / 0.82F, 0.0F, 1.0F));
            float pulse = 0.84F + 0.16F * (float) Math.sin(time * 0.48D);
            for (int i = 0; i < this.radialStrands.length; i++) {
                RadialStrand strand = this.radialStrands[i];
                float grow = smooth(Mth.clamp((charge - strand.delay * 0.40F) / 0.32F, 0.0F, 1.0F));
                if (grow <= 0.001F) {
                    continue;
                }
                double baseA = strand.angle + Math.sin(time * 0.010D + strand.kink * 9.0D) * 0.018D;
                double endR = (0.17D + (Math.min(strand.length, this.radius * 1.02D) - 0.17D) * grow) * (0.96D + 0.035D * Math.sin(time * 0.055D + i));

                for (int lane = 0; lane < 2; lane++) {
                    double laneHash = hash(this.seed, 410_000 + i * 3 + lane);
                    double a = baseA + (lane - 0.5D) * (0.020D + laneHash * 0.030D);
                    double side = a + (float) (Math.PI / 2.0D);
                    double px = x + Math.cos(a) * endR + Math.cos(side) * this.radius * (laneHash - 0.5D) * 0.032D;
                    double pz = z + Math.sin(a) * endR + Math.sin(side) * this.radius * (laneHash - 0.5D) * 0.032D;
                    double ground = terrainY(px, y, pz);
                    double bottom = ground + 0.10D;
                    double top = y + this.radius * (1.38D + laneHash * 1.88D);
                    double height = Math.max(1.0D, top - bottom);
                    double cycle = (time * (0.006D + laneHash * 0.006D) + laneHash) % 1.0D;
                    double riseCut = smooth(Mth.clamp((float) (cycle / 0.34D), 0.0F, 1.0F));
                    double y0 = bottom + height * 0.04D * riseCut;
                    double y1 = bottom + height * (0.30D + laneHash * 0.10D) * riseCut;
                    double y2 = bottom + height * (0.66D + laneHash * 0.12D) * riseCut;
                    double y3 = bottom + height * (0.94D + laneHash * 0.10D) * riseCut;

                    Color c = rainbow(time, strand.kink + laneHash + i * 0.011D, 1.0F, 4.4F, 0.004F);
                    float width = 0.011F + strand.kink * 0.018F;
                    float alpha = Mth.clamp(live * pulse * grow * (1.15F + (float) laneHash * 0.50F), 0.0F, 1.0F);
                    wrote |= addRibbon(buffer, matrix, px, y0, pz, px + Math.cos(side) * this.radius * 0.012D, y1, pz + Math.sin(side) * this.radius * 0.012D, width * 9.0F, 118, 0, 255, alpha * 0.58F);
                    wrote |= addRibbon(buffer, matrix, px + Math.cos(side) * this.radius * 0.012D, y1, pz + Math.sin(side) * this.radius * 0.012D, px - Math.cos(side) * this.radius * 0.016D, y2, pz - Math.sin(side) * this.radius * 0.016D, width * 8.0F, 118, 0, 255, alpha * 0.54F);
                    wrote |= addRibbon(buffer, matrix, px - Math.cos(side) * this.radius * 0.016D, y2, pz - Math.sin(side) * this.radius * 0.016D, px + Math.cos(a) * this.radius * 0.014D, y3, pz + Math.sin(a) * this.radius * 0.014D, width * 7.2F, 118, 0, 255, alpha * 0.50F);
                    wrote |= addRibbon(buffer, matrix, px, y0 + 0.018D, pz, px + Math.cos(side) * this.radius * 0.012D, y1 + 0.018D, pz + Math.sin(side) * this.radius * 0.012D, width * 1.7F, 255, 240, 255, alpha);
                    wrote |= addRibbon(buffer, matrix, px + Math.cos(side) * this.radius * 0.012D, y1 + 0.032D, pz + Math.sin(side) * this.radius * 0.012D, px - Math.cos(side) * this.radius * 0.016D, y2 + 0.032D, pz - Math.sin(side) * this.radius * 0.016D, width * 1.45F, c.r, c.g, c.b, alpha);
                    wrote |= addRibbon(buffer, matrix, px - Math.cos(side) * this.radius * 0.016D, y2 + 0.046D, pz - Math.sin(side) * this.radius * 0.016D, px + Math.cos(a) * this.radius * 0.014D, y3 + 0.046D, pz + Math.sin(a) * this.radius * 0.014D, width * 1.18F, 255, 190, 255, alpha * 0.96F);
                }
            }

            for (int i = 0; i < this.rainLines.length; i++) {
                RainLine line = this.rainLines[i];
                float appear = smooth(Mth.clamp((live - line.delay * 0.26F) / 0.34F, 0.0F, 1.0F));
                if (appear <= 0.001F) {
                    continue;
                }

                double a = line.angle + Math.sin(time * 0.012D + line.variant * 9.0D) * 0.030D;
                double px = x + Math.cos(a) * line.dist;
                double pz = z + Math.sin(a) * line.dist;
                double ground = terrainY(px, y, pz) + 0.08D;
                double cycle = (time * (0.010D + line.variant * 0.008D) + line.delay) % 1.0D;
                double y0 = ground + cycle * Math.min(line.height * 0.42D, 7.0D);
                double y1 = Math.min(y + Math.min(this.radius * 2.50D, 8.8D), y0 + 0.55D + line.variant * 1.25D);
                double fade = smooth(Mth.clamp((float) Math.min((y0 - ground) / 0.75D, (y + Math.min(this.radius * 2.50D, 8.8D) - y1) / 1.45D), 0.0F, 1.0F));
                if (fade <= 0.001D) {
                    continue;
                }

                Color c = rainbow(time, line.variant + i * 0.013D, 1.0F, 4.1F, 0.006F);
                float width = 0.0048F + line.variant * 0.0068F;
                float alpha = Mth.clamp((float) (appear * pulse * fade * 2.10D), 0.0F, 1.0F);
                wrote |= addRibbon(buffer, matrix, px, y0, pz, px, y1, pz, width * 6.4F, 118, 0, 255, alpha * 0.40F);
                wrote |= addRibbon(buffer, matrix, px, y0 + 0.012D, pz, px, y1 + 0.012D, pz, width * 1.35F, 255, 238, 255, alpha);
                wrote |= addRibbon(buffer, matrix, px, y0 + 0.024D, pz, px, y1 + 0.024D, pz, width * 0.55F, c.r, c.g, c.b, alpha);
            }

            safeDraw(buffer, wrote);
        }

        private void renderCircuitScars(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            float live = smooth(Mth.clamp((charge - 0.24F) / 0.72F, 0.0F, 1.0F));
            for (int i = 0; i < this.circuits.length; i++) {
                Circuit c = this.circuits[i];
                Color color = rainbow(time, c.variant + 0.2D, 0.80F, 1.8F, 0.30F);
                double a = c.angle;
                double r0 = c.dist * 0.24D;
                double r1 = c.dist * 0.62D;
                double r2 = c.dist;
                double bend = (c.variant - 0.5D) * 0.54D;
                double x0 = x + Math.cos(a) * r0;
                double z0 = z + Math.sin(a) * r0;
                double x1 = x + Math.cos(a + bend * 0.55D) * r1;
                double z1 = z + Math.sin(a + bend * 0.55D) * r1;
                double x2 = x + Math.cos(a + bend) * r2;
                double z2 = z + Math.sin(a + bend) * r2;
                double yy = y + 0.075D + (i % 4) * 0.011D;
                float width = 0.015F + c.variant * 0.020F;

                wrote |= addRibbon(buffer, matrix, x0, yy, z0, x1, yy, z1, width * 3.0F, 128, 20, 255, live * 0.34F);
                wrote |= addRibbon(buffer, matrix, x1, yy, z1, x2, yy, z2, width * 3.0F, 128, 20, 255, live * 0.34F);
                wrote |= addRibbon(buffer, matrix, x0, yy + 0.010D, z0, x1, yy + 0.010D, z1, width, color.r, color.g, color.b, live);
                wrote |= addRibbon(buffer, matrix, x1, yy + 0.010D, z1, x2, yy + 0.010D, z2, width, 255, 155, 255, live * 0.86F);
                wrote |= addCircuitNode(buffer, matrix, x1, yy + 0.012D, z1, width * 1.55F, color, live * 0.56F);

                if ((i & 1) == 0) {
                    double by = yy + 0.22D + c.variant * 0.26D;
                    wrote |= addRibbon(buffer, matrix, x2, yy + 0.006D, z2, x2, by, z2, width * 0.62F, 255, 205, 255, live * 0.74F);
                    wrote |= addCircuitNode(buffer, matrix, x2, by, z2, width * 1.16F, color, live * 0.54F);
                }
            }
            safeDraw(buffer, wrote);
        }

        private void renderAscentThreads(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            float live = smooth(Mth.clamp((charge - 0.035F) / 0.88F, 0.0F, 1.0F));
            float pulse = 0.88F + 0.12F * (float) Math.sin(time * 0.72D);

            for (int i = 0; i < this.ascentThreads.length; i++) {
                AscentThread thread = this.ascentThreads[i];
                RadialStrand base = this.radialStrands[i % this.radialStrands.length];
                float baseGrow = smooth(Mth.clamp((charge - base.delay * 0.36F) / 0.30F, 0.0F, 1.0F));
                if (baseGrow <= 0.001F) {
                    continue;
                }

                double baseAngle = base.angle + Math.sin(time * 0.010D + base.kink * 9.0D) * 0.018D;
                double maxLen = Math.min(base.length, this.radius * 1.02D);
                double startR = 0.17D;
                double endR = startR + (maxLen - startR) * baseGrow;
                double linePos = 0.12D + thread.variant * 0.84D;
                double pathR = startR + (endR - startR) * linePos;
                double sideAngle = baseAngle + (float) (Math.PI / 2.0D);
                double sideSpread = this.radius * (thread.variant - 0.5D) * 0.090D;
                double px = x + Math.cos(baseAngle) * pathR + Math.cos(sideAngle) * sideSpread;
                double pz = z + Math.sin(baseAngle) * pathR + Math.sin(sideAngle) * sideSpread;

                double cycle = (time * (thread.speed * 0.72D) + thread.variant) % 1.0D;
                double ground = terrainY(px, y, pz) + 0.065D;
                double topLimit = y + Math.min(this.radius * 2.72D, 7.15D);
                double y0 = ground + cycle * Math.min(thread.height, 6.45D);
                double y1 = Math.min(topLimit, y0 + 0.88D + thread.variant * 1.92D);
                double fadeLow = Mth.clamp((float) ((y0 - ground) / 0.52D), 0.0F, 1.0F);
                double fadeHigh = Mth.clamp((float) ((topLimit - y1) / 1.55D), 0.0F, 1.0F);
                float alpha = Mth.clamp((float) (smooth((float) Math.min(fadeLow, fadeHigh)) * live * pulse * 2.80D), 0.0F, 1.0F);
                if (alpha <= 0.001F) {
                    continue;
                }

                Color color = rainbow(time, thread.variant + i * 0.021D, 1.0F, 4.2F, 0.003F);
                float width = 0.0055F + thread.variant * 0.0074F;
                wrote |= addRibbon(buffer, matrix, px, y0, pz, px, y1, pz, width * 12.4F, 126, 0, 255, alpha * 0.62F);
                wrote |= addRibbon(buffer, matrix, px, y0 + 0.010D, pz, px, y1 + 0.010D, pz, width * 2.55F, 255, 244, 255, alpha);
                wrote |= addRibbon(buffer, matrix, px, y0 + 0.020D, pz, px, y1 + 0.020D, pz, width * 0.72F, color.r, color.g, color.b, alpha);

                if ((i & 1) == 0) {
                    double tinyOffset = this.radius * (0.006D + thread.variant * 0.020D);
                    double bx = px + Math.cos(sideAngle) * tinyOffset;
                    double bz = pz + Math.sin(sideAngle) * tinyOffset;
                    wrote |= addRibbon(buffer, matrix, bx, y0 + 0.10D, bz, bx, Math.min(topLimit, y0 + 0.48D + thread.variant * 0.88D), bz, width * 0.66F, 255, 225, 255, alpha * 0.88F);
                }
            }

            safeDraw(buffer, wrote);
        }

        private void renderFloatingSquares(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }

            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            float live = smooth(Mth.clamp((charge - 0.070F) / 0.80F, 0.0F, 1.0F));
            float pulse = 0.86F + 0.14F * (float) Math.sin(time * 0.58D);

            for (int i = 0; i < this.floatingSquares.length; i++) {
                FloatingSquare square = this.floatingSquares[i];
                RadialStrand base = this.radialStrands[i % this.radialStrands.length];
                float baseGrow = smooth(Mth.clamp((charge - base.delay * 0.36F) / 0.30F, 0.0F, 1.0F));
                if (baseGrow <= 0.001F) {
                    continue;
                }

                double cycle = (time * (square.speed * 0.72D) + square.variant) % 1.0D;
                double fadeIn = Mth.clamp((float) (cycle / 0.14D), 0.0F, 1.0F);
                double fadeOut = Mth.clamp((float) ((1.0D - cycle) / 0.24D), 0.0F, 1.0F);
                float alpha = smooth((float) Math.min(fadeIn, fadeOut)) * live;
                if (alpha <= 0.001F) {
                    continue;
                }

                double baseAngle = base.angle + Math.sin(time * 0.010D + base.kink * 9.0D) * 0.018D;
                double maxLen = Math.min(base.length, this.radius * 1.02D);
                double startR = 0.17D;
                double endR = startR + (maxLen - startR) * baseGrow;
                double linePos = 0.14D + square.variant * 0.80D;
                double pathR = startR + (endR - startR) * linePos;
                double sideAngle = baseAngle + (float) (Math.PI / 2.0D);
                double sideDrift = this.radius * (square.variant - 0.5D) * 0.105D + Math.sin(time * 0.020D + i) * this.radius * 0.010D;
                double anchorX = x + Math.cos(baseAngle) * pathR + Math.cos(sideAngle) * sideDrift;
                double anchorZ = z + Math.sin(baseAngle) * pathR + Math.sin(sideAngle) * sideDrift;
                double ground = terrainY(anchorX, y, anchorZ) + 0.070D;
                double rise = smooth((float) cycle);
                double px = anchorX + Math.cos(baseAngle + rise * 0.45D) * this.radius * (0.005D + square.variant * 0.018D);
                double pz = anchorZ + Math.sin(baseAngle + rise * 0.45D) * this.radius * (0.005D + square.variant * 0.018D);
                double py = ground + rise * Math.min(square.height * 0.82D + 1.85D, 5.95D);
                double topLimit = y + 6.25D;
                if (py > topLimit) {
                    continue;
                }

                float heightFade = smooth(Mth.clamp((float) ((topLimit - py) / 2.10D), 0.0F, 1.0F));
                float finalAlpha = Mth.clamp(alpha * heightFade * pulse * 3.25F, 0.0F, 1.0F);
                if (finalAlpha <= 0.001F) {
                    continue;
                }

                float size = square.size * (0.82F + 0.12F * (float) Math.sin(time * 0.10D + square.variant * 8.0D));
                double yaw = time * (0.038D + square.variant * 0.014D) + square.angle + rise * 0.50D;
                double pitch = time * (0.030D + square.variant * 0.012D) + square.variant * 6.2831855F + rise * 0.42D;
                double roll = -time * (0.032D + square.variant * 0.012D) + square.angle * 0.42D;

                wrote |= addRibbon(buffer, matrix, anchorX, ground + 0.020D, anchorZ, px, py - 0.04D, pz, 0.0062F, 255, 236, 255, finalAlpha * 0.92F);
                wrote |= addRibbon(buffer, matrix, px, Math.max(ground + 0.030D, py - 0.52D), pz, px, py - 0.04D, pz, 0.020F + square.variant * 0.010F, 112, 0, 255, finalAlpha * 0.24F);
                wrote |= addAtomicCube(buffer, matrix, px, py, pz, size, yaw, pitch, roll, finalAlpha, i);
            }

            safeDraw(buffer, wrote);
        }

        private void renderCircuitGlyphBursts(Matrix4f matrix, double x, double y, double z, double time, float charge) {
            if (charge <= 0.001F) {
                return;
            }
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            boolean wrote = false;
            float live = smooth(Mth.clamp((charge - 0.20F) / 0.72F, 0.0F, 1.0F));
            for (int i = 0; i < 44; i++) {
                float h = hash(this.seed, 31_000 + i);
                float q = hash(this.seed, 32_000 + i);
                double a = h * ((float) Math.PI * 2.0F) + time * 0.006D;
                double d = this.radius * (0.18D + q * 1.52D);
                double px = x + Math.cos(a) * d;
                double pz = z + Math.sin(a) * d;
                double py = y + 0.15D + ((time * (0.020D + q * 0.018D) + h) % 1.0D) * this.radius * 2.20D;
                float alpha = live * smooth(Mth.clamp((float) ((y + this.radius * 2.45D - py) / 4.60D), 0.0F, 1.0F)) * 0.78F;
                if (alpha <= 0.001F) {
                    continue;
                }

                double side = a + (float) (Math.PI / 2.0D);
                double len = this.radius * (0.035D + h * 0.050D);
                double x1 = px + Math.cos(side) * len;
                double z1 = pz + Math.sin(side) * len;
                double x2 = x1 + Math.cos(a) * len * (0.5D + q);
                double z2 = z1 + Math.sin(a) * len * (0.5D + q);
                wrote |= addRibbon(buffer, matrix, px, py, pz, x1, py, z1, 0.009F, 255, 208, 255, alpha);
                wrote |= addRibbon(buffer, matrix, x1, py, z1, x2, py + 0.035D, z2, 0.008F, 178, 48, 255, alpha * 0.92F);
                if ((i & 1) == 0) {
                    wrote |= addRibbon(buffer, matrix, x2, py + 0.035D, z2, x2, py + 0.22D, z2, 0.006F, 255, 235, 255, alpha * 0.75F);
                }
            }
            safeDraw(buffer, wrote);
        }

        private record RadialStrand(float angle, float length, float height, float delay, float kink) {
        }

        private record RainLine(float angle, float dist, float height, float delay, float variant) {
        }

        private record AscentThread(float angle, float dist, float height, float speed, float variant) {
        }

        private record FloatingSquare(float angle, float dist, float height, float speed, float size, float variant) {
        }

        private record Circuit(float angle, float dist, float variant) {
        }

        private record Color(int r, int g, int b) {
        }
    }

}
