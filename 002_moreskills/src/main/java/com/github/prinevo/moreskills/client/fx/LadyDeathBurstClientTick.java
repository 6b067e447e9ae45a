package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Advances the burst countdown and spawns the explosion particles once per client tick.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LadyDeathBurstClientTick {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs at END only, so each tick counts down exactly once.
        if (e.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // отсчёт задержки BOOM, по окончании запускаем burst
        if (LadyDeathClientState.BOOM_DELAY_TICKS > 0) {
            LadyDeathClientState.BOOM_DELAY_TICKS--;

            if (LadyDeathClientState.BOOM_DELAY_TICKS == 0) {
                // When the delay runs out the burst starts; max keeps a burst already running from
                // being cut short.
                LadyDeathClientState.BURST_TICKS = Math.max(LadyDeathClientState.BURST_TICKS, LadyDeathClientState.BURST_MAX);
            }
        }

        int bt = LadyDeathClientState.BURST_TICKS;
        if (bt <= 0) return;

        // Reads bt before the decrement, so the whole tick works from the pre-decrement value.
        LadyDeathClientState.BURST_TICKS = bt - 1;

        Entity target = (LadyDeathClientState.TARGET_ID >= 0) ? level.m_6815_(LadyDeathClientState.TARGET_ID) : null;

        double cx = (target != null)
                ? target.m_20185_()
                : LadyDeathClientState.RX;

        double cy = (target != null)
                ? (target.m_20186_() + 1.2)
                : LadyDeathClientState.RY;

        double cz = (target != null)
                ? target.m_20189_()
                : LadyDeathClientState.RZ;

        RandomSource r = level.f_46441_;

        // k goes from about 1 down to 0 over the burst, so early ticks spawn the most particles
        // (up to 280) and later ones fewer but farther out.
        float k = bt / (float) LadyDeathClientState.BURST_MAX;
        k = Mth.m_14036_(k, 0f, 1f);
        float inv = 1f - k;

        int n = 60 + (int) (220f * k);
        for (int i = 0; i < n; i++) {
            double ang = r.m_188500_() * Math.PI * 2.0;
            double rad = (0.8 + r.m_188500_() * 10.5) * (1.25 + inv * 0.85);
            double ox = Math.cos(ang) * rad;
            double oz = Math.sin(ang) * rad;
            double oy = (r.m_188500_() - 0.5) * (4.6 + 3.2 * inv);

            // Velocity points outward from the centre plus jitter, so the cloud expands; the
            // outward push grows as the burst winds down.
            double vx = ox * (0.014 + 0.030 * inv) + (r.m_188500_() - 0.5) * 0.14;
            double vz = oz * (0.014 + 0.030 * inv) + (r.m_188500_() - 0.5) * 0.14;
            double vy = (r.m_188500_() - 0.5) * 0.12;

            if (i % 9 == 0) {
                level.m_7106_(ParticleTypes.f_123747_,
                        cx, cy, cz,
                        0.0, 0.0, 0.0);
            }

            level.m_7106_(ParticleTypes.f_123799_,
                    cx + ox, cy + oy, cz + oz,
                    vx, vy, vz);

            if ((i & 1) == 0) {
                level.m_7106_(ParticleTypes.f_123789_,
                        cx + ox * 0.85, cy + oy * 0.70, cz + oz * 0.85,
                        -vx * 0.60, -vy * 0.22, -vz * 0.60);
            }

            if (i % 6 == 0) {
                level.m_7106_(ParticleTypes.f_123810_,
                        cx + ox * 0.30, cy + oy * 0.30, cz + oz * 0.30,
                        (r.m_188500_() - 0.5) * 0.10, (r.m_188500_() - 0.5) * 0.10, (r.m_188500_() - 0.5) * 0.10);
            }
        }

        // Fires exactly once, on the first tick after the burst starts at BURST_MAX.
        if (bt == LadyDeathClientState.BURST_MAX - 1) {
            level.m_7106_(ParticleTypes.f_123812_, cx, cy, cz, 0.0, 0.0, 0.0);
        }

        // Every second tick in the last 26 ticks, scattered around the centre.
        if (bt < 26 && bt % 2 == 0) {
            level.m_7106_(ParticleTypes.f_123813_,
                    cx + (r.m_188500_() - 0.5) * 6.5,
                    cy + (r.m_188500_() - 0.5) * 3.8,
                    cz + (r.m_188500_() - 0.5) * 6.5,
                    0.0, 0.0, 0.0);
        }
    }
}
