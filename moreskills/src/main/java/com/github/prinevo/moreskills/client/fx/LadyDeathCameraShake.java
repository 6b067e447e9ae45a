/*
 * Adds yaw, pitch and roll jitter to the camera while the black hole is sucking or bursting. The
 * strength combines a suck curve and a burst curve and is boosted during the early part of a
 * burst. It then scales a mix of fixed-frequency sine waves plus random noise that changes once
 * per tick, and the result is added to the angles the event already carries.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class LadyDeathCameraShake {

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float pt = (float) e.getPartialTick();
        float t = mc.level.getGameTime() + pt;

        float suck = LadyDeathClientState.getSuck01(pt);
        float burst = LadyDeathClientState.getBurst01(pt);

        // There is no shake when both factors are zero.
        if (suck <= 0f && burst <= 0f) return;

        // базовая сила
        float strength = 0f;

        // хвост тяжелее
        strength += (suck * suck) * 6.0f;
        // The cubic term weights the late suck; suck = 1 gives 16, and 0.5 gives 1.5 + 1.25 =
        // 2.75.
        strength += (suck * suck * suck) * 10.0f;


       // A fresh burst (burst = 1) alone adds 32.
       strength += (burst * burst) * 32.0f;

        float bt = LadyDeathClientState.BURST_TICKS;
        if (bt > 0f) {
            // The boost is full (×5.8) while bt is 55 or above, fades between 55 and 48, and is
            // gone below that.
            float imp = Mth.clamp((bt - (LadyDeathClientState.BURST_MAX - 47f)) / 7f, 0f, 1f);
            imp *= imp;
            strength *= (1.0f + imp * 4.8f);
        }

        float low  = (Mth.sin(t * 0.65f) + Mth.cos(t * 0.42f) * 0.9f) * 1.6f;
        float hi1  = (Mth.sin(t * 10.5f) + Mth.cos(t * 14.2f) * 0.7f) * 2.7f;
        float hi2  = (Mth.cos(t * 18.7f) + Mth.sin(t * 23.9f) * 0.6f) * 2.4f;

        // The seed comes from the game time, so every frame within one tick gets the same noise
        // and it changes each tick.
        long seed = mc.level.getGameTime() * 341873128712L ^ 0x6b00b5eed1337L;
        RandomSource r = RandomSource.create(seed);

        float noiseMul = 0.25f + 0.55f * burst;
        float nYaw   = (r.nextFloat() - 0.5f) * (8.5f + 14.0f * burst);
        float nPitch = (r.nextFloat() - 0.5f) * (8.5f + 14.0f * burst);
        float nRoll  = (r.nextFloat() - 0.5f) * (12.0f + 22.0f * burst);

        // The noise is also multiplied by strength, so it vanishes along with the wave component.
        float yawJ   = (low * 0.85f + hi1 * 1.15f) * strength + nYaw   * strength * noiseMul;
        float pitchJ = (low * 0.65f + hi2 * 1.20f) * strength + nPitch * strength * noiseMul;
        float rollJ  = (hi1 * 1.05f + hi2 * 1.05f) * strength + nRoll  * strength * (noiseMul * 1.15f);

        e.setYaw(e.getYaw() + yawJ);
        e.setPitch(e.getPitch() + pitchJ);
        e.setRoll(e.getRoll() + rollJ);

        System.out.println("suck=" + suck + " burst=" + burst + " phase=" + LadyDeathClientState.PHASE);
    }
}
