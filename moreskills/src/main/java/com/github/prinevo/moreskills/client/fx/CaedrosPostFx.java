/*
 * Drives a client-side eclipse post-processing shader as a static state machine. start queues the
 * shader load on the render thread and enters BUBBLE_EXPAND. clientTick, called once per client
 * tick, advances the timers, follows the player and queues a uniform upload. stop resets every
 * value and queues shutdownEffect. The bubble grows over at least 300 ticks on an eased curve,
 * then STORM ramps up and fires random thunder pulses that also drive CaedrosCameraShake. Getters
 * expose the values to other renderers and return zero when inactive or in another phase.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.github.prinevo.moreskills.client.vfx.CaedrosCameraShake;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Black Eclipse PostChain controller.
 * - Does NOT spawn particles, summon lightning, or set skybox.
 * - Only drives shader uniforms if the PostChain is actually active.
 * - If loadEffect fails or the PostChain stays null, auto-disables to prevent a black-screen lock.
 */
public final class CaedrosPostFx {

    private CaedrosPostFx() {}

    private static final ResourceLocation EFFECT =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "shaders/post/caedros_eclipse.json");

    /**
     * Set from start until stop or an automatic shutdown; the getters, clientTick and the uniform
     * upload all check it, and start refuses to run again while it is set.
     */
    private static boolean active;

    public enum Phase {
        OFF,
        BUBBLE_EXPAND,
        STORM
    }

    private static Phase phase = Phase.OFF;

    // Timebase
    private static int ticks;
    /**
     * Length of the current phase in ticks; it is zero in STORM, which lasts until stop.
     */
    private static int phaseTicksMax;

    // Center anchor
    private static Vec3 center = Vec3.ZERO;

    // Bubble
    private static float bubbleRadius01; // 0..1
    private static float bubbleAlpha01;  // 0..1

    // Storm
    private static float storm01; // 0..1
    private static float thunderFlash01; // 0..1 pulse
    private static float shake01; // 0..1 pulse
    private static float chroma01; // 0..1 pulse
    private static float grain01; // 0..1

    private static final RandomSource RNG = RandomSource.create();
    private static int nextThunderIn = 40;
    private static final float MAX_RADIUS_BLOCKS = 100.0f;
    private static final int DEFAULT_EXPAND_TICKS = 300;

    // Set while loadEffect is queued on the render thread; uniforms are not uploaded until it has run
    private static boolean loadQueued = false;

    // Warn only once per start when the PostChain is missing
    private static boolean warnedNoPostChain = false;

    public static boolean isActive() { return active; }
    public static Phase getPhase() { return phase; }

    /**
     * Converts the normalized radius to blocks: bubbleRadius01 of 0.5 gives 50 blocks, and STORM
     * always reports the full 100.
     */
    public static float worldRadiusBlocks() {
        if (!active) return 0f;
        if (phase == Phase.BUBBLE_EXPAND) return MAX_RADIUS_BLOCKS * bubbleRadius01;
        if (phase == Phase.STORM) return MAX_RADIUS_BLOCKS;
        return 0f;
    }

    public static float bubbleRadius01() { return (active && phase == Phase.BUBBLE_EXPAND) ? bubbleRadius01 : 0f; }
    public static float bubbleAlpha01() { return (active && phase == Phase.BUBBLE_EXPAND) ? bubbleAlpha01 : 0f; }

    public static float storm01() { return (active && phase == Phase.STORM) ? storm01 : 0f; }

    public static float thunderFlash01() { return active ? thunderFlash01 : 0f; }

    /**
     * In BUBBLE_EXPAND with radius 0.5 and alpha 1, the result is 0.85 + 0.075 = 0.925. In STORM
     * it rises toward 1, starting at 0.55 + 0.45 * 0.15 = 0.6175 because setPhase lifts storm01 to
     * 0.15.
     */
    public static float intensity() {
        if (!active) return 0f;
        return switch (phase) {
            case BUBBLE_EXPAND -> {
                float base = 0.15f * bubbleRadius01;
                float alpha = 0.85f * bubbleAlpha01;
                yield Mth.clamp(alpha + base, 0f, 1f);
            }
            case STORM -> Mth.clamp(0.55f + 0.45f * storm01, 0f, 1f);
            default -> 0f;
        };
    }

    /**
     * Loads the effect on the render thread.
     * If loadEffect fails or leaves no PostChain, we shut down to prevent a world-wide black screen.
     */
    public static void start(int bubbleDurationTicks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // Prevent double-start spam which can re-load effect repeatedly
        if (active) return;

        active = true;
        phase = Phase.OFF;
        warnedNoPostChain = false;

        // Only an initial value; clientTick replaces it with the player's position every tick.
        center = (mc.player != null) ? mc.player.position() : Vec3.ZERO;

        thunderFlash01 = 0f;
        storm01 = 0f;
        shake01 = 0f;
        chroma01 = 0f;
        grain01 = 0f;
        // The first strike comes after 30 to 99 ticks; later strikes use 30 to 149.
        nextThunderIn = 30 + RNG.nextInt(70);

        // Expansion is never shorter than 300 ticks: a request of 120 gives 300, and 600 stays
        // 600.
        int dur = Math.max(DEFAULT_EXPAND_TICKS, bubbleDurationTicks);
        setPhase(Phase.BUBBLE_EXPAND, dur);

        // Set before the render call is recorded, so clientTick queues no uniform uploads ahead of
        // the load. The finally block clears it whether the load succeeds or throws.
        loadQueued = true;

        // Always load on the render thread
        RenderSystem.recordRenderCall(() -> {
            try {
                mc.gameRenderer.loadEffect(EFFECT);
            } catch (Throwable t) {
                TensuraMoreSkills.LOGGER.error("[CaedrosPostFx] loadEffect FAILED", t);
                // Immediate safety: never leave the shader hanging if load crashes
                active = false;
                phase = Phase.OFF;
                return;
            } finally {
                loadQueued = false;
            }

            // If it didn't load, disable ourselves so vanilla stays usable
            if (active) {
                // Checked only while still active, so a stop that ran before this render call is
                // not undone here.
                PostChain chain = findPostChain(mc.gameRenderer);
                if (chain == null) {
                    TensuraMoreSkills.LOGGER.warn("[CaedrosPostFx] PostChain missing after loadEffect; disabling to prevent black screen.");
                    try {
                        mc.gameRenderer.shutdownEffect();
                    } catch (Throwable ignored) {}
                    active = false;
                    phase = Phase.OFF;
                }
            }
        });
    }

    /**
     * Clears state at once on the calling thread, so the getters return zero immediately; the
     * shader shutdown itself waits for the render thread.
     */
    public static void stop() {
        Minecraft mc = Minecraft.getInstance();

        active = false;
        phase = Phase.OFF;
        ticks = 0;
        phaseTicksMax = 0;

        bubbleRadius01 = 0f;
        bubbleAlpha01 = 0f;

        storm01 = 0f;
        thunderFlash01 = 0f;
        shake01 = 0f;
        chroma01 = 0f;
        grain01 = 0f;

        center = Vec3.ZERO;

        RenderSystem.recordRenderCall(() -> {
            try {
                mc.gameRenderer.shutdownEffect();
            } catch (Throwable t) {
                TensuraMoreSkills.LOGGER.error("[CaedrosPostFx] shutdownEffect FAILED", t);
            }
        });
    }

    /**
     * Advances the internal phase timers and queues the uniform upload on the render thread.
     */
    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (!active) return;
        // Losing the level or player ends the effect through stop, so the shader is shut down as
        // well.
        if (mc.level == null || mc.player == null) {
            stop();
            return;
        }

        center = mc.player.position();

        // Decay transient pulses
        thunderFlash01 = Mth.clamp(thunderFlash01 - 0.12f, 0f, 1f);
        // A full strike pulse of 1 fades out in about 9 ticks for the flash, 10 for shake and 13
        // for chroma.
        shake01 = Mth.clamp(shake01 - 0.1f, 0f, 1f);
        chroma01 = Mth.clamp(chroma01 - 0.08f, 0f, 1f);

        ticks++;

        if (phase == Phase.BUBBLE_EXPAND) {
            // Progress runs from 0 to 1 over the phase, and the max guards against division by
            // zero. With 300 ticks, tick 150 gives t of 0.5 and a radius of 0.5.
            float t = (float) ticks / (float) Math.max(1, phaseTicksMax);
            bubbleRadius01 = easeInOutCubic(t);

            // Fade alpha near the end (bubble "lands" then clears)
            float fadeStart = 0.86f;
            // With t at 0.93, alpha is 1 - 0.07 / 0.14 = 0.5, and it reaches 0 at t of 1.
            float a = (t < fadeStart) ? 1.0f : 1.0f - ((t - fadeStart) / (1.0f - fadeStart));
            bubbleAlpha01 = Mth.clamp(a, 0f, 1f);

            grain01 = Mth.clamp(0.15f + t * 0.75f, 0f, 0.9f);

            // STORM is given duration 0 because it has no end of its own.
            if (ticks >= phaseTicksMax) setPhase(Phase.STORM, 0);
        } else if (phase == Phase.STORM) {
            // Starting from the 0.15 floor, storm01 reaches 1 after about 43 ticks.
            storm01 = Mth.clamp(storm01 + 0.02f, 0f, 1f);
            grain01 = Mth.clamp(0.7f + 0.3f * storm01, 0f, 1f);

            nextThunderIn--;
            if (nextThunderIn <= 0) {
                thunderFlash01 = 1.0f;
                shake01 = 1.0f;
                chroma01 = 1.0f;
                // A strike sets all three pulses to full and fires a camera shake pulse; between
                // strikes the ambient shake follows storm01, up to 0.03.
                CaedrosCameraShake.pulse(12, 0.35f);
                nextThunderIn = 30 + RNG.nextInt(120);
            } else {
                CaedrosCameraShake.setAmbient(0.03f * storm01);
            }
        }

        // Only upload uniforms once the queued effect load has run.
        if (!loadQueued) {
            RenderSystem.recordRenderCall(CaedrosPostFx::applyUniformsRenderThread);
        }
    }

    /**
     * Restarts the phase clock. Entering STORM clears the bubble and raises storm01 to at least
     * 0.15.
     */
    private static void setPhase(Phase p, int durationTicks) {
        phase = p;
        ticks = 0;
        phaseTicksMax = durationTicks;

        if (p == Phase.BUBBLE_EXPAND) {
            bubbleRadius01 = 0f;
            bubbleAlpha01 = 1f;
        } else if (p == Phase.STORM) {
            bubbleRadius01 = 0f;
            bubbleAlpha01 = 0f;
            storm01 = Math.max(storm01, 0.15f);
        }
    }

    private static float easeInOutCubic(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // t of 0.25 gives 0.0625, t of 0.75 gives 1 - 0.125 / 2 = 0.9375, and t of 0.5 gives 0.5
        // from either branch.
        return (t < 0.5f) ? (4f * t * t * t) : (1f - (float)Math.pow(-2f * t + 2f, 3) / 2f);
    }

    private static void applyUniformsRenderThread() {
        Minecraft mc = Minecraft.getInstance();
        // This runs later on the render thread, so active is checked again in case stop ran in
        // between.
        if (!active || mc.level == null) return;

        PostChain chain = findPostChain(mc.gameRenderer);
        if (chain == null) {
            // Ultra-safety: if PostChain lost or never loaded, shut down vanilla post chain to prevent black screen.
            if (!warnedNoPostChain) {
                warnedNoPostChain = true;
                TensuraMoreSkills.LOGGER.warn("[CaedrosPostFx] PostChain is NULL while active; disabling to prevent black screen.");
            }
            try { mc.gameRenderer.shutdownEffect(); } catch (Throwable ignored) {}
            active = false;
            phase = Phase.OFF;
            return;
        }

        List<PostPass> passes = findPasses(chain);
        // Finding no passes only skips this upload; unlike a missing chain, it does not disable
        // the effect.
        if (passes == null || passes.isEmpty()) return;

        float time = mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
        float i = intensity();

        // Shader-side uniform names
        float saturation = 1.0f - (0.90f * i);
        // Saturation falls to 0.1 at full intensity. Darkness and distortion add storm and flash
        // terms to a base value: storm01 of 1 with a full flash gives darkness 0.15 + 0.65 + 0.35
        // = 1.15, which is clamped to 1.
        float darkness = 0.15f + (0.65f * storm01) + (0.35f * thunderFlash01);
        float distort  = 0.10f + (0.25f * storm01) + (0.40f * thunderFlash01);

        darkness = Mth.clamp(darkness, 0f, 1f);
        distort = Mth.clamp(distort, 0f, 1f);

        setUniform(passes, "Time", time);
        setUniform(passes, "Saturation", Mth.clamp(saturation, 0f, 1f));
        setUniform(passes, "Darkness", darkness);
        setUniform(passes, "Distort", distort);

        setUniform(passes, "BubbleRadius", Mth.clamp(bubbleRadius01, 0f, 1f));
        setUniform(passes, "BubbleAlpha", Mth.clamp(bubbleAlpha01, 0f, 1f));

        setUniform(passes, "Storm", Mth.clamp(storm01, 0f, 1f));
        setUniform(passes, "ThunderFlash", Mth.clamp(thunderFlash01, 0f, 1f));

        setUniform(passes, "GrainStrength", Mth.clamp(grain01, 0f, 1f));
        setUniform(passes, "ChromaSplit", Mth.clamp(chroma01, 0f, 1f));
        setUniform(passes, "Shake", Mth.clamp(shake01, 0f, 1f));
    }

    /**
     * Writes the value into every pass whose effect declares a uniform of that name; passes
     * without it are skipped.
     */
    private static void setUniform(List<PostPass> passes, String name, float value) {
        for (PostPass pass : passes) {
            EffectInstance eff = pass.getEffect();
            if (eff == null) continue;
            Uniform u = eff.getUniform(name);
            if (u != null) u.set(value);
        }
    }

    // ----------------- Reflection helpers -----------------
    private static PostChain findPostChain(GameRenderer gr) {
        try {
            // Returns the first GameRenderer field of PostChain type that holds a non-null value.
            // Any reflection failure gives null, which both callers treat as no loaded effect and
            // answer with a shutdown.
            for (Field f : GameRenderer.class.getDeclaredFields()) {
                if (PostChain.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object v = f.get(gr);
                    if (v instanceof PostChain pc) return pc;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<PostPass> findPasses(PostChain chain) {
        try {
            for (Field f : PostChain.class.getDeclaredFields()) {
                if (List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object v = f.get(chain);
                    if (v instanceof List<?> list) {
                        // A List field is accepted only if it is non-empty and its first element
                        // is a PostPass, which tells the pass list apart from other lists; an
                        // empty pass list therefore reads as null.
                        if (!list.isEmpty() && list.get(0) instanceof PostPass) return (List<PostPass>) v;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
