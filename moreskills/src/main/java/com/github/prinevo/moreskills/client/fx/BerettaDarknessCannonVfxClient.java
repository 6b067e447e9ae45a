/*
 * Keeps a short client-side list of darkness cannon casts and draws them while the level renders.
 * init hooks render onto the NeoForge event bus, add stores a cast stamped with the current game
 * time, and render walks the shared CASTS list each frame. Each cast's age picks its phase: a
 * 14-tick charge phase, then an impact phase. A cast removes itself once it has aged past its
 * duration plus eight ticks.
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

public final class BerettaDarknessCannonVfxClient {
    /**
     * Shared by add and render; holds at most 12 casts, oldest at index 0.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Guards init so repeated calls don't add a second render listener.
     */
    private static boolean initialized;

    private BerettaDarknessCannonVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaDarknessCannonVfxClient::render);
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
        // Without a loaded level or local player the cast is dropped rather than stored.
        Minecraft client = Minecraft.getInstance();
        // Skip casts farther than 240 blocks from the local player.
        if (client.level == null || client.player == null || client.player.distanceToSqr(x, y, z) > 240 * 240) {
            return;
        }
        // The start tick is the client's game time when add ran, so render measures age from that
        // moment.
        CASTS.add(new Cast(new Vec3(x, y, z), duration, seed, client.level.getGameTime()));
        // A thirteenth cast evicts the oldest, which bounds the drawing work per frame.
        if (CASTS.size() > 12) {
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
            // Example: a cast with duration 40 is removed once age exceeds 48. Removing through
            // the iterator keeps the loop valid.
            if (age > cast.duration + 8.0F) {
                iterator.remove();
                continue;
            }
            // charge rises over the first 14 ticks of age and scales the sky orb, sparks and
            // warning visuals.
            float charge = BerettaVfxRenderHelper.smooth(age / 14.0F);
            float impact = BerettaVfxRenderHelper.envelope(age, 14.0F, cast.duration, 2.0F);
            Vec3 skyCore = cast.anchor.add(0.0, 17.0, 0.0);
            wrote |= BerettaVfxRenderHelper.bloomOrb(frame, skyCore, 1.55, age, cast.seed, charge * 0.92F);
            wrote |= BerettaVfxRenderHelper.sparkField(frame, skyCore, 7.0, age, cast.seed + 90, 24, charge * 0.86F);

            // Eight ground points come from BerettaCombat.orbFieldPoint. Index 7 is the core with
            // radius 3.5, indices 0–4 use 3.0 and indices 5–6 use 2.55.
            for (int i = 0; i < 8; i++) {
                Vec3 point = BerettaCombat.orbFieldPoint(cast.anchor, cast.seed, i);
                boolean core = i == 7;
                double radius = core ? 3.5
                        : (i < 5
                        ? 3.0
                        : 2.55);
                Vec3 floor = point.add(0.0, 0.055, 0.0);
                // Up to age 14 each point shows a warning circle and a beam down from a marker orb
                // 16 blocks up, rising 0.35 per index. After that it switches to a vertical ray
                // and an impact bloom scaled by impact.
                if (age <= 14.0F) {
                    wrote |= BerettaVfxRenderHelper.warningCircle(frame, floor, radius, age + i * 0.65F, charge);
                    Vec3 top = point.add(0.0, 16.0 + i * 0.35, 0.0);
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, top, point.add(0.0, 0.35, 0.0),
                            0.16, age, cast.seed + i * 29, charge * 0.28F);
                    wrote |= BerettaVfxRenderHelper.bloomOrb(frame, top, core ? 0.78 : 0.52, age,
                            cast.seed + i * 31, charge * 0.74F);
                } else {
                    // local restarts the impact bloom's clock at zero when the charge phase ends.
                    float local = age - 14.0F;
                    wrote |= BerettaVfxRenderHelper.verticalRay(frame, point.add(0.0, 0.22, 0.0), 18.0,
                            core ? 0.72 : 0.48, age, cast.seed + i * 43, impact);
                    wrote |= BerettaVfxRenderHelper.impactBloom(frame, floor, radius, local,
                            cast.seed + i * 61, impact);
                }
            }
        }
        BerettaVfxRenderHelper.end(frame, wrote);
    }

    private record Cast(Vec3 anchor, int duration, int seed, long startTick) {
    }
}
