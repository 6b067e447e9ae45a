/*
 * Draws a camera-oriented dark overlay with glowing nebula and dust quads while a tick countdown
 * runs, in a base form and a "Phainon" form with its own timers. enable and enablePhainon raise
 * the countdowns, onClientTick lowers them and advances the animation clocks, and render turns the
 * countdowns into a fade and picks which layer set to draw. All state is static and shared, and
 * the countdowns only ever decrease inside onClientTick. render changes blend, depth and cull
 * state for its draws and resets them before returning.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;

public final class AsmodaySpaceClient {
    /**
     * Remaining ticks of the base effect; enablePhainon also raises it, so the base fade runs at
     * least as long as the Phainon one.
     */
    private static int activeTicks;
    private static int phainonTicks;
    /**
     * Total length of the current Phainon run, used to derive elapsed ticks for the fade-in; it is
     * cleared only once both countdowns reach zero.
     */
    private static int phainonMaxTicks;
    /**
     * Animation clocks that grow every tick and are never reset; only sine and frac of them are
     * used, so their size doesn't bound the effect.
     */
    private static float time;
    private static float phainonTime;

    private AsmodaySpaceClient () {
    }

    public static void init () {
    }

    /**
     * Only extends the countdown, never shortens it, and a duration below 1 still gives one tick.
     */
    public static void enable (int duration) {
        activeTicks = Math.max (activeTicks, Math.max (1, duration));
    }

    /**
     * Keeps elapsed time when re-triggered. Example: max 40 with 30 left gives elapsed 10; calling
     * with 50 sets ticks to 50 and max to 60, so elapsed stays 10 and the fade-in is not replayed,
     * while calling with 20 changes nothing.
     */
    public static void enablePhainon (int duration) {
        int safeDuration = Math.max (1, duration);
        int elapsed = phainonTicks > 0 ? phainonMaxTicks - phainonTicks : 0;
        phainonTicks = Math.max (phainonTicks, safeDuration);
        phainonMaxTicks = Math.max (phainonMaxTicks, phainonTicks + elapsed);
        activeTicks = Math.max (activeTicks, safeDuration);
    }

    public static boolean isActive () {
        return activeTicks > 0 || phainonTicks > 0;
    }

    public static boolean isPhainonActive () {
        return phainonTicks > 0;
    }

    public static void onClientTick (ClientTickEvent.Post event) {
        if (activeTicks > 0) {
            activeTicks--;
        }
        // phainonMaxTicks is kept while the base effect still runs, so an enablePhainon call in
        // that window reuses it.
        if (phainonTicks > 0) {
            phainonTicks--;
        } else if (activeTicks <= 0) {
            phainonMaxTicks = 0;
        }
        // The clocks advance even when nothing is shown, so the animation does not restart from
        // the same frame.
        time += 0.08F;
        phainonTime += 0.105F;
    }

    public static void render (PoseStack poseStack, Camera camera) {
        if (activeTicks <= 0 && phainonTicks <= 0) {
            return;
        }
        // The base effect fades out over its last 10 ticks, e.g. 5 ticks left gives 0.5.
        float baseFade = Mth.clamp (activeTicks / 10.0F, 0.0F, 1.0F);
        float phainonFade = 0.0F;
        if (phainonTicks > 0) {
            // Guards against a stored maximum below the remaining ticks, which would make elapsed
            // negative.
            int max = Math.max (phainonMaxTicks, phainonTicks);
            float elapsed = max - phainonTicks;
            // Fades in over the first 8 ticks and out over the last 34. Example: max 60 with 56
            // left gives elapsed 4, fadeIn 0.5, fadeOut 1, so 0.5.
            float fadeIn = Mth.clamp (elapsed / 8.0F, 0.0F, 1.0F);
            float fadeOut = Mth.clamp (phainonTicks / 34.0F, 0.0F, 1.0F);
            phainonFade = fadeIn * fadeOut;
        }
        float fade = Math.max (baseFade, phainonFade);
        if (fade <= 0.0005F) {
            return;
        }

        poseStack.pushPose ();
        // Quads are built at fixed coordinates near z = -8 in this rotated frame.
        poseStack.mulPose (camera.rotation ());
        RenderSystem.setShader (GameRenderer::getPositionColorShader);
        // With depth test and depth writes off the overlay covers the world and leaves the depth
        // buffer alone; culling is off so vertex winding does not matter.
        RenderSystem.disableDepthTest ();
        RenderSystem.depthMask (false);
        RenderSystem.disableCull ();
        RenderSystem.enableBlend ();
        // OpenGL blend factors: standard source-alpha blending for color, with source alpha
        // written unchanged.
        RenderSystem.blendFuncSeparate (770, 771, 1, 0);

        Matrix4f matrix = poseStack.last ().pose ();
        // The Phainon layers are chosen whenever its fade is visible, even if the base fade is
        // larger, and are drawn with the Phainon fade only.
        if (phainonFade > 0.0005F) {
            renderPhainonBlackCurtain (matrix, phainonFade);
            renderPhainonSolarVoidVeil (matrix, phainonFade);
            renderPhainonDeepNebula (matrix, phainonFade);
            // Dust uses additive color (source alpha, one), so overlapping specks brighten instead
            // of darkening.
            RenderSystem.blendFuncSeparate (770, 1, 1, 0);
            renderPhainonVoidDust (matrix, phainonFade);
            renderPhainonGoldDust (matrix, phainonFade);
            renderPhainonRedAbyssDust (matrix, phainonFade);
        } else {
            renderBlackCurtain (matrix, fade);
            renderNebula (matrix, fade);
            RenderSystem.blendFuncSeparate (770, 1, 1, 0);
            renderVoidDust (matrix, fade);
        }

        // Restores default blend, depth and cull state; this runs even if a layer's draw was
        // skipped.
        RenderSystem.defaultBlendFunc ();
        RenderSystem.depthMask (true);
        RenderSystem.enableDepthTest ();
        RenderSystem.enableCull ();
        RenderSystem.disableBlend ();
        poseStack.popPose ();
    }

    /**
     * A single black quad 160 units wide. Because depth testing is off, layer order comes from
     * draw order, not from the z values.
     */
    private static void renderBlackCurtain (Matrix4f matrix, float fade) {
        float z = -8.0F;
        float s = 80.0F;
        float a = Mth.clamp (1.0F * fade, 0.0F, 1.0F);
        BufferBuilder buffer = Tesselator.getInstance ().begin (
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        buffer.addVertex (matrix, -s, -s, z).setColor (0.0F, 0.0F, 0.0F, a);
        buffer.addVertex (matrix, -s, s, z).setColor (0.0F, 0.0F, 0.0F, a);
        buffer.addVertex (matrix, s, s, z).setColor (0.0F, 0.0F, 0.0F, a);
        buffer.addVertex (matrix, s, -s, z).setColor (0.0F, 0.0F, 0.0F, a);
        safeDraw (buffer);
    }

    private static void renderPhainonBlackCurtain (Matrix4f matrix, float fade) {
        float z = -8.12F;
        float s = 92.0F;
        // Pulse swings between 0.92 and 1.0; with fade 1 and pulse 1 the alpha would be 1.08 and
        // is clamped to 1.
        float pulse = 0.96F + 0.04F * Mth.sin (phainonTime * 0.55F);
        float a = Mth.clamp (1.08F * fade * pulse, 0.0F, 1.0F);
        BufferBuilder buffer = Tesselator.getInstance ().begin (
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        buffer.addVertex (matrix, -s, -s, z).setColor (0.0F, 0.0F, 0.0F, a);
        buffer.addVertex (matrix, -s, s, z).setColor (0.0F, 0.0F, 0.0F, a);
        buffer.addVertex (matrix, s, s, z).setColor (0.0F, 0.0F, 0.0F, a);
        buffer.addVertex (matrix, s, -s, z).setColor (0.0F, 0.0F, 0.0F, a);
        safeDraw (buffer);
    }

    private static void renderPhainonSolarVoidVeil (Matrix4f matrix, float fade) {
        float z = -8.08F;
        float s = 92.0F;
        float a = Mth.clamp (0.24F * fade, 0.0F, 0.38F);
        BufferBuilder buffer = Tesselator.getInstance ().begin (
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        // The two vertices at y = -s get a faint red tint and full alpha; the opposite edge is
        // black at 0.82 of that alpha, giving a vertical gradient.
        buffer.addVertex (matrix, -s, -s, z).setColor (0.08F, 0.0F, 0.0F, a);
        buffer.addVertex (matrix, -s, s, z).setColor (0.0F, 0.0F, 0.0F, a * 0.82F);
        buffer.addVertex (matrix, s, s, z).setColor (0.0F, 0.0F, 0.0F, a * 0.82F);
        buffer.addVertex (matrix, s, -s, z).setColor (0.08F, 0.0F, 0.0F, a);
        safeDraw (buffer);
    }

    private static void renderNebula (Matrix4f matrix, float fade) {
        BufferBuilder buffer = Tesselator.getInstance ().begin (
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        float z = -7.95F;
        boolean wrote = false;
        // Positions, sizes and base alpha come from hashing the index, so the layout is the same
        // every frame and only the pulse changes with time.
        for (int i = 0; i < 36; i++) {
            float seed = i * 19.913F;
            float x = (hash (seed) - 0.5F) * 90.0F;
            float y = (hash (seed + 4.0F) - 0.5F) * 52.0F;
            float size = 8.0F + hash (seed + 8.0F) * 24.0F;
            // Pulse ranges from -0.1 to 1.0, so some quads get a negative alpha that addSoftQuad
            // drops for that frame.
            float pulse = 0.45F + 0.55F * Mth.sin (time * 0.45F + seed);
            float alpha = fade * pulse * (0.015F + hash (seed + 12.0F) * 0.025F);
            // wrote records whether any quad was added, so an empty builder is never built.
            wrote |= addSoftQuad (buffer, matrix, x, y, z, size,
                0.10F, 0.015F, 0.20F, alpha);
        }
        safeDraw (buffer, wrote);
    }

    private static void renderPhainonDeepNebula (Matrix4f matrix, float fade) {
        BufferBuilder buffer = Tesselator.getInstance ().begin (
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        float z = -7.98F;
        boolean wrote = false;
        for (int i = 0; i < 58; i++) {
            float seed = i * 23.913F;
            float x = (hash (seed) - 0.5F) * 112.0F;
            float y = (hash (seed + 4.0F) - 0.5F) * 64.0F;
            float size = 9.0F + hash (seed + 8.0F) * 32.0F;
            // Each quad pulses at its own rate between 0.30 and 0.60 of the clock; the pulse can
            // drop to -0.2, hiding the quad.
            float pulse = 0.40F + 0.60F * Mth.sin (phainonTime * (0.30F + hash (seed + 1.0F) * 0.30F) + seed);
            float alpha = fade * pulse * (0.014F + hash (seed + 12.0F) * 0.030F);
            wrote |= addSoftQuad (buffer, matrix, x, y, z, size,
                0.055F, 0.004F, 0.008F, alpha);
        }
        safeDraw (buffer, wrote);
    }

    private static void renderVoidDust (Matrix4f matrix, float fade) {
        BufferBuilder buffer = Tesselator.getInstance ().begin (
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        float z = -7.85F;
        boolean wrote = false;
        for (int i = 0; i < 80; i++) {
            float seed = i * 28.41F;
            float drift = time * (0.06F + hash (seed + 1.0F) * 0.10F);
            // frac wraps the scrolled position back into 0..1, so specks leaving one side re-enter
            // on the other. Example: hash 0.95 plus drift term 0.1 gives frac 0.05 and x = -54.
            float x = Mth.frac (hash (seed) + drift * 0.01F) * 120.0F - 60.0F;
            float y = (hash (seed + 5.0F) - 0.5F) * 70.0F;
            float size = 0.45F + hash (seed + 9.0F) * 1.6F;
            float alpha = fade * (0.018F + hash (seed + 13.0F) * 0.032F);
            wrote |= addSoftQuad (buffer, matrix, x, y, z, size,
                0.22F, 0.055F, 0.02F, alpha);
        }
        safeDraw (buffer, wrote);
    }

    private static void renderPhainonVoidDust (Matrix4f matrix, float fade) {
        BufferBuilder buffer = Tesselator.getInstance ().begin (
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        float z = -7.82F;
        boolean wrote = false;
        for (int i = 0; i < 180; i++) {
            float seed = i * 28.41F;
            float drift = phainonTime * (0.08F + hash (seed + 1.0F) * 0.13F);
            float x = Mth.frac (hash (seed) + drift * 0.012F) * 132.0F - 66.0F;
            float y = (hash (seed + 5.0F) - 0.5F) * 78.0F;
            float size = 0.50F + hash (seed + 9.0F) * 2.10F;
            float alpha = fade * (0.022F + hash (seed + 13.0F) * 0.040F);
            wrote |= addSoftQuad (buffer, matrix, x, y, z, size,
                0.22F, 0.018F, 0.010F, alpha);
        }
        safeDraw (buffer, wrote);
    }

    private static void renderPhainonGoldDust (Matrix4f matrix, float fade) {
        BufferBuilder buffer = Tesselator.getInstance ().begin (
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        float z = -7.78F;
        boolean wrote = false;
        for (int i = 0; i < 120; i++) {
            float seed = i * 37.117F;
            float drift = phainonTime * (0.035F + hash (seed + 1.0F) * 0.065F);
            float x = Mth.frac (hash (seed) + drift * 0.010F) * 118.0F - 59.0F;
            float y = (hash (seed + 5.0F) - 0.5F) * 70.0F;
            float size = 0.30F + hash (seed + 9.0F) * 1.25F;
            float alpha = fade * (0.012F + hash (seed + 13.0F) * 0.025F);
            wrote |= addSoftQuad (buffer, matrix, x, y, z, size,
                1.0F, 0.76F, 0.08F, alpha);
        }
        safeDraw (buffer, wrote);
    }

    private static void renderPhainonRedAbyssDust (Matrix4f matrix, float fade) {
        BufferBuilder buffer = Tesselator.getInstance ().begin (
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        float z = -7.76F;
        boolean wrote = false;
        for (int i = 0; i < 140; i++) {
            float seed = i * 42.71F;
            float drift = phainonTime * (0.08F + hash (seed + 1.0F) * 0.10F);
            // Subtracting the drift scrolls the red specks the opposite way to the other dust
            // layers.
            float x = Mth.frac (hash (seed) - drift * 0.012F) * 126.0F - 63.0F;
            float y = (hash (seed + 5.0F) - 0.5F) * 76.0F;
            float size = 0.35F + hash (seed + 9.0F) * 1.80F;
            float alpha = fade * (0.018F + hash (seed + 13.0F) * 0.034F);
            wrote |= addSoftQuad (buffer, matrix, x, y, z, size,
                0.58F, 0.0F, 0.0F, alpha);
        }
        safeDraw (buffer, wrote);
    }

    /**
     * Adds one square of half-width size centred at (x, y); alpha is zero on the y - size edge and
     * full on the y + size edge, giving a soft gradient. Returns false and adds nothing for
     * non-finite input or size or alpha at or below 0.0005.
     */
    private static boolean addSoftQuad (BufferBuilder buffer, Matrix4f matrix, float x, float y, float z, float size, float r, float g, float b, float a) {
        if (!finite (x) || !finite (y) || !finite (z) || !finite (size)
            || !finite (a) || size <= 0.0005F || a <= 0.0005F) {
            return false;
        }

        buffer.addVertex (matrix, x - size, y - size, z).setColor (r, g, b, 0.0F);
        buffer.addVertex (matrix, x - size, y + size, z).setColor (r, g, b, a);
        buffer.addVertex (matrix, x + size, y + size, z).setColor (r, g, b, a);
        buffer.addVertex (matrix, x + size, y - size, z).setColor (r, g, b, 0.0F);
        return true;
    }

    /**
     * Builds and draws the buffer; an IllegalStateException from building or drawing skips this
     * layer instead of ending render early.
     */
    private static void safeDraw (BufferBuilder buffer) {
        try {
            BufferUploader.drawWithShader (buffer.buildOrThrow ());
        } catch (IllegalStateException ignored) {
        }
    }

    private static void safeDraw (BufferBuilder buffer, boolean wrote) {
        if (!wrote) {
            return;
        }
        safeDraw (buffer);
    }

    /**
     * True only for values that are neither NaN nor infinite.
     */
    private static boolean finite (float value) {
        return !Float.isNaN (value) && !Float.isInfinite (value);
    }

    /**
     * Deterministic pseudo-random value in [0, 1): the fractional part of a scaled sine, so equal
     * inputs always give equal outputs.
     */
    private static float hash (float value) {
        return Mth.frac (Mth.sin (value * 12.9898F) * 43758.5453F);
    }
}
