/*
 * Widens the field of view during the suck and burst phases by scaling the computed FOV by 1 plus
 * the sum of three terms: a suck curve, a burst curve, and a short kick while BURST_TICKS is near
 * its top.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class LadyDeathFovPunch {

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float pt = (float) e.getPartialTick();

        float suck = LadyDeathClientState.getSuck01(pt);
        float burst = LadyDeathClientState.getBurst01(pt);

        // When both factors are zero the kick below is skipped as well, even if BURST_TICKS is
        // positive.
        if (suck <= 0f && burst <= 0f) return;

        // suck=1 adds 0.57 but suck=0.5 adds only about 0.099, so the pull ramps in late; burst=1
        // adds 0.55.
        float suckAdd = (suck * suck) * 0.22f + (suck * suck * suck) * 0.35f;
        float burstAdd = (burst * burst) * 0.55f;

        // impact flick while bt is high
        int bt = LadyDeathClientState.BURST_TICKS;
        float kick = 0f;
        if (bt > 0) {
            float impStart = 86.36364f;
            float impLen = 10.363636f;
            // This is the same window as the overlay's shake strength; at bt=95 the kick is about
            // 0.59.
            float imp = Mth.clamp((bt - impStart) / impLen, 0f, 1f);
            imp *= imp;
            kick = imp * 0.85f;
        }

        double add = suckAdd + burstAdd + kick;

        // The change is multiplicative, so e.g. a 70° FOV with add=1.0 becomes 140°.
        e.setFOV(e.getFOV() * (1.0 + add));
    }
}
