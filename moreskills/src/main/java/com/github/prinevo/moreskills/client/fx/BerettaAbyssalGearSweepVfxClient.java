/*
 * Draws a timed gear-sweep effect for recorded casts on the client. add stores a cast with its
 * anchor, duration, seed and the current game time, and render, hooked to the level render stage
 * by init, draws every live cast from one shared static list. Each cast shows a base disk, rings
 * and orbs for its whole life, then from tick 16 four rotating warning lanes, and from tick 32 to
 * 146 four beams that follow BerettaCombat.gearRotation. Drawing happens between
 * BerettaVfxRenderHelper.begin and end, with the accumulated wrote flag passed to end.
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

public final class BerettaAbyssalGearSweepVfxClient {
    /**
     * Filled by add and pruned by render; casts are appended, so index 0 is always the earliest
     * one still kept.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private BerettaAbyssalGearSweepVfxClient() {
    }

    /**
     * The flag makes repeat calls harmless; a second listener would draw each cast twice per
     * stage.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaAbyssalGearSweepVfxClient::render);
    }

    /**
     * Returns without recording when no level or player is loaded, or when the anchor is more than
     * 240 blocks from the player (compared squared, against 57600).
     */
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
        // Holds at most five casts; adding a sixth evicts the earliest.
        if (CASTS.size() > 5) {
            CASTS.remove(0);
        }
    }

    private static void render(RenderLevelStageEvent event) {
        if (CASTS.isEmpty()) {
            return;
        }
        BerettaVfxRenderHelper.Frame frame = BerettaVfxRenderHelper.begin(event);
        // With no frame nothing is drawn, and expired casts also stay in the list until a later
        // frame.
        if (frame == null) {
            return;
        }
        boolean wrote = false;
        Iterator<Cast> iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            float age = BerettaVfxRenderHelper.age(frame, cast.startTick);
            // Keeps a cast ten ticks past its duration, so one with duration 150 is removed once
            // its age exceeds 160.
            if (age > cast.duration + 10.0F) {
                iterator.remove();
                continue;
            }
            // Offsets lift the layers above the anchor: 0.055 for ground decals, 0.60 for the
            // chest, 1.45 for the head.
            Vec3 center = cast.anchor.add(0.0D, 0.055D, 0.0D);
            Vec3 chest = cast.anchor.add(0.0D, 0.60D, 0.0D);
            Vec3 head = cast.anchor.add(0.0D, 1.45D, 0.0D);
            float activation = BerettaVfxRenderHelper.envelope(age, 0.0F, cast.duration, 8.0F);
            wrote |= BerettaVfxRenderHelper.disk(frame, center, 0.8D, 7.6D, 72, 0.42F, 0.0F, 1.0F, activation * 0.09F);
            // The two rune rings turn in opposite directions, +0.048 and -0.030 radians per tick.
            wrote |= BerettaVfxRenderHelper.runeRing(frame, center.add(0.0D, 0.02D, 0.0D), 4.8D, age * 0.048D, 20, 0.9F, 0.18F, 1.0F, activation * 0.80F);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, center.add(0.0D, 0.035D, 0.0D), 6.8D, -age * 0.030D, 28, 0.66F, 0.04F, 1.0F, activation * 0.52F);
            wrote |= BerettaVfxRenderHelper.bloomOrb(frame, head, 1.02D, age, cast.seed, activation * 0.92F);
            wrote |= BerettaVfxRenderHelper.bloomOrb(frame, chest, 0.82D, age, cast.seed + 71, activation * 0.84F);
            wrote |= BerettaVfxRenderHelper.sparkField(frame, head, 5.8D, age, cast.seed + 130, 28, activation * 0.76F);

            // The warning alpha ramps as smooth((age-16)/16) over ticks 16 to 32 (age 24 gives
            // smooth(0.5)), then stays at 0.40 until tick 146.
            if (age >= 16.0F && age <= 146.0F) {
                // Sampling the rotation 11.52 ticks ahead makes each lane show where a beam will
                // point 11.52 ticks later, since the beams below use gearRotation at the current
                // age.
                double rotation = BerettaCombat.gearRotation(cast.seed, age + 11.52D);
                float warningAlpha = age < 32.0F
                        ? BerettaVfxRenderHelper.smooth((age - 16.0F) / 16.0F)
                        : 0.40F;
                // Four blades sit 90 degrees apart, and each lane runs from 2.8 to 25.5 blocks out
                // from the chest.
                for (int blade = 0; blade < 4; blade++) {
                    double angle = rotation + Math.PI * 2.0D * blade / 4.0D;
                    Vec3 direction = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                    Vec3 start = chest.add(direction.scale(2.8D));
                    Vec3 end = chest.add(direction.scale(25.5D));
                    wrote |= BerettaVfxRenderHelper.warningLane(frame, start, end, 0.78D, age, warningAlpha * 0.84F);
                }
            }

            if (age >= 32.0F && age <= 146.0F) {
                float interiorAlpha = BerettaVfxRenderHelper.envelope(age, 32.0F, 146.0F, 4.0F);
                double rotation = BerettaCombat.gearRotation(cast.seed, age);
                for (int blade = 0; blade < 4; blade++) {
                    double angle = rotation + Math.PI * 2.0D * blade / 4.0D;
                    Vec3 direction = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                    Vec3 start = chest.add(direction.scale(2.8D));
                    Vec3 end = chest.add(direction.scale(25.5D));
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, start, end, 0.74D, age, cast.seed + blade * 43, interiorAlpha * 0.94F);
                    // A thin core beam 0.05 higher over the wide beam; the multipliers 43 and 47
                    // give each blade and layer its own seed.
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, start.add(0.0D, 0.05D, 0.0D), end.add(0.0D, 0.05D, 0.0D), 0.24D, age, cast.seed + blade * 47, interiorAlpha);
                    // Markers 2, 4, 6 and 8 sit at 20, 40, 60 and 80 percent of 25.5 blocks (5.1
                    // to 20.4), with radii from 0.248 to 0.332.
                    for (int marker = 2; marker < 10; marker += 2) {
                        Vec3 point = chest.add(direction.scale(25.5D * marker / 10.0D));
                        wrote |= BerettaVfxRenderHelper.bloomOrb(frame, point, 0.22D + marker * 0.014D, age, cast.seed + blade * 71 + marker, interiorAlpha * 0.64F);
                    }
                }

                // The radii oscillate, 3.2±0.22 and 4.8±0.28, so the two chest rings pulse out of
                // step.
                wrote |= BerettaVfxRenderHelper.horizontalRing(frame, chest, 3.2D + Math.sin(age * 0.11D) * 0.22D,
                        0.12D, 64, 1.0F, 0.70F, 1.0F, interiorAlpha * 0.84F);
                wrote |= BerettaVfxRenderHelper.horizontalRing(frame, chest, 4.8D + Math.cos(age * 0.075D) * 0.28D,
                        0.09D, 64, 0.72F, 0.06F, 1.0F, interiorAlpha * 0.58F);
            }
        }
        BerettaVfxRenderHelper.end(frame, wrote);
    }

    private record Cast(Vec3 anchor, int duration, int seed, long startTick) {
    }
}
