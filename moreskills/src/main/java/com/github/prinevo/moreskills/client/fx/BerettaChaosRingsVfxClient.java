/*
 * Draws a charge-up and then an expanding shock ring for each recorded cast near the player. add
 * stores the anchor, duration, seed and game time when the cast is within 240 blocks, keeping at
 * most sixteen. render draws a 12-tick charge phase, then a 42-tick ring phase whose radius comes
 * from BerettaCombat.expandingRingRadius. Casts are dropped six ticks after their duration.
 * Between the end of the ring phase and expiry, a cast stays listed but draws nothing.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.world.entity.beretta.BerettaCombat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BerettaChaosRingsVfxClient {
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private BerettaChaosRingsVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaChaosRingsVfxClient::render);
    }

    public static void add(
            int bossId,
            int targetId,
            double x,
            double y,
            double z,
            double dirX,
            double dirZ,
            int duration,
            int seed
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        if (minecraft.player.distanceToSqr(x, y, z) > 240.0D * 240.0D) {
            return;
        }
        CASTS.add(new Cast(new Vec3(x, y, z), duration, seed, minecraft.level.getGameTime()));
        if (CASTS.size() > 16) {
            CASTS.remove(0);
        }
    }

    private static void render(RenderLevelStageEvent event) {
        if (CASTS.isEmpty()) {
            return;
        }
        BerettaVfxRenderHelper.Frame frame = BerettaVfxRenderHelper.begin(event);
        if (frame == null) {
            return;
        }

        boolean wrote = false;
        Iterator<Cast> iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            float age = BerettaVfxRenderHelper.age(frame, cast.startTick);
            if (age > cast.duration + 6.0F) {
                iterator.remove();
                continue;
            }

            Vec3 center = cast.anchor.add(0.0D, 0.36D, 0.0D);
            // The charge fades in as smooth(age/12); continue skips the ring phase until tick 12.
            if (age < 12.0F) {
                float charge = BerettaVfxRenderHelper.smooth(age / 12.0F);
                wrote |= BerettaVfxRenderHelper.bloomOrb(frame, cast.anchor.add(0.0D, 1.25D, 0.0D), 1.12D, age, cast.seed, charge);
                wrote |= BerettaVfxRenderHelper.warningCircle(frame, cast.anchor.add(0.0D, 0.055D, 0.0D), 2.3D, age, charge);
                wrote |= BerettaVfxRenderHelper.runeRing(frame, cast.anchor.add(0.0D, 0.08D, 0.0D), 4.6D, age * 0.090D, 20, 0.92F, 0.22F, 1.0F, charge * 0.86F);
                continue;
            }

            // The ring phase counts from tick 12, so age 30 gives pulseAge 18.
            float pulseAge = age - 12.0F;
            // Rings draw only until 54 ticks after the cast; a longer duration keeps the cast
            // alive but invisible until expiry.
            if (pulseAge <= 42.0F) {
                double radius = BerettaCombat.expandingRingRadius(pulseAge);
                float lifetime = BerettaVfxRenderHelper.envelope(pulseAge, 0.0F, 42.0F, 3.0F);
                // Three rings at the same radius, each 0.035 higher and narrower (0.78, 0.34,
                // 0.08), layer a wide dim halo under a bright thin core.
                wrote |= BerettaVfxRenderHelper.horizontalRing(frame, center, radius, 0.78D, 96, 0.18F, 0.0F, 0.42F, lifetime * 0.30F);
                wrote |= BerettaVfxRenderHelper.horizontalRing(frame, center.add(0.0D, 0.035D, 0.0D), radius, 0.34D, 96, 0.76F, 0.06F, 1.0F, lifetime * 0.88F);
                wrote |= BerettaVfxRenderHelper.horizontalRing(frame, center.add(0.0D, 0.07D, 0.0D), radius, 0.080D, 96, 1.0F, 0.72F, 1.0F, lifetime);
                // The disk covers a band 0.82 inside and outside the ring; the inner edge is
                // clamped at 0 while the radius is below 0.82.
                wrote |= BerettaVfxRenderHelper.disk(frame, cast.anchor.add(0.0D, 0.04D, 0.0D), Math.max(0.0D, radius - 0.82D), radius + 0.82D, 96, 0.54F, 0.0F, 1.0F, lifetime * 0.10F);
                wrote |= BerettaVfxRenderHelper.bloomOrb(frame, cast.anchor.add(0.0D, 1.05D, 0.0D), 0.84D, pulseAge, cast.seed + 17, lifetime * 0.84F);

                for (int shard = 0; shard < 20; shard++) {
                    // Twenty shards sit 18 degrees apart and drift 0.048 radians per tick around
                    // the ring.
                    double angle = Math.PI * 2.0D * shard / 20.0D + pulseAge * 0.048D;
                    Vec3 point = center.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
                    // The upward tilt goes from 0.45 to 0.81 by shard%4, so neighbouring shards
                    // point at different angles.
                    Vec3 direction = new Vec3(Math.cos(angle), 0.45D + (shard % 4) * 0.12D, Math.sin(angle));
                    wrote |= BerettaVfxRenderHelper.shard(frame, point, direction, 0.75D + (shard % 3) * 0.22D, 0.055D, 0.96F, 0.28F, 1.0F, lifetime * 0.76F);
                    // Shards 0, 4, 8, 12 and 16 also get a cross glow.
                    if ((shard & 3) == 0) {
                        wrote |= BerettaVfxRenderHelper.crossGlow(frame, point, 0.42D, 0.80F, 0.08F, 1.0F, lifetime * 0.32F);
                    }
                }
            }
        }
        BerettaVfxRenderHelper.end(frame, wrote);
    }

    private record Cast(Vec3 anchor, int duration, int seed, long startTick) {
    }
}
