/*
 * Keeps recent low void laser casts on the client and draws a rune domain around each anchor plus
 * seven staggered ground lasers. Six of those lasers are followed by a parallel echo beam. add
 * stores the anchor and a flattened unit facing. render builds every lane from
 * BerettaCombat.lowLaserDirection, lowLaserCenter and lowLaserEchoCenter, using that facing, the
 * cast seed and the laser index. At most five casts are kept, each until 12 ticks past its
 * duration.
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

public final class BerettaLowVoidLaserVfxClient {
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean initialized;

    private BerettaLowVoidLaserVfxClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(BerettaLowVoidLaserVfxClient::render);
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
        Minecraft client = Minecraft.getInstance();
        // Skip casts farther than 240 blocks from the local player.
        if (client.level == null || client.player == null || client.player.distanceToSqr(x, y, z) > 240 * 240) {
            return;
        }
        // The facing is flattened to a horizontal unit vector before it is stored.
        CASTS.add(new Cast(new Vec3(x, y, z), flat(dirX, dirZ), duration, seed, client.level.getGameTime()));
        // A sixth cast evicts the oldest.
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
            float age = BerettaVfxRenderHelper.age(frame, cast.startTick);
            // Example: with duration 100 the cast stays until age 112.
            if (age > cast.duration + 12.0F) {
                iterator.remove();
                continue;
            }
            // domain spans the whole cast with a 10-tick edge and scales the rune rings, central
            // orb and sparks.
            float domain = BerettaVfxRenderHelper.envelope(age, 0.0F, cast.duration, 10.0F);
            Vec3 floor = cast.anchor.add(0.0, 0.055, 0.0);
            Vec3 orb = cast.anchor.add(0.0, 1.55, 0.0);
            // The two rings get opposite-signed angles: +0.03 per tick for the outer ring and
            // −0.055 for the inner one.
            wrote |= BerettaVfxRenderHelper.runeRing(frame, floor, 8.4, age * 0.03, 28,
                    0.92F, 0.16F, 1.0F, domain * 0.72F);
            wrote |= BerettaVfxRenderHelper.runeRing(frame, floor.add(0.0, 0.025, 0.0), 4.4,
                    -age * 0.055, 20, 1.0F, 0.54F, 1.0F, domain * 0.82F);
            wrote |= BerettaVfxRenderHelper.bloomOrb(frame, orb, 0.82, age, cast.seed, domain * 0.92F);
            wrote |= BerettaVfxRenderHelper.sparkField(frame, orb, 6.8, age, cast.seed + 80, 24, domain * 0.72F);

            // Laser i warns from fire − 22, fires at fire = 32 + 10i and stops at fire + 10. For i
            // = 2 that is a warning at 30, firing at 52 and an end at 62. The skip test allows 7
            // ticks past end, so the echo beam, which runs to fire + 15, is still reached.
            for (int i = 0; i < 7; i++) {
                int fire = 32 + i * 10;
                int warn = fire - 22;
                int end = fire + 10;
                if (age < warn || age > end + 7.0F) {
                    continue;
                }
                Vec3 dir = BerettaCombat.lowLaserDirection(cast.direction, cast.seed, i);
                Vec3 center = BerettaCombat.lowLaserCenter(cast.anchor, cast.direction, cast.seed, i);
                // The primary lane spans 84 blocks, 42 on each side of center. The last laser is
                // widest at 2.05, lasers 4 and 5 use 1.58, and the rest use 1.34.
                double half = 42.0;
                double width = i == 6
                        ? 2.05
                        : (i >= 4
                        ? 1.58 : 1.34);
                Vec3 firstFrom = center.subtract(dir.scale(half)).add(0.0, 0.055, 0.0);
                Vec3 firstTo = center.add(dir.scale(half)).add(0.0, 0.055, 0.0);
                // The echo lane is 80 blocks long along the same direction, centered on
                // lowLaserEchoCenter, and drawn 0.06 rather than 0.055 above the ground.
                Vec3 echo = BerettaCombat.lowLaserEchoCenter(center, dir, i);
                Vec3 echoFrom = echo.subtract(dir.scale(40.0))
                        .add(0.0, 0.06, 0.0);
                Vec3 echoTo = echo.add(dir.scale(40.0))
                        .add(0.0, 0.06, 0.0);

                if (age < fire) {
                    // charge ramps from 0 to 1 over the 22-tick warning. The marker orb's
                    // brightness comes from pulse around two ticks before firing.
                    float charge = BerettaVfxRenderHelper.smooth((age - warn)
                            / Math.max(1.0F, fire - warn));
                    wrote |= BerettaVfxRenderHelper.warningLane(frame, firstFrom, firstTo, width,
                            age + i * 0.8F, charge);
                    if (i < 6) {
                        wrote |= BerettaVfxRenderHelper.warningLane(frame, echoFrom, echoTo, 0.98,
                                age + 6.0F, charge * 0.68F);
                    }
                    float pulse = BerettaVfxRenderHelper.pulse(age, fire - 2.0F, 4.5F);
                    wrote |= BerettaVfxRenderHelper.bloomOrb(frame, center.add(0.0, 1.05, 0.0),
                            0.34 + charge * 0.28, age, cast.seed + i * 31, pulse * 0.82F);
                } else if (age <= end) {
                    // While firing, the beam is drawn one block up along the lane and a shockwave
                    // grows 0.36 per tick from radius 1.4.
                    float life = BerettaVfxRenderHelper.envelope(age, fire, end, 1.7F);
                    Vec3 beamFrom = firstFrom.add(0.0, 1.0, 0.0);
                    Vec3 beamTo = firstTo.add(0.0, 1.0, 0.0);
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, beamFrom, beamTo,
                            width, age, cast.seed + i * 37, life);
                    wrote |= BerettaVfxRenderHelper.shockwaveBloom(frame, center.add(0.0, 0.08, 0.0),
                            1.4 + (age - fire) * 0.36, age - fire, cast.seed + i * 41,
                            life * 0.64F);
                }
                // The echo fires 5 ticks after the primary and lasts 10 ticks. Index 6 has no
                // echo.
                float echoFire = fire + 5.0F;
                float echoEnd = echoFire + 10.0F;
                if (i < 6 && age >= echoFire && age <= echoEnd) {
                    float life = BerettaVfxRenderHelper.envelope(age, echoFire, echoEnd, 1.5F);
                    wrote |= BerettaVfxRenderHelper.bloomBeam(frame, echoFrom.add(0.0, 1.0, 0.0),
                            echoTo.add(0.0, 1.0, 0.0), 0.98, age, cast.seed + i * 59,
                            life * 0.90F);
                }
            }
        }
        BerettaVfxRenderHelper.end(frame, wrote);
    }

    /**
     * Returns a horizontal unit vector; an input shorter than 0.01 falls back to (0, 0, 1).
     */
    private static Vec3 flat(double x, double z) {
        Vec3 vector = new Vec3(x, 0.0, z);
        return vector.lengthSqr() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : vector.normalize();
    }

    private record Cast(Vec3 anchor, Vec3 direction, int duration, int seed, long startTick) {
    }
}
