/*
 * Holds client-side state for the paths dimension: the dimension key, a screen flash, an ambience
 * level and a manual camera shake. Trigger methods set up a flash or a shake. tick, called once
 * per client tick, eases ambience, plays the flash envelope into flashAlpha and hands fading shake
 * pulses to FeldwayAwakeningCameraShake.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public class PathsClientState {

    public static final ResourceKey<Level> PATHS = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths")
    );

    public enum FlashMode {
        NONE, WHITE, BLACK
    }

    private static FlashMode flashMode = FlashMode.NONE;
    private static int flashTicks = 0;
    private static int flashDuration = 0;
    private static float flashStrength = 1.0f;

    // 手动镜头震动状态，实际晃动交给 FeldwayAwakeningCameraShake。
    private static int manualShakeTicks = 0;
    private static int manualShakeDuration = 0;
    private static float manualShakeStrength = 0.0f;
    private static float manualShakeImpact = 0.0f;

    /**
     * Read by the overlay each frame; it follows the flash envelope in tickFlash and otherwise
     * eases back toward 0.
     */
    public static float flashAlpha = 0.0f;
    /**
     * Eases toward 1 inside paths and toward 0 outside. Starting from 0, it is about 0.51 after 20
     * ticks in paths.
     */
    public static float ambience = 0.0f;
    public static ResourceKey<Level> lastDimension = null;

    public static void triggerWhiteFlash(int ticks) {
        triggerFlash(FlashMode.WHITE, ticks, 1.0f);
    }

    public static void triggerBlackFlash(int ticks) {
        triggerFlash(FlashMode.BLACK, ticks, 1.0f);
    }

    /**
     * A new flash replaces any running one. Its duration is at least 1 tick, so the progress
     * division in tickFlash never divides by 0. NONE or null is ignored.
     */
    public static void triggerFlash(FlashMode mode, int ticks, float strength) {
        if (mode == null || mode == FlashMode.NONE) return;

        flashMode = mode;
        flashDuration = Math.max(1, ticks);
        flashTicks = flashDuration;
        flashStrength = Mth.clamp(strength, 0.0f, 1.0f);
    }

    /**
     * 触发手动镜头震动。
     *
     * strength:
     * - 持续晃动强度
     *
     * impact:
     * - 瞬间爆冲强度
     */
    public static void triggerManualShake(
            int ticks,
            float strength,
            float impact
    ) {
        manualShakeDuration = Math.max(1, ticks);
        manualShakeTicks = manualShakeDuration;
        // Strength and impact keep the larger of the running and new values, clamped to 0 to 20,
        // while duration is replaced. The impact pulse gets at most 30 ticks.
        manualShakeStrength = Math.max(
                manualShakeStrength,
                Mth.clamp(strength, 0.0f, 20.0f)
        );
        manualShakeImpact = Math.max(
                manualShakeImpact,
                Mth.clamp(impact, 0.0f, 20.0f)
        );

        if (manualShakeStrength > 0.0f) {
            FeldwayAwakeningCameraShake.avatarPulse(
                    manualShakeStrength,
                    manualShakeDuration
            );
        }

        if (manualShakeImpact > 0.0f) {
            FeldwayAwakeningCameraShake.avatarImpact(
                    manualShakeImpact,
                    Math.max(1, Math.min(manualShakeDuration, 30))
            );
        }
    }

    public static FlashMode getFlashMode() {
        return flashMode;
    }

    public static void tick(boolean inPaths) {
        // Moves 3.5 percent of the gap per tick while in paths and 8 percent outside, so ambience
        // fades out faster than it fades in.
        ambience = Mth.lerp(inPaths ? 0.035f : 0.08f, ambience, inPaths ? 1.0f : 0.0f);

        tickFlash();
        tickManualShake();
    }

    private static void tickFlash() {
        if (flashMode == FlashMode.NONE) {
            flashAlpha = Mth.lerp(0.20f, flashAlpha, 0.0f);
            return;
        }

        if (flashTicks > 0) {
            // The envelope peaks at 18 percent of the way. For a 40 tick white flash, alpha climbs
            // from 0 to about 0.97 by the eighth tick, then falls linearly to about 0.03 on the
            // last tick before the mode ends.
            float progress = 1.0f - ((float) flashTicks / (float) flashDuration);

            float envelope;
            if (progress < 0.18f) {
                envelope = progress / 0.18f;
            } else {
                envelope = 1.0f - ((progress - 0.18f) / 0.82f);
            }

            envelope = Mth.clamp(envelope, 0.0f, 1.0f);
            // During the rise, max keeps a new flash from dimming an alpha that is still higher
            // from an earlier one; the fall then follows the envelope.
            flashAlpha = progress < 0.18f
                    ? Math.max(flashAlpha, envelope * flashStrength)
                    : envelope * flashStrength;
            flashTicks--;
        } else {
            // After the last counted tick the mode turns to NONE. On that tick the alpha below
            // decays by a quarter, rather than the 0.20 used on later idle ticks.
            flashMode = FlashMode.NONE;
        }

        if (flashMode == FlashMode.NONE) {
            flashAlpha = Mth.lerp(0.25f, flashAlpha, 0.0f);
        }
    }

    private static void tickManualShake() {
        if (manualShakeTicks <= 0) {
            return;
        }

        manualShakeTicks--;

        // Remaining fraction of the shake. With duration 40 and strength 2, the pulse at 32 ticks
        // left carries 1.6 and lasts 12 ticks, and it repeats every 8 ticks while strength stays
        // above 0.025.
        float progress = (float) manualShakeTicks / (float) Math.max(1, manualShakeDuration);
        float fadedStrength = manualShakeStrength * Mth.clamp(progress, 0.0f, 1.0f);

        // 每 8 tick 补一次逐渐减弱的晃动。
        if (manualShakeTicks % 8 == 0 && fadedStrength > 0.025f) {
            FeldwayAwakeningCameraShake.avatarPulse(fadedStrength, 12);
        }

        // Resets strength and impact at the end so the max in triggerManualShake starts from 0 for
        // the next shake.
        if (manualShakeTicks <= 0) {
            manualShakeDuration = 0;
            manualShakeStrength = 0.0f;
            manualShakeImpact = 0.0f;
        }
    }
}
