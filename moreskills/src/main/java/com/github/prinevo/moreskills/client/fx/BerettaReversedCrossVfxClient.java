/*
 * Draws a boss cast on the client as two counter-rotating floor rune rings, a floating orb and
 * eight timed rift beams around the cast's anchor point. add records a cast with the client's
 * current game time. render, registered once on the NeoForge event bus by init, redraws every
 * stored cast on each render-stage event according to its age since that tick. Both methods share
 * the CASTS list: add appends to it and trims it, and render drops casts whose age has passed
 * their lifetime. The lane positions come from BerettaCombat's rift helpers, so the drawn lanes
 * use the same direction, center and echo offsets those helpers return.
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

public final class BerettaReversedCrossVfxClient {
    /**
     * Active casts in arrival order; add keeps at most five here and render removes the expired
     * ones from this same list.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private BerettaReversedCrossVfxClient() {}

    /**
     * The initialized guard makes repeated calls register the render listener only once; a second
     * registration would draw every cast twice per event.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaReversedCrossVfxClient::render);
    }

    public static void add(int bossId, int targetId, double x, double y, double z,
                    double dirX, double dirZ, int duration, int seed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        // Casts farther than 240 blocks from the local player (compared squared, against 57600)
        // are never stored.
        if (minecraft.player.distanceToSqr(x, y, z) > 240.0D * 240.0D) {
            return;
        }
        CASTS.add(new Cast(new Vec3(x, y, z), flat(dirX, dirZ), duration, seed, minecraft.level.getGameTime()));
        // Caps the list at five by discarding the oldest entry, so a sixth add removes the first
        // cast still stored.
        if (CASTS.size() > 5) {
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
            // Age counts from the game tick stored by add, and a cast is removed once it passes
            // its duration plus a 12-unit tail. The rift timeline below reaches age 113 for the
            // last rift, so all eight rifts only finish when duration is at least 101.
            float age = BerettaVfxRenderHelper.age(frame, cast.startTick);
            if (age > cast.duration + 12.0F) {
                iterator.remove();
                continue;
            }
            // This single envelope value scales the intensity of both rings and the orb across the
            // cast's duration.
            float domain = BerettaVfxRenderHelper.envelope(age, 0.0F, cast.duration, 10.0F);
            Vec3 floor = cast.anchor.add(0.0D, 0.055D, 0.0D);
            // The outer ring (radius 10.8) and the inner ring (radius 5.6) turn in opposite
            // directions, because their angle arguments are age*0.025 and -age*0.068.
            wrote |= BerettaVfxRenderHelper.runeRing(frame, floor, 10.8D, age * 0.025D, 32,
                    0.92F, 0.16F, 1.0F, domain * 0.70F);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, floor.add(0.0D, 0.025D, 0.0D),
                    5.6D, -age * 0.068D, 24,
                    1.0F, 0.54F, 1.0F, domain * 0.82F);
            wrote |= BerettaVfxRenderHelper.bloomOrb(frame, cast.anchor.add(0.0D, 1.3D, 0.0D),
                    0.62D, age, cast.seed, domain * 0.88F);

            // Rift i fires at 34 + 9i, is revealed 20 earlier, bursts until fire+9 and echoes from
            // fire+5 to fire+14. For i = 0 that gives reveal 14, fire 34, burst end 43 and echo
            // 39–48, and the rift is skipped outside ages 14 to 50.
            for (int i = 0; i < 8; i++) {
                int fire = 34 + i * 9;
                int reveal = fire - 20;
                float echoStart = fire + 5.0F;
                float end = fire + 9;
                if (age < reveal || age > Math.max(end, echoStart + 9.0F) + 2.0F) {
                    continue;
                }
                Vec3 direction = BerettaCombat.riftDirection(cast.direction, cast.seed, i);
                Vec3 center = BerettaCombat.riftCenter(cast.anchor, cast.direction, cast.seed, i);
                // The main lane reaches 42 blocks on each side of the rift center (84 in all) and
                // the echo lane 39 on each side, both lifted slightly above the floor.
                Vec3 start = center.subtract(direction.scale(42.0D))
                        .add(0.0D, 0.055D, 0.0D);
                Vec3 finish = center.add(direction.scale(42.0D))
                        .add(0.0D, 0.055D, 0.0D);
                Vec3 echoCenter = BerettaCombat.riftEchoCenter(center, direction, i);
                Vec3 echoStartPos = echoCenter.subtract(direction.scale(39.0D))
                        .add(0.0D, 0.06D, 0.0D);
                Vec3 echoEndPos = echoCenter.add(direction.scale(39.0D))
                        .add(0.0D, 0.06D, 0.0D);
                // The last two rifts (i = 6 and 7) are finishers: they are wider at 2.05, get a
                // larger impact bloom, and draw no echo lane or echo beam.
                boolean finisher = i >= 6;
                double width = finisher ? 2.05D : 1.36D;
                // Between reveal and fire the lane charges up. charge goes from 0 to 1 through
                // smooth over the 20-unit gap; for example, age 24 on rift 0 gives smooth(0.5).
                if (age < fire) {
                    float charge = BerettaVfxRenderHelper.smooth((age - reveal)
                            / Math.max(1.0F, fire - reveal));
                    wrote |= BerettaVfxRenderHelper.warningLane(frame, start, finish, width,
                            age + i, charge);
                    if (!finisher) {
                        wrote |= BerettaVfxRenderHelper.warningLane(frame, echoStartPos, echoEndPos,
                                0.92D, age + 5.0F, charge * 0.66F);
                    }
                    wrote |= BerettaVfxRenderHelper.targetSeal(frame, center.add(0.0D, 0.02D, 0.0D),
                            1.15D + i * 0.06D, age, charge * 0.52F);
                } else if (age <= end) {
                    float burst = BerettaVfxRenderHelper.envelope(age, fire,
                            end, 1.6F);
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, start.add(0.0D, 1.05D, 0.0D),
                            finish.add(0.0D, 1.05D, 0.0D), width, age, cast.seed + i * 53, burst);
                    wrote |= BerettaVfxRenderHelper.impactBloom(frame, center.add(0.0D, 0.08D, 0.0D),
                            finisher ? 1.65D : 1.0D, age - fire, cast.seed + i * 61, burst * 0.70F);
                }
                float echoEnd = echoStart + 9.0F;
                // The echo window overlaps the burst by four units and runs five units past it;
                // for rift 0 the burst covers 34–43 and the echo covers 39–48.
                if (!finisher && age >= echoStart && age <= echoEnd) {
                    float echo = BerettaVfxRenderHelper.envelope(age, echoStart,
                            echoEnd, 1.5F);
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, echoStartPos.add(0.0D, 1.05D, 0.0D),
                            echoEndPos.add(0.0D, 1.05D, 0.0D), 0.92D,
                            age, cast.seed + i * 71, echo * 0.88F);
                }
            }
        }
        // wrote is true if any helper call in the loop reported drawing something, and it is
        // passed to end together with the frame.
        BerettaVfxRenderHelper.end(frame, wrote);
    }

    /**
     * Projects the direction onto the horizontal plane and normalizes it. A near-zero vector
     * (squared length under 0.0001) becomes +Z instead of being normalized.
     */
    private static Vec3 flat(double x, double z) {
        Vec3 value = new Vec3(x, 0.0D, z);
        return value.lengthSqr() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : value.normalize();
    }

    /**
     * startTick is the client game time recorded by add; anchor and direction are the values given
     * to the BerettaCombat rift helpers.
     */
    private record Cast(Vec3 anchor, Vec3 direction, int duration, int seed, long startTick) {
    }
}
