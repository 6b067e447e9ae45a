/*
 * Advances the shared burst timers once per client tick and spawns the particle explosion around
 * the black hole. While BOOM_DELAY_TICKS is counting down, the burst has not started. When the
 * delay reaches zero, BURST_TICKS is raised to at least BURST_MAX. Each tick after that decrements
 * BURST_TICKS and emits a wave whose count shrinks and spread widens as the burst runs out. The
 * renderer and camera shake read the same counters, so this handler sets how long those effects
 * last.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class LadyDeathBurstClientTick {

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        // Runs on Post only, so each tick counts down exactly once.

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // отсчёт задержки BOOM, по окончании запускаем burst
        if (LadyDeathClientState.BOOM_DELAY_TICKS > 0) {
            LadyDeathClientState.BOOM_DELAY_TICKS--;

            if (LadyDeathClientState.BOOM_DELAY_TICKS == 0) {
                // Math.max keeps a longer burst that is already running from being shortened.
                LadyDeathClientState.BURST_TICKS = Math.max(LadyDeathClientState.BURST_TICKS, LadyDeathClientState.BURST_MAX);
            }
        }

        int bt = LadyDeathClientState.BURST_TICKS;
        // When the delay reaches zero on this tick, the burst starts in the same tick.
        if (bt <= 0) return;

        // The counter is decremented before spawning, but bt keeps the old value, so the first
        // wave uses bt = BURST_MAX.
        LadyDeathClientState.BURST_TICKS = bt - 1;

        Entity target = (LadyDeathClientState.TARGET_ID >= 0) ? level.getEntity(LadyDeathClientState.TARGET_ID) : null;

        double cx = (target != null)
                ? target.getX()
                : LadyDeathClientState.RX;

        double cy = (target != null)
                ? (target.getY() + 1.2)
                : LadyDeathClientState.RY;

        double cz = (target != null)
                ? target.getZ()
                : LadyDeathClientState.RZ;

        RandomSource r = level.random;

        // k falls from 1 toward 0 over the burst, and inv grows as it does.
        float k = bt / (float) LadyDeathClientState.BURST_MAX;
        k = Mth.clamp(k, 0f, 1f);
        float inv = 1f - k;

        // The wave size falls from 280 particles at bt = 95 to about 62 near the end.
        int n = 60 + (int) (220f * k);
        for (int i = 0; i < n; i++) {
            double ang = r.nextDouble() * Math.PI * 2.0;
            // The base radius of 0.8 to 11.3 is scaled by 1.25 to 2.1 as the burst ages.
            double rad = (0.8 + r.nextDouble() * 10.5) * (1.25 + inv * 0.85);
            double ox = Math.cos(ang) * rad;
            double oz = Math.sin(ang) * rad;
            double oy = (r.nextDouble() - 0.5) * (4.6 + 3.2 * inv);

            // Horizontal velocity points outward in proportion to the offset, plus random jitter.
            double vx = ox * (0.014 + 0.030 * inv) + (r.nextDouble() - 0.5) * 0.14;
            double vz = oz * (0.014 + 0.030 * inv) + (r.nextDouble() - 0.5) * 0.14;
            double vy = (r.nextDouble() - 0.5) * 0.12;

            // Every ninth iteration also puts a flash at the centre.
            if (i % 9 == 0) {
                level.addParticle(ParticleTypes.FLASH,
                        cx, cy, cz,
                        0.0, 0.0, 0.0);
            }

            level.addParticle(ParticleTypes.DRAGON_BREATH,
                    cx + ox, cy + oy, cz + oz,
                    vx, vy, vz);

            // On even iterations, a reverse-portal particle is placed closer in and moves against
            // the outward velocity.
            if ((i & 1) == 0) {
                level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        cx + ox * 0.85, cy + oy * 0.70, cz + oz * 0.85,
                        -vx * 0.60, -vy * 0.22, -vz * 0.60);
            }

            if (i % 6 == 0) {
                level.addParticle(ParticleTypes.END_ROD,
                        cx + ox * 0.30, cy + oy * 0.30, cz + oz * 0.30,
                        (r.nextDouble() - 0.5) * 0.10, (r.nextDouble() - 0.5) * 0.10, (r.nextDouble() - 0.5) * 0.10);
            }
        }

        // This fires once, when bt is 94, which is the burst's second tick when it started at
        // BURST_MAX.
        if (bt == LadyDeathClientState.BURST_MAX - 1) {
            level.addParticle(ParticleTypes.EXPLOSION_EMITTER, cx, cy, cz, 0.0, 0.0, 0.0);
        }

        // During the last 26 ticks, every other tick adds an explosion up to ±3.25 blocks out
        // horizontally and ±1.9 vertically.
        if (bt < 26 && bt % 2 == 0) {
            level.addParticle(ParticleTypes.EXPLOSION,
                    cx + (r.nextDouble() - 0.5) * 6.5,
                    cy + (r.nextDouble() - 0.5) * 3.8,
                    cz + (r.nextDouble() - 0.5) * 6.5,
                    0.0, 0.0, 0.0);
        }
    }
}
