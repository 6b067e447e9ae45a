/*
 * Draws the client-side visuals for a mineral eruption at one point. add queues casts within 240
 * blocks of the player. render, which init registers once on the level render event, draws each
 * queued cast every frame and removes it six age units after its duration. Each cast first shows a
 * warning circle, a rune ring and sparks that ramp in over 12 units. After that it adds an impact
 * bloom and a ring of nine pillars and shards.
 */
package com.github.prinevo.moreskills.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BerettaMineralEruptionVfxClient {
    /**
     * Shared by add and render. It holds up to 18 casts, and the oldest is removed first.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private BerettaMineralEruptionVfxClient() {}

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaMineralEruptionVfxClient::render);
    }

    public static void add(int bossId, int targetId, double x, double y, double z, double dirX, double dirZ, int duration, int seed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.player.distanceToSqr(x, y, z) > 240D * 240D) {
            return;
        }
        CASTS.add(new Cast(new Vec3(x, y, z), duration, seed, minecraft.level.getGameTime()));
        if (CASTS.size() > 18) {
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
            // The extra six units let the eruption finish its fade before the cast is removed.
            if (age > cast.duration + 6F) {
                iterator.remove();
                continue;
            }
            Vec3 floor = cast.anchor.add(0D, 0.05D, 0D);
            // The warning elements brighten through the first 12 units of age. The eruption below
            // only starts after that.
            float charge = BerettaVfxRenderHelper.smooth(age / 12F);
            wrote |= BerettaVfxRenderHelper.warningCircle(frame, floor, 2.75D, age, charge);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, floor.add(0D, 0.02D, 0D), 1.75D, -age * 0.080D, 12, 0.90F, 0.20F, 1F, charge * 0.84F);
            wrote |= BerettaVfxRenderHelper.sparkField(frame, floor.add(0D, 1.2D, 0D), 2.8D, age, cast.seed, 16, charge * 0.72F);
            if (age < 12F) {
                continue;
            }

            float active = BerettaVfxRenderHelper.envelope(age, 12F, cast.duration, 2F);
            // Eruption effects are timed from the end of the warning, so local is 0 at age 12.
            float local = age - 12F;
            wrote |= BerettaVfxRenderHelper.impactBloom(frame, floor, 2.35D, local, cast.seed, active);
            int shards = 9;
            for (int i = 0; i < shards; i++) {
                // The shards are spaced 40 degrees apart. The seed adds a small rotation that
                // differs per cast.
                double angle = Math.PI * 2D * i / shards + cast.seed * 0.00021D;
                // Shard 0 stands at the centre. The rest sit on three radii chosen by i % 3: 0.55,
                // 1.03 and 1.51. For example, i=1 gives 1.03 and i=3 gives 0.55.
                double radius = i == 0 ? 0D : 0.55D + (i % 3) * 0.48D;
                Vec3 base = floor.add(Math.cos(angle) * radius, 0D, Math.sin(angle) * radius);
                // Base heights run from 3.4 to 6.4 by i % 4, plus a sine wobble of up to 0.32 that
                // animates with local age.
                double height = 3.4D + (i % 4) * 1.0D + Math.sin(local * 0.22D + i) * 0.32D;
                wrote |= BerettaVfxRenderHelper.pillar(frame, base, height, 0.16D + (i % 3) * 0.045D, 0.72F, 0.06F, 1F, active * 0.82F);
                wrote |= BerettaVfxRenderHelper.shard(frame, base.add(0D, height * 0.48D, 0D), new Vec3(Math.cos(angle), 1.45D, Math.sin(angle)), 1.30D + (i % 3) * 0.38D, 0.080D, 1F, 0.42F, 1F, active);
            }
        }
        BerettaVfxRenderHelper.end(frame, wrote);
    }

    private record Cast(Vec3 anchor, int duration, int seed, long startTick) {
    }
}
