/*
 * Describes a rectangle of texture coordinates inside one texture slot, optionally split into a
 * cols × rows grid of animation frames. frame picks a cell in row-major order and wraps any index
 * with floorMod. at maps 0..1 progress to a frame, and sub narrows to a fractional sub-rectangle.
 * u and v turn fractions into coordinates.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

public record RonovaRegion(int slot, float u0, float v0, float u1, float v1, int cols, int rows) {
    public int frames() {
        return Math.max(1, cols * rows);
    }

    public RonovaRegion frame(int index) {
        if (frames() <= 1) {
            return this;
        }
        int i = Math.floorMod(index, frames());
        float w = (u1 - u0) / cols;
        float h = (v1 - v0) / rows;
        // Row-major: with cols 4 and rows 2, index 5 gives column 1, row 1, and index −1 wraps to
        // 7 (column 3, row 1).
        int c = i % cols;
        int r = i / cols;
        return new RonovaRegion(slot, u0 + c * w, v0 + r * h,
                u0 + (c + 1) * w, v0 + (r + 1) * h, 1, 1);
    }

    public RonovaRegion at(float progress) {
        // With 8 frames, progress 0.5 selects frame 4, and progress 1 wraps back to frame 0.
        return frame((int) Math.floor(progress * frames()));
    }

    public RonovaRegion sub(float a, float b, float c, float d) {
        return new RonovaRegion(slot, u(a), v(b), u(c), v(d), 1, 1);
    }

    public float u(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    public float v(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }
}
