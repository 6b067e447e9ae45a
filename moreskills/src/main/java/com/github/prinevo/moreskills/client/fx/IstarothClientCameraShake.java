/*
 * Shakes the camera while the local player has TEMPORAL_SCREEN at amplifier 6 or higher.
 * onClientTick works out a target strength from the amplifier and the remaining duration and eases
 * intensity toward it each tick. onCameraAngles adds layered sine waves to pitch, yaw and roll,
 * scaled by that intensity. The two share intensity and age as static state, and neither handler
 * registers itself.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.registry.effect.ModMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class IstarothClientCameraShake {
    private static float intensity;
    private static float targetIntensity;
    /**
     * Ticks since the shake became non-zero; it is the time base for the waves.
     */
    private static int age;

    private IstarothClientCameraShake() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;

        // With no player, everything resets so a later shake starts from rest.
        if (player == null) {
            intensity = 0.0F;
            targetIntensity = 0.0F;
            age = 0;
            return;
        }

        MobEffectInstance effect = player.getEffect(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN));

        if (effect == null || effect.getAmplifier() < 6) {
            targetIntensity = 0.0F;
        } else {
            int amp = effect.getAmplifier();
            int duration = effect.getDuration();

            // Amplifier 6 gives 0.55, and 7 or more gives 1.35.
            float base = amp >= 7 ? 1.35F : 0.55F;

            // Shake grows stronger as the effect runs out.
            if (duration <= 120) {
                // The thresholds add up: at 15 ticks left with amplifier 7, the target is
                // 1.35+0.30+0.45+0.65+0.85 = 3.60.
                base += 0.30F;
            }

            if (duration <= 80) {
                base += 0.45F;
            }

            if (duration <= 40) {
                base += 0.65F;
            }

            if (duration <= 20) {
                base += 0.85F;
            }

            targetIntensity = base;
        }

        // Each tick closes 22% of the gap; rising from 0 toward 0.55, one tick reaches 0.121. The
        // same easing fades the shake out when the effect ends.
        intensity += (targetIntensity - intensity) * 0.22F;

        // Snapping to zero ends the long decay tail, and resetting age restarts the next shake's
        // waves at t=0.
        if (intensity < 0.01F) {
            intensity = 0.0F;
            age = 0;
        } else {
            age++;
        }
    }

    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (intensity <= 0.0F) {
            return;
        }

        // The partial tick keeps the shake smooth between ticks.
        float t = age + (float) event.getPartialTick();

        // Mixed frequencies keep the motion from looking periodic. The weights cap pitch at 1.20,
        // yaw at 1.22 and roll at 1.50 degrees per unit of intensity.
        float pitchShake = Mth.sin(t * 1.95F) * 0.70F
                + Mth.sin(t * 4.70F) * 0.34F
                + Mth.sin(t * 11.20F) * 0.16F;

        float yawShake = Mth.cos(t * 1.55F) * 0.80F
                + Mth.sin(t * 5.40F) * 0.28F
                + Mth.cos(t * 10.10F) * 0.14F;

        float rollShake = Mth.sin(t * 2.80F) * 1.15F
                + Mth.cos(t * 8.25F) * 0.35F;

        event.setPitch(event.getPitch() + pitchShake * intensity);
        event.setYaw(event.getYaw() + yawShake * intensity);
        event.setRoll(event.getRoll() + rollShake * intensity);
    }
}
