/*
 * Client-side camera shake. Callers raise a shared tick counter and strength through pulse or
 * setAmbient, and max() means overlapping requests keep the larger values. Each camera-angle event
 * adds summed sine jitter to yaw, pitch and roll, then counts one tick down and decays strength by
 * 8%.
 */
package com.github.prinevo.moreskills.client.vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(value = Dist.CLIENT)
public final class CaedrosCameraShake {
  private CaedrosCameraShake() {}

  private static int shakeTicks = 0;
  private static float strength = 0.0F;

  public static void pulse(int ticks, float amount) {
    shakeTicks = Math.max(shakeTicks, ticks);
    strength = Math.max(strength, amount);
  }  

  /** Small, continuous baseline shake. */
  public static void setAmbient(float amt) {
    // An ambient call only keeps the shake alive for two more events, so it has to be called
    // repeatedly to stay continuous.
    strength = Math.max(strength, amt);
    shakeTicks = Math.max(shakeTicks, 2);
  }

  @SubscribeEvent
  public static void onCamera(ViewportEvent.ComputeCameraAngles e) {
    if (shakeTicks <= 0) return;
    Minecraft mc = Minecraft.getInstance();
    float time = (mc.level == null) ? 0f : mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
    // Full strength holds while 10 or more ticks remain, and the shake tapers over the last ten:
    // at 5 ticks the falloff is 0.5.
    float falloff = Mth.clamp(shakeTicks / 10.0F, 0.0F, 1.0F);
    float s = strength * falloff;
    float yawJitter   = (Mth.sin(time * 19.0F) + Mth.sin(time * 37.0F) * 0.6F) * s;
    float pitchJitter = (Mth.cos(time * 21.0F) + Mth.sin(time * 41.0F) * 0.6F) * s;
    float rollJitter  =  (Mth.sin(time * 23.0F) * s) * 0.6F;

    e.setYaw(e.getYaw() + yawJitter);
    e.setPitch(e.getPitch() + pitchJitter);
    e.setRoll(e.getRoll() + rollJitter);

    shakeTicks--;
    strength *= 0.92F;
    // Zeroing here stops a stale strength from winning the max() in a later, weaker pulse.
    if (shakeTicks <= 0) strength = 0.0F;
  }
}
