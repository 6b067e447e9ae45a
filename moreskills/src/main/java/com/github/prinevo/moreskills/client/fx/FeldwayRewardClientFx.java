/*
 * Paints an animated, full-screen glow in warm white and gold using only GuiGraphics fills and
 * one-pixel lines, all driven by a single float time value. renderBackground lays down flat tints
 * and then stacks several moving motifs, and renderForeground adds a lighter layer of crosses,
 * flares and a border glow. No state is kept between frames: every position and alpha is
 * recomputed from time and loop indices, so equal times give identical frames. Colors are ARGB
 * ints, often built by shifting a computed alpha into the top byte, and later fills blend over
 * earlier ones, so call order sets the layering.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class FeldwayRewardClientFx {
    private FeldwayRewardClientFx() {}

    public static void renderBackground(GuiGraphics graphics, int width, int height, float time) {
        // The base fill is nearly opaque, and the two half-height tints split at height / 2 with
        // integer division.
        graphics.fill(0, 0, width, height, 0xF9F4E7CF);
        graphics.fill(0, 0, width, height / 2, 0x4CFFF9E6);
        graphics.fill(0, height / 2, width, height, 0x22EED8A2);

        renderHolyVignette(graphics, width, height, time);
        renderSoftColumns(graphics, width, height, time);
        renderAngelicCircle(graphics, width / 2, 74, 138, time);
        renderSunRays(graphics, width / 2, 74, width, height, time);
        renderOrbitingLights(graphics, width / 2, height / 2 + 8, time);
        renderFeatherFall(graphics, width, height, time);
        renderDust(graphics, width, height, time);
    }

    public static void renderForeground(GuiGraphics graphics, int width, int height, float time) {
        renderFloatingCrosses(graphics, width, height, time);
        renderWingFlares(graphics, width, height, time);
        renderEdgeGlow(graphics, width, height, time);
    }

    private static void renderHolyVignette(GuiGraphics graphics, int width, int height, float time) {
        // Sine is mapped into 0..1, and at 0.035 radians per time unit one pulse cycle spans about
        // 180 time units.
        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.035F);
        int cx = width / 2;
        int cy = height / 2;
        // The outer box half-width swings between 28% and 34% of width; for a width of 400, w runs
        // from 112 to 136.
        int w = (int) (width * (0.28F + pulse * 0.06F));
        int h = (int) (height * (0.23F + pulse * 0.05F));
        graphics.fill(cx - w, cy - h, cx + w, cy + h, 0x22FFFFFF);
        graphics.fill(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, 0x22FFF4C8);
        graphics.fill(0, 0, width, 8, 0x22FFFFFF);
        graphics.fill(0, height - 8, width, height, 0x22CBA65A);
    }

    private static void renderSoftColumns(GuiGraphics graphics, int width, int height, float time) {
        int cols = 7;
        for (int i = 0; i < cols; i++) {
            float pulse = 0.5F + 0.5F * Mth.sin(time * 0.04F + i * 0.7F);
            // This is evaluated as (i * width) / 7 after width / 10, so for a width of 700 the
            // columns sit at x = 70, 170, ..., 670.
            int x = width / 10 + i * width / 7;
            // The base alpha ranges over 15..35, and the inner layers add 20 and 32, so the
            // largest alpha is 67 and fits the top byte.
            int alpha = 15 + (int) (pulse * 20.0F);
            graphics.fill(x - 18, 0, x + 18, height, (alpha << 24) | 0xFFF1B2);
            graphics.fill(x - 5, 0, x + 5, height, ((alpha + 20) << 24) | 0xFFFFFF);
            graphics.fill(x - 1, 0, x + 1, height, ((alpha + 32) << 24) | 0xFFE8A8);
        }
    }

    private static void renderAngelicCircle(GuiGraphics graphics, int cx, int cy, int radius, float time) {
        for (int i = 0; i < 6; i++) {
            // With radius 138 the ring half-widths are 138, 123, ..., 63, with heights at 55% of
            // each, and alpha falls from 35 to 15.
            int r = radius - i * 15;
            int color = ((35 - i * 4) << 24) | 0xFFF4D2;
            drawRectRing(graphics, cx, cy, r, (int) (r * 0.55F), color);
        }

        for (int i = 0; i < 18; i++) {
            // 0.34906584 is 2π/18, so the 18 sparkles sit 20 degrees apart and the whole set
            // rotates with time.
            float angle = time * 0.021F + i * 0.34906584F;
            // The sparkles follow an ellipse just outside the outermost ring, keeping the ring's
            // 0.55 vertical squash.
            int x = cx + (int) (Math.cos(angle) * (radius + 13));
            int y = cy + (int) (Math.sin(angle) * (radius * 0.55F + 4.0F));
            graphics.fill(x - 3, y - 3, x + 3, y + 3, 0x5CFFF1B8);
            graphics.fill(x - 8, y, x + 8, y + 1, 0x3FFFFFFF);
            graphics.fill(x, y - 8, x + 1, y + 8, 0x3FFFFFFF);
        }

        graphics.fill(cx - 1, cy - radius / 2 - 28, cx + 1, cy + radius / 2 + 28, 0x66FFF1B8);
        graphics.fill(cx - radius - 26, cy, cx + radius + 26, cy + 1, 0x55FFFFFF);

        for (int i = 0; i < 8; i++) {
            // Eight faint lines run from cy - 48 to cy + 50 in steps of 14, each 6 px shorter per
            // side than the one before.
            int y = cy - 48 + i * 14;
            int half = radius - i * 6;
            graphics.hLine(cx - half, cx + half, y, 0x18FFD978);
        }

        // Four diagonal strokes join points 102 px left and right of center to apexes 52 px above
        // and below it.
        drawLine(graphics, cx - 102, cy - 9, cx, cy - 52, 0x44FFD978);
        drawLine(graphics, cx + 102, cy - 9, cx, cy - 52, 0x44FFD978);
        drawLine(graphics, cx - 102, cy + 9, cx, cy + 52, 0x30FFD978);
        drawLine(graphics, cx + 102, cy + 9, cx, cy + 52, 0x30FFD978);
    }

    private static void renderSunRays(GuiGraphics graphics, int cx, int cy, int width, int height, float time) {
        for (int i = 0; i < 28; i++) {
            // 0.22439948 is 2π/28, which spaces the 28 rays evenly; they turn slowly at 0.009
            // radians per time unit.
            float angle = time * 0.009F + i * 0.22439948F;
            // Ray lengths cycle through 170, 200, 230, 260 and 290 by i % 5, and the vertical
            // extent is squashed to 43%.
            float len = 170.0F + (i % 5) * 30.0F;
            int x2 = cx + (int) (Math.cos(angle) * len);
            int y2 = cy + (int) (Math.sin(angle) * (len * 0.43F));
            drawThickLine(graphics, cx, cy, x2, y2, 0x13FFF2C7, 2 + (i % 3));
        }

        for (int i = 0; i < 9; i++) {
            int alpha = 13 + i * 4;
            // These bands sit at fixed y values from 102 to 206 and do not scale with height.
            int y = 102 + i * 13;
            graphics.fill(0, y, width, y + 1, (alpha << 24) | 0xFFF7D8);
        }
    }

    private static void renderOrbitingLights(GuiGraphics graphics, int cx, int cy, float time) {
        for (int ring = 0; ring < 4; ring++) {
            float radiusX = 205.0F + ring * 82.0F;
            float radiusY = 54.0F + ring * 18.0F;
            for (int i = 0; i < 12; i++) {
                // Each outer ring turns faster (0.022, 0.030, 0.038, 0.046 per time unit) and
                // starts offset by 0.43 radians; π/6 spaces the 12 lights.
                float a = time * (0.022F + ring * 0.008F) + i * 0.5235988F + ring * 0.43F;
                int x = cx + (int) (Math.cos(a) * radiusX);
                int y = cy + (int) (Math.sin(a) * radiusY);
                // Alpha falls 78, 67, 56, 45 across the rings, and each light's cross arms use
                // half that.
                int alpha = 78 - ring * 11;
                graphics.fill(x - 2, y - 2, x + 2, y + 2, (alpha << 24) | 0xFFF7C1);
                graphics.fill(x - 6, y, x + 6, y + 1, ((alpha / 2) << 24) | 0xFFFFFF);
                graphics.fill(x, y - 6, x + 1, y + 6, ((alpha / 2) << 24) | 0xFFFFFF);
            }
        }
    }

    private static void renderFeatherFall(GuiGraphics graphics, int width, int height, float time) {
        for (int i = 0; i < 34; i++) {
            float speed = 0.45F + (i % 5) * 0.1F;
            // floorMod wraps x into [0, width), and Math.max(1, ...) keeps the divisor nonzero
            // when width is 0.
            int x = Math.floorMod((int) (i * 83 + Mth.sin(time * 0.018F + i) * 34.0F), Math.max(1, width));
            // y wraps over height + 80 and is shifted by -40, so feathers appear 40 px above the
            // top and vanish 40 px below the bottom; for a height of 240, y spans -40..279.
            int y = Math.floorMod((int) (i * 79 + time * speed * 7.0F), Math.max(1, height + 80)) - 40;
            int alpha = 28 + (i % 6) * 8;
            int color = (alpha << 24) | 0xFFF8DD;
            drawLine(graphics, x, y, x + 8, y - 15, color);
            drawLine(graphics, x + 2, y - 4, x + 10, y - 10, color);
            drawLine(graphics, x + 1, y - 7, x - 4, y - 13, color);
        }
    }

    private static void renderDust(GuiGraphics graphics, int width, int height, float time) {
        for (int i = 0; i < 150; i++) {
            // Dust positions depend only on the index, so each mote keeps its spot and only bobs
            // ±7 px and flickers; every ninth mote is 2 px.
            int x = Math.floorMod(i * 97 + 23, Math.max(1, width));
            int baseY = Math.floorMod(i * 59 + 41, Math.max(1, height));
            int y = baseY + (int) (Mth.sin(time * 0.03F + i * 0.91F) * 7.0F);
            float pulse = 0.5F + 0.5F * Mth.sin(time * 0.06F + i * 0.7F);
            int alpha = 16 + (int) (pulse * 58.0F);
            int size = i % 9 == 0 ? 2 : 1;
            graphics.fill(x, y, x + size, y + size, (alpha << 24) | 0xFFF9E4);
        }
    }

    private static void renderFloatingCrosses(GuiGraphics graphics, int width, int height, float time) {
        for (int i = 0; i < 22; i++) {
            float a = time * 0.02F + i * 0.45F;
            // Crosses drift right at 1.4, 1.75 or 2.1 px per time unit, wrapping over width + 120
            // and shifted by -60 so they leave and enter off-screen.
            int x = Math.floorMod((int) (i * 119 + time * (1.4F + (i % 3) * 0.35F)), Math.max(1, width + 120)) - 60;
            // The max of 120 keeps the modulus positive on short screens; for a height of 200 the
            // base y spans 100..219 before the ±11 bob.
            int y = 100 + ((i * 53) % Math.max(120, height - 160));
            y += (int) (Mth.sin(a) * 11.0F);
            int size = 5 + (i % 3) * 2;
            int alpha = 30 + (int) (20.0F * (0.5F + 0.5F * Mth.sin(a * 2.0F)));
            int color = (alpha << 24) | 0xFFFFFF;
            graphics.fill(x - size, y, x + size, y + 1, color);
            graphics.fill(x, y - size, x + 1, y + size, color);
        }
    }

    private static void renderWingFlares(GuiGraphics graphics, int width, int height, float time) {
        // Flares anchor at y = 88, below the circle center at 74, and fan outward and downward 6
        // px per line, lengthening 18 px each plus up to 10 px of pulse.
        int cy = 88;
        int cx = width / 2;
        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.055F);
        for (int i = 0; i < 8; i++) {
            int len = 70 + i * 18 + (int) (pulse * 10.0F);
            int y = cy + i * 6;
            drawLine(graphics, cx - 36, cy, cx - len, y, 0x22FFF4CF);
            drawLine(graphics, cx + 36, cy, cx + len, y, 0x22FFF4CF);
        }
    }

    private static void renderEdgeGlow(GuiGraphics graphics, int width, int height, float time) {
        // Border alpha pulses between 24 and 38.
        int pulse = 24 + (int) (14.0F * (0.5F + 0.5F * Mth.sin(time * 0.08F)));
        int color = (pulse << 24) | 0xFFF0B7;
        graphics.fill(0, 0, width, 5, color);
        graphics.fill(0, height - 5, width, height, color);
        graphics.fill(0, 0, 5, height, color);
        graphics.fill(width - 5, 0, width, height, color);

        // A brighter one-pixel rim is drawn over the 5 px glow band.
        graphics.fill(0, 0, width, 1, 0x66FFFFFF);
        graphics.fill(0, height - 1, width, height, 0x55FFFFFF);
        graphics.fill(0, 0, 1, height, 0x55FFFFFF);
        graphics.fill(width - 1, 0, width, height, 0x55FFFFFF);
    }

    private static void drawRectRing(GuiGraphics graphics, int cx, int cy, int rx, int ry, int color) {
        graphics.hLine(cx - rx, cx + rx, cy - ry, color);
        graphics.hLine(cx - rx, cx + rx, cy + ry, color);
        graphics.vLine(cx - rx, cy - ry, cy + ry, color);
        graphics.vLine(cx + rx, cy - ry, cy + ry, color);
    }

    private static void drawThickLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color, int thickness) {
        // Stepping along the longer axis gives one sample per pixel; when the endpoints coincide,
        // steps is 0, and the early return avoids dividing by zero for t.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) {
            graphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }
        // Thickness 2 and 3 both give radius 1 (a 2 px square), and only 4 gives radius 2.
        int radius = Math.max(1, thickness / 2);
        for (int i = 0; i <= steps; i++) {
            // t runs from 0 to 1 inclusive, so both endpoints are stamped; from (0,0) to (4,2)
            // there are five samples at t = 0, 0.25, 0.5, 0.75 and 1.
            float t = (float) i / (float) steps;
            int x = Mth.lerpInt(t, x1, x2);
            int y = Mth.lerpInt(t, y1, y2);
            graphics.fill(x - radius, y - radius, x + radius, y + radius, color);
        }
    }

    private static void drawLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) {
            graphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }
        // This is the same stepping as drawThickLine, but it stamps a single pixel per sample.
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / (float) steps;
            int x = Mth.lerpInt(t, x1, x2);
            int y = Mth.lerpInt(t, y1, y2);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }
}
