/*
 * Shakes the local camera in response to recorded boss attacks. add stores an attack id, origin,
 * duration and the current game time, keeping at most 20 entries. On each camera-angle event, the
 * listener that init registers drops expired casts and scales each cast's attack-specific
 * intensity curve by distance falloff. It keeps only the strongest result. Pitch, yaw and roll are
 * then offset by sums of sines of that cast's age, so the view swings around its normal angles
 * instead of drifting.
 */
package com.github.prinevo.moreskills.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BerettaCameraShakeClient {
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private BerettaCameraShakeClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaCameraShakeClient::onCameraAngles);
    }

    /**
     * No distance check here, unlike the effect renderers; distance is applied later as falloff.
     * Only a loaded level is needed.
     */
    public static void add(int attackId, double x, double y, double z, int duration) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        CASTS.add(new Cast(attackId, new Vec3(x, y, z), duration, minecraft.level.getGameTime()));
        if (CASTS.size() > 20) {
            CASTS.remove(0);
        }
    }

    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            // Emptying the list whenever the level or player is missing keeps stale casts, timed
            // against an earlier game time, out of a later session.
            CASTS.clear();
            return;
        }

        float strongest = 0.0F;
        float strongestAge = 0.0F;
        Iterator<Cast> iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            // Adding the partial tick lets the shake move smoothly between game ticks.
            float age = (float) (minecraft.level.getGameTime() - cast.startTick) + (float) event.getPartialTick();
            if (age > cast.duration + 10.0F) {
                iterator.remove();
                continue;
            }
            double distance = minecraft.player.position().distanceTo(cast.origin);
            // Linear falloff: 1 at the origin, 0.5 at 46 blocks, 0 at 92 blocks or more.
            float falloff = (float) Mth.clamp(1.0D - distance / 92.0D, 0.0D, 1.0D);
            float intensity = intensity(cast, age) * falloff;
            // Shakes do not add up; only the largest value counts, and its age sets the phase of
            // the motion.
            if (intensity > strongest) {
                strongest = intensity;
                strongestAge = age;
            }
        }

        if (strongest <= 0.001F) {
            return;
        }

        // At strength 0.42 the pitch offset peaks near 0.42*(0.82+0.34), about 0.49 degrees.
        event.setPitch(event.getPitch()
                + Mth.sin(strongestAge * 2.7F) * strongest * 0.82F
                + Mth.sin(strongestAge * 5.1F) * strongest * 0.34F);
        event.setYaw(event.getYaw()
                + Mth.cos(strongestAge * 2.4F) * strongest * 0.72F
                + Mth.sin(strongestAge * 4.7F) * strongest * 0.28F);
        event.setRoll(event.getRoll() + Mth.sin(strongestAge * 3.1F) * strongest * 1.02F);
    }

    /**
     * Ids 3, 4 and 6 shake only when their duration is at or below the listed limit; longer casts
     * of those ids, and unknown ids, return 0.
     */
    private static float intensity(Cast cast, float age) {
        int attack = cast.attackId;
        if (attack == 4 && cast.duration <= 32) {
            return pulse(age, 12.0F, 4.0F, 0.34F);
        }
        if (attack == 3 && cast.duration <= 32) {
            return pulse(age, 14.0F, 5.0F, 0.42F);
        }
        if (attack == 6 && cast.duration <= 64) {
            return pulse(age, 12.0F, 5.0F, 0.34F);
        }
        if (attack == 1) {
            float value = 0.0F;
            // Seven pulses centered on ticks 32, 42, up to 92.
            for (int i = 0; i < 7; i++) {
                value = Math.max(value, pulse(age, 32 + i * 10, 4.0F, 0.42F));
            }
            return value;
        }
        if (attack == 2) {
            float value = 0.0F;
            // i takes the values 0, 3, up to 39, giving 14 light pulses centered from tick 34 to
            // 112 in steps of 6.
            for (int i = 0; i < 40; i += 3) {
                value = Math.max(value, pulse(age, 34 + i * 2, 3.0F, 0.18F));
            }
            return value;
        }
        if (attack == 5) {
            float value = 0.0F;
            // Eight pulses from tick 34 to 97, nine ticks apart.
            for (int i = 0; i < 8; i++) {
                value = Math.max(value, pulse(age, 34 + i * 9, 4.0F, 0.48F));
            }
            return value;
        }
        if (attack == 7) {
            float value = 0.0F;
            // Five pulses at ticks 36, 54, 72, 90 and 108.
            for (int i = 0; i < 5; i++) {
                value = Math.max(value, pulse(age, 36 + i * 18, 4.0F, 0.46F));
            }
            return value;
        }
        if (attack == 8) {
            float value = 0.0F;
            // Three pulses at ticks 32, 66 and 100.
            for (int i = 0; i < 3; i++) {
                value = Math.max(value, pulse(age, 32 + i * 34, 4.0F, 0.44F));
            }
            return value;
        }
        if (attack == 9) {
            // A steady 0.22 shake from tick 32 to 146, with three-tick edges.
            return window(age, 32.0F, 146.0F, 0.22F);
        }
        if (attack == 10) {
            return pulse(age, 1.0F, 16.0F, 0.28F);
        }
        return 0.0F;
    }

    private static float window(float age, float start, float end, float strength) {
        return BerettaVfxRenderHelper.envelope(age, start, end, 3.0F) * strength;
    }

    /**
     * Scales the helper's unit pulse shape by strength, so strength is the peak shake for that
     * pulse.
     */
    private static float pulse(float age, float center, float width, float strength) {
        return BerettaVfxRenderHelper.pulse(age, center, width) * strength;
    }

    private record Cast(int attackId, Vec3 origin, int duration, long startTick) {
    }
}
