/*
 * Drives screen shake from two sources: living awakening entities near the player, and avatar
 * pulses requested through avatarPulse and avatarImpact. Each client tick, onClientTick turns each
 * entity's progress and distance into a rumble value and a slam value, keeps the strongest, and
 * folds in the avatar pulses. It then eases the shared static intensity and impactIntensity toward
 * those targets. onCameraAngles reads those two values every frame and adds sums of sine waves to
 * pitch, yaw and roll. All state resets when no world or player is present.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.FeldwayAwakeningEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class FeldwayAwakeningCameraShake {
    /**
     * Progress from the previous tick per entity, used to detect threshold crossings.
     */
    private static final Map<UUID, Float> LAST_PROGRESS = new HashMap<>();
    /**
     * Decaying slam strength per entity, boosted at each stage threshold.
     */
    private static final Map<UUID, Float> HIT_PULSE = new HashMap<>();

    private static float intensity;
    private static float targetIntensity;
    private static float impactIntensity;

    private static float avatarRumble;
    private static float avatarImpact;
    private static int avatarRumbleTicks;
    private static int avatarImpactTicks;

    /**
     * Counts ticks since the shake became active; it is the phase base for the waves in
     * onCameraAngles and is reset when the shake goes idle.
     */
    private static int age;

    private FeldwayAwakeningCameraShake() {}

    /**
     * Persistent rumble that holds at least the given strength for the given number of ticks.
     */
    public static void avatarPulse(float strength, int ticks) {
        // Taking the max means a weaker call never cuts short or weakens a stronger rumble already
        // running.
        avatarRumble = Math.max(avatarRumble, strength);
        avatarRumbleTicks = Math.max(avatarRumbleTicks, ticks);
    }

    /**
     * Short heavy impact pulse for individual hits/slams.
     */
    public static void avatarImpact(float strength, int ticks) {
        avatarImpact = Math.max(avatarImpact, strength);
        avatarImpactTicks = Math.max(avatarImpactTicks, ticks);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (minecraft.level == null || player == null) {
            LAST_PROGRESS.clear();
            HIT_PULSE.clear();
            intensity = 0.0F;
            targetIntensity = 0.0F;
            impactIntensity = 0.0F;
            avatarRumble = 0.0F;
            avatarImpact = 0.0F;
            avatarRumbleTicks = 0;
            avatarImpactTicks = 0;
            age = 0;
            return;
        }

        // The box reaches 240 blocks on each axis; corner entities may be farther than 240, where
        // distanceFactor drops them to zero.
        List<FeldwayAwakeningEntity> awakenings = minecraft.level.getEntitiesOfClass(
                FeldwayAwakeningEntity.class,
                player.getBoundingBox().inflate(240.0D),
                e -> e != null && e.isAlive()
        );

        Set<UUID> seen = new HashSet<>();
        float best = 0.0F;
        float impactBest = 0.0F;

        for (FeldwayAwakeningEntity awakening : awakenings) {
            UUID id = awakening.getUUID();
            seen.add(id);

            float progress = awakening.getAwakeningProgress();
            // An entity seen for the first time uses its current progress as prev, so no threshold
            // fires on first sight. For example, one first found at 0.9 gets no pulse.
            float prev = LAST_PROGRESS.getOrDefault(id, progress);
            float pulse = HIT_PULSE.getOrDefault(id, 0.0F);

            // Impact pulses fire once when progress crosses each stage threshold.
            if (prev < 0.79F && progress >= 0.79F) {
                pulse = Math.max(pulse, 0.85F);
            }

            if (prev < 0.865F && progress >= 0.865F) {
                pulse = Math.max(pulse, 3.6F);
            }

            if (prev < 0.900F && progress >= 0.900F) {
                pulse = Math.max(pulse, 1.6F);
            }
            if (prev < 0.960F && progress >= 0.960F) {
                pulse = Math.max(pulse, 2.9F);
            }

            // Decay applies on the same tick the pulse fires, so 3.6 becomes 3.096 at once. It
            // falls below the 0.02 cutoff after about 35 ticks.
            pulse *= 0.86F;
            if (pulse < 0.020F) {
                pulse = 0.0F;
            }

            LAST_PROGRESS.put(id, progress);
            HIT_PULSE.put(id, pulse);

            double dist = player.distanceTo(awakening);
            // Falls off linearly, so an entity at 120 blocks gives 0.5.
            float distanceFactor = (float) Mth.clamp(1.0D - dist / 240.0D, 0.0D, 1.0D);

            // Each stage ramps from 0 to 1 over its own progress window: descent from 0.79 to
            // 0.875, impact from 0.865 to 0.89, dominion from 0.89 to 0.96, and coronation from
            // 0.925 to 1.0. Build is unclamped and expects progress already in 0..1.
            float build = smooth(progress);
            float descent = pow3(Mth.clamp((progress - 0.79F) / 0.085F, 0.0F, 1.0F));
            float impact = smooth(Mth.clamp((progress - 0.865F) / 0.025F, 0.0F, 1.0F));
            float dominion = smooth(Mth.clamp((progress - 0.890F) / 0.070F, 0.0F, 1.0F));
            float coronation = smooth(Mth.clamp((progress - 0.925F) / 0.075F, 0.0F, 1.0F));

            // At full progress and zero distance this reaches 0.06+1.7+2.4+3.2+3.8+4.6 = 15.76.
            float rumble = (0.060F
                    + build * 1.70F
                    + descent * 2.40F
                    + impact * 3.20F
                    + dominion * 3.80F
                    + coronation * 4.60F) * distanceFactor;

            // Discrete impact shake.
            float slam = pulse * (6.80F + impact * 3.50F + coronation * 2.00F) * distanceFactor;

            // Only the strongest entity counts, not the sum, and 30% of the slam also feeds the
            // steady rumble.
            best = Math.max(best, rumble + slam * 0.30F);
            impactBest = Math.max(impactBest, slam);
        }

        // Drops entries for entities no longer found, so the maps stay bounded and a returning
        // entity starts fresh.
        LAST_PROGRESS.keySet().removeIf(id -> !seen.contains(id));
        HIT_PULSE.keySet().removeIf(id -> !seen.contains(id));

        // Persistent skill-specific rumble, independent of Awakening entities.
        if (avatarRumbleTicks > 0) {
            avatarRumbleTicks--;
            best = Math.max(best, avatarRumble);
            avatarRumble *= 0.94F;
        } else {
            avatarRumble *= 0.82F;
        }

        if (avatarImpactTicks > 0) {
            avatarImpactTicks--;
            impactBest = Math.max(impactBest, avatarImpact);
            avatarImpact *= 0.88F;
        } else {
            avatarImpact *= 0.72F;
        }

        if (avatarRumble < 0.010F) {
            avatarRumble = 0.0F;
        }
        if (avatarImpact < 0.010F) {
            avatarImpact = 0.0F;
        }

        targetIntensity = best;
        // Moves 18% of the gap each tick, so a jump from 0 to 10 reads 1.8 after one tick.
        intensity += (targetIntensity - intensity) * 0.180F;
        impactIntensity += (impactBest - impactIntensity) * 0.520F;
        // The extra damping makes a constant impactBest settle near 70% of its value, since i =
        // 0.82(0.48i + 0.52b) solves to about 0.703b.
        impactIntensity *= 0.820F;

        if (intensity < 0.010F && impactIntensity < 0.010F && avatarRumble <= 0.0F && avatarImpact <= 0.0F) {
            intensity = 0.0F;
            impactIntensity = 0.0F;
            age = 0;
        } else {
            age++;
        }
    }

    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (intensity <= 0.0F && impactIntensity <= 0.0F) {
            return;
        }

        // Adding the partial tick keeps the waves continuous between ticks.
        float t = age + (float) event.getPartialTick();

        // Low-frequency sums shape the steady rumble and the high-frequency sums below shape
        // impacts. The weights bound each sum, for example to 1.12 for pitch, before it is scaled
        // by intensity.
        float pitchShake = Mth.sin(t * 0.680F) * 0.500F
                + Mth.sin(t * 2.100F) * 0.420F
                + Mth.sin(t * 6.200F) * 0.200F;

        float yawShake = Mth.cos(t * 0.720F) * 0.580F
                + Mth.sin(t * 2.450F) * 0.380F
                + Mth.cos(t * 5.700F) * 0.180F;

        float rollShake = Mth.sin(t * 0.920F) * 0.860F
                + Mth.cos(t * 3.800F) * 0.380F
                + Mth.sin(t * 7.900F) * 0.160F;

        float impactPitch = Mth.sin(t * 13.000F) * 0.860F
                + Mth.sin(t * 21.000F) * 0.460F
                + Mth.cos(t * 31.000F) * 0.220F;

        float impactYaw = Mth.cos(t * 12.000F) * 0.940F
                + Mth.sin(t * 19.500F) * 0.420F
                + Mth.cos(t * 28.500F) * 0.200F;

        float impactRoll = Mth.sin(t * 14.000F) * 1.180F
                + Mth.cos(t * 23.000F) * 0.520F
                + Mth.sin(t * 34.000F) * 0.260F;

        event.setPitch(event.getPitch() + pitchShake * intensity + impactPitch * impactIntensity);
        event.setYaw(event.getYaw() + yawShake * intensity + impactYaw * impactIntensity);
        event.setRoll(event.getRoll() + rollShake * intensity + impactRoll * impactIntensity);
    }

    /**
     * Smoothstep, 3v² − 2v³: 0 and 1 map to themselves and 0.5 stays 0.5.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Cubic ease-out: it rises fast then flattens, so 0.5 maps to 0.875.
     */
    private static float pow3(float value) {
        float inverse = 1.0F - value;
        return 1.0F - inverse * inverse * inverse;
    }
}
