/*
 * Draws an exposure effect around a boss's chest for each recorded cast. add keeps a cast only
 * when it is within 240 blocks of the player, and holds at most four. render re-reads the boss
 * entity by id every frame, so the effect follows the boss while the client knows it. Otherwise it
 * falls back to the recorded anchor. Glow, orb, sparks and rings fade with one exposure envelope,
 * sixteen shards orbit the chest, and a shatter flash peaks near the end of the duration.
 */
package com.github.prinevo.moreskills.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BerettaChaosCoreExposureVfxClient {
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private BerettaChaosCoreExposureVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaChaosCoreExposureVfxClient::render);
    }

    public static void add(int bossId, int targetId, double x, double y, double z, double dirX, double dirZ, int duration, int seed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        if (minecraft.player.distanceToSqr(x, y, z) > 240.0D * 240.0D) {
            return;
        }
        CASTS.add(new Cast(bossId, new Vec3(x, y, z), duration, seed, minecraft.level.getGameTime()));
        // A fifth cast evicts the earliest one.
        if (CASTS.size() > 4) {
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
        Minecraft minecraft = Minecraft.getInstance();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            float age = BerettaVfxRenderHelper.age(frame, cast.startTick);
            // Kept ten ticks past its duration, then removed during drawing.
            if (age > cast.duration + 10.0F) {
                iterator.remove();
                continue;
            }

            Vec3 anchor = cast.anchor;
            // If the boss is unloaded or the id is unknown, the stored spawn position is used
            // instead.
            Entity boss = minecraft.level == null ? null : minecraft.level.getEntity(cast.bossId);
            if (boss != null) {
                anchor = boss.position();
            }

            Vec3 chest = anchor.add(0.0D, 2.15D, 0.0D);
            float exposure = BerettaVfxRenderHelper.envelope(age, 0.0F, cast.duration, 10.0F);
            // The pulse centers 18 ticks before the end with width 18; with duration 80 it peaks
            // at age 62.
            float shatter = BerettaVfxRenderHelper.pulse(age, cast.duration - 18.0F, 18.0F);

            wrote |= BerettaVfxRenderHelper.crossGlow(frame, chest, 8.5D, 0.36F, 0.0F, 0.88F, exposure * 0.12F);
            wrote |= BerettaVfxRenderHelper.bloomOrb(frame, chest, 2.2D, age, cast.seed, exposure);
            wrote |= BerettaVfxRenderHelper.sparkField(frame, chest, 8.0D, age, cast.seed + 400, 44, exposure * 0.92F);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, anchor.add(0.0D, 0.08D, 0.0D), 5.4D, age * 0.062D, 24, 0.94F, 0.22F, 1.0F, exposure * 0.92F);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, anchor.add(0.0D, 0.11D, 0.0D), 7.2D, -age * 0.038D, 30, 0.66F, 0.04F, 1.0F, exposure * 0.62F);
            wrote |= BerettaVfxRenderHelper.horizontalRing(frame, anchor.add(0.0D, 0.16D, 0.0D), 4.4D + Math.sin(age * 0.16D) * 0.46D, 0.16D, 72, 1.0F, 0.62F, 1.0F, exposure);
            wrote |= BerettaVfxRenderHelper.horizontalRing(frame, anchor.add(0.0D, 0.20D, 0.0D), 6.2D + Math.cos(age * 0.11D) * 0.52D, 0.12D, 72, 0.74F, 0.06F, 1.0F, exposure * 0.74F);

            for (int i = 0; i < 16; i++) {
                // i%4 splits the shards into four tiers of speed (0.042 to 0.054 radians per tick)
                // and radius (3.20, 3.92, 4.64, 5.36), with base angles 22.5 degrees apart.
                double angle = age * (0.042D + (i % 4) * 0.004D) + Math.PI * 2.0D * i / 16.0D;
                double radius = 3.20D + (i % 4) * 0.72D;
                // Each shard bobs up to 1.55 blocks, and the per-index phase i keeps the shards
                // out of step.
                Vec3 shard = chest.add(Math.cos(angle) * radius, Math.sin(age * 0.09D + i) * 1.55D, Math.sin(angle) * radius);
                // Each shard points outward along its offset from the chest, with lengths 0.90,
                // 1.18 or 1.46 by i%3.
                wrote |= BerettaVfxRenderHelper.shard(frame, shard, shard.subtract(chest), 0.90D + (i % 3) * 0.28D, 0.060D, 0.94F, 0.26F, 1.0F, exposure * 0.92F);
                // Shards 0, 4, 8 and 12 also get a faint beam back to the chest.
                if ((i & 3) == 0) {
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, shard, chest, 0.055D, age, cast.seed + i * 37, exposure * 0.30F);
                }
            }

            // The shatter circle and flash are skipped while the pulse is negligible.
            if (shatter > 0.001F) {
                wrote |= BerettaVfxRenderHelper.warningCircle(frame, anchor.add(0.0D, 0.055D, 0.0D), 8.0D, age, shatter);
                wrote |= BerettaVfxRenderHelper.crossGlow(frame, chest, 4.5D + shatter * 3.0D, 1.0F, 0.58F, 1.0F, shatter * 0.32F);
            }
        }

        BerettaVfxRenderHelper.end(frame, wrote);
    }

    private record Cast(int bossId, Vec3 anchor, int duration, int seed, long startTick) {
    }
}
