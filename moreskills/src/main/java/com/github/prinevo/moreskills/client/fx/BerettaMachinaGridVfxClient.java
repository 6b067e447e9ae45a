/*
 * Draws the client-side visuals for a five-wave floor grid attack. add queues a cast only when the
 * player is within 240 blocks. render, which init hooks to the level render event, draws every
 * queued cast each frame and drops a cast once it has outlived its duration. The two methods share
 * the static CASTS list, so init must run once before any cast becomes visible. Cell placement,
 * wave direction and which cells are dangerous come from BerettaCombat, so the drawn squares and
 * pillars follow the same seed and wave index as those calls.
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

public final class BerettaMachinaGridVfxClient {
    /**
     * Live casts in arrival order: add appends, render removes expired ones, and add keeps the
     * size at six by dropping the oldest entry.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private BerettaMachinaGridVfxClient() {}

    /**
     * The flag makes only the first call register render on the event bus.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaMachinaGridVfxClient::render);
    }

    public static void add(int bossId, int targetId, double x, double y, double z, double dirX, double dirZ, int duration, int seed) {
        Minecraft minecraft = Minecraft.getInstance();
        // Distance is compared squared, so the 240-block limit is 57,600. Casts that arrive while
        // no level or player is loaded are ignored.
        if (minecraft.level == null || minecraft.player == null || minecraft.player.distanceToSqr(x, y, z) > 240D * 240D) {
            return;
        }
        // The start tick is the client game time when add ran, so every later age is measured from
        // that moment.
        CASTS.add(new Cast(new Vec3(x, y, z), flat(dirX, dirZ), duration, seed, minecraft.level.getGameTime()));
        if (CASTS.size() > 6) {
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
            // A cast stays 12 age units past its duration so the closing fade can play. Removal
            // happens only here, through the iterator.
            if (age > cast.duration + 12F) {
                iterator.remove();
                continue;
            }
            float domain = BerettaVfxRenderHelper.envelope(age, 0F, cast.duration, 10F);
            Vec3 floor = cast.anchor.add(0D, 0.05D, 0D);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, floor, 16.8D, -age * 0.020D, 36, 0.76F, 0.08F, 1F, domain * 0.64F);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, floor.add(0D, 0.025D, 0D), 12.2D, age * 0.034D, 28, 1F, 0.42F, 1F, domain * 0.48F);
            wrote |= BerettaVfxRenderHelper.disk(frame, floor, 10.8D, 17.6D, 80, 0.26F, 0F, 0.62F, domain * 0.08F);

            // The five waves fire 18 apart, starting at 36, and each is revealed 22 earlier. Wave
            // 0 shows from 14, fires at 36 and is skipped after 45. Wave 4 shows from 86 and fires
            // at 108.
            for (int wave = 0; wave < 5; wave++) {
                int fire = 36 + wave * 18;
                int reveal = fire - 22;
                if (age < reveal || age > fire + 9F) {
                    continue;
                }
                Vec3 direction = BerettaCombat.gridDirection(cast.direction, wave, cast.seed);
                // Before a wave fires, each of the 25 cells gets a warning or a safe square. Its
                // strength ramps with charge over the 22-unit reveal window.
                if (age < fire) {
                    // Telegraph: mark dangerous and safe cells before the wave fires
                    float charge = BerettaVfxRenderHelper.smooth((age - reveal) / Math.max(1F, fire - reveal));
                    for (int x = 0; x < 5; x++) {
                        for (int z = 0; z < 5; z++) {
                            Vec3 center = BerettaCombat.gridCellCenter(cast.anchor, direction, x, z).add(0D, 0.055D, 0D);
                            if (BerettaCombat.isGridCellDangerous(cast.seed, wave, x, z)) {
                                wrote |= BerettaVfxRenderHelper.warningSquare(frame, center, direction, 2.4939999999999998D, age + x * 0.42F + z * 0.25F, charge);
                            } else {
                                wrote |= BerettaVfxRenderHelper.safeSquare(frame, center, direction, 2.4939999999999998D, age + x + z, charge * 0.82F);
                            }
                        }
                    }
                    continue;
                }

                float burst = BerettaVfxRenderHelper.envelope(age, fire, fire + 9F, 1.7F);
                for (int x = 0; x < 5; x++) {
                    for (int z = 0; z < 5; z++) {
                        if (!BerettaCombat.isGridCellDangerous(cast.seed, wave, x, z)) {
                            continue;
                        }
                        Vec3 center = BerettaCombat.gridCellCenter(cast.anchor, direction, x, z).add(0D, 0.05D, 0D);
                        // Eruptions ripple outward by Manhattan distance from the centre cell.
                        // Cell (0,0) starts 4 × 0.22 = 0.88 later than cell (2,2).
                        double delay = (Math.abs(x - 2) + Math.abs(z - 2)) * 0.22D;
                        float local = BerettaVfxRenderHelper.envelope(age, (float) (fire + delay), (float) (fire + 9D + delay), 1.5F);
                        // Heights step in units of 1.25 by a cell-and-wave hash. For example, x=1,
                        // z=2, wave 0 gives (3+10+0) % 4 = 1, which gives a height of 7.65.
                        double height = 6.4D + ((x * 3) + (z * 5) + wave) % 4 * 1.25D;
                        wrote |= BerettaVfxRenderHelper.pillar(frame, center, height, 2.552D, 0.26F, 0F, 0.68F, local * 0.24F);
                        wrote |= BerettaVfxRenderHelper.pillar(frame, center, height * 0.94D, 0.42D, 1F, 0.68F, 1F, local);
                        wrote |= BerettaVfxRenderHelper.verticalRay(frame, center, height + 2.5D, 0.22D, age, cast.seed + wave * 311 + x * 17 + z, local * 0.72F);
                        wrote |= BerettaVfxRenderHelper.impactBloom(frame, center, 1.74D, age - fire, cast.seed + wave * 337 + x * 19 + z, local * 0.66F);
                    }
                }
                // Each firing wave adds one shockwave, centred on the anchor, that widens from
                // radius 5 by 1.3 per age unit.
                wrote |= BerettaVfxRenderHelper.shockwaveBloom(frame, cast.anchor.add(0D, 0.06D, 0D), 5D + (age - fire) * 1.30D, age - fire, cast.seed + wave * 401, burst * 0.30F);
            }
        }
        BerettaVfxRenderHelper.end(frame, wrote);
    }

    /**
     * A near-zero direction (squared length under 0.0001) falls back to +Z, so normalize never
     * receives a zero vector.
     */
    private static Vec3 flat(double x, double z) {
        Vec3 value = new Vec3(x, 0D, z);
        return value.lengthSqr() < 0.0001D ? new Vec3(0D, 0D, 1D) : value.normalize();
    }

    /**
     * Per-cast data. direction is already flattened to the XZ plane and scaled to unit length by
     * flat.
     */
    private record Cast(Vec3 anchor, Vec3 direction, int duration, int seed, long startTick) {
    }
}
